/*
 * Draws a line shape as a segment between its from and to points, which are read when the renderer
 * is built and turned into a Line2D on each render call.
 */
package com.renririx.ooxml.vmlrenderer;

import com.renririx.ooxml.vml.LineShape;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class LineRenderer extends ShapeRenderer2 {

	private Point2D start;
	private Point2D end;

	public LineRenderer(LineShape shape, Point2D.Float bounds, Graphics2D g) {

		super(shape, bounds, g);

		start =  new Point2D.Float(shape.getFromX(),shape.getFromY());
		end = new Point2D.Float(shape.getToX(),shape.getToY());		
		
	}

	@Override
	public void render() {

		
		shape = new Line2D.Float(start, end);
		super.render();

	}

}
