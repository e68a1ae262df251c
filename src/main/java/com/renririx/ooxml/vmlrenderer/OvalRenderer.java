/*
 * Draws a basic shape as an ellipse spanning width by height from 0,0, then hands it to the
 * inherited render.
 */
package com.renririx.ooxml.vmlrenderer;

import com.renririx.ooxml.vml.BasicShape;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

public class OvalRenderer extends ShapeRenderer2 {

	public OvalRenderer(BasicShape shape, Point2D.Float bounds, Graphics2D g) {

		super(shape, bounds, g);

	}

	@Override
	public void render() {

		
		shape = new Ellipse2D.Float(0, 0, width, height);
		super.render();

	}

}
