package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The client data of a shape (0xF011); in a presentation it holds the placeholder and other shape records.
 */
public class PayloadContainer extends RecordContainer {

	public PayloadContainer(LittleEndianReader reader, Long size, Long type, Long version, Long instance) {
		super(reader, size, type, version, instance);
	}
}
