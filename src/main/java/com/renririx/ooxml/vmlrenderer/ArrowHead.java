/*
 * Draws arrow heads at line ends from a table of 36 outlines built once in the static block:
 * triangles, open arrows, diamonds and ovals, nine sizes each. Each public constant stores only
 * the index of its kind's first outline. draw adds the length and width steps to that index to
 * pick an outline, maps the tip from user space to device space, then rotates the outline and
 * scales it by the line width. It then paints the outline in the caller's paint and restores the
 * transform and stroke. The kind index is the only value written and read by serialization.
 */
package com.renririx.ooxml.vmlrenderer;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Arrow head drawn at the end of a line. Each kind has nine outlines, three
 * lengths for each of three widths.
 */

public class ArrowHead implements Externalizable {
	private static final long serialVersionUID = 7782719680651946887L;
	/**
	 * Filled triangle.
	 */
	public final static ArrowHead TRIANGLE = new ArrowHead(0);
	/**
	 * Open, unfilled arrow made of two strokes.
	 */
	public final static ArrowHead OPEN = new ArrowHead(9);
	/**
	 * Filled diamond.
	 */
	public final static ArrowHead DIAMOND = new ArrowHead(18);

	/**
	 * Filled oval.
	 */
	public final static ArrowHead OVAL = new ArrowHead(27);

	/**
	 * All outlines: four kinds with nine sizes each.
	 */
	private final static ArrowOutline[] SHAPES;

	static {
		// The golden ratio, about 1.618, scales the lengths of the triangles, open arrows and
		// diamonds.
		float s = (float) ((1 + Math.sqrt(5)) / 2);

		// The index is the kind base (0, 9, 18 or 27) + the length step + 3 × the width step, so
		// the first three entries of a kind share the narrowest width and grow in length.
		SHAPES = new ArrowOutline[36];

		// Triangles
		GeneralPath path = new GeneralPath();
		// The tip sits at the origin and the body extends along negative x, so rotating by rad
		// points the tip along that angle. This triangle is 2s ≈ 3.24 long and 4 wide.
		path.moveTo(-1 * 2.0f * s, -2);
		path.lineTo(0, 0);
		path.lineTo(-1 * 2.0f * s, 2);
		path.closePath();
		SHAPES[0] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.moveTo(-1 * 4.0f * s, -2);
		path.lineTo(0, 0);
		path.lineTo(-1 * 4.0f * s, 2);
		path.closePath();
		SHAPES[1] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.moveTo(-1 * 7.0f * s, -2);
		path.lineTo(0, 0);
		path.lineTo(-1 * 7.0f * s, 2);
		path.closePath();
		SHAPES[2] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.moveTo(-1 * 2.0f * s, -4);
		path.lineTo(0, 0);
		path.lineTo(-1 * 2.0f * s, 4);
		path.closePath();
		SHAPES[3] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.moveTo(-1 * 4.0f * s, -4);
		path.lineTo(0, 0);
		path.lineTo(-1 * 4.0f * s, 4);
		path.closePath();
		SHAPES[4] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.moveTo(-1 * 7.0f * s, -4);
		path.lineTo(0, 0);
		path.lineTo(-1 * 7.0f * s, 4);
		path.closePath();
		SHAPES[5] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.moveTo(-1 * 2.0f * s, -6);
		path.lineTo(0, 0);
		path.lineTo(-1 * 2.0f * s, 6);
		path.closePath();
		SHAPES[6] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.moveTo(-1 * 4.0f * s, -6);
		path.lineTo(0, 0);
		path.lineTo(-1 * 4.0f * s, 6);
		path.closePath();
		SHAPES[7] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.moveTo(-1 * 7.0f * s, -6);
		path.lineTo(0, 0);
		path.lineTo(-1 * 7.0f * s, 6);
		path.closePath();
		SHAPES[8] = new ArrowOutline(path, true);

		// Open arrows, left unclosed and unfilled
		path = new GeneralPath();
		// The lengths are 7s, 11s and 14s, and the half-widths are 7, 10 and 12.
		path.moveTo(-1 * 7.0f * s, -7);
		path.lineTo(0, 0);
		path.lineTo(-1 * 7.0f * s, 7);
		SHAPES[9] = new ArrowOutline(path, false);

		path = new GeneralPath();
		path.moveTo(-1 * 11.0f * s, -7);
		path.lineTo(0, 0);
		path.lineTo(-1 * 11.0f * s, 7);
		SHAPES[10] = new ArrowOutline(path, false);

		path = new GeneralPath();
		path.moveTo(-1 * 14.0f * s, -7);
		path.lineTo(0, 0);
		path.lineTo(-1 * 14.0f * s, 7);
		SHAPES[11] = new ArrowOutline(path, false);

		path = new GeneralPath();
		path.moveTo(-1 * 7.0f * s, -10);
		path.lineTo(0, 0);
		path.lineTo(-1 * 7.0f * s, 10);
		SHAPES[12] = new ArrowOutline(path, false);

		path = new GeneralPath();
		path.moveTo(-1 * 11.0f * s, -10);
		path.lineTo(0, 0);
		path.lineTo(-1 * 11.0f * s, 10);
		SHAPES[13] = new ArrowOutline(path, false);

		path = new GeneralPath();
		path.moveTo(-1 * 14.0f * s, -10);
		path.lineTo(0, 0);
		path.lineTo(-1 * 14.0f * s, 10);
		SHAPES[14] = new ArrowOutline(path, false);

		path = new GeneralPath();
		path.moveTo(-1 * 7.0f * s, -12);
		path.lineTo(0, 0);
		path.lineTo(-1 * 7.0f * s, 12);
		SHAPES[15] = new ArrowOutline(path, false);

		path = new GeneralPath();
		path.moveTo(-1 * 11.0f * s, -12);
		path.lineTo(0, 0);
		path.lineTo(-1 * 11.0f * s, 12);
		SHAPES[16] = new ArrowOutline(path, false);

		path = new GeneralPath();
		path.moveTo(-1 * 14.0f * s, -12);
		path.lineTo(0, 0);
		path.lineTo(-1 * 14.0f * s, 12);
		SHAPES[17] = new ArrowOutline(path, false);

		// Diamonds
		path = new GeneralPath();
		// Diamonds are centered on the tip point, so half of each diamond lies past the line end.
		// Their half-lengths are 2.5s, 3.5s and 5s, and their half-widths are 3, 4.5 and 7.
		path.moveTo(-1 * 2.5f * s, 0);
		path.lineTo(0, -3);
		path.lineTo(2.5f * s, 0);
		path.lineTo(0, 3);
		path.closePath();
		SHAPES[18] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.moveTo(-1 * 3.5f * s, 0);
		path.lineTo(0, -3);
		path.lineTo(3.5f * s, 0);
		path.lineTo(0, 3);
		path.closePath();
		SHAPES[19] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.moveTo(-1 * 5 * s, 0);
		path.lineTo(0, -3);
		path.lineTo(5 * s, 0);
		path.lineTo(0, 3);
		path.closePath();
		SHAPES[20] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.moveTo(-1 * 2.5f * s, 0);
		path.lineTo(0, -4.5f);
		path.lineTo(2.5f * s, 0);
		path.lineTo(0, 4.5f);
		path.closePath();
		SHAPES[21] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.moveTo(-1 * 3.5f * s, 0);
		path.lineTo(0, -4.5f);
		path.lineTo(3.5f * s, 0);
		path.lineTo(0, 4.5f);
		path.closePath();
		SHAPES[22] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.moveTo(-1 * 5 * s, 0);
		path.lineTo(0, -4.5f);
		path.lineTo(5 * s, 0);
		path.lineTo(0, 4.5f);
		path.closePath();
		SHAPES[23] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.moveTo(-1 * 2.5f * s, 0);
		path.lineTo(0, -7);
		path.lineTo(2.5f * s, 0);
		path.lineTo(0, 7);
		path.closePath();
		SHAPES[24] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.moveTo(-1 * 3.5f * s, 0);
		path.lineTo(0, -7);
		path.lineTo(3.5f * s, 0);
		path.lineTo(0, 7);
		path.closePath();
		SHAPES[25] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.moveTo(-1 * 5 * s, 0);
		path.lineTo(0, -7);
		path.lineTo(5 * s, 0);
		path.lineTo(0, 7);
		path.closePath();
		SHAPES[26] = new ArrowOutline(path, true);

		// Ovals
		path = new GeneralPath();
		// Ovals are also centered on the tip. The length step sets the x extent to 6, 12 or 18,
		// and the width step sets the y extent the same way.
		path.append(new Ellipse2D.Float(-3, -3, 6, 6), false);
		SHAPES[27] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.append(new Ellipse2D.Float(-6, -3, 12, 6), false);
		SHAPES[28] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.append(new Ellipse2D.Float(-9, -3, 18, 6), false);
		SHAPES[29] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.append(new Ellipse2D.Float(-3, -6, 6, 12), false);
		SHAPES[30] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.append(new Ellipse2D.Float(-6, -6, 12, 12), false);
		SHAPES[31] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.append(new Ellipse2D.Float(-9, -6, 18, 12), false);
		SHAPES[32] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.append(new Ellipse2D.Float(-3, -9, 6, 18), false);
		SHAPES[33] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.append(new Ellipse2D.Float(-6, -9, 12, 18), false);
		SHAPES[34] = new ArrowOutline(path, true);

		path = new GeneralPath();
		path.append(new Ellipse2D.Float(-9, -9, 18, 18), false);
		SHAPES[35] = new ArrowOutline(path, true);


	}

	/**
	 * Index of the first outline of this kind in SHAPES.
	 */
	private int kind;

	/**
	 * Only the four constants use this constructor, each passing its base index.
	 */
	private ArrowHead(int id) {
		this.kind = id;
	}

	/**
	 * Used when reading an arrow head from a stream; kind is set by readExternal.
	 */
	public ArrowHead() {
	}

	/**
	 * Writes arrow.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Only the base index is written, because the outline table is rebuilt by the static
		// block.
		out.writeInt(kind);
	}

	/**
	 * Reads and validates arrow.
	 */
	public void readExternal(ObjectInput in) throws IOException {
		// Any value from 0 to 35 passes, not only the four base indices. The instance comes from
		// the public no-argument constructor, so it is a separate object from TRIANGLE and the
		// other constants even when kind is equal.
		kind = in.readInt();
		if (kind < 0 || kind >= SHAPES.length) {
			throw new InvalidObjectException("Invalid arrow (kind = " + kind + ")");
		}
	}

	/**
	 * Draws the arrow head with its tip at the given point.
	 *
	 * @param g
	 *            Graphics to draw to.
	 * @param lineWidth
	 *            width of the line, also used to scale the head.
	 * @param capType
	 *            width step of the head (0..2).
	 * @param arrowGap
	 *            length step of the head (0..2).
	 * @param tipX
	 *            x-coordinate of the location of the arrow tip
	 * @param tipY
	 *            y-coordinate of the location of the arrow tip
	 * @param rad
	 *            angle to rotate shape (in rad.)
	 */
	public void draw(Graphics2D g, float lineWidth, int capType, int arrowGap,
			double tipX, double tipY, double rad) {

		// For DIAMOND with capType 1 and arrowGap 2, the index is 18 + 2 + 3 = 23. Only kind is
		// range-checked, so steps outside 0..2 can pick another kind's outline or, past index 35,
		// throw ArrayIndexOutOfBoundsException.
		ArrowOutline outline = 0 <= kind && kind < SHAPES.length ? SHAPES[kind + arrowGap + 3
				* capType] : null;
		if (outline == null || outline.outline == null) {
			return;
		}

		// Save state.
		Paint oldPaint = g.getPaint();
		AffineTransform oldTransform = g.getTransform();
		// The cast needs the current stroke to be a BasicStroke; any other Stroke throws
		// ClassCastException.
		BasicStroke oldStroke = (BasicStroke) g.getStroke();

		// Get location of arrow tip in device space.
		Point2D.Double user = new Point2D.Double(tipX, tipY);
		Point2D.Double device = new Point2D.Double();
		// Only the tip position passes through the caller's transform. Size and angle come from
		// lineWidth and rad alone, because the drawing below uses an identity transform.
		oldTransform.transform(user, device);
		double x = device.x;
		double y = device.y;

		// Build new transform.
		AffineTransform trans = new AffineTransform();
		trans.translate(x, y);
		trans.rotate(rad);
		// Widths above 1 scale by a quarter of the width, and widths up to 1 by the width itself:
		// 8 gives 2, 1 gives 1 and 2 gives 0.5.
		if (lineWidth > 1) {
			trans.scale(lineWidth / 4, lineWidth / 4);
		} else {
			trans.scale(lineWidth, lineWidth);
		}

		// Apply shape transform.
		Shape shape = outline.outline.createTransformedShape(trans);

		// Draw in device space.
		g.setTransform(new AffineTransform());

		// Clear the area behind the head with the background colour.
		if (kind == 0) {
			// Only heads with kind 0 get here, whatever the size steps. The transformed bounding
			// box of the selected outline is filled with the background color.
			g.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER));
			g.setColor(g.getBackground());
			Rectangle2D bounds = outline.outline.getBounds2D();
			GeneralPath p = new GeneralPath(bounds); // bounding box
			p.transform(trans);
			g.fill(p);
		} else if (kind == 9) {
			// For kind 9, a unit square around the tip, scaled like the head, is stroked in the
			// background color at the line width.
			g.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER));
			g.setColor(g.getBackground());
			Rectangle2D.Double rect = new Rectangle2D.Double(-0.5, -0.5, 1, 1);
			GeneralPath path = new GeneralPath(rect);
			path.transform(trans);
			g.draw(path);
		}

		// Draw arrow.
		g.setPaint(oldPaint);
		// The restore just above puts the caller's paint back in place of the background color.
		// Open arrows skip the fill and are only stroked.
		if (outline.filled) {
			g.fill(shape);
		}

		// Draw the outline with round caps.
		g.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_MITER));
		// The stroke width is lineWidth in device pixels and is not scaled by trans, because the
		// shape was transformed before drawing.
		g.draw(shape);

		// Restore state.
		g.setTransform(oldTransform);
		// Paint was restored before drawing, so the transform, stroke and paint now all match
		// their values on entry.
		g.setStroke(oldStroke);
	}

	/**
	 * Pairs a path with whether draw fills it before stroking its outline.
	 */
	private static class ArrowOutline {
		public GeneralPath outline;
		public boolean  filled;
		public ArrowOutline(GeneralPath outline, boolean filled) {
			this.outline = outline; this.filled = filled;
		}
	}
}
