/*
 * Decodes a text record as UTF-16, two bytes per char, until fewer than two bytes remain.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The characters of a text as UTF-16 (0x0FA0).
 */
public class TextCharsRecord extends TextAtom {

	public TextCharsRecord(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		StringBuilder sb = new StringBuilder();
		// With an odd record length, the last byte is left unread rather than passed to readChar.
		while (stream.getLength() - stream.getPosition() >= 2)
			sb.append(stream.readChar());
		text = sb.toString();
	}
}
