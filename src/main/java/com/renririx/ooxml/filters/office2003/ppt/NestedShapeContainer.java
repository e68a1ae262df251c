package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RecordContainer;
import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The font collection (0x07D5): the fonts of the document, in font index order.
 */
public class NestedShapeContainer extends RecordContainer {
	public NestedShapeContainer(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
	}
}
