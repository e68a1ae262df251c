/*
 * Builds the map from character position to file byte offset, using the piece table inside the clx
 * block that the FIB locates in the stream. The constructor first calls countChars to size the
 * map. It then walks the same clx bytes again, stores one PieceDescriptor per piece in pieces and
 * maps each character position to its byte offset. readText and readTextRange later use pieces to
 * decode text. reset frees only the map and leaves pieces in place.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.ooxml.filters.office2003.wordMappers.IntIndexTable;
import com.renririx.structuredstorage.reader.StreamReader;
import com.renririx.util.ByteUtils;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PieceTable {
    private IntIndexTable charMap = new IntIndexTable();
    public ArrayList pieces;

    /**
     * Returns the byte offset stored for a character position; the entry added after all pieces
     * holds fib.ccpFtn rather than an offset.
     */
    public int mapCharPosition(int charPos) {
        return charMap.get(charPos);
    }

    public PieceTable(FileInformationBlock fib, StreamReader dataStream)
    {
        int pos = 0;
        boolean fCont = true;

        // countChars also fills pieces, and the assignment below discards that list and rebuilds
        // it.
        int totalChrs = countChars(fib, dataStream);
        charMap.allocate(totalChrs);
                
        byte[] clxBytes = new byte[(int)fib.lcbClx];
        dataStream.readAt(clxBytes, 0, (int)fib.lcbClx, (int)fib.fcClx);

        pieces = new ArrayList();
        
        // Each pass reads a type byte. Type 1 is a property block and is skipped; type 2 is the
        // piece table, and the walk ends once it is parsed; any other type ends the walk. Any
        // RuntimeException, such as an index past the end of clxBytes, also ends the walk and
        // keeps the pieces read so far.
        while (fCont) {
            try {
                byte clxt = clxBytes[pos];
                if (clxt == 2) {
                    int cbRgcp = ByteUtils.readInt(clxBytes, pos + 1);
                    checkPieceTableSize(cbRgcp, clxBytes.length, pos);

                    byte[] rgcp = new byte[cbRgcp];
                    System.arraycopy(clxBytes, pos + 5, rgcp, 0, rgcp.length);

                    // The table holds n+1 4-byte positions followed by n 8-byte descriptors, 12n+4
                    // bytes in all. A cbRgcp of 28 gives n=2, with positions at 0, 4 and 8 and
                    // descriptors at 12 and 20.
                    int numCps = (cbRgcp - 4) / (8 + 4);
                    for (int i = 0; i < numCps; i++) {

                        // Piece i spans from position i up to position i+1, with the end excluded.
                        int ct1 = ByteUtils.readInt(rgcp, i * 4);
                        int ct2 = ByteUtils.readInt(rgcp, (i + 1) * 4);

                        int cpOff = numCps + 1;
                        cpOff = cpOff * 4;
                        cpOff = cpOff + (i * 8);
                        byte[] cpBytes = new byte[8];
                        System.arraycopy(rgcp, cpOff, cpBytes, 0, 8);

                        PieceDescriptor pd = new PieceDescriptor(cpBytes);
                        pd.cpStart = ct1;
                        pd.cpEnd = ct2;

                        pieces.add(pd);
                        int mult = 1;

                        int nowOffset = (int)pd.fileOffset;

                        // Two-byte text advances the offset by 2 per character position, and
                        // Cp1252 text by 1.
                        if (pd.charset.equals("UnicodeLittle") || pd.charset.equals("UnicodeBig") || pd.charset.equals("UTF-16")) {
                            mult = 2;
                        }

                        // putIfAbsent keeps the first mapping for a position, so where pieces
                        // overlap the earlier piece wins. A Cp1252 piece at offset 1024 covering
                        // positions 0 to 3 maps them to 1024, 1025 and 1026.
                        for (int p = pd.cpStart; p < pd.cpEnd; p++) {
                            charMap.putIfAbsent(p, nowOffset);
                            nowOffset += mult;
                        }

                    }
                    // One entry past the mapped positions stores fib.ccpFtn; this is the extra
                    // slot that countChars reserves.
                    int pos2 = charMap.size();
                    charMap.putIfAbsent(pos2, fib.ccpFtn);
                    fCont = false;
                } else if (clxt == 1) {
                    // Skips the 3-byte header, which is the type byte plus an unsigned 2-byte
                    // size, and then the property bytes.
                    int cbGrpprl = ByteUtils.readShort(clxBytes, pos + 1) & 0xFFFF;
                    pos += 3 + cbGrpprl;
                } else {
                    fCont = false;
                }
            } catch (RuntimeException e) {
                fCont = false;
            }
        }
    }
    
    /**
     * Walks the clx block like the constructor but only counts. The result is the number of
     * character positions over all pieces plus one terminating slot. An exception or a missing
     * piece table returns only what was counted so far, possibly 0. It also sets pieces as a side
     * effect.
     */
    private int countChars(FileInformationBlock fib, StreamReader dataStream)
    {
        int pos = 0;
        boolean fCont = true;

        int totalChrs = 0;
        
        byte[] clxBytes = new byte[(int)fib.lcbClx];
        dataStream.readAt(clxBytes, 0, (int)fib.lcbClx, (int)fib.fcClx);

        pieces = new ArrayList();
        
        while (fCont) {
            try {
                byte clxt = clxBytes[pos];
                if (clxt == 2) {
                    int cbRgcp = ByteUtils.readInt(clxBytes, pos + 1);
                    checkPieceTableSize(cbRgcp, clxBytes.length, pos);

                    byte[] rgcp = new byte[cbRgcp];
                    System.arraycopy(clxBytes, pos + 5, rgcp, 0, rgcp.length);

                    int numCps = (cbRgcp - 4) / (8 + 4);
                    for (int i = 0; i < numCps; i++) {

                        int ct1 = ByteUtils.readInt(rgcp, i * 4);
                        int ct2 = ByteUtils.readInt(rgcp, (i + 1) * 4);

                        int cpOff = numCps + 1;
                        cpOff = cpOff * 4;
                        cpOff = cpOff + (i * 8);
                        byte[] cpBytes = new byte[8];
                        System.arraycopy(rgcp, cpOff, cpBytes, 0, 8);

                        PieceDescriptor pd = new PieceDescriptor(cpBytes);
                        pd.cpStart = ct1;
                        pd.cpEnd = ct2;

                        pieces.add(pd);
                        int mult = 1;

                        int nowOffset = (int)pd.fileOffset;

                        if (pd.charset.equals("UnicodeLittle") || pd.charset.equals("UnicodeBig") || pd.charset.equals("UTF-16")) {
                            mult = 2;
                        }

                        for (int p = pd.cpStart; p < pd.cpEnd; p++) {
                            totalChrs++;
                            nowOffset += mult;
                        }

                    }
                    // one extra slot for the terminating entry
                    totalChrs++;
                    fCont = false;
                } else if (clxt == 1) {
                    int cbGrpprl = ByteUtils.readShort(clxBytes, pos + 1) & 0xFFFF;
                    pos += 3 + cbGrpprl;
                } else {
                    fCont = false;
                }
            } catch (RuntimeException e) {
                fCont = false;
            }
        }
        
        return totalChrs;
    }    


    /**
     * Decodes each piece in order and concatenates the characters. A piece's byte length is its
     * position count, doubled for two-byte text, read from fileOffset. A UnicodeLittle piece of
     * positions 10 to 15 reads 10 bytes and yields 5 characters.
     */
    public final ArrayList readText(StreamReader dataStream)
    {
        ArrayList charList = new ArrayList();
        for (int d = 0; d < pieces.size(); d++) {
            PieceDescriptor pd = (PieceDescriptor) pieces.get(d);

            int textLen = pd.cpEnd - pd.cpStart;
            if (pd.charset.equals("UnicodeLittle") || pd.charset.equals("UnicodeBig") || pd.charset.equals("UTF-16")) {
                textLen *= 2;
            }
            long endOffset = pd.fileOffset + textLen;
            long startOffset = pd.fileOffset;
            long dataSize = endOffset - startOffset;
            byte[] dataBytes = new byte[(int)dataSize];
            dataStream.readAt(dataBytes, 0, (int)dataSize, (int)pd.fileOffset);
            char[] charPart = null;
            try {
                charPart = new String(dataBytes, pd.charset).toCharArray();
            } catch (UnsupportedEncodingException e) {
            }
            for (int i = 0; i < charPart.length; i++) {
                charList.add(new Character(charPart[i]));
            }
        }
        return charList;
    }

    /**
     * Returns the characters stored between byte offsets fcStart and fcEnd of the stream, walking
     * pieces in order and skipping those that end before fcStart. The branches are tried in order:
     * the range starts in this piece and runs past it, covers it whole, ends in it after starting
     * earlier, or lies inside it. The last two stop the walk, as does a piece that starts after
     * fcEnd.
     */
    public final ArrayList readTextRange(int fcStart, int fcEnd, StreamReader dataStream)
    {
        ArrayList charList = new ArrayList();
        for (int d = 0; d < pieces.size(); d++) {
            PieceDescriptor pd = (PieceDescriptor) pieces.get(d);

            int textLen = pd.cpEnd - pd.cpStart;
            if (pd.charset.equals("UnicodeLittle") || pd.charset.equals("UnicodeBig") || pd.charset.equals("UTF-16")) {
                textLen *= 2;
            }
            long endOffset = pd.fileOffset + textLen;
            if (endOffset >= fcStart) {
                long startOffset = 0;
                long dataSize = 0;
                byte[] dataBytes = null;
                // A Cp1252 piece at 100 with 8 positions ends at 108; for the range 104 to 120
                // this branch reads bytes 104 to 107 and moves on.
                if (fcStart >= pd.fileOffset && fcEnd > endOffset) {
                    startOffset = fcStart;
                    dataSize = endOffset - startOffset;
                    dataBytes = new byte[(int)dataSize];
                    dataStream.readAt(dataBytes, 0, (int)dataSize, fcStart);
                    char[] charPart = null;
                    try {
                        charPart = new String(dataBytes, pd.charset).toCharArray();
                    } catch (UnsupportedEncodingException e) {
                    }
                    for (int i = 0; i < charPart.length; i++) {
                        charList.add(new Character(charPart[i]));
                    }
                } else if (fcStart <= pd.fileOffset && fcEnd >= endOffset) {
                    startOffset = pd.fileOffset;
                    dataSize = endOffset - startOffset;
                    dataBytes = new byte[(int)dataSize];
                    dataStream.readAt(dataBytes, 0, (int)dataSize, (int)pd.fileOffset);
                    char[] charPart = null;
                    try {
                        charPart = new String(dataBytes, pd.charset).toCharArray();
                    } catch (UnsupportedEncodingException e) {
                    }
                    for (int i = 0; i < charPart.length; i++) {
                        charList.add(new Character(charPart[i]));
                    }
                } else if (fcStart < pd.fileOffset && fcEnd >= pd.fileOffset && fcEnd <= endOffset) {
                    startOffset = pd.fileOffset;
                    dataSize = fcEnd - startOffset;
                    dataBytes = new byte[(int)dataSize];
                    dataStream.readAt(dataBytes, 0, (int)dataSize, (int)pd.fileOffset);
                    char[] charPart = null;
                    try {
                        charPart = new String(dataBytes, pd.charset).toCharArray();
                    } catch (UnsupportedEncodingException e) {
                    }
                    for (int i = 0; i < charPart.length; i++) {
                        charList.add(new Character(charPart[i]));
                    }
                    break;
                } else if (fcStart >= pd.fileOffset && fcEnd <= endOffset) {
                    startOffset = fcStart;
                    dataSize = fcEnd - startOffset;
                    dataBytes = new byte[(int)dataSize];
                    dataStream.readAt(dataBytes, 0, (int)dataSize, fcStart);
                    char[] charPart = null;
                    try {
                        charPart = new String(dataBytes, pd.charset).toCharArray();
                    } catch (UnsupportedEncodingException e) {
                    }
                    // The range lies within one piece, so the list is started fresh with just this
                    // slice.
                    charList = new ArrayList();
                    for (int i = 0; i < charPart.length; i++) {
                        charList.add(new Character(charPart[i]));
                    }
                    break;
                } else if (fcEnd < pd.fileOffset) {
                    break;
                }
            }

        }
        return charList;
    }
    
    /**
     * Frees the position map; pieces is kept, so readText and readTextRange still work.
     */
    public void reset()
    {
        charMap.release();
    }

    /**
     * The piece table must fit after the 5-byte header at pos; with 100 clx bytes and pos 0,
     * cbRgcp may be at most 95.
     */
    private static void checkPieceTableSize(int cbRgcp, int clxLength, int pos)
    {
        if (cbRgcp < 0 || cbRgcp > clxLength - pos - 5) {
            throw new WordParseException("Cannot parse the piece table, the length of the struct doesn't match");
        }
    }
    
}
