package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The drawing of one page or text story (0xF002): the group of its shapes and the background shape.
 */
public class ChildContainer extends DrawingContainer {

	public ChildContainer(LittleEndianReader reader, Long size, Long type, Long version, Long instance) {
		super(reader, size, type, version, instance);
	}
}
