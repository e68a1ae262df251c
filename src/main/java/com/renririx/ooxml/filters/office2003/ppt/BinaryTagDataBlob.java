/*
 * Parses a tagged binary blob. When instance is 0 the whole body becomes data. Otherwise a 32-bit
 * tag id is read first and the rest becomes data. Every read length is clamped to the bytes left
 * in stream.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.structuredstorage.reader.LittleEndianReader;

public class BinaryTagDataBlob extends ShapeRecord2 {
	public int dataLength,tagId;
	public byte[] data;

	public BinaryTagDataBlob(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);

		dataLength=0;
		tagId=0;
		// instance is unboxed here, so a null instance throws NullPointerException; in the
		// instance-0 case dataLength and tagId stay 0.
		if(instance==0) {
			data = stream.readBytes(boundedLength(length.longValue()));
		} else {
			// the first four bytes hold the tag id
			tagId = (int) stream.readUnsignedInt();
			dataLength = boundedLength(length-4);
			data = stream.readBytes(dataLength);
		}
	}

	/**
	 * Clamps to the range from 0 to the bytes left; e.g. a tagged length of 2 gives 2 - 4 = -2, so
	 * 0 bytes are read.
	 */
	private int boundedLength(long requested) {
		long available = stream.getLength() - stream.getPosition();
		return (int) Math.max(0, Math.min(requested, available));
	}
}
