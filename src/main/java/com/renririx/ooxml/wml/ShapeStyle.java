/*
 * Holds a shape's fill, width, stroke colour, spacing and caption, each set through its own setter
 * with no checks or conversion.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.vml.VmlShape;

public class ShapeStyle {
	private VmlShape fillStyle;

	private double width;

	private String strokeColor;

	private float spacing;

	private String caption;

	public void setFillStyle(VmlShape fillStyle) {
		this.fillStyle = fillStyle;
	}

	public void setWidth(double width) {
		this.width = width; 
	}

	public void setStrokeColor(String strokeColor) {
		this.strokeColor = strokeColor;
	}

	public void setSpacing(float spacing) {
		this.spacing = spacing;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

}
