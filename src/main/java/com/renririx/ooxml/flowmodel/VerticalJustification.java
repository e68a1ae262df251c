package com.renririx.ooxml.flowmodel;

/** The vertical alignment of the content of a table cell. */
public class VerticalJustification {
	public static final int TOP = 0;
	public static final int CENTER = 1;
	public static final int BOTTOM = 2;
}
