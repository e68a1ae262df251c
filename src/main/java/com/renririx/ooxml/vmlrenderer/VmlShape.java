/*
 * Wraps a parsed VML shape as a fixed page element at the given bounds. Each draw builds a new
 * ShapeRenderer for that shape and those bounds. Drawing is skipped when either one is null.
 */
package com.renririx.ooxml.vmlrenderer;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.fixedmodel.FixedElement;
import com.renririx.ooxml.fixedmodel.PageContent;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A VML shape placed on a page at bounds; drawing hands it to ShapeRenderer.
 */
public class VmlShape extends FixedElement {

	private com.renririx.ooxml.vml.VmlShape shape;

	public VmlShape(Rectangle2D.Float bounds, Object content, ConversionContext context, PageContent page) {
		super(bounds);
		// The content must be a com.renririx.ooxml.vml.VmlShape, or the cast throws
		// ClassCastException. A null content leaves shape null, and draw then returns without
		// drawing.
		this.shape = (com.renririx.ooxml.vml.VmlShape) content;
	}

	public com.renririx.ooxml.vml.VmlShape getShape() {
		return shape;
	}

	@Override
	public void draw(Graphics2D graphics, ConversionContext context, PageContent page) {
		if (shape == null || getBounds() == null)
			return;
		new ShapeRenderer(shape, getBounds()).render(graphics, context, page);
	}
}
