/*
 * Reads a single unsigned byte as slideId, so its range is 0 to 255.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

public class NotesAtom extends ShapeRecord2 {

	public NotesAtom(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		 slideId = stream.readUnsignedByte();

	}
	/**
	 * Declared without an initializer, so the value set in the constructor is kept.
	 */
	public int slideId;
}
