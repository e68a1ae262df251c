package com.renririx.ooxml.filters.office2003.word;

/**
 * The kind of a tab stop: alignment in bits 0-2, leader in bits 3-5.
 */
public class TabDescriptor {

	public byte alignment;
	public byte underline;

	public TabDescriptor(byte tbd) {
		alignment = (byte) (tbd & 0x07);
		underline = (byte) ((tbd >> 3) & 0x07);
	}
}
