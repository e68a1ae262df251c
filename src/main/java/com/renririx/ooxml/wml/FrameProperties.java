/*
 * Parses a frame-properties element's attributes into the inherited frame fields, converting
 * lengths from twentieths of a point to points and turning keyword values into small integer
 * codes. The element constructor parses at once, while the no-argument constructor leaves the
 * fields as the superclass sets them and relies on setDocument for the document link. Absent
 * attributes and unrecognised keywords leave the matching field unchanged. toString prints the
 * stored values under the attribute names they came from, not under the field names.
 */
package com.renririx.ooxml.wml;

import com.renririx.xml.XmlElement;

public class FrameProperties extends com.renririx.ooxml.flowmodel.FrameProperties {

	/**
	 * Kept for the owning document; parseAttributes itself never reads it.
	 */
	private DocumentContext document = null;

	public FrameProperties(XmlElement element, DocumentContext document) {

		this.document = document;
		this.parseAttributes(element);
	}

	public FrameProperties() {
	}

	public void setDocument(DocumentContext document) {
		this.document = document;
	}

	private void parseAttributes(XmlElement element) {
		// When w is present, verticalRelation is also set to 1, and toString prints that flag as
		// wRule.
		if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w")) {
			verticalRelation = 1;
			// Example: w="2880" becomes 144 points.
			width = element.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
					"w", 0.0f);
			// size is in twentieths of a point
			width = width / 20;
		}
		if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "h")) {
			height = element.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "h", 0.0f);
			// size is in twentieths of a point
			height = height / 20;
		}
		// Codes are around 1 and notBeside 2; any other wrap value keeps the previous code.
		if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "wrap")) {
			String value = element.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "wrap",
					true);
			if (value.equals("around"))
				wrapType = 1;
			else if (value.equals("notBeside"))
				wrapType = 2;
		}

		// The vertical anchor is stored in horizontalAlign (text 1, page 2, margin 3), and
		// toString prints it as VAnchor.
		if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "vAnchor")) {
			String value = element.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
					"vAnchor", true);
			if (value.equals("text"))
				horizontalAlign = 1;
			else if (value.equals("page"))
				horizontalAlign = 2;
			else if (value.equals("margin"))
				horizontalAlign = 3;
		}

		// The horizontal anchor goes into verticalAlign with the same codes, and toString prints
		// it as HAnchor.
		if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "hAnchor")) {
			String value = element.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
					"hAnchor", true);
			if (value.equals("text"))
				verticalAlign = 1;
			else if (value.equals("page"))
				verticalAlign = 2;
			else if (value.equals("margin"))
				verticalAlign = 3;
		}

		// The x and y offsets are stored in wrapLeft and wrapTop, which toString prints as x and
		// y.
		if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "x")) {
			wrapLeft = element.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "x",
					0.0f);
			// size is in twentieths of a point
			wrapLeft = wrapLeft / 20;
		}
		if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "y")) {
			wrapTop = element.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "y", 0.0f);
			// size is in twentieths of a point
			wrapTop = wrapTop / 20;
		}

		// xAlign codes are left 1, center 2, right 3, inside 4 and outside 5.
		if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "xAlign")) {
			String value = element.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
					"xAlign", true);
			if (value.equals("left"))
				anchorX = 1;
			else if (value.equals("center"))
				anchorX = 2;
			else if (value.equals("right"))
				anchorX = 3;
			else if (value.equals("inside"))
				anchorX = 4;
			else if (value.equals("outside"))
				anchorX = 5;
		}
		// yAlign uses the same numbering, with inline added as 6.
		if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "yAlign")) {
			String value = element.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
					"yAlign", true);
			if (value.equals("top"))
				anchorY = 1;
			else if (value.equals("center"))
				anchorY = 2;
			else if (value.equals("bottom"))
				anchorY = 3;
			else if (value.equals("inside"))
				anchorY = 4;
			else if (value.equals("outside"))
				anchorY = 5;
			else if (value.equals("inline"))
				anchorY = 6;
		}

		// The horizontal and vertical distances go into x and y, which toString prints as hSpace
		// and vSpace.
		if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "hSpace")) {
			x = element.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "hSpace",
					0.0f);
			// size is in twentieths of a point
			x = x / 20;
		}
		if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "vSpace")) {
			y = element.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "vSpace",
					0.0f);
			// size is in twentieths of a point
			y = y / 20;
		}

		// Height-rule codes are exact 1, auto 2 and atLeast 3, and toString prints them as hRule.
		if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "hRule")) {
			String value = element.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "hRule",
					true);
			if (value.equals("exact"))
				horizontalRelation = 1;
			else if (value.equals("auto"))
				horizontalRelation = 2;
			else if (value.equals("atLeast"))
				horizontalRelation = 3;
		}
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("x:");
		result.append(wrapLeft);
		result.append("\n");

		result.append("y: ");
		result.append(wrapTop);
		result.append("\n");

		result.append("w: ");
		result.append(width);
		result.append("\n");
		result.append("h: ");
		result.append(height);
		result.append("\n");

		result.append("wRule: ");
		result.append(verticalRelation);
		result.append("\n");
		result.append("hRule: ");
		result.append(horizontalRelation);
		result.append("\n");

		result.append("hSpace: ");
		result.append(x);
		result.append("\n");
		result.append("vSpace: ");
		result.append(y);
		result.append("\n");

		result.append("HAlign:");
		result.append(anchorX);
		result.append("\n");
		result.append("VAlign:");
		result.append(anchorY);
		result.append("\n");

		result.append("HAnchor:");
		result.append(verticalAlign);
		result.append("\n");

		result.append("VAnchor:");
		result.append(horizontalAlign);
		result.append("\n");

		return result.toString();
	}
}
