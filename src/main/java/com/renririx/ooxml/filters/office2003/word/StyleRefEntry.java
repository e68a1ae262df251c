/*
 * After the base constructor runs, reads 12 bytes through the inherited reader field: a short, an
 * int, a short and an int, in that order.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.LittleEndianReader;

public class StyleRefEntry extends RecordBase {
    public short flags;
    public int extraOffset;
    public short level;
    public int offset2;

    public StyleRefEntry(LittleEndianReader r, int dataSize) {
        super(r, new Integer(dataSize));
        flags = reader.readShort();
        extraOffset = reader.readInt();
        level = reader.readShort();
        offset2 = reader.readInt();
    }
}
