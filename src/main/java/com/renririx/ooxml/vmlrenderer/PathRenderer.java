/*
 * Turns the parsed command list into two Java2D paths, one to fill and one to stroke, then hands
 * both to the base renderer. render walks the commands in order, while the helpers share the
 * current point (x, y), the open flag and the subpath under construction. Each subpath is built in
 * current and is copied into fillPath and strokePath only by flushSubpath, which honours the nf
 * and ns flags in force at that moment. Coordinates stay in the coordsize space until the end of
 * render, where getCoordTransform scales both paths onto the shape's box.
 */
package com.renririx.ooxml.vmlrenderer;

import com.renririx.ooxml.vml.PathCommand;
import com.renririx.ooxml.vml.PathShape;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Draws a VML path (the commands of PathShape) given in the shape's coordinate space. Subpaths
 * marked nf are not filled and those marked ns not stroked.
 */
public class PathRenderer extends ShapeRenderer2 {

	/**
	 * Raw list of PathCommand objects; when it is null or empty, nothing is drawn.
	 */
	private ArrayList segments;

	private GeneralPath fillPath;
	private GeneralPath strokePath;
	/**
	 * Subpath being built; it reaches fillPath and strokePath only through flushSubpath.
	 */
	private GeneralPath current;
	private boolean noFill;
	private boolean noStroke;
	/**
	 * True once current has a moveTo, so later segments can be added without another one.
	 */
	private boolean open;
	/**
	 * Current point in coordsize units; the relative commands t, r and v add their arguments to
	 * it.
	 */
	private float x, y;

	public PathRenderer(PathShape shape, Point2D.Float offset, Graphics2D g) {
		super(shape, offset, g);
		segments = shape.getSegments();
		// Falls back to parsing the raw path string only when the shape carries no parsed
		// segments.
		if ((segments == null || segments.size() == 0) && shape.getPath() != null)
			segments = PathShape.parsePath(shape.getPath());
	}

	@Override
	public void render() {
		if (segments == null || segments.size() == 0)
			return;
		// Even-odd filling leaves an inner subpath, such as a hole, unfilled.
		fillPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		strokePath = new GeneralPath();
		current = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		String last = null;
		boolean quadrantX = true;
		for (int i = 0; i < segments.size(); i++) {
			PathCommand c = (PathCommand) segments.get(i);
			// A command with no name repeats the previous one, so further argument groups reuse
			// it.
			String name = c.getCommand() == null ? last : c.getCommand().toLowerCase();
			// Only an explicit qx or qy resets the direction; a repeated one keeps the alternation
			// carried over from before.
			if (c.getCommand() != null && (name.equals("qx") || name.equals("qy")))
				quadrantX = name.equals("qx");
			float[] a = toFloats(c.getArguments());
			// Arguments that come before any named command are dropped.
			if (name == null)
				continue;
			if (name.equals("m")) {
				// After the first pair, extra pairs of m become straight lines; an odd trailing
				// number is ignored.
				for (int k = 0; k + 1 < a.length; k += 2) {
					if (k == 0)
						moveTo(a[0], a[1]);
					else
						lineTo(a[k], a[k + 1]);
				}
			} else if (name.equals("t")) {
				for (int k = 0; k + 1 < a.length; k += 2) {
					if (k == 0)
						moveTo(x + a[0], y + a[1]);
					else
						lineTo(x + a[k], y + a[k + 1]);
				}
			} else if (name.equals("l")) {
				for (int k = 0; k + 1 < a.length; k += 2)
					lineTo(a[k], a[k + 1]);
			} else if (name.equals("r")) {
				for (int k = 0; k + 1 < a.length; k += 2)
					lineTo(x + a[k], y + a[k + 1]);
			} else if (name.equals("c")) {
				// Each curve takes six numbers, and its end point becomes the new current point.
				for (int k = 0; k + 5 < a.length; k += 6) {
					start();
					current.curveTo(a[k], a[k + 1], a[k + 2], a[k + 3], a[k + 4], a[k + 5]);
					x = a[k + 4];
					y = a[k + 5];
				}
			} else if (name.equals("v")) {
				for (int k = 0; k + 5 < a.length; k += 6) {
					start();
					// All three points are relative to the point where this curve starts. For
					// example, from (10, 10) the arguments 0 5 5 5 5 0 end at (15, 10).
					current.curveTo(x + a[k], y + a[k + 1], x + a[k + 2], y + a[k + 3], x + a[k + 4], y + a[k + 5]);
					x += a[k + 4];
					y += a[k + 5];
				}
			} else if (name.equals("qx") || name.equals("qy")) {
				// Each pair is one quadrant, and the direction flips between pairs, so qx with two
				// pairs goes horizontal first and then vertical first.
				for (int k = 0; k + 1 < a.length; k += 2) {
					quadrant(a[k], a[k + 1], quadrantX);
					quadrantX = !quadrantX;
				}
			} else if (name.equals("qb")) {
				for (int k = 0; k + 3 < a.length; k += 4) {
					start();
					current.quadTo(a[k], a[k + 1], a[k + 2], a[k + 3]);
					x = a[k + 2];
					y = a[k + 3];
				}
			} else if (name.equals("ar") || name.equals("at") || name.equals("wr") || name.equals("wa")) {
				// Each arc takes eight numbers: box left, top, right and bottom, then the start
				// and end radial points. A first letter w selects clockwise, and a second letter t
				// or a joins the arc to the current point.
				for (int k = 0; k + 7 < a.length; k += 8)
					arc(a, k, name.charAt(0) == 'w', name.charAt(1) == 't' || name.charAt(1) == 'a');
			} else if (name.equals("ae") || name.equals("al")) {
				for (int k = 0; k + 5 < a.length; k += 6)
					angleEllipse(a, k, name.equals("ae"));
			} else if (name.equals("x")) {
				// Closing leaves open set, so the segments that follow continue the same subpath.
				if (open)
					current.closePath();
			} else if (name.equals("e")) {
				flush();
			} else if (name.equals("nf")) {
				noFill = true;
			} else if (name.equals("ns")) {
				noStroke = true;
			}
			last = name;
		}
		// The last subpath is flushed here because a path need not end with e.
		flush();
		AffineTransform t = getCoordTransform();
		fillShape = t.createTransformedShape(fillPath);
		strokeShape = t.createTransformedShape(strokePath);
		// shape must be non-null or the base render returns early; fill and stroke each use their
		// own path.
		shape = strokeShape;
		super.render();
	}

	private static float[] toFloats(ArrayList args) {
		// A command with no arguments gives an empty array, so every loop above skips it.
		float[] a = new float[args == null ? 0 : args.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = ((Number) args.get(i)).floatValue();
		return a;
	}

	/**
	 * GeneralPath needs a moveTo before any line or curve, so a segment that begins a new subpath
	 * starts at the current point.
	 */
	private void start() {
		if (!open) {
			current.moveTo(x, y);
			open = true;
		}
	}

	private void moveTo(float px, float py) {
		current.moveTo(px, py);
		open = true;
		x = px;
		y = py;
	}

	private void lineTo(float px, float py) {
		start();
		current.lineTo(px, py);
		x = px;
		y = py;
	}

	/** a quarter ellipse to (px, py), leaving the current point horizontally (qx) or vertically */
	private void quadrant(float px, float py, boolean horizontalFirst) {
		start();
		// The first control point lies toward the corner reached by moving along one axis first;
		// 0.5523 is the usual Bézier factor for a quarter ellipse. For example, from (0, 0) to
		// (10, 10) with qx, the corner is (10, 0), which gives controls (5.523, 0) and (10,
		// 4.477).
		float kx = horizontalFirst ? px : x;
		float ky = horizontalFirst ? y : py;
		final float k = 0.5523f;
		current.curveTo(x + (kx - x) * k, y + (ky - y) * k, px + (kx - px) * k, py + (ky - py) * k, px, py);
		x = px;
		y = py;
	}

	/** ar/at (counterclockwise) and wr/wa (clockwise) arcs of the ellipse in a box, between two radial points */
	private void arc(float[] a, int k, boolean clockwise, boolean connect) {
		double l = a[k], t = a[k + 1], r = a[k + 2], b = a[k + 3];
		double w = r - l, h = b - t;
		// A box with zero width or height has no ellipse, so the arc is skipped.
		if (w == 0 || h == 0)
			return;
		double cx = (l + r) / 2, cy = (t + b) / 2;
		// The radial point is divided by the box size so the angle matches Arc2D, whose angles are
		// measured against the framing box. y is negated because Arc2D angles grow upward.
		double start = Math.toDegrees(Math.atan2(-(a[k + 5] - cy) / h, (a[k + 4] - cx) / w));
		double end = Math.toDegrees(Math.atan2(-(a[k + 7] - cy) / h, (a[k + 6] - cx) / w));
		double extent = end - start;
		// Arc2D draws negative extents clockwise on screen, so the sweep gets the sign its
		// direction needs. For example, 0 to 90 degrees gives 90 counterclockwise but -270
		// clockwise, and equal angles give a full turn.
		if (clockwise) {
			if (extent >= 0)
				extent -= 360;
		} else if (extent <= 0)
			extent += 360;
		Arc2D.Double arc = new Arc2D.Double(l, t, w, h, start, extent, Arc2D.OPEN);
		// ar and wr begin a new subpath, so the open one is finished first.
		if (!connect && open)
			flushSubpath();
		current.append(arc, connect && open);
		open = true;
		Point2D p = arc.getEndPoint();
		x = (float) p.getX();
		y = (float) p.getY();
	}

	/** ae/al: an ellipse arc by centre, radii, start angle and sweep, the angles in 1/65536 degree */
	private void angleEllipse(float[] a, int k, boolean connect) {
		double rx = a[k + 2], ry = a[k + 3];
		double startAngle = a[k + 4] / 65536.0, sweep = a[k + 5] / 65536.0;
		// Negating the angles makes positive VML angles turn clockwise on screen, since y grows
		// downward.
		Arc2D.Double arc = new Arc2D.Double(a[k] - rx, a[k + 1] - ry, 2 * rx, 2 * ry, -startAngle, -sweep, Arc2D.OPEN);
		if (!connect && open)
			flushSubpath();
		current.append(arc, connect && open);
		open = true;
		Point2D p = arc.getEndPoint();
		x = (float) p.getX();
		y = (float) p.getY();
	}

	private void flushSubpath() {
		// Fill and stroke can differ because each subpath goes only into the paths its flags
		// allow.
		if (!noFill)
			fillPath.append(current, false);
		if (!noStroke)
			strokePath.append(current, false);
		current = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		open = false;
	}

	/** ends the subpaths drawn since the last e */
	private void flush() {
		flushSubpath();
		// nf and ns hold only until the next e.
		noFill = false;
		noStroke = false;
	}
}
