/*
 * Reads one w:lvl element into the inherited list level: its level number, start and restart
 * values, number format code, level text pattern, alignment, and paragraph and run properties. The
 * constructor does all the parsing, and toFormat turns the numFmt value into an integer code.
 * AbstractNumbering keys each level by getLevel(), so a later level with the same number replaces
 * an earlier one.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.common.ListLevel;
import com.renririx.xml.XmlElement;

/**
 * One level of a numbering definition (w:lvl): start value, number format, level text, and the
 * paragraph and run properties of the level.
 */
public class NumberLevel extends ListLevel {
	private static final String NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	private int level;

	public NumberLevel(XmlElement element, DocumentContext context) {
		// A missing ilvl attribute reads as level 0.
		level = element.getIntAttribute(NS, "ilvl", 0);
		XmlElement start = element.getChild(NS, "start");
		if (start != null) {
			setStart(start.getIntAttribute(NS, "val", 1));
			// Restart is set to the start value only when a start element is present.
			setRestart(getStart());
		}
		XmlElement numFmt = element.getChild(NS, "numFmt");
		setFormat(toFormat(numFmt == null ? null : numFmt.getAttribute(NS, "val", true)));
		XmlElement text = element.getChild(NS, "lvlText");
		if (text != null)
			setPattern(text.getAttribute(NS, "val", false));
		XmlElement pPr = element.getChild(NS, "pPr");
		if (pPr != null)
			((ParagraphProperties) levelProps).parseProperties(pPr, context);
		XmlElement jc = element.getChild(NS, "lvlJc");
		if (jc != null) {
			String value = jc.getAttribute(NS, "val", true);
			// center gives 1, right or end gives 2, and any other value, including left or start,
			// gives 0.
			levelProps.setAlignment("center".equals(value) ? 1 : ("right".equals(value) || "end".equals(value) ? 2 : 0));
		}
		XmlElement rPr = element.getChild(NS, "rPr");
		if (rPr != null)
			((RunProperties) fontProps).parseProperties(rPr, context);
	}

	/** The number format codes of NumberFormatter. */
	private static int toFormat(String numFmt) {
		// A missing numFmt or decimal gives 2, and so does any value not listed below, through the
		// final return.
		if (numFmt == null || numFmt.equals("decimal"))
			return 2;
		if (numFmt.equals("none"))
			return 1;
		if (numFmt.equals("bullet"))
			return 3;
		if (numFmt.equals("lowerLetter"))
			return 4;
		if (numFmt.equals("upperLetter"))
			return 5;
		if (numFmt.equals("lowerRoman"))
			return 6;
		if (numFmt.equals("upperRoman"))
			return 7;
		if (numFmt.equals("ordinal"))
			return 8;
		if (numFmt.equals("ordinalText"))
			return 9;
		if (numFmt.equals("cardinalText"))
			return 10;
		if (numFmt.equals("decimalZero"))
			return 13;
		return 2;
	}

	public int getLevel() {
		return level;
	}
}
