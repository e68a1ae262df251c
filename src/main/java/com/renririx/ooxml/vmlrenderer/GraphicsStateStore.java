/*
 * Keeps one paint, stroke and transform in static fields, so save followed by restore puts a
 * Graphics2D back as it was; each save overwrites the last, so saves cannot nest.
 */
package com.renririx.ooxml.vmlrenderer;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

public class GraphicsStateStore {
	
	public static Paint savedPaint = null;
	public static Stroke savedStroke = null;
	public static AffineTransform savedTransform = null;
	
	
	public static void save(Graphics2D g2d) {
		savedPaint = g2d.getPaint();
		savedStroke = g2d.getStroke();
		savedTransform = g2d.getTransform();
	}
	
	public static void restore(Graphics2D g2d) {
		g2d.setPaint(savedPaint);
		g2d.setStroke(savedStroke);
		g2d.setTransform(savedTransform);
	}
}
