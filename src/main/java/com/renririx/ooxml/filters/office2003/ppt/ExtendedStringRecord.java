/*
 * Record container type that adds no behaviour of its own; its constructor only forwards the
 * reader and header fields to RecordContainer.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RecordContainer;
import com.renririx.structuredstorage.reader.LittleEndianReader;

public class ExtendedStringRecord extends RecordContainer {
    public ExtendedStringRecord(LittleEndianReader reader, Long headerSize, Long payloadSize, Long typeCode, Long instance) {
        super(reader, headerSize, payloadSize, typeCode, instance);
    }
}
