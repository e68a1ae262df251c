package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The range of a text that carries an action, such as a hyperlink (0x0FDF): first character
 * and the character after the last.
 */
public class TextSpan extends ShapeRecord2 {
	public int start;
	public int end;

	public TextSpan(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		start = stream.readInt();
		end = stream.readInt();
	}
}
