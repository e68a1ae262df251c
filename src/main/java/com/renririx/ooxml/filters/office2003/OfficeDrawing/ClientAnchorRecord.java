/*
 * Reads four signed 4-byte values from the body, in the order left, top, right and bottom, and
 * keeps them as one rectangle.
 */
package com.renririx.ooxml.filters.office2003.OfficeDrawing;

import java.awt.Rectangle;

import com.renririx.structuredstorage.reader.LittleEndianReader;

/**
 * The coordinate space of a group (0xF009): left, top, right, bottom.
 */
public class ClientAnchorRecord extends ShapeRecord2 {

	public Rectangle bounds;

	public ClientAnchorRecord(LittleEndianReader reader, Long size, Long type, Long version, Long instance) {
		super(reader, size, type, version, instance);
		int left = stream.readInt();
		int top = stream.readInt();
		int right = stream.readInt();
		int bottom = stream.readInt();
		// Width is right minus left and height is bottom minus top, so left 100 and right 400 give
		// width 300.
		bounds = new Rectangle(left, top, right - left, bottom - top);
	}
}
