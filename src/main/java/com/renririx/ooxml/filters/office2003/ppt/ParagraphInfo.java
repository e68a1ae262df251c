package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The tab stops of a text ruler: a count, then a position and a type for each stop.
 */
public class ParagraphInfo {
	public int[] positions;
	public int[] types;

	public ParagraphInfo(LittleEndianReader reader) {
		int count = reader.readUnsignedShort();
		positions = new int[count];
		types = new int[count];
		for (int i = 0; i < count; i++) {
			positions[i] = reader.readShort();
			types[i] = reader.readUnsignedShort();
		}
	}
}
