package com.renririx.ooxml.wml;

import com.renririx.xml.XmlElement;

import java.util.HashMap;

/**
 * An abstract numbering definition (w:abstractNum): its levels by level number.
 */
public class AbstractNumbering {
	private static final String NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	private final String id;
	private final HashMap levels = new HashMap();

	public AbstractNumbering(XmlElement element, DocumentContext context) {
		id = element.getAttribute(NS, "abstractNumId", true);
		XmlElement[] items = element.getChildren(NS, "lvl");
		for (int i = 0; i < items.length; i++) {
			NumberLevel level = new NumberLevel(items[i], context);
			levels.put(new Integer(level.getLevel()), level);
		}
	}

	public String getId() {
		return id;
	}

	/** The levels (NumberLevel) by level number (Integer). */
	public HashMap getLevels() {
		return levels;
	}
}
