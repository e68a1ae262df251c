package com.renririx.wmf;

import java.awt.Color;

/**
 * A brush of a metafile (META_CREATEBRUSHINDIRECT): style (0 solid, 1 null, 2 hatched), color
 * and hatch.
 */
public class DocumentContext extends MetafileObject {

	private int style;
	private Color color = Color.white;
	private int hatch;

	public void read(ParseState reader) {
		style = reader.readWord();
		color = reader.readColor();
		hatch = reader.readWord();
	}

	public int getStyle() {
		return style;
	}

	public Color getColor() {
		return color;
	}

	public int getHatch() {
		return hatch;
	}
}
