package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The characters of a text, one byte each, the low bytes of UTF-16 (0x0FA8).
 */
public class TextBytesRecord extends TextAtom {

	public TextBytesRecord(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		StringBuilder sb = new StringBuilder();
		while (stream.getPosition() < stream.getLength())
			sb.append((char) stream.readUnsignedByte());
		text = sb.toString();
	}
}
