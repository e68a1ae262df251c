/*
 * Reads a table row's trPr element into the height rule kept here and the height, gridBefore and
 * widthBefore fields inherited from CellStyle. The constructor finds trPr under the given row
 * element and passes each WordprocessingML child in turn to parseProperty, which handles trHeight,
 * gridBefore and wBefore and ignores other names.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.CellStyle;
import com.renririx.xml.XmlElement;

/*
 * RowProperties Class
 */
public class RowProperties extends CellStyle {
	public static int HEIGHT_AUTO = 0, HEIGHT_AT_LEAST = 1, HEIGHT_EXACT = 2;
	/**
	 * Stays atLeast when hRule is absent or has a value other than exact, auto or atLeast.
	 */
	private int heightRule = HEIGHT_AT_LEAST;
	
	/**
	 * Constructor
	 */
	public RowProperties() {
		
	}

	/**
	 * Constructor
	 * @param rowProperties
	 * @param docContext
	 */
	public RowProperties(XmlElement rowProperties , DocumentContext docContext) {
		// A null row, or one without trPr, leaves every value at its default.
		if (rowProperties != null) {
			rowProperties = rowProperties.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "trPr");
			if (rowProperties != null) {
				rowProperties = rowProperties.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
			}
			while (rowProperties != null) {
				parseProperty(rowProperties);
				rowProperties = rowProperties.getNextSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
			}
		}
	}
	
	@Override
	public void parseProperty(XmlElement propElement) {
		if (propElement == null) {
			return;
		}
		
		if ( propElement.getLocalName().equals("trHeight") ) {
			if ( propElement.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "hRule") == true ) {
				String ruleText = propElement.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "hRule", false);
				if (ruleText.equals("exact")) {
					heightRule = HEIGHT_EXACT;
				} else if (ruleText.equals("auto")) {
					heightRule = HEIGHT_AUTO;
				} else if (ruleText.equals("atLeast")) {
					heightRule = HEIGHT_AT_LEAST;
				}
			}
			if ( propElement.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val" )) {
				// Twentieths of a point become points, e.g. val="360" gives a height of 18.
				height = propElement.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val" , 0f) / 20;
			}
		} else if ( propElement.getLocalName().equals("gridBefore") ) {
			if ( propElement.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val" ) ) {
				// Kept as a raw count, with no division.
				gridBefore = propElement.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val" , -1);
			}
		} else if ( propElement.getLocalName().equals("wBefore")) {
			if ( propElement.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w" )) {
				// Same division as the height, e.g. w="720" gives a widthBefore of 36.
				widthBefore = propElement.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w" , 0f) / 20;
			}
		}
	}
}
