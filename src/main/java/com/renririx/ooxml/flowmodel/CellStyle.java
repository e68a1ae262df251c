package com.renririx.ooxml.flowmodel;

import com.renririx.xml.XmlElement;

/**
 * The properties of a table row: its minimum height, and the grid columns and width left empty
 * before its first cell.
 */
public class CellStyle {
	protected float height = 0;
	protected int gridBefore = -1;
	protected float widthBefore = -1;

	/** Reads one child of the row's property element; rows of each format read their own. */
	public void parseProperty(XmlElement propElement) {
	}

	/** The height of the row. */
	public float getWidth() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	/** The grid column of the first cell, or -1. */
	public int getStartColumn() {
		return gridBefore;
	}

	/** The width before the first cell, or -1. */
	public float getOffset() {
		return widthBefore;
	}
}
