/*
 * Scans the table stream four bytes at a time for an integer equal to 0xf, takes the next integer
 * as an offset, then reads a length-prefixed string at that offset plus 0x34 and records it as the
 * "company" property.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.structuredstorage.reader.StreamReader;
import com.renririx.util.ByteUtils;
import com.renririx.util.TextUtils;

public class CompanyReader {
    public static String readCompany(StreamReader tableStream, ConversionContext ctx) {
        int skipped = 0;
        byte[] cbComplex = new byte[4];
        // The loop stops when read returns 0; if no 0xf value turns up first, the method returns
        // null.
        while (tableStream.read(cbComplex) != 0) {
            int type = ByteUtils.readInt(cbComplex, 0);
            if (type == 0xf) {
                byte[] lcbFormatting = new byte[4];
                tableStream.read(lcbFormatting);
                int length = ByteUtils.readInt(lcbFormatting, 0);
                return readCompanyString(tableStream, length, ctx);
            }
        }
        return null;
    }

    private static String readCompanyString(StreamReader tableStream, int positionDynPass, ConversionContext ctx) {
        int skipped = 0;
        tableStream.setPosition(0);
        tableStream.seek(positionDynPass + 0x34, 0);
        byte[] metaTitleLength = new byte[4];
        tableStream.read(metaTitleLength);
        String buff = null;
        int maxlength = ByteUtils.readInt(metaTitleLength, 0);
        // Lengths outside 1..128 give null without touching ctx; a length of 10 reads 9 bytes, one
        // less than the stored count.
        if (maxlength > 128 || maxlength < 1)
            return null;
        byte[] metaTitle = new byte[maxlength - 1];
        tableStream.read(metaTitle);
        ctx.putStringProperty("company", TextUtils.bytesToString(metaTitle));
        return TextUtils.bytesToString(metaTitle);
    }
}
