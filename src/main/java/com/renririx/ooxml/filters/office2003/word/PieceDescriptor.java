/*
 * Decodes an 8-byte piece descriptor. An unsigned 32-bit value at byte 2 gives the file offset,
 * and bit 30 chooses between one-byte Cp1252 text at half that offset and UTF-16LE text at the
 * offset itself; 0x40000800 gives Cp1252 at 1024. Any other length throws.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.util.ByteUtils;

public class PieceDescriptor {
    public long fileOffset;
    public String charset;
    public int cpStart;
    public int cpEnd;

    public PieceDescriptor(byte[] cpd) {
        if (cpd.length == 8) {
            long fc = ByteUtils.getUInt(cpd, 2);
            boolean compressed = ByteUtils.isFlagSet(fc, 1073741824L);
            fc = (fc & (~1073741824));
            if (compressed) {
                charset = "Cp1252";
                fileOffset = fc / 2;
            } else {
                charset = "UnicodeLittle";
                fileOffset = fc;
            }
        } else {
            throw new WordParseException("Cannot parse the struct PCD, the length of the struct doesn't match");
        }

    }

}
