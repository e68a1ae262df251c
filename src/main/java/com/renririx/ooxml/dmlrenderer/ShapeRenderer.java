/*
 * Draws a DrawingML shape onto a Graphics2D. render applies the shape's transform (position,
 * rotation about the box centre, flips) and has buildPaths turn each geometry path's commands into
 * an outline with fill and stroke flags. It then fills every fillable outline through fill,
 * strokes the strokable ones with the line settings, and puts the transform back. renderChildren
 * draws the shape's laid-out elements under the same transform, so they follow its turn and flips.
 * A shape without geometry paths is drawn as its full box.
 */
package com.renririx.ooxml.dmlrenderer;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.dml.BlipFill;
import com.renririx.ooxml.dml.DashPreset;
import com.renririx.ooxml.dml.FillBase;
import com.renririx.ooxml.dml.GradientAngle;
import com.renririx.ooxml.dml.GradientFill;
import com.renririx.ooxml.dml.ShapeGeometry;
import com.renririx.ooxml.dml.ShapePath;
import com.renririx.ooxml.dml.ShapeProperties;
import com.renririx.ooxml.dml.SolidColorFill;
import com.renririx.ooxml.fixedmodel.FixedElement;
import com.renririx.ooxml.fixedmodel.PageContent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Draws a DrawingML shape: its geometry paths in the shape's box, turned and flipped as the shape
 * says, filled with its fill and outlined with its line. Returns 0 when drawn.
 */
public class ShapeRenderer {
	private final ShapeProperties shape;
	private final boolean locked;

	public ShapeRenderer(ShapeProperties shape, boolean locked) {
		this.shape = shape;
		this.locked = locked;
	}

	/**
	 * Points are flipped first, then rotated about the box centre, then moved to the shape's
	 * position. Scale -1 followed by a shift of -width mirrors the box onto itself, so x = 0 maps
	 * to width.
	 */
	private AffineTransform shapeTransform() {
		AffineTransform transform = new AffineTransform();
		transform.translate(shape.getX(), shape.getY());
		if (shape.getRotation() != 0)
			transform.rotate(Math.toRadians(shape.getRotation()), shape.getWidth() / 2.0, shape.getHeight() / 2.0);
		if (shape.isFlipH()) {
			transform.scale(-1, 1);
			transform.translate(-shape.getWidth(), 0);
		}
		if (shape.isFlipV()) {
			transform.scale(1, -1);
			transform.translate(0, -shape.getHeight());
		}
		return transform;
	}

	/** The paths of the geometry in the shape's own space, with their fill and stroke settings. */
	private ArrayList buildPaths() {
		// Each entry is an Object[] of the outline Shape, a Boolean fill flag and a Boolean stroke
		// flag; render reads them by index 0, 1 and 2.
		ArrayList result = new ArrayList();
		ShapeGeometry geometry = shape.getGeometry();
		if (geometry == null || geometry.getPaths() == null) {
			result.add(new Object[] { new Rectangle2D.Float(0, 0, shape.getWidth(), shape.getHeight()), Boolean.TRUE, Boolean.TRUE });
			return result;
		}
		ArrayList paths = geometry.getPaths();
		for (int i = 0; i < paths.size(); i++) {
			ShapePath path = (ShapePath) paths.get(i);
			if (path.getCommands() == null)
				continue;
			GeneralPath outline = new GeneralPath();
			Point2D.Float current = new Point2D.Float(0, 0);
			for (int c = 0; c < path.getCommands().size(); c++) {
				DashPreset command = (DashPreset) path.getCommands().get(c);
				float[] p = command.getDashes();
				String name = command.getName();
				// close is tested before the parameter check, so it needs no points; other
				// commands without points are skipped. current tracks the pen so arcTo can find
				// its centre.
				if (name.equals("close")) {
					outline.closePath();
				} else if (p == null) {
					continue;
				} else if (name.equals("moveTo")) {
					outline.moveTo(p[0], p[1]);
					current.setLocation(p[0], p[1]);
				} else if (name.equals("lnTo")) {
					outline.lineTo(p[0], p[1]);
					current.setLocation(p[0], p[1]);
				} else if (name.equals("cubicBezTo") && p.length >= 6) {
					outline.curveTo(p[0], p[1], p[2], p[3], p[4], p[5]);
					current.setLocation(p[4], p[5]);
				} else if (name.equals("quadBezTo") && p.length >= 4) {
					outline.quadTo(p[0], p[1], p[2], p[3]);
					current.setLocation(p[2], p[3]);
				} else if (name.equals("arcTo")) {
					// wR, hR, start and swing angles (degrees, clockwise from the x axis)
					double start = Math.toRadians(p[2]);
					// The centre lies back from the pen along the start angle: pen (10,0), radii 5
					// and 5 and start 0 give centre (5,0), so the arc begins at the pen. Arc2D
					// measures angles the other way round, hence the negated start and swing.
					double cx = current.x - p[0] * Math.cos(start);
					double cy = current.y - p[1] * Math.sin(start);
					Arc2D arc = new Arc2D.Double(cx - p[0], cy - p[1], 2 * p[0], 2 * p[1], -p[2], -p[3], Arc2D.OPEN);
					// Appending with connect set to true joins the arc to the outline at the pen
					// instead of starting a new subpath.
					outline.append(arc, true);
					current.setLocation((float) arc.getEndPoint().getX(), (float) arc.getEndPoint().getY());
				}
			}
			// a group's child keeps its geometry as read; the group's scale (set by DrawingObjectRenderer) sizes it
			outline.transform(AffineTransform.getScaleInstance(shape.getLineWidthScale(), shape.getScaleY()));
			// Only a fill of none turns filling off, so a path with no fill value is filled.
			result.add(new Object[] { outline, Boolean.valueOf(!"none".equals(path.getFill())), Boolean.valueOf(path.isStroke()) });
		}
		return result;
	}

	private void fill(Graphics2D g, Shape area, FillBase fill, ConversionContext context) {
		if (fill == null || !fill.isEnabled())
			return;
		if (fill instanceof SolidColorFill) {
			g.setPaint(((SolidColorFill) fill).getColor());
			g.fill(area);
		} else if (fill instanceof GradientFill) {
			ArrayList stops = ((GradientFill) fill).getStops();
			if (stops == null || stops.size() == 0)
				return;
			// One stop cannot form a gradient, so its colour fills the area flatly.
			if (stops.size() == 1) {
				g.setPaint(((GradientFill.GradientStop) stops.get(0)).color.getColor());
				g.fill(area);
				return;
			}
			float[] fractions = new float[stops.size()];
			Color[] colors = new Color[stops.size()];
			float last = -1;
			for (int i = 0; i < stops.size(); i++) {
				GradientFill.GradientStop stop = (GradientFill.GradientStop) stops.get(i);
				// fractions must rise strictly
				fractions[i] = Math.max(last + 0.0001f, Math.min(1f, stop.position / 100f));
				last = fractions[i];
				colors[i] = stop.color.getColor();
			}
			// Stops crowded at the end push past 1: positions 0, 100, 100 give 0, 1 and 1.0001,
			// and then nothing is filled.
			if (last > 1f)
				return;
			double angle = 0;
			if (((GradientFill) fill).getShadeProperties() instanceof GradientAngle)
				angle = Math.toRadians(((GradientAngle) ((GradientFill) fill).getShadeProperties()).getAngle());
			Rectangle2D box = area.getBounds2D();
			double cx = box.getCenterX();
			double cy = box.getCenterY();
			// The axis runs through the box centre; angle 0 spans the full width, and 90 degrees
			// spans the full height.
			double dx = Math.cos(angle) * box.getWidth() / 2;
			double dy = Math.sin(angle) * box.getHeight() / 2;
			// LinearGradientPaint needs distinct start and end points, so when both offsets are
			// zero the axis gets one unit.
			if (dx == 0 && dy == 0)
				dx = 1;
			g.setPaint(new LinearGradientPaint(new Point2D.Double(cx - dx, cy - dy), new Point2D.Double(cx + dx, cy + dy), fractions, colors));
			g.fill(area);
		} else if (fill instanceof BlipFill && ((BlipFill) fill).getImage() != null) {
			// The picture is drawn into the area's bounding box and clipped to the outline, then
			// the old clip is restored.
			Shape oldClip = g.getClip();
			g.clip(area);
			Rectangle2D box = area.getBounds2D();
			new PictureRenderer(((BlipFill) fill).getImage(),
					new Rectangle2D.Float((float) box.getX(), (float) box.getY(), (float) box.getWidth(), (float) box.getHeight()),
					((BlipFill) fill).getSourceRect(), context).render(g, context);
			g.setClip(oldClip);
		}
	}

	public int render(Graphics2D g, ConversionContext context) {
		// Negative sizes draw nothing and still return 0; a zero width or height is still drawn.
		if (shape == null || shape.getWidth() < 0 || shape.getHeight() < 0)
			return 0;
		AffineTransform saved = g.getTransform();
		g.transform(shapeTransform());
		ArrayList paths = buildPaths();
		// Every fill is done before any stroke, so no fill covers an outline.
		for (int i = 0; i < paths.size(); i++) {
			Object[] path = (Object[]) paths.get(i);
			if (((Boolean) path[1]).booleanValue())
				fill(g, (Shape) path[0], shape.getFill(), context);
		}
		// a line of width 0 (no w given) is drawn as the thinnest line
		if (shape.isLineVisible() && shape.getLineColor() != null && shape.getLineWidth() >= 0) {
			g.setPaint(shape.getLineColor());
			float width = shape.getLineWidth();
			float[] dashes = shape.getDashPattern();
			if (dashes != null && dashes.length > 0) {
				float[] scaled = new float[dashes.length];
				for (int i = 0; i < dashes.length; i++)
					scaled[i] = Math.max(0.1f, dashes[i]);
				g.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, scaled, 0));
			} else
				g.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
			for (int i = 0; i < paths.size(); i++) {
				Object[] path = (Object[]) paths.get(i);
				if (((Boolean) path[2]).booleanValue())
					g.draw((Shape) path[0]);
			}
		}
		g.setTransform(saved);
		return 0;
	}

	/** Draws the laid-out text of the shape, which is placed in the shape's own space. */
	public void renderChildren(Graphics2D g, ConversionContext context, PageContent page, ArrayList children) {
		if (children == null)
			return;
		AffineTransform saved = g.getTransform();
		g.transform(shapeTransform());
		// Only FixedElement entries are drawn; any other entry is skipped.
		for (int i = 0; i < children.size(); i++)
			if (children.get(i) instanceof FixedElement)
				((FixedElement) children.get(i)).draw(g, context, page);
		g.setTransform(saved);
	}
}
