/*
 * Holds the settings of a VML stroke. Each field starts at a default and is replaced only when
 * loadAttributes finds the matching attribute on an element. Colors pass through
 * VmlValues.parseColor, lengths through parseLength and opacity through parseFraction, so their
 * units and scales follow those methods. The other settings are kept as the raw attribute text.
 * Calling loadAttributes again layers a second element's attributes over the first, and a null
 * element changes nothing.
 */
package com.renririx.ooxml.vml;

import java.awt.Color;

import com.renririx.ooxml.wml.DocumentContext;
import com.renririx.xml.XmlElement;

public class VmlStroke {
	private Color strokeColor;

	/**
	 * Stays null until a color2 attribute is read.
	 */
	private Color secondColor = null;

	private String dashStyle = "solid";

	private String endArrow = "none";

	private String endArrowLength = "medium";

	private String endArrowWidth = "medium";

	private String endCap = "flat";

	private String fillType = "solid";

	private boolean forceDash = false;

	/**
	 * Set from the href attribute, and null when that attribute is absent.
	 */
	private String link = null;

	/**
	 * Both image sizes stay 0 until an imagesize attribute holds a comma-separated pair.
	 */
	private float imageHeight;

	private boolean imageAlignShape = true;

	private float imageWidth;

	private String imageAspect = "ignore";

	private String imageSrc = null;

	private String joinStyle = "round";

	private String lineStyle = "single";

	private int miterLimit = 8;

	private String startArrow = "none";

	private String startArrowLength = "medium";

	private String startArrowWidth = "medium";

	/**
	 * Uses the 0 to 255 scale that parseFraction returns, so 0xFF is the full value and an input
	 * of "0.5" gives 127.5.
	 */
	private float opacity = 0xFF;

	private DocumentContext parentElement;

	private boolean visible = true;

	private String title = null;

	/**
	 * In points, the unit parseLength returns; 0.75 is what parseLength gives for "1px" or for a
	 * bare "1".
	 */
	private float weight = 0.75f;

	@Override
	public String toString() {
		return "StrokeColor: " + getStrokeColor() + "/" + "waight: "
				+ getWeight();
	}

	public VmlStroke() {
		strokeColor = Color.BLACK; // default
		parentElement = null;
	}

	/**
	 * Sets the same defaults as the no-argument constructor; only the stored context differs.
	 */
	public VmlStroke(DocumentContext parentElement) {
		strokeColor = Color.BLACK; // default
		this.parentElement = parentElement;
	}

	public void loadAttributes(XmlElement element) {
		applyAttributes(element);
	}

	/**
	 * A value that parseColor, parseLength or Double.parseDouble rejects throws. Fields set
	 * earlier in the same call stay changed, and the later ones are left untouched.
	 */
	private void applyAttributes(XmlElement element) {
		String attrTemp;

		if (element != null) {
			if (element.hasAttribute(null, "on")) {
				visible = element.getBooleanAttribute(null, "on", false);
			}
			if (element.hasAttribute(null, "color")) {
				attrTemp = element.getAttribute(null, "color", false);
				// "auto" in any letter case becomes "Black", which parseColor lowercases and finds
				// in its name table as "#000000".
				if (attrTemp.equalsIgnoreCase("auto")) {
					attrTemp = "Black";
				}
				strokeColor = VmlValues.parseColor(attrTemp, null);
			}
			if (element.hasAttribute(null, "weight")) {
				attrTemp = element.getAttribute(null, "weight", false);
				// For example "2pt" gives 2.0, but a bare "2" gives 1.5, because parseLength
				// treats a number without a unit as pixels worth 0.75 points each.
				weight = VmlValues.parseLength(attrTemp);
			}
			if (element.hasAttribute(null, "dashstyle")) {
				dashStyle = element.getAttribute(null, "dashstyle", false);
			}
			// Must stay after the color branch. strokeColor is passed as the base for
			// filldarken(n) and filllighten(n), so color2 is computed from the color read from the
			// same element, or from the current color if color is absent.
			if (element.hasAttribute(null, "color2")) {
				attrTemp = element.getAttribute(null, "color2", false);
				if (attrTemp.equalsIgnoreCase("auto")) {
					attrTemp = "Black";
				}
				secondColor = VmlValues.parseColor(attrTemp, strokeColor);
			}

			if (element.hasAttribute(null, "endarrow")) {
				endArrow = element.getAttribute(null, "endarrow", false);
			}

			if (element.hasAttribute(null, "endarrowlength")) {
				endArrowLength = element.getAttribute(null, "endarrowlength", false);
			}

			if (element.hasAttribute(null, "endarrowwidth")) {
				endArrowWidth = element.getAttribute(null, "endarrowwidth", false);
			}

			if (element.hasAttribute(null, "endcap")) {
				endCap = element.getAttribute(null, "endcap", false);
			}

			if (element.hasAttribute(null, "filltype")) {
				fillType = element.getAttribute(null, "filltype", false);
			}

			if (element.hasAttribute(null, "forcedash")) {
				// Read the same way as "on", so the short VML boolean forms are understood.
				forceDash = element.getBooleanAttribute(null, "forcedash", false);
			}

			if (element.hasAttribute(null, "imageaspect")) {
				imageAspect = element.getAttribute(null, "imageaspect", false);
			}

			if (element.hasAttribute(null, "joinstyle")) {
				joinStyle = element.getAttribute(null, "joinstyle", false);
			}

			if (element.hasAttribute(null, "linestyle")) {
				lineStyle = element.getAttribute(null, "linestyle", false);
			}

			if (element.hasAttribute(null, "miterlimit")) {
				// The value may be a decimal such as "8.0"; its fraction is dropped.
				miterLimit = (int) Double.parseDouble(element.getAttribute(null, "miterlimit",
						false));
			}

			if (element.hasAttribute(null, "startarrow")) {
				startArrow = element.getAttribute(null, "startarrow", false);
			}

			if (element.hasAttribute(null, "startarrowlength")) {
				startArrowLength = element.getAttribute(null, "startarrowlength", false);
			}

			if (element.hasAttribute(null, "startarrowwidth")) {
				startArrowWidth = element.getAttribute(null, "startarrowwidth", false);
			}

			// For example "0.5" gives 127.5, and "32768f" gives 0.5 × 255 = 127.5, on the same
			// scale as the default.
			if (element.hasAttribute(null, "opacity")) {
				opacity = (float) VmlValues.parseFraction(element.getAttribute(null,
						"opacity", false));
			}

			if (element.hasAttribute(null, "title")) {
				title = element.getAttribute(null, "title", false);
			}

			if (element.hasAttribute(null, "href")) {
				link = element.getAttribute(null, "href", false);
			}

			// Unlike on and forcedash, this is read with Boolean.parseBoolean, so only "true" in
			// any letter case gives true and every other value gives false.
			if (element.hasAttribute(null, "imagealignshape")) {
				imageAlignShape = Boolean.parseBoolean(element.getAttribute(null,
						"imagealignshape", false));
			}

			if (element.hasAttribute(null, "imagesize")) {
				// Only a pair such as "10pt,20pt" sets the size. A single value such as "auto"
				// keeps the current size.
				String[] sizePair = element.getAttribute(null, "imagesize", false).split(
						",");
				if (sizePair.length > 1) {
					imageWidth = VmlValues.parseLength(sizePair[0]);
					imageHeight = VmlValues.parseLength(sizePair[1]);
				}
			}

			if (element.hasAttribute(null, "src")) {
				imageSrc = element.getAttribute(null, "src", false);
			}
		}
	}

	/**
	 * Parses with no base color, so filldarken(n) and filllighten(n) are not applied, and "auto"
	 * is not mapped to black as it is in loadAttributes.
	 */
	public void setStrokeColor(String color) {
		this.strokeColor = VmlValues.parseColor(color, null);
	}

	public Color getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(Color strokeColor) {
		this.strokeColor = strokeColor;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public Color getSecondColor() {
		return secondColor;
	}

	public String getDashStyle() {
		return dashStyle;
	}

	public void setDashStyle(String dashStyle) {
		this.dashStyle = dashStyle;
	}

	public String getEndArrow() {
		return endArrow;
	}

	public void setEndArrow(String endArrow) {
		this.endArrow = endArrow;
	}

	public String getEndArrowLength() {
		return endArrowLength;
	}

	public void setEndArrowLength(String endArrowLength) {
		this.endArrowLength = endArrowLength;
	}

	public String getEndArrowWidth() {
		return endArrowWidth;
	}

	public void setEndArrowWidth(String endArrowWidth) {
		this.endArrowWidth = endArrowWidth;
	}

	public String getEndCap() {
		return endCap;
	}

	public String getFillType() {
		return fillType;
	}

	public String getLink() {
		return link;
	}

	public String getImageAspect() {
		return imageAspect;
	}

	public float getImageWidth() {
		return imageWidth;
	}

	public float getImageHeight() {
		return imageHeight;
	}

	public String getJoinStyle() {
		return joinStyle;
	}

	public String getLineStyle() {
		return lineStyle;
	}

	public int getMiterLimit() {
		return miterLimit;
	}

	/**
	 * Scaled by 255 rather than kept as a 0 to 1 fraction, so an input of 1 gives 255.
	 */
	public float getOpacity() {
		return opacity;
	}

	public String getImageSrc() {
		return imageSrc;
	}

	public String getStartArrow() {
		return startArrow;
	}

	public void setStartArrow(String startArrow) {
		this.startArrow = startArrow;
	}

	public String getStartArrowLength() {
		return startArrowLength;
	}

	public void setStartArrowLength(String startArrowLength) {
		this.startArrowLength = startArrowLength;
	}

	public String getStartArrowWidth() {
		return startArrowWidth;
	}

	public void setStartArrowWidth(String startArrowWidth) {
		this.startArrowWidth = startArrowWidth;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
