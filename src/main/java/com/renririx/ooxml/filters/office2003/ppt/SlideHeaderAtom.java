/*
 * Reads a fixed header, then charCount ASCII bytes and a 32-bit trailing value. Only if bytes
 * remain after that does it read charCount UTF-16LE characters.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

import java.io.UnsupportedEncodingException;

public class SlideHeaderAtom extends ShapeRecord2 {
	public int recordVersion;
	public long signature;
	public int recordSize;
	public int flags;
	public byte byteFlag2;
	public byte byteFlag1;
	public int charCount;
	public int trailingValue;
	public String unicodeText;
	public String asciiText;

	public SlideHeaderAtom(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		recordVersion = (int) stream.readUnsignedInt();
		signature = stream.readUnsignedInt();
		if((signature == -476987297L) || (signature == -204356385L)) {
		}
		recordSize = (int) stream.readUnsignedInt();
		// charCount sets both text lengths: with a count of 5, the ASCII part takes 5 bytes and
		// the UTF-16LE part takes 10 bytes.
		charCount = stream.readUnsignedShort();
		flags = stream.readUnsignedShort();
		byteFlag1 = stream.readByte();
		byteFlag2 = stream.readByte();
		// This unsigned short is read only to move the stream to the start of the ASCII text.
		stream.readUnsignedShort();
		byte asciiTextBytes[] = stream.readBytes(charCount);
		try {
			asciiText = new String(asciiTextBytes, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		trailingValue = (int) stream.readUnsignedInt();
		// When the stream ends right after trailingValue, unicodeText stays null.
		if (stream.getPosition() != stream.getLength()) {
			byte temp[] = stream.readBytes(charCount * 2);
			try {
				unicodeText = new String(temp, "UTF-16LE");
			} catch (UnsupportedEncodingException e) {
			}
		}
	}

}
