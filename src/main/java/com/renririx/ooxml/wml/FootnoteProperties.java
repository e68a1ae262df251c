package com.renririx.ooxml.wml;

import com.renririx.xml.XmlElement;

/**
 * Note properties read from w:footnotePr: where the notes go (1 page bottom, 2 beneath the text,
 * 3 section end, 4 document end), the numbering start and the number format.
 */
public class FootnoteProperties {
	protected int position = -1;
	protected int start = -1;

	public void parseProperties(XmlElement element) {
		if (element == null)
			return;
		String ns = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
		XmlElement pos = element.getChild(ns, "pos");
		if (pos != null) {
			String value = pos.getAttribute(ns, "val", true);
			if ("pageBottom".equals(value))
				position = 1;
			else if ("beneathText".equals(value))
				position = 2;
			else if ("sectEnd".equals(value))
				position = 3;
			else if ("docEnd".equals(value))
				position = 4;
		}
		XmlElement numStart = element.getChild(ns, "numStart");
		if (numStart != null)
			start = numStart.getIntAttribute(ns, "val", -1);
	}

	/** The position of the notes, or -1 when not set. */
	public int getPosition() {
		return position;
	}

	public int getStart() {
		return start;
	}
}
