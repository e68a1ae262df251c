package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The placeholder of a shape (0x0BC3): its position, its placeholder type (alignment) and size.
 */
public class ParagraphSettingsRecord extends ShapeRecord2 {
	public int level;
	public int alignment;
	public int indent;

	public ParagraphSettingsRecord(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		level = stream.readInt();
		alignment = stream.readUnsignedByte();
		indent = stream.readUnsignedByte();
	}
}
