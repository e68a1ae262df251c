package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The header of a text (0x0F9F): its text type (0 title, 1 body, 2 notes, 4 other, 5 centred
 * body, 6 centred title, 7 half body, 8 quarter body). The characters and the styles of the text
 * follow it and are linked to it.
 */
public class TextRecord extends ShapeRecord2 {
	public int textType;
	public TextAtom textAtom;
	public StyleTextRecord styleData;

	public TextRecord(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		textType = stream.readInt();
	}
}
