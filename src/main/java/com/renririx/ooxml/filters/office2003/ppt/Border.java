package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * A text color: red, green, blue and an index into the color scheme, which is negative when the
 * color is given as RGB.
 */
public class Border {
	public int red;
	public int green;
	public int blue;
	public int schemeIndex;

	public Border(LittleEndianReader reader) {
		red = reader.readUnsignedByte();
		green = reader.readUnsignedByte();
		blue = reader.readUnsignedByte();
		int index = reader.readUnsignedByte();
		schemeIndex = index == 0xFE ? -1 : index;
	}
}
