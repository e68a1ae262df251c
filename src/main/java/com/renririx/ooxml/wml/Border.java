package com.renririx.ooxml.wml;

import com.renririx.xml.XmlElement;

/**
 * One side of a paragraph border (a child of w:pBdr).
 */
public class Border extends BorderSettings {
	private int position = -1;

	public Border(XmlElement element) {
		super(element);
		String side = element.getLocalName();
		if (side.equals("left"))
			position = 0;
		else if (side.equals("top"))
			position = 1;
		else if (side.equals("bottom"))
			position = 2;
		else if (side.equals("right"))
			position = 3;
		else if (side.equals("between"))
			position = 4;
		else if (side.equals("bar"))
			position = 5;
	}

	/** 0 left, 1 top, 2 bottom, 3 right, 4 between, 5 bar. */
	public int getPosition() {
		return position;
	}
}
