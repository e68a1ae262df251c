package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * A record read for its place in the stream only; its body is kept unread.
 */
public class XmlStreamRecord extends ShapeRecord2 {

	public XmlStreamRecord(LittleEndianReader reader, Long size, Long type, Long version, Long instance) {
		super(reader, size, type, version, instance);
	}
}
