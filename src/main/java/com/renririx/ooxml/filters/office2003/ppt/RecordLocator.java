/*
 * Wraps a reader over a whole stream and reads the record found at a given absolute offset.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

public class RecordLocator extends ShapeRecord2 {
    /**
     * Seeks to the offset and returns the parsed record. Calls share the reader's position, which
     * is left after the record that was read.
     */
    public ShapeRecord2 findRecord(Long ptr) {
        this.reader.seek(ptr.longValue(), 0);
        return ShapeRecord2.readRecord(this.reader);
    }

    public RecordLocator(LittleEndianReader is, Long headerSize, Long payloadSize, Long typeCode, Long instance) {
        super(is, headerSize.longValue(), payloadSize.longValue(), typeCode.longValue(), instance.longValue());
    }
}
