package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The anchor of a shape on its page (0xF010). In a presentation it holds top, left, right and
 * bottom in master units (576 per inch), as 2-byte values or, in a 16-byte record, 4-byte values.
 */
public class AnchorRecord extends ShapeRecord2 {

	private int top;
	private int left;
	private int right;
	private int bottom;

	public AnchorRecord(LittleEndianReader reader, Long size, Long type, Long version, Long instance) {
		super(reader, size, type, version, instance);
		if (stream.getLength() >= 16) {
			top = stream.readInt();
			left = stream.readInt();
			right = stream.readInt();
			bottom = stream.readInt();
		} else if (stream.getLength() >= 8) {
			top = stream.readShort();
			left = stream.readShort();
			right = stream.readShort();
			bottom = stream.readShort();
		}
	}

	/** @return the top */
	public int getTop() {
		return top;
	}

	/** @return the left */
	public int getLeft() {
		return left;
	}

	/** @return the right */
	public int getRight() {
		return right;
	}

	/** @return the bottom */
	public int getBottom() {
		return bottom;
	}
}
