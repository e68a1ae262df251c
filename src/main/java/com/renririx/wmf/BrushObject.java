package com.renririx.wmf;

import java.awt.Color;

/**
 * A pen of a metafile (META_CREATEPENINDIRECT): style (0 solid, 1 dash, 2 dot, 5 null), width
 * and color.
 */
public class BrushObject extends MetafileObject {

	private int style;
	private int width;
	private Color color = Color.black;

	public void read(ParseState reader) {
		style = reader.readWord();
		width = reader.readShort();
		reader.readShort();
		color = reader.readColor();
	}

	public int getStyle() {
		return style;
	}

	public int getWidth() {
		return width;
	}

	public Color getColor() {
		return color;
	}
}
