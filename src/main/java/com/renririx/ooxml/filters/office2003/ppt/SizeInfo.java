package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * A size in master units (576 per inch).
 */
public class SizeInfo {
	public int width;
	public int height;

	public SizeInfo(LittleEndianReader reader) {
		width = reader.readInt();
		height = reader.readInt();
	}
}
