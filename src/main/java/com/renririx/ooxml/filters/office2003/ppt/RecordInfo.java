package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The entry of a slide in a slide list (0x03F3): persist id of the slide, flags, text count and slide id.
 */
public class RecordInfo extends ShapeRecord2 {
	public int persistId;
	public int flags;
	public int textCount;
	public long id;

	public RecordInfo(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		persistId = stream.readInt();
		flags = stream.readInt();
		textCount = stream.readInt();
		id = stream.readUnsignedInt();
	}
}
