package com.renririx.ooxml.vmlrenderer;

import com.renririx.ooxml.vml.RoundRectShape;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Draws a VML roundrect; the arc size is the corner radius as a fraction of half the smaller side.
 */
public class RoundRectRenderer extends ShapeRenderer2 {

	private float arc;

	public RoundRectRenderer(RoundRectShape shape, Point2D.Float offset, Graphics2D g) {
		super(shape, offset, g);
		arc = (float) (shape.getArcSize() * Math.min(width, height));
	}

	@Override
	public void render() {
		shape = new RoundRectangle2D.Float(0, 0, width, height, arc, arc);
		super.render();
	}
}
