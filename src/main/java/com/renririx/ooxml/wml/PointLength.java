/*
 * Converts lengths from twentieths of a point to points for the inherited Measure value, so 1440
 * becomes 72.
 */
package com.renririx.ooxml.wml;

import com.renririx.xml.XmlElement;

public class PointLength extends com.renririx.ooxml.flowmodel.Measure {

	public PointLength(Short twips) {
		super(twips.shortValue() / 20f); // twips to points
	}

	public PointLength(XmlElement e, DocumentContext document) {
		// -1 marks that no width was read; it stays when the element is null or has no w
		// attribute.
		super(-1.0f);
		if (e != null) {
			if (e.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w")) {
				value = e.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w", 0);
				value = value / 20f;
			}
		}
	}
}
