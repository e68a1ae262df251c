/*
 * Reads four signed 4-byte edges in the order left, top, right and bottom. It keeps them as fields
 * and also as a Rectangle of position and size. AnchorRecord, by contrast, reads top first.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import java.awt.Rectangle;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The anchor of a shape inside its group (0xF00F), in the group's coordinates.
 */
public class RectangleRecord extends ShapeRecord2 {

	public int left;
	public int top;
	public int right;
	public int bottom;
	public Rectangle bounds;

	public RectangleRecord(LittleEndianReader reader, Long size, Long type, Long version, Long instance) {
		super(reader, size, type, version, instance);
		left = stream.readInt();
		top = stream.readInt();
		right = stream.readInt();
		bottom = stream.readInt();
		// bounds is computed only here, so later changes to the public edge fields do not reach
		// it. For example, right 21600 and bottom 10800 at the origin give a size of 21600 by
		// 10800.
		bounds = new Rectangle(left, top, right - left, bottom - top);
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getRight() {
		return right;
	}

	public int getBottom() {
		return bottom;
	}
}
