package com.renririx.ooxml.vmlrenderer;

import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

import com.renririx.ooxml.vml.ArcShape;

public class ArcRenderer extends ShapeRenderer2 {

	private float startAngle;

	private float endAngle;

	public ArcRenderer(ArcShape element, Point2D.Float pointOffset,
			Graphics2D parentGraphics) {

		super(element, pointOffset, parentGraphics);

		// Java's % keeps the sign, so -450 becomes -90. The end keeps its distance from the start,
		// so an arc from 270 to 450 still sweeps 180.
		startAngle = (element.getStartAngle() % (float) 360);
		endAngle = startAngle + (element.getEndAngle() - element.getStartAngle());
	}

	@Override
	public void render() {

		// 90 - a turns a start angle measured clockwise from the top into Arc2D's
		// counterclockwise-from-3-o'clock angle. For example, 0 becomes 90 and 90 becomes 0. The
		// sweep runs clockwise from the start angle to the end angle.
		this.shape = new Arc2D.Float(0, 0, width, height, -1
				* (startAngle - (float) 90), -1
				* (endAngle - startAngle), Arc2D.OPEN);

		super.render();
	}

}
