package com.renririx.ooxml.vmlrenderer;

import com.renririx.ooxml.vml.CurveShape;

import java.awt.Graphics2D;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Point2D;

/**
 * Draws a VML curve: a cubic Bézier from its start through two control points to its end.
 */
public class CurveRenderer extends ShapeRenderer2 {

	private CurveShape curve;

	public CurveRenderer(CurveShape shape, Point2D.Float offset, Graphics2D g) {
		super(shape, offset, g);
		curve = shape;
	}

	@Override
	public void render() {
		shape = new CubicCurve2D.Float(curve.getFromX(), curve.getFromY(), curve.getControl1X(), curve.getControl1Y(),
				curve.getControl2X(), curve.getControl2Y(), curve.getToX(), curve.getToY());
		super.render();
	}
}
