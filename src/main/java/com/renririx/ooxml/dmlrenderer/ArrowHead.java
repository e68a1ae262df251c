/*
 * Builds a fixed table of 36 arrow-head outlines and draws one of them at the end of a line. The
 * table holds four families of nine: filled triangles, open two-stroke chevrons, filled diamonds
 * and filled ovals. An ArrowHead holds only a base index into that table, and draw adds a length
 * step and a width step chosen by the caller. draw then maps the end point into device space and
 * scales and rotates the outline around it there, so the current transform does not resize it.
 * Externalizable serialisation stores just the index and rejects values outside the table on read.
 */
package com.renririx.ooxml.dmlrenderer;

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

public class ArrowHead implements Externalizable{

	/**
	 * Each constant's kind is the first table index of one family: 0 triangles, 9 open arrows, 18
	 * diamonds, 27 ovals. draw offsets from there by up to 8.
	 */
	public static final ArrowHead NONE = new ArrowHead(0);

	public static final ArrowHead OPEN = new ArrowHead(9);

	public static final ArrowHead DIAMOND = new ArrowHead(18);

	public static final ArrowHead OVAL = new ArrowHead(27);

	private static final long serialVersionUID = 7782719680651946888L;

	/**
	 * Indexed as family base + length step + 3 * width step. The static block fills it in order
	 * through index, so inserting or moving a block shifts every later entry and breaks the family
	 * bases held by the constants.
	 */
	private static final ArrowShape[] SHAPES;

	static {
		// About 1.618. It stretches only the x extents, so Arrow 1 reaches 2 * 1.618 ≈ 3.24 units
		// back from its tip at half-width 2.
		float GOLDEN_RATIO = (float) ((1.0 + Math.sqrt(5.0)) / 2.0);

		SHAPES = new ArrowShape[36];
		int index = 0;

		// Kind 0 - Arrow 1
		{
			// Triangles 0 to 8 put the tip at the origin and extend along negative x, so after
			// rotation the tip sits on the line end and the body lies behind it. Back-edge
			// distance is 2, 4 or 7 golden ratios across each row of three, and half-width is 2, 4
			// or 6 down the rows.
			GeneralPath path = new GeneralPath();
			path.moveTo(-2.0f * GOLDEN_RATIO, -2.0f);
			path.lineTo(0.0f, 0.0f);
			path.lineTo(-2.0f * GOLDEN_RATIO, +2.0f);
			path.closePath();
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 1 - Arrow 2
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-4.0f * GOLDEN_RATIO, -2.0f);
			path.lineTo(0.0f, 0.0f);
			path.lineTo(-4.0f * GOLDEN_RATIO, +2.0f);
			path.closePath();
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 2 - Arrow 3
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-7.0f * GOLDEN_RATIO, -2.0f);
			path.lineTo(0.0f, 0.0f);
			path.lineTo(-7.0f * GOLDEN_RATIO, +2.0f);
			path.closePath();
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 3 - Arrow 4
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-2.0f * GOLDEN_RATIO, -4.0f);
			path.lineTo(0.0f, 0.0f);
			path.lineTo(-2.0f * GOLDEN_RATIO, +4.0f);
			path.closePath();
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 4 - Arrow 5
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-4.0f * GOLDEN_RATIO, -4.0f);
			path.lineTo(0.0f, 0.0f);
			path.lineTo(-4.0f * GOLDEN_RATIO, +4.0f);
			path.closePath();
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 5 - Arrow 6
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-7.0f * GOLDEN_RATIO, -4.0f);
			path.lineTo(0.0f, 0.0f);
			path.lineTo(-7.0f * GOLDEN_RATIO, +4.0f);
			path.closePath();
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 6 - Arrow 7
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-2.0f * GOLDEN_RATIO, -6.0f);
			path.lineTo(0.0f, 0.0f);
			path.lineTo(-2.0f * GOLDEN_RATIO, +6.0f);
			path.closePath();
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 7 - Arrow 8
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-4.0f * GOLDEN_RATIO, -6.0f);
			path.lineTo(0.0f, 0.0f);
			path.lineTo(-4.0f * GOLDEN_RATIO, +6.0f);
			path.closePath();
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 8 - Arrow 9
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-7.0f * GOLDEN_RATIO, -6.0f);
			path.lineTo(0.0f, 0.0f);
			path.lineTo(-7.0f * GOLDEN_RATIO, +6.0f);
			path.closePath();
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 9 - Open Arrow 1
		{
			// Open arrows 9 to 17 are never closed and are created unfilled, so only the two sides
			// are stroked. Lengths of 7, 11 or 14 golden ratios and half-widths of 7, 10 or 12
			// follow the same row and column layout as the triangles.
			GeneralPath path = new GeneralPath();
			path.moveTo(-7.0f * GOLDEN_RATIO, -7.0f);
			path.lineTo(0.0f, 0.0f);
			path.lineTo(-7.0f * GOLDEN_RATIO, +7.0f);
			SHAPES[index++] = new ArrowShape(path, false); // not filled
		}

		// Kind 10 - Open Arrow 2
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-11.0f * GOLDEN_RATIO, -7.0f);
			path.lineTo(0.0f, 0.0f);
			path.lineTo(-11.0f * GOLDEN_RATIO, +7.0f);
			SHAPES[index++] = new ArrowShape(path, false); // not filled
		}

		// Kind 11 - Open Arrow 3
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-14.0f * GOLDEN_RATIO, -7.0f);
			path.lineTo(0.0f, 0.0f);
			path.lineTo(-14.0f * GOLDEN_RATIO, +7.0f);
			SHAPES[index++] = new ArrowShape(path, false); // not filled
		}

		// Kind 12 - Open Arrow 4
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-7.0f * GOLDEN_RATIO, -10.0f);
			path.lineTo(0.0f, 0.0f);
			path.lineTo(-7.0f * GOLDEN_RATIO, +10.0f);
			SHAPES[index++] = new ArrowShape(path, false); // not filled
		}

		// Kind 13 - Open Arrow 5
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-11.0f * GOLDEN_RATIO, -10.0f);
			path.lineTo(0.0f, 0.0f);
			path.lineTo(-11.0f * GOLDEN_RATIO, +10.0f);
			SHAPES[index++] = new ArrowShape(path, false); // not filled
		}

		// Kind 14 - Open Arrow 6
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-14.0f * GOLDEN_RATIO, -10.0f);
			path.lineTo(0.0f, 0.0f);
			path.lineTo(-14.0f * GOLDEN_RATIO, +10.0f);
			SHAPES[index++] = new ArrowShape(path, false); // not filled
		}

		// Kind 15 - Open Arrow 7
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-7.0f * GOLDEN_RATIO, -12.0f);
			path.lineTo(0.0f, 0.0f);
			path.lineTo(-7.0f * GOLDEN_RATIO, +12.0f);
			SHAPES[index++] = new ArrowShape(path, false); // not filled
		}

		// Kind 16 - Open Arrow 8
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-11.0f * GOLDEN_RATIO, -12.0f);
			path.lineTo(0.0f, 0.0f);
			path.lineTo(-11.0f * GOLDEN_RATIO, +12.0f);
			SHAPES[index++] = new ArrowShape(path, false); // not filled
		}

		// Kind 17 - Open Arrow 9
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-14.0f * GOLDEN_RATIO, -12.0f);
			path.lineTo(0.0f, 0.0f);
			path.lineTo(-14.0f * GOLDEN_RATIO, +12.0f);
			SHAPES[index++] = new ArrowShape(path, false); // not filled
		}

		// Kind 18 - Diamond Arrow 1
		{
			// Diamonds 18 to 26 are centred on the origin, with x corners at ±2.5, ±3.5 or ±5
			// golden ratios and y corners at ±3, ±4.5 or ±7. Half of each diamond therefore lies
			// beyond the line end.
			GeneralPath path = new GeneralPath();
			path.moveTo(-2.5f * GOLDEN_RATIO, +0.0f);
			path.lineTo(0.0f, -3.0f);
			path.lineTo(+2.5f * GOLDEN_RATIO, +0.0f);
			path.lineTo(0.0f, +3.0f);
			path.closePath();
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 19 - Diamond Arrow 2
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-3.5f * GOLDEN_RATIO, +0.0f);
			path.lineTo(0.0f, -3.0f);
			path.lineTo(+3.5f * GOLDEN_RATIO, +0.0f);
			path.lineTo(0.0f, +3.0f);
			path.closePath();
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 20 - Diamond Arrow 3
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-5.0f * GOLDEN_RATIO, +0.0f);
			path.lineTo(0.0f, -3.0f);
			path.lineTo(+5.0f * GOLDEN_RATIO, +0.0f);
			path.lineTo(0.0f, +3.0f);
			path.closePath();
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 21 - Diamond Arrow 4
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-2.5f * GOLDEN_RATIO, +0.0f);
			path.lineTo(0.0f, -4.5f);
			path.lineTo(+2.5f * GOLDEN_RATIO, +0.0f);
			path.lineTo(0.0f, +4.5f);
			path.closePath();
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 22 - Diamond Arrow 5
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-3.5f * GOLDEN_RATIO, +0.0f);
			path.lineTo(0.0f, -4.5f);
			path.lineTo(+3.5f * GOLDEN_RATIO, +0.0f);
			path.lineTo(0.0f, +4.5f);
			path.closePath();
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 23 - Diamond Arrow 6
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-5.0f * GOLDEN_RATIO, +0.0f);
			path.lineTo(0.0f, -4.5f);
			path.lineTo(+5.0f * GOLDEN_RATIO, +0.0f);
			path.lineTo(0.0f, +4.5f);
			path.closePath();
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 24 - Diamond Arrow 7
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-2.5f * GOLDEN_RATIO, +0.0f);
			path.lineTo(0.0f, -7.0f);
			path.lineTo(+2.5f * GOLDEN_RATIO, +0.0f);
			path.lineTo(0.0f, +7.0f);
			path.closePath();
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 25 - Diamond Arrow 8
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-3.5f * GOLDEN_RATIO, +0.0f);
			path.lineTo(0.0f, -7.0f);
			path.lineTo(+3.5f * GOLDEN_RATIO, +0.0f);
			path.lineTo(0.0f, +7.0f);
			path.closePath();
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 26 - Diamond Arrow 9
		{
			GeneralPath path = new GeneralPath();
			path.moveTo(-5.0f * GOLDEN_RATIO, +0.0f);
			path.lineTo(0.0f, -7.0f);
			path.lineTo(+5.0f * GOLDEN_RATIO, +0.0f);
			path.lineTo(0.0f, +7.0f);
			path.closePath();
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 27 - Oval Arrow 1
		{
			// Ovals 27 to 35 are ellipses centred on the origin, appended unconnected to an empty
			// path. Widths of 6, 12 or 18 vary within a row and heights of 6, 12 or 18 down the
			// rows, so kind 31 is a circle of diameter 12.
			GeneralPath path = new GeneralPath();
			path.append(new Ellipse2D.Float(-3.0f, -3.0f, 6.0f, 6.0f), false);
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 28 - Oval Arrow 2
		{
			GeneralPath path = new GeneralPath();
			path.append(new Ellipse2D.Float(-6.0f, -3.0f, 12.0f, 6.0f), false);
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 29 - Oval Arrow 3
		{
			GeneralPath path = new GeneralPath();
			path.append(new Ellipse2D.Float(-9.0f, -3.0f, 18.0f, 6.0f), false);
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 30 - Oval Arrow 4
		{
			GeneralPath path = new GeneralPath();
			path.append(new Ellipse2D.Float(-3.0f, -6.0f, 6.0f, 12.0f), false);
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 31 - Oval Arrow 5
		{
			GeneralPath path = new GeneralPath();
			path.append(new Ellipse2D.Float(-6.0f, -6.0f, 12.0f, 12.0f), false);
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 32 - Oval Arrow 6
		{
			GeneralPath path = new GeneralPath();
			path.append(new Ellipse2D.Float(-9.0f, -6.0f, 18.0f, 12.0f), false);
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 33 - Oval Arrow 7
		{
			GeneralPath path = new GeneralPath();
			path.append(new Ellipse2D.Float(-3.0f, -9.0f, 6.0f, 18.0f), false);
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 34 - Oval Arrow 8
		{
			GeneralPath path = new GeneralPath();
			path.append(new Ellipse2D.Float(-6.0f, -9.0f, 12.0f, 18.0f), false);
			SHAPES[index++] = new ArrowShape(path, true);
		}

		// Kind 35 - Oval Arrow 9
		{
			GeneralPath path = new GeneralPath();
			path.append(new Ellipse2D.Float(-9.0f, -9.0f, 18.0f, 18.0f), false);
			SHAPES[index++] = new ArrowShape(path, true);
		}
	}

	/**
	 * Family base index: 0, 9, 18 or 27 for the constants, or any value from 0 to 35 after
	 * readExternal. Nothing changes it afterwards.
	 */
	private int kind; // opaque to users

	/**
	 * Used when reading from an object stream; readExternal sets the kind.
	 */
	public ArrowHead() {
	}

	private ArrowHead(int kind) {
		this.kind = kind;
	}

	/* Externalizable implementation */

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Only the index is written. A reader looks the outline up in its own SHAPES table.
		out.writeInt(kind);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException {
		kind = in.readInt();
		// Anything outside 0 to 35 fails with InvalidObjectException. A read object is a new
		// instance rather than one of the constants, but draw compares only kind values, so it
		// draws like the matching constant.
		if (kind < 0 || kind >= SHAPES.length) {
			throw new InvalidObjectException("Invalid arrow (kind = " + kind + ")");
		}
	}

	/* Rendering */

	/**
	 * Draws an arrow head at the specified position and angle in the current user space. The shape is scaled based on the line width. The size of the drawn arrow head is not influenced by the current transformation.
	 *
	 * @param g2
	 *            the graphics to draw on
	 * @param lineWidth
	 *            the current line width
	 */
	public void draw(Graphics2D g2, float lineWidth, int type, int kind, double x, double y, double angle) {

		// The index is base + kind + 3 * type, so kind picks the length column and type the width
		// row. For OPEN with type 1 and kind 2 it is 9 + 2 + 3 = 14, the open arrow of 14 golden
		// ratios by ±10. The result stays within one family only when kind and type are each 0, 1
		// or 2.
		ArrowShape arrowShape = 0 <= this.kind && this.kind < SHAPES.length ? SHAPES[this.kind + kind + 3 * type] : null;

		if (arrowShape != null && arrowShape.path != null) {

			// Store graphics context properties

			Paint oldPaint = g2.getPaint();
			AffineTransform oldTransform = g2.getTransform();
			// The current stroke must be a BasicStroke, or this cast throws ClassCastException.
			BasicStroke oldStroke = (BasicStroke) g2.getStroke();

			// Translate coordinates

			Point2D before = new Point2D.Double(x, y);
			Point2D after = new Point2D.Double();

			// The end point is mapped through the current transform into device space because the
			// graphics transform is replaced by identity before drawing. The head's position
			// follows the caller's transform, but its size does not.
			oldTransform.transform(before, after);

			x = after.getX();
			y = after.getY();

			// Generate arrow shape

			AffineTransform transform = new AffineTransform();
			{
				// AffineTransform appends each call on the right, so points are scaled first, then
				// rotated, then moved to the device point. This keeps the tip at (x, y).
				transform.translate(x, y);
				transform.rotate(angle);
				// Widths above 1 scale the outline by a quarter of the width, and widths of 1 or
				// less scale it by the width itself. A width of 8 gives 2, 1 gives 1 and 0.5 gives
				// 0.5.
				if (lineWidth > 1) {
					transform.scale(lineWidth / 4f, lineWidth / 4f);
				} else {
					transform.scale(lineWidth, lineWidth);
				}

			}

			Shape dst = arrowShape.path.createTransformedShape(transform);

			g2.setTransform(new AffineTransform()); // identity

			// Paint the interior

			if (this.kind == 0) {
				// For the triangle family, the transformed bounding box of the outline is first
				// filled with the background colour, blanking whatever lies under the head.
				g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
				g2.setColor(g2.getBackground());

				Rectangle2D bound = arrowShape.path.getBounds2D();
				Shape clear = new GeneralPath(bound);

				((GeneralPath) clear).transform(transform);
				g2.fill(clear);
			} else if (this.kind == 9) // clear the interior of line
			{
				// For the open-arrow family, a unit square around the tip, scaled and rotated like
				// the head, is stroked at lineWidth in the background colour. The diamond and oval
				// families get no clearing step.
				g2.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
				g2.setColor(g2.getBackground());

				Rectangle2D.Double bound = new Rectangle2D.Double(-0.5, -0.5, 1, 1);
				Shape clear = new GeneralPath(bound);
				((GeneralPath) clear).transform(transform);
				g2.draw(clear);
			}

			// Paint the border
			g2.setPaint(oldPaint);

			// The caller's paint was reinstated just before this, so the fill and outline use it.
			// Every family except the open arrows is built with filled set.
			if (arrowShape.filled) {
				g2.fill(dst);
			}

			// The outline is stroked at the full line width in device space, regardless of the
			// scale applied to the shape.
			g2.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
			g2.draw(dst);

			// Restore graphics context properties

			g2.setTransform(oldTransform);
			// Paint needs no restore here because it was set back to oldPaint before the border
			// was drawn, so the background colour used for clearing does not carry over.
			g2.setStroke(oldStroke);

		}
	}

	/**
	 * Outline of an arrow head and whether its interior is filled.
	 */
	private static class ArrowShape {
		/**
		 * Outline in arrow units, with the line end at the origin. draw works only on transformed
		 * copies of it and on new paths built from its bounds.
		 */
		public GeneralPath path;

		/**
		 * False only for the open arrows, whose outline is stroked but not filled.
		 */
		public boolean filled;

		public ArrowShape(GeneralPath path, boolean filled) {
			this.path = path;
			this.filled = filled;
		}
	}
}
