package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * A group of shapes (0xF003). Its first child is the PropertyListContainer of the group itself,
 * the others are its shapes and nested groups.
 */
public class IndexedShapeContainer extends DrawingContainer {

	/** position among the children of the enclosing drawing */
	public int index;

	public IndexedShapeContainer(LittleEndianReader reader, Long size, Long type, Long version, Long instance) {
		super(reader, size, type, version, instance);
	}
}
