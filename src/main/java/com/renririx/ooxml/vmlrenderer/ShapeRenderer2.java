/*
 * Holds the drawing work shared by every VML renderer. The constructor reads the box size and
 * coordsize, with coordsize falling back to the box size; a caller may then set the context and
 * scale before calling render. A subclass's render builds the outline and calls super.render. That
 * call saves the graphics state, applies getShapeTransform, paints the fill, then the stroke and
 * any arrowheads, and restores the state. layoutText runs separately after render and places text
 * in page coordinates with only the rotation applied.
 */
package com.renririx.ooxml.vmlrenderer;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.fixedmodel.FixedElement;
import com.renririx.ooxml.fixedmodel.PageContent;
import com.renririx.ooxml.flowmodel.BoundsPair;
import com.renririx.ooxml.flowmodel.ItemList;
import com.renririx.ooxml.layoutengine.ColumnLayouter;
import com.renririx.ooxml.layoutengine.PageLayout;
import com.renririx.ooxml.vml.ShapeFill;
import com.renririx.ooxml.vml.VmlShape2;
import com.renririx.ooxml.vml.VmlStroke;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Draws one VML shape: a subclass sets shape, its outline in the shape's own box (0,0 to width,
 * height), and render fills and strokes it at the offset, turned by the shape's rotation and
 * flip. A group's renderer sets the scale of its coordinate space, which stroke widths undo.
 */
public abstract class ShapeRenderer2 {

	protected VmlShape2 element;
	/**
	 * Top-left corner of the box, in the coordinates of whatever contains the shape.
	 */
	protected Point2D.Float offset;
	protected Graphics2D graphics;
	/**
	 * Starts as the fill's layout context, if there is one; setContext replaces it only with a
	 * non-null value.
	 */
	protected ConversionContext context;

	/** the outline in the shape's box; fillShape and strokeShape, when set, replace it for one of the two */
	protected Shape shape;
	protected Shape fillShape;
	protected Shape strokeShape;

	protected float width;
	protected float height;
	/**
	 * A coordsize of zero or less falls back to the box size, which gives a one-to-one mapping.
	 */
	protected float coordWidth;
	protected float coordHeight;
	protected float coordOriginX;
	protected float coordOriginY;
	/**
	 * Scale of the enclosing group, used to keep stroke widths and dashes at their outer size.
	 */
	protected float scaleX = 1;
	protected float scaleY = 1;

	/**
	 * Only one state is saved: calling saveGraphicsState twice before restoring loses the first
	 * saved state.
	 */
	private AffineTransform savedTransform;
	private Paint savedPaint;
	private Stroke savedStroke;

	public ShapeRenderer2(VmlShape2 element, Point2D.Float offset, Graphics2D graphics) {
		this.element = element;
		this.offset = offset;
		this.graphics = graphics;
		this.width = element.getWidth();
		this.height = element.getHeight();
		this.coordWidth = element.getCoordSizeX() > 0 ? element.getCoordSizeX() : width;
		this.coordHeight = element.getCoordSizeY() > 0 ? element.getCoordSizeY() : height;
		this.coordOriginX = element.getCoordOriginX();
		this.coordOriginY = element.getCoordOriginY();
		if (element.getFill() != null && element.getFill().getLayout() != null)
			this.context = element.getFill().getLayout();
	}

	public void setContext(ConversionContext context) {
		if (context != null)
			this.context = context;
	}

	/** @param scaleX the scale of the group coordinates the shape is drawn in */
	public void setScale(float scaleX, float scaleY) {
		// Zero or NaN means no scaling, and a negative (flipped) scale counts by its size, so the
		// stroke divisor stays positive.
		this.scaleX = scaleX == 0 || Float.isNaN(scaleX) ? 1 : Math.abs(scaleX);
		this.scaleY = scaleY == 0 || Float.isNaN(scaleY) ? 1 : Math.abs(scaleY);
	}

	/** @return the move from the shape's box to the offset, with rotation about the centre and flip */
	protected AffineTransform getShapeTransform() {
		// The steps apply to a point from last to first: flip within the box, rotate about its
		// centre, then move to the offset.
		AffineTransform t = AffineTransform.getTranslateInstance(offset.x, offset.y);
		if (element.getRotation() != 0)
			t.rotate(Math.toRadians(element.getRotation()), width / 2.0, height / 2.0);
		String flip = element.getFlip() == null ? "" : element.getFlip();
		boolean fx = flip.indexOf('x') >= 0;
		boolean fy = flip.indexOf('y') >= 0;
		if (fx || fy) {
			// Translating by the width and then scaling by -1 maps x to width - x. With width 100,
			// x = 10 lands at 90, so the flipped shape stays in its box.
			t.translate(fx ? width : 0, fy ? height : 0);
			t.scale(fx ? -1 : 1, fy ? -1 : 1);
		}
		return t;
	}

	/** @return the scale of the coordinate space (coordsize) onto the shape's box */
	protected AffineTransform getCoordTransform() {
		AffineTransform t = new AffineTransform();
		// A point (cx, cy) ends at ((cx - originX) * width / coordWidth, (cy - originY) * height /
		// coordHeight). For example, coordsize 1000 on a box 100 wide puts 500 at 50.
		if (coordWidth != 0 && coordHeight != 0)
			t.scale(width / coordWidth, height / coordHeight);
		t.translate(-coordOriginX, -coordOriginY);
		return t;
	}

	protected void saveGraphicsState() {
		savedTransform = graphics.getTransform();
		savedPaint = graphics.getPaint();
		savedStroke = graphics.getStroke();
	}

	protected void restoreGraphicsState() {
		// Without an earlier save there is nothing to restore, so the graphics is left untouched.
		if (savedTransform == null)
			return;
		graphics.setTransform(savedTransform);
		graphics.setPaint(savedPaint);
		graphics.setStroke(savedStroke);
	}

	/**
	 * Moves the graphics into the coordinate space of the shape (for a group, that of its
	 * children) until restoreGraphicsState.
	 */
	protected void updateTransform() {
		// The graphics stays transformed until the caller calls restoreGraphicsState.
		saveGraphicsState();
		graphics.transform(getShapeTransform());
		graphics.transform(getCoordTransform());
	}

	public void render() {
		// A subclass that built no outline draws nothing.
		if (shape == null)
			return;
		saveGraphicsState();
		graphics.transform(getShapeTransform());
		ShapeFill fill = element.getFill();
		Shape toFill = fillShape != null ? fillShape : shape;
		// a picture (image data) is drawn whether the shape is filled or not
		boolean picture = fill != null && fill.getType() == 3 && fill.getImage() != null;
		// Apart from a picture, the fill must be on and have a colour; a line encloses no area, so
		// it is never filled.
		if (fill != null && (picture || fill.isOn() && fill.getColor() != null)
				&& !(toFill instanceof Line2D)) {
			// a fill read without a document (a presentation's) paints with the drawing context
			if (fill.getLayout() == null)
				fill.setLayout(context);
			// The fill painter receives a new GeneralPath built from the outline, not the outline
			// itself.
			new ShapeFillPainter(fill).fill(graphics, new GeneralPath(toFill));
		}
		VmlStroke stroke = element.getStroke();
		Shape toStroke = strokeShape != null ? strokeShape : shape;
		if (stroke != null && stroke.isVisible() && stroke.getWeight() > 0 && stroke.getStrokeColor() != null) {
			// The graphics is already scaled by the group, so dividing keeps the drawn width near
			// the set weight. For example, weight 2 in a group scaled 2 by 4 draws at 0.5 units,
			// which is about 2 after scaling.
			float w = stroke.getWeight() / Math.max(scaleX, scaleY);
			graphics.setPaint(stroke.getStrokeColor());
			// The miter limit is 10, and dash lengths are sized from the width.
			graphics.setStroke(new BasicStroke(w, capOf(stroke.getEndCap()), joinOf(stroke.getJoinStyle()), 10f,
					dashOf(stroke.getDashStyle(), w), 0f));
			graphics.draw(toStroke);
			// Arrowheads are drawn only for straight lines, at the line's own ends.
			if (toStroke instanceof Line2D)
				drawArrows((Line2D) toStroke, stroke, w);
		}
		restoreGraphicsState();
	}

	private void drawArrows(Line2D line, VmlStroke stroke, float w) {
		// Direction from start to end; the start head uses the reverse direction, so both heads
		// point outward.
		double angle = Math.atan2(line.getY2() - line.getY1(), line.getX2() - line.getX1());
		ArrowHead end = arrowOf(stroke.getEndArrow());
		if (end != null)
			end.draw(graphics, w, stepOf(stroke.getEndArrowWidth(), "narrow", "wide"),
					stepOf(stroke.getEndArrowLength(), "short", "long"), line.getX2(), line.getY2(), angle);
		ArrowHead start = arrowOf(stroke.getStartArrow());
		if (start != null)
			start.draw(graphics, w, stepOf(stroke.getStartArrowWidth(), "narrow", "wide"),
					stepOf(stroke.getStartArrowLength(), "short", "long"), line.getX1(), line.getY1(), angle + Math.PI);
	}

	private static ArrowHead arrowOf(String name) {
		// block and classic share one triangle; an unknown or null name gives no head.
		if ("block".equals(name) || "classic".equals(name))
			return ArrowHead.TRIANGLE;
		if ("open".equals(name))
			return ArrowHead.OPEN;
		if ("diamond".equals(name))
			return ArrowHead.DIAMOND;
		if ("oval".equals(name))
			return ArrowHead.OVAL;
		return null;
	}

	private static int stepOf(String size, String small, String large) {
		// The small name gives 0, the large name 2, and anything else, including null, gives 1;
		// "wide" as a width gives 2.
		return small.equals(size) ? 0 : large.equals(size) ? 2 : 1;
	}

	private static int capOf(String cap) {
		if ("round".equals(cap))
			return BasicStroke.CAP_ROUND;
		if ("square".equals(cap))
			return BasicStroke.CAP_SQUARE;
		// Any other or missing cap is butt.
		return BasicStroke.CAP_BUTT;
	}

	private static int joinOf(String join) {
		if ("miter".equals(join))
			return BasicStroke.JOIN_MITER;
		if ("bevel".equals(join))
			return BasicStroke.JOIN_BEVEL;
		// Any other or missing join is round.
		return BasicStroke.JOIN_ROUND;
	}

	private static float[] dashOf(String style, float w) {
		// Dash lengths scale with the width but never drop below 0.75, so hairline dashes stay
		// visible. For example, w = 2 turns dash into 6 on, 2 off.
		float u = Math.max(w, 0.75f);
		if (style == null || "solid".equals(style))
			return null;
		if ("dot".equals(style) || "shortdot".equals(style))
			return new float[] { u, u };
		if ("dash".equals(style) || "shortdash".equals(style))
			return new float[] { 3 * u, u };
		if ("dashdot".equals(style) || "shortdashdot".equals(style))
			return new float[] { 3 * u, u, u, u };
		if ("longdash".equals(style))
			return new float[] { 8 * u, 3 * u };
		if ("longdashdot".equals(style))
			return new float[] { 8 * u, 3 * u, u, 3 * u };
		if ("longdashdotdot".equals(style) || "shortdashdotdot".equals(style))
			return new float[] { 8 * u, 3 * u, u, 3 * u, u, 3 * u };
		// Unknown styles draw solid.
		return null;
	}

	/**
	 * Lays the text of the shape out in its text box (the textbox rectangle, or the box less the
	 * insets), anchored by the shape's v-text-anchor, and draws it.
	 */
	public void layoutText(ArrayList flowItems, ConversionContext renderOptions, PageContent page) {
		if (flowItems == null || flowItems.size() == 0)
			return;
		// The given options take precedence over the shape's own context; with neither, no text is
		// drawn.
		ConversionContext ctx = renderOptions != null ? renderOptions : context;
		if (ctx == null)
			return;
		Rectangle2D.Float box;
		// The textbox rectangle is used only when an inset string is set and the rectangle has
		// width. Otherwise the insets are cut from the box, so width 100 with left and right
		// insets of 5 leaves 90.
		if (element.getInset() != null && !element.getInset().equals("")
				&& element.getTextboxRight() > element.getTextboxLeft()) {
			box = new Rectangle2D.Float((float) element.getTextboxLeft(), (float) element.getTextboxTop(),
					(float) (element.getTextboxRight() - element.getTextboxLeft()),
					(float) (element.getTextboxBottom() - element.getTextboxTop()));
		} else {
			float l = (float) element.getInsetLeft();
			float t = (float) element.getInsetTop();
			box = new Rectangle2D.Float(l, t, width - l - (float) element.getInsetRight(),
					height - t - (float) element.getInsetBottom());
		}
		// An empty or inverted box gets no text.
		if (box.width <= 0 || box.height <= 0)
			return;
		// The box moves into page coordinates; flip and coordsize are not applied to the text.
		box.x += offset.x;
		box.y += offset.y;
		ItemList items = new ItemList();
		items.setItems(flowItems);
		BoundsPair pair = new BoundsPair(box, box);
		// The layout stops at the bottom of the box.
		PageLayout layout = new ColumnLayouter(items, box, pair, 7, page == null ? 0 : page.getPageNumber(),
				box.y + box.height, ctx).layout();
		ArrayList placed = layout.getPageItems();
		float shift = 0;
		String anchor = element.getVTextAnchor();
		// A box 100 high holding 40 of text moves the text down 30 when centred and 60 at the
		// bottom; text taller than the box moves up.
		if ("middle".equals(anchor) || "center".equals(anchor))
			shift = (box.height - layout.getHeight()) / 2;
		else if ("bottom".equals(anchor))
			shift = box.height - layout.getHeight();
		saveGraphicsState();
		// Text turns with the shape about the same centre, now in page coordinates.
		if (element.getRotation() != 0)
			graphics.rotate(Math.toRadians(element.getRotation()), offset.x + width / 2.0, offset.y + height / 2.0);
		for (int i = 0; i < placed.size(); i++) {
			FixedElement e = (FixedElement) placed.get(i);
			// Each placed element's bounds are moved in place before it is drawn.
			if (shift != 0 && e.getBounds() != null)
				e.getBounds().y += shift;
			e.draw(graphics, ctx, page);
		}
		restoreGraphicsState();
	}
}
