package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * A bitmap picture (JPEG 0xF01D, PNG 0xF01E, DIB 0xF01F, TIFF 0xF029, CMYK JPEG 0xF02A): one or,
 * for an odd instance, two 16-byte ids, a tag byte and the picture file (payload).
 */
public class BinaryRecord extends ShapeRecord2 {

	public byte[] uid;
	public byte[] payload;

	public BinaryRecord(LittleEndianReader reader, Long size, Long type, Long version, Long instance) {
		super(reader, size, type, version, instance);
		uid = stream.readBytes(16);
		if ((this.instance & 1) != 0)
			stream.readBytes(16);
		stream.readUnsignedByte();
		payload = stream.readBytes((int) (stream.getLength() - stream.getPosition()));
	}
}
