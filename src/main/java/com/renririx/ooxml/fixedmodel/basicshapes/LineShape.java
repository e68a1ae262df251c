/*
 * Strokes a straight segment between two points with a solid or dashed pattern chosen by style,
 * shifted vertically at draw time by yOffset. The constructor keeps the point objects it is given,
 * and the setters change those same objects, so edits also reach any caller holding them. draw
 * builds shifted copies of the points, so setYOffset never moves start or end, only bounds.
 */
package com.renririx.ooxml.fixedmodel.basicshapes;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.fixedmodel.PageContent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class LineShape extends BasicShape {

  protected Color color = null;
  private Point2D.Float start = null;
  private Point2D.Float end = null;
  private float width = 1F;
  private int style = 0; // 0=solid, 1 and 2=dash patterns, 3=invisible
  private float yOffset = 0;
  private int lineType = 0;

  public LineShape(final Rectangle2D.Float bounds, final Color color, final Point2D.Float start, final Point2D.Float end,
      final float width, final int style) {
    super(bounds);
    this.bounds = bounds;
    this.color = color;
    this.start = start;
    this.end = end;
    this.width = width;
    this.style = style;
    if (null == bounds) {
      // Without given bounds they span the two points and may have negative size; start (10,20)
      // and end (50,20) give x 10, y 20, width 40 and height 0.
      this.bounds = new Rectangle2D.Float(start.x, start.y, end.x - start.x, end.y - start.y);
    }

  }

  public void setStartY(final float y) {

    start.y = y;
  }

  public void setStartX(final float x) {

    start.x = x;
  }

  public void setEndY(final float y) {

    end.y = y;
  }

  public void setEndX(final float x) {

    end.x = x;
  }

  @Override
  public void draw(final Graphics2D g2d, final ConversionContext context, final PageContent page) {
    // Widths under 0.01, a missing endpoint or style 3 draw nothing.
    if (this.width < 0.01) {
      return;
    }
    if (start == null || end == null) {
      return;
    }
    if (this.style == 3) {
      return;
    }
    // set start and endpoint
    Point2D.Float startPoint = new Point2D.Float(start.x, start.y + yOffset);
    Point2D.Float endPoint = new Point2D.Float(end.x, end.y + yOffset);
    Line2D.Float l2d = new Line2D.Float(startPoint, endPoint);
    // A null color, or a style other than 0, 1 or 2, leaves the graphics' current paint or stroke
    // in use.
    if (this.color != null) {
      g2d.setPaint(this.color);
    }
    if (this.style == 0) {
      g2d.setStroke(new java.awt.BasicStroke(this.width));
    }
    if (this.style == 1) {
      // A one-element dash array makes dash and gap the same length; width 1 gives 4 on, 4 off,
      // starting 1.5 into the pattern.
      float[] dash = new float[1];
      dash[0] = this.width * 4;

      java.awt.BasicStroke bst = new java.awt.BasicStroke(this.width, java.awt.BasicStroke.CAP_BUTT,
                                                          java.awt.BasicStroke.JOIN_MITER, 1.0f, dash, 1.5f);
      // Widths of 4.5 and more use square caps, a miter limit of 10 and a phase of 10.5.
      if (this.width >= 4.5) {
        float[] dash1 = new float[1];
        dash1[0] = this.width * 4;
        bst = new java.awt.BasicStroke(this.width, java.awt.BasicStroke.CAP_SQUARE, java.awt.BasicStroke.JOIN_MITER,
                                       10.0f, dash1, 10.5f);
      }
      g2d.setStroke(bst);
    }
    if (this.style == 2) {
      java.awt.BasicStroke bst = null;
      if (this.width > 1) {
        // Three values repeat as on, off, on, then off, on, off; width 2 gives 0.1, 0.1 and 2.
        float[] dash2 = new float[3];
        dash2[0] = this.width / 20;
        dash2[1] = this.width / 20;
        dash2[2] = this.width;
        bst = new java.awt.BasicStroke(this.width, java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_ROUND,
                                       0.5f, dash2, 0.5f);
      } else if (this.width >= 0) {
        float[] dash2 = new float[3];
        dash2[0] = this.width / 13;
        dash2[1] = this.width / 12;
        dash2[2] = this.width * 2;
        bst = new java.awt.BasicStroke(this.width, java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_ROUND,
                                       0.5f, dash2, 0.5f);
      } else {
        float[] dash2 = new float[3];
        dash2[0] = this.width / 15;
        dash2[1] = this.width / 15;
        dash2[2] = this.width * 4;
        bst = new java.awt.BasicStroke(this.width, java.awt.BasicStroke.CAP_BUTT, java.awt.BasicStroke.JOIN_ROUND,
                                       0.5f, dash2, 0.5f);
      }
      g2d.setStroke(bst);
    }
    g2d.draw(l2d);
  }

  public float getWidth() {
    return this.width;
  }

  public void setYOffset(final float yOffset) {
    // Only the change from the last offset is added, so calls don't pile up: bounds.y 100 becomes
    // 105 after setYOffset(5), then 108 after setYOffset(8).
    bounds.y = bounds.y + yOffset - this.yOffset;
    this.yOffset = yOffset;
  }

  @Override
  public Rectangle2D.Float getBounds() {
    // Returns the live rectangle, so a caller's edits change this shape's bounds.
    return bounds;
  }

  /** The kind of line: 1 for a border line. */
  public void setLineType(final int lineType) {
    this.lineType = lineType;
  }
}
