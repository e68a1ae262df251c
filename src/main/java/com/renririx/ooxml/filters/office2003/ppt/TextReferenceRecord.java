package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The reference of a placeholder to its text in the slide list (0x0F9E): the index of the text.
 */
public class TextReferenceRecord extends ShapeRecord2 {
	public int index;

	public TextReferenceRecord(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		index = stream.readInt();
	}
}
