package com.renririx.ooxml.dml;

import com.renririx.ooxml.flowmodel.CellStyle;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.xml.XmlElement;

/**
 * The Class TableRowProperties.
 */
public class TableRowProperties
		extends CellStyle {

	public TableRowProperties() {
	}

	/**
	 * Instantiates a new table row properties.
	 *
	 * @param xmlRowProperties the xml row properties
	 * @param ctx the ctx
	 */
	public TableRowProperties(XmlElement xmlRowProperties, PresentationContext ctx) {
		// A missing h attribute gives a height of 0. For example, h="370840" gives 29.2 points,
		// since 12700 EMU make one point.
		parse(xmlRowProperties, ctx);
	}

	/**
	 * Parses the row properties.
	 *
	 * @param xmlRowProperties the xml row properties
	 * @param ctx the ctx
	 * @return true, if successful
	 */
	private boolean parse(XmlElement xmlRowProperties, PresentationContext ctx) {
		// A null element is logged and height keeps its default value.
		if (xmlRowProperties == null) {
			if (ctx != null) {
				ctx.getStream()
						.log(1, "dml.TableRowProperties.java parse(XmlElement ,Context) : XmlElement Is null");
			}
			return false;
		}
		if (xmlRowProperties.hasAttribute(null, "h"))
			;

		// row height in EMU, converted to points
		height = xmlRowProperties.getFloatAttribute(null, "h", 0.0f) / 12700.0f;

		return true;
	}
}
