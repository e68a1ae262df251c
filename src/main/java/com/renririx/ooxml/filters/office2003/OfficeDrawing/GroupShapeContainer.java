package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The store of the pictures of a drawing group (0xF001); its children are BlipStoreEntry records, referred to by 1-based index.
 */
public class GroupShapeContainer extends DrawingContainer {

	public GroupShapeContainer(LittleEndianReader reader, Long size, Long type, Long version, Long instance) {
		super(reader, size, type, version, instance);
	}
}
