/*
 * Joins the coordinate pairs with straight lines in the shape's box and lets the base renderer
 * fill and stroke the result.
 */
package com.renririx.ooxml.vmlrenderer;

import com.renririx.ooxml.vml.PolylineShape;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * Draws a VML polyline through its points (x, y pairs).
 */
public class PolylineRenderer extends ShapeRenderer2 {

	private float[] points;

	public PolylineRenderer(PolylineShape shape, Point2D.Float offset, Graphics2D g) {
		super(shape, offset, g);
		points = shape.getCoordinates();
	}

	@Override
	public void render() {
		// Fewer than four numbers means fewer than two points, so nothing is drawn; the loop
		// ignores an odd trailing number.
		if (points == null || points.length < 4)
			return;
		GeneralPath path = new GeneralPath();
		path.moveTo(points[0], points[1]);
		for (int i = 2; i + 1 < points.length; i += 2)
			path.lineTo(points[i], points[i + 1]);
		shape = path;
		super.render();
	}
}
