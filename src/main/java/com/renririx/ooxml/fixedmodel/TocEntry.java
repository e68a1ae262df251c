/*
 * Draws one table-of-contents line on the stored baseline: an optional numbering field, the
 * entry's title run, a dashed leader line and a page-number field aligned to the right edge. Each
 * draw call builds new TextRun objects for the two fields, resolved through the level index and
 * the conversion context, and a new LineShape for the leader. Only the title run and this entry's
 * bounds last between calls. The yOffset set beforehand shifts every piece down or up at draw
 * time.
 */
package com.renririx.ooxml.fixedmodel;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.fixedmodel.basicshapes.LineShape;
import com.renririx.ooxml.flowmodel.ElementStyle2;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class TocEntry extends FixedElement {

  /**
   * The title run; each draw moves its x to the right of the numbering, and when it is null only
   * the leader and page number are drawn.
   */
  private TextRun2 run;
  private float baseline;
  private ElementStyle2 block;
  private int level;
  private float yOffset = 0;

  public TocEntry(final Rectangle2D.Float bounds, final TextRun2 run, final float baseline, final ElementStyle2 block,
      final int level) {

    this.bounds = bounds;
    this.run = run;
    this.baseline = baseline;
    this.level = level;
    this.block = block;
  }

  @Override
  public void draw(final Graphics2D graphics, final ConversionContext context, final PageContent page) {
    if (run != null) {
      TextRun rn = new TextRun(" TocNumbering", bounds.x, baseline, block);
      rn.setFieldIndex(level);
      rn.setRenderContext(context);
      rn.updateText();
      float widthN = rn.getBounds().width;
      float shef;
      // Unless the numbering text equals "???", the title starts 3 units after the numbering's
      // right edge and shef holds the numbering width plus that gap; numbering 12 wide at x 50
      // puts the title at 65 and shef at 15. The x change stays on the title run after drawing.
      if (!rn.getText().equals("???")) {
        this.run.getBounds().x = (float) rn.getBounds().getMaxX() + 3;
        shef = widthN + 3;
      } else {
        shef = 0;
      }

      float widthR = this.run.getBounds().width;

      TextRun rn2 = new TextRun(" TocPageNum", 0, baseline, block);
      rn2.setFieldIndex(level);
      rn2.setRenderContext(context);
      rn2.updateText();
      float widthN2 = rn2.getBounds().width;
      //
      rn2.getBounds().x = (float) this.bounds.getMaxX() - widthN2;

      LineShape line = null;
      Rectangle2D.Float lRect = null;
      // for runs

      Point2D.Float p0 = new Point2D.Float((float) run.getBounds().getMaxX() + 2, baseline);
      // The leader runs from 2 units past the title's right edge, already moved, to 1 unit before
      // the page number, which was aligned to this entry's right edge.
      Point2D.Float p1 = new Point2D.Float(rn2.getBounds().x - 1, baseline);
      lRect = new Rectangle2D.Float(this.bounds.x + shef + widthR + 3, baseline, 1, 1);

      // Width 1 and style 2 select LineShape's three-part dash pattern; lRect only gives the shape
      // its 1 by 1 bounds.
      line = new LineShape(lRect, Color.black, p0, p1, 1, 2);
      if (!rn.getText().equals("???")) {
        rn.getBounds().y = rn.getBounds().y + yOffset;
        rn.draw(graphics, context, page);
      }
      // The title run is kept between calls, so its y is shifted only while drawing and then
      // restored; rn and rn2 are new each call and are shifted for good.
      final float runY = this.run.getBounds().y;
      this.run.getBounds().y = runY + yOffset;
      this.run.draw(graphics, context, page);
      this.run.getBounds().y = runY;
      // draw line
      line.setYOffset(yOffset);
      line.draw(graphics, context, page);
      // line end.
      rn2.getBounds().y = rn2.getBounds().y + yOffset;
      rn2.draw(graphics, context, page);
    } else {
      TextRun rn2 = new TextRun(" TocPageNum", 0, baseline, block);
      rn2.setFieldIndex(level);
      rn2.setRenderContext(context);
      rn2.updateText();
      float widthN2 = rn2.getBounds().width;
      //
      rn2.getBounds().x = (float) this.bounds.getMaxX() - widthN2;

      LineShape line = null;
      Rectangle2D.Float lRect = null;
      // for runs

      Point2D.Float p0 = new Point2D.Float(this.bounds.x, baseline);
      // With no title run the leader starts at the entry's left edge.
      Point2D.Float p1 = new Point2D.Float(rn2.getBounds().x - 1, baseline);
      lRect = new Rectangle2D.Float(this.bounds.x, baseline, 1, 1);
      line = new LineShape(lRect, Color.black, p0, p1, 1, 2);
      // draw line
      line.setYOffset(yOffset);
      line.draw(graphics, context, page);
      // line end.

      rn2.getBounds().y = rn2.getBounds().y + yOffset;
      rn2.draw(graphics, context, page);
    }

  }

  public void setYOffset(final float yOffset) {
    this.yOffset = yOffset;
  }
}
