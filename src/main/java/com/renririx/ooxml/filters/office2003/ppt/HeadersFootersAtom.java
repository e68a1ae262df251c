/*
 * Picks two values out of a 9-byte layout, skipping the bytes around them.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

public class HeadersFootersAtom extends ShapeRecord2 {
	public int headerFooterFlags;
	public int slideNumberId;
	public HeadersFootersAtom(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);

		 // Byte layout: 0 and 1 skipped, flags at 2, 3 skipped, slideNumberId from 4 to 7, and
		 // byte 8 skipped. The trailing numbers count reads, not offsets.
		 stream.readUnsignedByte(); // 0
		 stream.readUnsignedByte(); // 1
		 headerFooterFlags = stream.readUnsignedByte(); //2
		 stream.readUnsignedByte(); //3
		 slideNumberId = (int) stream.readUnsignedInt(); //4
		 stream.readUnsignedByte(); //5
	}

}
