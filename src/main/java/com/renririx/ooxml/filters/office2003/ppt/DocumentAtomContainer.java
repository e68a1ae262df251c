/*
 * Reads a fixed sequence of document settings: slide and notes sizes, zoom, the first slide
 * number, the slide size type, a reserved short, a signed flags short and four boolean bytes.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

public class DocumentAtomContainer extends ShapeRecord2 {
	public int firstSlideNumber;
	public int slideSizeType;
	public boolean flag1;
	public boolean flag2;
	public boolean flag3;
	public boolean flag4;
	public int reserved;
	public int flags;
	public SizeInfo slideSizeInfo;
	public SizeInfo notesSizeInfo;
	public ZoomInfo zoomInfo;

	public DocumentAtomContainer(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);
		// These reads follow the byte order of the stream, so moving any line shifts every value
		// read after it.
		slideSizeInfo = new SizeInfo(stream);
		notesSizeInfo = new SizeInfo(stream);
		zoomInfo = new ZoomInfo(stream);
		firstSlideNumber = (int) stream.readUnsignedInt();
		slideSizeType = (int) stream.readUnsignedInt();
		reserved = stream.readUnsignedShort();
		flags = stream.readShort();
		// Each byte maps to true when it is nonzero, so 0x02 and 0xFF both give true.
		flag1 = (stream.readByte() != 0 ? true : false);
		flag2 = (stream.readByte() != 0 ? true : false);
		flag3 = (stream.readByte() != 0 ? true : false);
		flag4 = (stream.readByte() != 0 ? true : false);
	}
}
