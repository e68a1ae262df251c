/*
 * Reads a picture header from the data stream at an offset carried by a sprm of a marker record.
 * The constructor asks findPictureOffset for that offset and calls loadPicture only when one was
 * found. loadPicture reads fields in a fixed order through a little-endian reader, so each read
 * moves the position that the next field depends on. When the length is not positive, or the first
 * cropping value is 98 or less, only the fields read so far are set and the rest keep their
 * defaults.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlipStoreEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyListContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;
import com.renririx.structuredstorage.reader.StreamReader;
import com.renririx.util.ByteUtils;

public class PictureDescriptor {
    public short width;
    public short height;
    public char horizontalScale;
    public char verticalScale;
    public ShortRectangle cropping;
    public short scaleX;
    public short scaleY;
    public short cropTop;
    public short cropBottom;
    public BorderRecord borderTop;
    public BorderRecord borderLeft;
    public BorderRecord borderBottom;
    public BorderRecord borderRight;
    public short extraFlags;
    public short reserved2;
    public short reserved3;
    public byte[] rawBytes;
    public PropertyListContainer shapeRecord;
    public BlipStoreEntry shapeOptions;

    public PictureDescriptor(ToggleFlagRecord specialMarker, StreamReader dataStream) {

        int offset = findPictureOffset(specialMarker);
        if (offset >= 0) {
            loadPicture(dataStream, offset);
        }
    }

    /**
     * Layout from offset: a 4-byte length, 2 skipped bytes, four cropping shorts, 14 raw bytes,
     * nine shorts with the last discarded, four 4-byte borders and three shorts, so the first
     * drawing record starts 68 bytes after offset.
     */
    private void loadPicture(StreamReader dataStream, int offset) {
        dataStream.seek(offset, 0);
        LittleEndianReader reader = new LittleEndianReader(dataStream);

        int len = reader.readInt();
        if (len > 0) {
            reader.readChar();


            cropping = new ShortRectangle();
            cropping.left = reader.readShort();
            cropping.top = reader.readShort();
            cropping.right = reader.readShort();
            cropping.bottom = reader.readShort();

            if (cropping.left > 98) {
                rawBytes = reader.readBytes(14);

                width = reader.readShort();
                height = reader.readShort();
                horizontalScale = reader.readChar();
                verticalScale = reader.readChar();
                scaleX = reader.readShort();
                scaleY = reader.readShort();
                cropTop = reader.readShort();
                cropBottom = reader.readShort();
                reader.readShort();

                borderTop = new BorderRecord(reader.readBytes(4));
                borderLeft = new BorderRecord(reader.readBytes(4));
                borderBottom = new BorderRecord(reader.readBytes(4));
                borderRight = new BorderRecord(reader.readBytes(4));

                extraFlags = reader.readShort();
                reserved2 = reader.readShort();
                reserved3 = reader.readShort();

                ShapeRecord2 tmpShape = ShapeRecord2.readRecord(reader);
                if (tmpShape instanceof PropertyListContainer) {
                    shapeRecord = (PropertyListContainer) tmpShape;
                    // a second record follows only if the picture data is not yet exhausted
                    if (reader.getPosition() < offset + len) {
                        ShapeRecord2 tmpShape2 = ShapeRecord2.readRecord(reader);
                        // This is an exact class check, so a subclass of BlipStoreEntry is not
                        // kept; any other record is read and then dropped.
                        if (tmpShape2.getClass() == BlipStoreEntry.class) {
                            shapeOptions = (BlipStoreEntry) tmpShape2;
                        }
                    }
                }

            }


        }
    }

    /**
     * Scans every sprm and returns a 4-byte int from the operand start of the last sprm with
     * either opcode, so a later match overrides an earlier one; it returns -1 when none matches,
     * which makes the constructor skip loading.
     */
    public static int findPictureOffset(ToggleFlagRecord specialMarker) {
        int pictureOffset = -1;

        for (int i = 0; i < specialMarker.sprms.size(); i++) {
            Sprm sprm = (Sprm) (specialMarker.sprms.get(i));
            switch (sprm.opcode) {
                case 27139:
                    pictureOffset = ByteUtils.readInt(sprm.operand, 0);
                    break;
                case 27154:
                    pictureOffset = ByteUtils.readInt(sprm.operand, 0);
                    break;
            }
        }
        return pictureOffset;
    }


}
