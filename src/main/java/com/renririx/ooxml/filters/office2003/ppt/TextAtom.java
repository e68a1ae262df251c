/*
 * Base of the byte and UTF-16 text records: they read their characters from stream and then
 * replace text.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The characters of a text (TextCharsRecord or TextBytesRecord).
 */
public class TextAtom extends ShapeRecord2 {
	/**
	 * Starts empty, so a record that supplies no characters gives StyleTextRecord.link a length of
	 * 0.
	 */
	public String text = "";

	public TextAtom(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
	}
}
