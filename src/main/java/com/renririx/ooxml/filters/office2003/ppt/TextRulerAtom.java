/*
 * Reads 28 bytes of fixed fields, then reads one more 32-bit value into optionalValue only if
 * bytes remain.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

public class TextRulerAtom extends ShapeRecord2 {
	public int tabCount;
	public byte leftMargin;
	public int previousEditOffset;
	public int persistDirectoryOffset;
	public int documentPersistId;
	public int tabStop4;
	public byte indentLevel;
	public int extraTabValue;
	public int flagsValue;
	public Integer optionalValue=null;
	public TextRulerAtom(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);

		 // Layout: tabCount 4, flagsValue 2, leftMargin 1, indentLevel 1, four 32-bit values,
		 // extraTabValue 2, and 2 skipped bytes, 28 bytes in all.
		 tabCount = (int) stream.readUnsignedInt();
		 flagsValue = stream.readUnsignedShort();
		 leftMargin = stream.readByte();
		 indentLevel = stream.readByte();

		 previousEditOffset = (int) stream.readUnsignedInt();
		 persistDirectoryOffset = (int) stream.readUnsignedInt();
		 documentPersistId = (int) stream.readUnsignedInt();
		 tabStop4 = (int) stream.readUnsignedInt();
		 extraTabValue = stream.readUnsignedShort();

		 stream.readUnsignedShort();

		 // When the stream ends right after those 28 bytes, optionalValue stays null, which tells
		 // the shorter form from the longer one.
		 if (stream.getPosition() != stream.getLength()) {
			 optionalValue= (int) stream.readUnsignedInt();
		 }
	}
}
