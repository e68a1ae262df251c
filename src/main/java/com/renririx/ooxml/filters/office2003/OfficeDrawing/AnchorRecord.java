package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The anchor of a shape on its page (0xF010). In a presentation it holds top, left, right and
 * bottom in master units (576 per inch), as 2-byte values or, in a 16-byte record, 4-byte values.
 */
public class AnchorRecord extends ShapeRecord2 {

	private int firstValue;
	private int secondValue;
	private int thirdValue;
	private int fourthValue;

	public AnchorRecord(LittleEndianReader reader, Long size, Long type, Long version, Long instance) {
		super(reader, size, type, version, instance);
		if (stream.getLength() >= 16) {
			firstValue = stream.readInt();
			secondValue = stream.readInt();
			thirdValue = stream.readInt();
			fourthValue = stream.readInt();
		} else if (stream.getLength() >= 8) {
			firstValue = stream.readShort();
			secondValue = stream.readShort();
			thirdValue = stream.readShort();
			fourthValue = stream.readShort();
		}
	}

	/** @return the top */
	public int getFirstValue() {
		return firstValue;
	}

	/** @return the left */
	public int getSecondValue() {
		return secondValue;
	}

	/** @return the right */
	public int getThirdValue() {
		return thirdValue;
	}

	/** @return the bottom */
	public int getFourthValue() {
		return fourthValue;
	}
}
