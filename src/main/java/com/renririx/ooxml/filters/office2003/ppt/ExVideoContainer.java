/*
 * Reads five fields packed into 8 bytes: two single bytes, a 32-bit file size, then one byte each
 * for width and height.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

public class ExVideoContainer extends ShapeRecord2 {
	public int videoId;
	public int fileSize;
	public int height;
	public int width;
	public int flags;

	public ExVideoContainer(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		 // The trailing numbers count fields, not bytes: fileSize starts at byte 2, width is at
		 // byte 6 and height at byte 7.
		 videoId = stream.readUnsignedByte(); //0
		 flags = stream.readUnsignedByte(); //1
		 fileSize = (int) stream.readUnsignedInt(); //2
		 width = stream.readUnsignedByte(); //3
		 height = stream.readUnsignedByte(); //4
	}

}
