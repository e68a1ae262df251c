/*
 * Reads one border element's attributes into the inherited TextStyle fields. The element's local
 * name picks a side code in fontId, val picks a line-style code in size, sz becomes a width in
 * points in spacing, color is kept as text in fontName, and space is read as an int into color; an
 * absent attribute leaves its field untouched.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.TextStyle;
import com.renririx.xml.XmlElement;

public class BorderSettings extends TextStyle {

	public BorderSettings(XmlElement element) {
		super();
		if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val")) {
			String value = element.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
					"val", false);
			// Side codes are stored as left 0, right 1, top 2 and bottom 3; getSide reorders them
			// so top comes first.
			if (element.getLocalName().equals("top")) {
				fontId = 2;
			} else if (element.getLocalName().equals("right")) {
				fontId = 1;
			} else if (element.getLocalName().equals("left")) {
				fontId = 0;
			} else if (element.getLocalName().equals("bottom")) {
				fontId = 3;
			}

			if (value.equals("single"))
				size = 0;
			else if (value.equals("dashed"))
				size = 1;
			else if (value.equals("dotted"))
				size = 2;

			// This is a separate if, so "double" gives 4; no value gives 3, and other values leave
			// size as it was.
			if (value.equals("double"))
				size = 4;
		}
		if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sz")) {
			// Example: sz="12" gives 1.5 points.
			spacing = element.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
					"sz", 0.0f);
			// size is in eighths of a point
			spacing = spacing / 8;
		}

		if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "color")) {
			fontName = element.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "color", false);
		}

		if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "space")) {
			color = element.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "space", 0);
		}
	}

	/** The side of the border: 0 top, 1 right, 2 bottom, 3 left, -1 none. */
	public int getSide() {
		// Example: a bottom element stores 3 here and is reported as 2.
		switch (fontId) {
		case 2:
			return 0;
		case 1:
			return 1;
		case 3:
			return 2;
		case 0:
			return 3;
		default:
			return -1;
		}
	}
}
