/*
 * After the base constructor runs, reads two signed 16-bit values as start and end, widened to
 * int.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.structuredstorage.reader.LittleEndianReader;

public class RangePair extends RecordBase {
    public int start;
    public int end;

    public RangePair(LittleEndianReader r, Integer dataSize) {
        super(r, dataSize);
        start = r.readShort();
        end = r.readShort();
    }
}
