/*
 * Plain mutable holder for four 16-bit signed edge coordinates.
 */
package com.renririx.ooxml.filters.office2003.word;

public final class ShortRectangle {
	public short left;
	public short top;
	public short right;
	public short bottom;
}
