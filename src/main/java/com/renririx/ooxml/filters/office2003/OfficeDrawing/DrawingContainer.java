package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * A drawing container (drawing group 0xF000, solver 0xF005) and the base of the other drawing containers.
 */
public class DrawingContainer extends RecordContainer {

	public DrawingContainer(LittleEndianReader reader, Long size, Long type, Long version, Long instance) {
		super(reader, size, type, version, instance);
	}
}
