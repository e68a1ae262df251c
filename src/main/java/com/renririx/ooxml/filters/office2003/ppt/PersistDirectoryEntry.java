/*
 * Reads one persist directory entry, a packed header word followed by count 32-bit offsets that
 * belong to consecutive persist ids starting at persistId.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.structuredstorage.reader.LittleEndianReader;

import java.util.ArrayList;

public class PersistDirectoryEntry {
    public int count;
    public ArrayList offsets = new ArrayList();
    public int persistId;

    public PersistDirectoryEntry(LittleEndianReader is) {
        int sentryLong = (int) is.readUnsignedInt();
        // low 20 bits: first persist id, high 12 bits: number of offsets that follow
        this.persistId = sentryLong & 0xfffff;
        // Example: header 0x00300005 gives persistId 5 and count 3, so offsets for ids 5, 6 and 7
        // follow. The unsigned shift keeps count in 0 to 4095 even when the header int is
        // negative.
        this.count = (sentryLong & ~0xfffff) >>> 20;
        for (int i = 0; i < this.count; i++) {
            this.offsets.add(new Integer((int) is.readUnsignedInt()));
        }
    }
}
