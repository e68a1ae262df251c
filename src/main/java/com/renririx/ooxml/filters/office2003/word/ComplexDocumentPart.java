/*
 * Parses a block whose first two bytes are a type code and whose remaining bytes are a sprm list,
 * then follows two opcodes into the table stream. For such a sprm, a 4-byte unsigned offset in its
 * operand locates a 2-byte size in the table stream, and a block of that size is parsed into a new
 * sprm list that replaces the inherited one.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.ChunkReader;
import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.structuredstorage.reader.StreamReader;
import com.renririx.util.ByteUtils;

public class ComplexDocumentPart extends SprmContainer{
    public char typeCode;

    public ComplexDocumentPart() {
    }

    public ComplexDocumentPart(byte[] cpo, StreamReader tableStream) {
        super(stripHeader(cpo));
        if (cpo.length >= 2) {
            typeCode = ByteUtils.readChar(cpo, 0);
        }

        // The size is re-read on each pass, so after a replacement the loop goes on through the
        // new list from the current index.
        for (int i = 0; i < (sprms.size()); i++) {
            Sprm sprm = (Sprm) sprms.get(i);
            if (sprm.opcode == 26181 || sprm.opcode == 26182) {
                ChunkReader pieceTableReader = new LittleEndianReader(tableStream);

                // the operand points to a size-prefixed property block in the table stream
                long offset = ByteUtils.getUInt(sprm.operand, 0);
                byte[] sizeBytes = new byte[2];
                tableStream.readAt(sizeBytes, 0, 2, (int) offset);
                char pieceSize = ByteUtils.readChar(sizeBytes, 0);

                byte[] pieceBytes = pieceTableReader.readBytes(pieceSize);
                SprmContainer sprmParent = new SprmContainer(pieceBytes);
                super.sprms = sprmParent.sprms;
                super.sprms.remove(sprm);
                pieceTableReader = null;
                pieceBytes = null;
            }
        }

    }


    /**
     * Drops the two header bytes; an input shorter than two bytes gives an empty array, and 5
     * bytes give 3.
     */
    static byte[] stripHeader(byte[] cpo) {
        byte[] ret = new byte[Math.max(cpo.length-2, 0)];
        for (int i = 2; i < cpo.length; i++) {
            ret[i-2] = cpo[i];
        }
        return ret;
    }


}
