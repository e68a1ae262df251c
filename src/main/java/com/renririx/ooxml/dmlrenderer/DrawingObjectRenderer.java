/*
 * Draws one drawing-model item onto a Graphics2D, choosing the routine from an integer type code:
 * shapes, groups, text bodies, pictures or charts, graphic frames, and placeholders. draw saves
 * the transform, paint, stroke and clip into fields, runs the chosen routine and then restores
 * them, so routines may change graphics state freely. A group applies its position, rotation and
 * flips to the graphics transform. On its first pass it also rewrites the children's geometry by
 * its child-to-parent scale, then recurses with one child renderer per visible child, using the
 * child's tag as that renderer's type.
 */
package com.renririx.ooxml.dmlrenderer;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.common.ImageSource;
import com.renririx.ooxml.dml.Shape2;
import com.renririx.ooxml.dml.ShapeProperties;
import com.renririx.ooxml.dml.ShapeBuilder;
import com.renririx.ooxml.dml.DrawingElement;
import com.renririx.ooxml.dml.GroupShape;
import com.renririx.ooxml.dml.TaggedValue;
import com.renririx.ooxml.dml.GraphicFrame;
import com.renririx.ooxml.dml.chart.Chart;
import com.renririx.ooxml.dmlrenderer.chart.ChartRenderer;
import com.renririx.ooxml.fixedmodel.FixedElement;
import com.renririx.ooxml.fixedmodel.PageContent;
import com.renririx.ooxml.flowmodel.Shading;
import com.renririx.ooxml.vmlrenderer.GraphicsStateStore;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class DrawingObjectRenderer extends FixedElement {

	/**
	 * The class of this object depends on type, and each routine casts it, so a mismatched pair
	 * throws ClassCastException.
	 */
	private Object content = null;

	/**
	 * -1 means there is nothing to draw, and draw returns without touching the graphics.
	 */
	private int type = -1;

	/**
	 * Filled by saveState at the start of each draw. renderGroup also returns to it after drawing
	 * its children, and each child renderer keeps its own copy, so nesting never overwrites it.
	 */
	private AffineTransform savedTransform = null;

	private Paint savedPaint = null;

	private Stroke savedStroke = null;

	private Shape savedClip = null;

	public DrawingObjectRenderer(Object content, int type, Rectangle2D.Float bounds) {
		super(bounds);
		this.content = content;
		this.type = type;

	}

	@Override
	public void draw(Graphics2D graphics, ConversionContext graphicsContext, PageContent pn) {
		if (graphics == null) {
			return;
		}
		if (graphicsContext == null) {
			return;
		}

		if (content == null) {
			return;
		}

		if (type == -1) {
			return;
		}

		int retflag = 0;
		saveState(graphics);
		// Types 1, 6 and 8 share the shape routine. An unlisted type draws nothing but still
		// passes through save and restore.
		switch (type) {
			case 1:
			case 6:
			case 8:
				retflag = renderShape(graphics, graphicsContext, pn);
				break;
			case 2:
				retflag = renderGroup(graphics, graphicsContext, pn);
				break;
			case 3:
				retflag = renderTextBody(graphics, graphicsContext);
				break;
			case 4:
				retflag = renderGraphic(graphics, graphicsContext);
				break;
			case 5:
				retflag = renderChart(graphics, graphicsContext);
				break;
			case 7:
				retflag = renderPlaceholder(graphics, graphicsContext);
				break;
			default:
				;
		}
		restoreState(graphics);
	}

	private int renderGraphic(Graphics2D g, ConversionContext graphicsContext) {
		int ret = 0;
		DrawingElement elem = (DrawingElement) content;
		// Content kind 1 draws the blip fill's image cropped by its source rectangle, returning 4
		// when there is no fill or no image. Kind 2 draws the chart when one is present, and any
		// other kind returns 0.
		if (elem.getDrawing().getContentKind() == 1) {
			if (elem.getDrawing().getBlipFill() == null || elem.getDrawing().getBlipFill().getImage() == null) {
				ret = 4;
			} else {
				ret = renderPicture(elem.getDrawing().getBlipFill().getImage(), elem.getDrawing().getBlipFill().getSourceRect(), g, graphicsContext);
			}
		} else if (elem.getDrawing().getContentKind() == 2) {
			Chart c = elem.getDrawing().getChart();
			if (c != null) {
				ret = ChartRenderer.render(g, graphicsContext, c, bounds);
			}
		}

		return ret;
	}

	private int renderTextBody(Graphics2D g, ConversionContext graphicsContext) {
		ShapeBuilder elem = (ShapeBuilder) content;
		ShapeRenderer shapeRenderer = new ShapeRenderer(elem.getShape(), elem.isLocked());
		int retval = shapeRenderer.render(g, graphicsContext);

		return retval;
	}

	private int renderPicture(ImageSource image, Rectangle2D.Float clipBounds, Graphics2D g, ConversionContext graphicsContext) {
		// The picture is placed in this renderer's bounds. GraphicsStateStore wraps the call so
		// that state changed by the picture renderer is undone before returning.
		PictureRenderer render = new PictureRenderer(image, this.bounds, clipBounds, graphicsContext);
		GraphicsStateStore.save(g);
		int ret = render.render(g, graphicsContext);
		GraphicsStateStore.restore(g);
		return ret;

	}

	private int renderGroup(Graphics2D g, ConversionContext graphicsContext, PageContent pn) {

		// apply translation and rotation values only on group shape
		GroupShape gs = (GroupShape) content;
		// With useChild set, the transform shifts by x - childX and y - childY, so a child at
		// childX lands on the group's x. For example, x 500 with childX 100 gives a shift of 400.
		AffineTransform transform = buildTransform(gs.getShape(), true);
		g.transform(transform);

		// apply scaling values on children
		float scaleX = 1.0f;
		float scaleY = 1.0f;
		ShapeProperties sp = gs.getShape();
		// Scale is the group's size over its child extent, so width 200 over childWidth 100 gives
		// 2. A zero child extent leaves the factor at 1.
		if (sp.getChildWidth() != 0) {
			scaleX = sp.getWidth() / sp.getChildWidth();
		}
		if (sp.getChildHeight() != 0) {
			scaleY = sp.getHeight() / gs.getShape().getChildHeight();
		}

		ArrayList children = gs.getChildren();

		for (int i = 0; i < children.size(); i++) {
			TaggedValue taggedValue = (TaggedValue) children.get(i);

			// Children tagged 5 and hidden children are skipped. Every other child's value must be
			// a ShapeBuilder.
			if (taggedValue.getKind() == 5) {
				continue;
			}
			ShapeBuilder builderValue = (ShapeBuilder) taggedValue.getValue();
			if (builderValue.isHidden()) {
				continue;
			}
			ShapeProperties shapeProperties = builderValue.getShape();

			if (!gs.isChildrenScaled()) {
				// Child properties are rewritten in place, so the model keeps the scaled values.
				// With childX 100 and scaleX 2, a child at x 150 with width 30 becomes x 200 with
				// width 60. This runs only while gs.isChildrenScaled() is false, and gs.setChildrenScaled(true)
				// follows the loop, once every child is rewritten.
				float x = (shapeProperties.getX() - sp.getChildX()) * scaleX + sp.getChildX();
				shapeProperties.setX(x);
				float y = (shapeProperties.getY() - sp.getChildY()) * scaleY + sp.getChildY();
				shapeProperties.setY(y);
				float width = shapeProperties.getWidth() * scaleX;
				shapeProperties.setWidth(width);
				float height = shapeProperties.getHeight() * scaleY;
				shapeProperties.setHeight(height);
				shapeProperties.setScaleX(scaleX);
				shapeProperties.setScaleY(scaleY);
			}

			Rectangle2D.Float childBounds = null;
			// A child with zero width or height is given the group's full size at origin 0, 0
			// instead of its own box.
			if (shapeProperties.getWidth() != 0 && shapeProperties.getHeight() != 0) {
				childBounds = new Rectangle2D.Float(shapeProperties.getX(), shapeProperties.getY(), shapeProperties.getWidth(), shapeProperties.getHeight());
			} else {
				float x = 0;
				float y = 0;

				childBounds = new Rectangle2D.Float(x, y, sp.getWidth(), sp.getHeight());
			}
			// The child's own renderer saves and restores state around its drawing, so it starts
			// from the group transform applied here.
			new DrawingObjectRenderer(taggedValue.getValue(), taggedValue.getKind(), childBounds).draw(g, graphicsContext, pn);
		}
		gs.setChildrenScaled(true);

		// Returns to the transform from before the group transform was applied. restoreState in
		// draw then sets it again, together with paint, stroke and clip.
		g.setTransform(savedTransform);
		return 0;
	}

	private int renderShape(Graphics2D g, ConversionContext graphicsContext, PageContent pn) {

		ShapeBuilder elem = (ShapeBuilder) content;
		int ret = 0;
		ShapeRenderer shapeRenderer = new ShapeRenderer(elem.getShape(), elem.isLocked());
		ret = shapeRenderer.render(g, graphicsContext);
		// When the shape's id is 1, its children are also drawn against the shape's transformed
		// geometry. This requires the ShapeBuilder to be a Shape2.
		if (elem.getShape().getId() == 1) {
			shapeRenderer.renderChildren(g, graphicsContext, pn, ((Shape2) elem).getTransformedGeometry(false, false));
		}
		return ret;
	}

	private int renderPlaceholder(Graphics2D g, ConversionContext graphicsContext) {
		Shading shading = (Shading) content;
		// Draws a light grey box with a black border over bounds. When the shading is visible, two
		// diagonals of width 0.5 cross it.
		g.setPaint(Color.LIGHT_GRAY);
		g.fill(bounds);
		g.setColor(Color.BLACK);
		g.draw(bounds);

		if (shading.isVisible()) {
			g.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
			g.draw(new Line2D.Float((float) (bounds.getX() + bounds.getWidth()), (float) bounds.getY(), (float) bounds.getX(), (float) (bounds.getY() + bounds.getHeight())));
			g.draw(new Line2D.Float((float) bounds.getX(), (float) bounds.getY(), (float) (bounds.getX() + bounds.getWidth()), (float) (bounds.getY() + bounds.getHeight())));
		}
		return 0;
	}

	private int renderChart(Graphics2D graphics, ConversionContext graphicsContext) {
		int ret = 0;
		GraphicFrame gf = (GraphicFrame) content;
		// Only content type 2 is drawn, as a chart in this renderer's bounds. Any other type
		// returns 0.
		switch (gf.getContentType()) {
			case 2:
				ret = ChartRenderer.render(graphics, graphicsContext, (Chart) gf.getContent(), bounds);
				break;
			default:
				;
		}

		return ret;
	}

	/**
	 * Builds transformation for the shape.
	 *
	 * @param sp
	 *            shape element properties
	 * @param useChild
	 *            indicates whether to use shape child dimensions, used for group's children
	 */
	private AffineTransform buildTransform(ShapeProperties sp, boolean useChild) {
		AffineTransform transform = new AffineTransform();

		if (useChild) {
			double tx = sp.getX() - sp.getChildX();
			double ty = sp.getY() - sp.getChildY();
			transform.translate(tx, ty);
		}

		if (sp.getRotation() != 0) // rotate
		{
			if (useChild) {
				// With useChild the pivot is childX + width/2, childY + height/2, which after the
				// translation above is the group's centre in parent space. Without useChild the
				// pivot is the shape's own centre.
				transform.rotate(Math.toRadians(sp.getRotation()), sp.getChildX() + sp.getWidth() / 2.0f, sp.getChildY() + sp.getHeight() / 2.0f);
			} else {
				transform.rotate(Math.toRadians(sp.getRotation()), sp.getX() + sp.getWidth() / 2.0f, sp.getY() + sp.getHeight() / 2.0f);
			}
		}

		if (sp.isFlipH() && sp.isFlipV()) {
			transform.scale(-1.0, -1.0);
			// Scaling by -1 and then translating by -(size + 2 * origin) mirrors the shape about
			// its centre. With childX 100 and width 50, a point at x maps to 250 - x, so 100
			// becomes 150 and 150 becomes 100.
			transform.translate(-sp.getWidth() - (useChild ? sp.getChildX() : sp.getX()) * 2, -sp.getHeight() - (useChild ? sp.getChildY() : sp.getY()) * 2);
		} else if (sp.isFlipH()) // flip horizontal
		{
			transform.scale(-1.0, 1.0);
			transform.translate(-sp.getWidth() - (useChild ? sp.getChildX() : sp.getX()) * 2, 0);
		} else if (sp.isFlipV()) // flip vertical
		{
			transform.scale(1.0, -1.0);
			transform.translate(0, -sp.getHeight() - (useChild ? sp.getChildY() : sp.getY()) * 2);
		}
		return transform;
	}

	public Object getContent() {

		return content;
	}

	// Graphics tools
	private void saveState(Graphics2D g2d) {
		savedTransform = g2d.getTransform();
		savedPaint = g2d.getPaint();
		savedStroke = g2d.getStroke();
		savedClip = g2d.getClip();
	}

	/**
	 * The saved fields hold values only once saveState has run inside draw. Before that they are
	 * all still null.
	 */
	public void restoreState(Graphics2D g2d) {
		g2d.setTransform(savedTransform);
		g2d.setPaint(savedPaint);
		g2d.setStroke(savedStroke);
		g2d.setClip(savedClip);
	}

	public int getType() {
		return type;
	}
}
