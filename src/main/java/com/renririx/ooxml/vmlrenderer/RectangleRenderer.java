/*
 * Builds a rectangle that covers the whole box from its own origin; the base renderer moves it to
 * the offset and paints it.
 */
package com.renririx.ooxml.vmlrenderer;

import com.renririx.ooxml.vml.ImageShape;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Draws a VML rect over the shape's box.
 */
public class RectangleRenderer extends ShapeRenderer2 {

	public RectangleRenderer(ImageShape shape, Point2D.Float offset, Graphics2D g) {
		super(shape, offset, g);
	}

	@Override
	public void render() {
		shape = new Rectangle2D.Float(0, 0, width, height);
		super.render();
	}
}
