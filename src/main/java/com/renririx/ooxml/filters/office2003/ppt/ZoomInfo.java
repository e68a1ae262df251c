/*
 * Reads a zoom ratio as two signed 32-bit little-endian values, numerator first, with no division
 * performed.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * A zoom ratio: numerator and denominator.
 */
public class ZoomInfo {
	public int numerator;
	public int denominator;

	public ZoomInfo(LittleEndianReader reader) {
		numerator = reader.readInt();
		denominator = reader.readInt();
	}
}
