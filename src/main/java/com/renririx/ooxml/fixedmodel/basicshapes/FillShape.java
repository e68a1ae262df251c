package com.renririx.ooxml.fixedmodel.basicshapes;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.fixedmodel.PageContent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A shape which fills its bounds with a color on (back) graphical object.
 * @see #draw
 *
 */

public class FillShape extends BasicShape {

  protected Color color = null;

  /** Creates a new instance of FillShape */
  public FillShape(final Rectangle2D.Float bounds, Color color) {
    super(bounds);
    this.color = color;
  }

  @Override
  public void draw(final Graphics2D g2d, final ConversionContext context, final PageContent page) {
    // A null color keeps whatever color g2d already has.
    if (color != null) {
      g2d.setColor(color);
    }
    // With null bounds nothing is filled.
    if (bounds != null) {
      g2d.fill(bounds);
    }
  }
}
