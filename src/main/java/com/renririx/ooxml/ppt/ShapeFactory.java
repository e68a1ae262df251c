/*
 * Builds a VML shape for a slide shape from an id, its bounds and ShapeProperties. createShape
 * normalizes the rotation, adjusts the id and stroke, and swaps in a fixed stroke and fill for
 * word art. It then pairs a mapped shape type with a PathShape in a 21600 by 21600 coordinate
 * space. The result carries the stroke, rotation, fill color and text bounds inset from the shape
 * box.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.ShapeType;
import com.renririx.ooxml.filters.office2003.common.WordArtShape;
import com.renririx.ooxml.filters.office2003.wordMappers.ShapeTypeMapper;
import com.renririx.ooxml.vml.BasicShape;
import com.renririx.ooxml.vml.PathShape;
import com.renririx.ooxml.vml.RoundRectShape;
import com.renririx.ooxml.vml.ShapeFill;
import com.renririx.ooxml.vml.VmlShape;
import com.renririx.ooxml.vml.VmlStroke;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

/**
 * ShapeFactory is composed of static methods to generate a shape based on
 * the given parameters.
 */
public class ShapeFactory {
  public ShapeFactory() {

  }

  /**
   * Returns null when ShapeType.forId rejects the final id. The caller's bounds object is changed
   * in place when its sides are swapped.
   */
  public static VmlShape createShape(int id, Rectangle2D.Float bounds,
                                     ShapeProperties fillAttributes,
                                     boolean flipH, boolean flipV,
                                     boolean autoFit, String valign,
                                     boolean fitShapeToText,
                                     PresentationContext context) {

    VmlStroke strokeInfo = fillAttributes.getFill();
    ShapeFill fillInfo = fillAttributes.getTextFrame();

    double rotation = fillAttributes.getRotation();
    String adj = fillAttributes.getAdjustText();

    // Brings the rotation into 0..360: -90 becomes 270, 450 becomes 90, and exactly 360 stays as
    // it is.
    while (rotation < 0)
      rotation += 360;
    while (rotation > 360)
      rotation -= 360;

    // Near 90 or 270 degrees, width and height are exchanged, so a 100 by 40 box at 270 becomes 40
    // by 100 for both the path and the insets.
    if ( (45 <= rotation && rotation < 135) ||
        (225 <= rotation && rotation < 315)) {
      bounds.setRect(bounds.getX(), bounds.getY(), bounds.getHeight(),
                     bounds.getWidth());
    }

    // From here on, id 20 is treated as 32, which includes the stroke rule below.
    if (id == 20) {
      id = 32;
    }

    // A weight of -1 marks a stroke with no weight; it gets weight 1 and is hidden.
    if ( -1 == strokeInfo.getWeight()) {
      strokeInfo.setWeight(1);
      strokeInfo.setVisible(false);
    }

    // For id 32 the stroke is made visible, which undoes the hiding just above.
    if (id == 32 && strokeInfo.isVisible() == false) {
      strokeInfo.setVisible(true);
    }

    // Word art ids become 202 with zero rotation, and the given stroke and fill give way to a
    // black stroke of weight 1 and a white fill of type 0.
    if (WordArtShape.isWordArtType(id)) {
      id = 202;
      rotation = 0;

      VmlStroke noStroke = new VmlStroke();
      noStroke.setWeight(1);
      noStroke.setStrokeColor(Color.BLACK);

      strokeInfo = noStroke;

      ShapeFill nofill = new ShapeFill();
      nofill.setType(0);
      nofill.setColor(Color.WHITE);
      fillInfo = nofill;
    }

    if (null == ShapeType.forId(id)) {
      return null;
    }

    com.renririx.ooxml.vml.ShapeType type = ShapeTypeMapper.
        buildShapeTypeById(id, context);
    type.setCoordSizeX(21600);
    type.setCoordSizeY(21600);

    Object shape = null;

    // Set attributes in PathShape
    PathShape path = new PathShape();
    // The flips give "y", "x", "yx" or an empty string.
    String flip = "";
    if (flipV) {
      flip += "y";
    }
    if (flipH) {
      flip += "x";
    }
    path.setFlip(flip);

    path.setCoordSizeX(21600);
    path.setCoordSizeY(21600);
    path.setStroke(strokeInfo);
    path.setFill(fillInfo);
    path.setLeft(bounds.getX());
    path.setTop(bounds.getY());
    path.setWidth(bounds.getWidth());
    path.setHeight(bounds.getHeight());
    path.setRotation(rotation);

    path.setAutoFit(autoFit);
    path.setFitShapeToText(fitShapeToText);
    path.setVTextAnchor(valign);

    path.setAdj(adj);

    // setting the shape in the VMlShape
    VmlShape vshape = null;

    if (id == 2) {
      // The default of 15000 yields a ratio of 0.15 after the division below. An adj of "1000"
      // gives about 4629.5, a ratio near 0.046. A non-numeric adj makes Double.parseDouble throw.
      double arcsize = 0.15 * 100000.0;
      if (adj != null && adj.length() > 0) {
        arcsize = Double.parseDouble(adj) * 4.629534285;
      }

      vshape = new VmlShape(type, path, context,
                            new RoundRectShape(arcsize / 100000.0));
    }
    else if (id == 3) {
      vshape = new VmlShape(type, path, context,
                            new BasicShape());
    }
    else {
      vshape = new VmlShape(type, path, context,
                            null);
    }

    if (fillInfo.getColor() != null) {
      vshape.getShape().getFill().setColor(fillInfo.getColor());
    }

    vshape.getShape().setStroke(strokeInfo);
    vshape.getShape().setRotation(rotation);
    // context is used here without a null check, so it must not be null.
    // The scheme's fill color stands in only for a fill that has no color of its own.
    if (fillInfo.getColor() == null)
      vshape.getShape().getFill().setColorName(context.getColorName());

    // set bounds for the text of the shape
    Rectangle2D.Float innerBounds = new Rectangle2D.Float();

    // the default value for left and right insets is 1/10 of an inch
    float leftInset = 7.2f;
    // Only -1 means unset; any other value, including 0, replaces the default.
    if (fillAttributes.leftInset != -1) {
      leftInset = fillAttributes.leftInset;
    }

    float rightInset = 7.2f;
    if (fillAttributes.rightInset != -1) {
      rightInset = fillAttributes.rightInset;
    }

    // the default value for top and bottom insets is 1/20 of an inch.
    float topInset = 3.6f;
    if (fillAttributes.topInset != -1) {
      topInset = fillAttributes.topInset;
    }

    float bottomInset = 3.6f;
    if (fillAttributes.bottomInset != -1) {
      bottomInset = fillAttributes.bottomInset;
    }

    // The text bounds are relative to the shape box: a width of 100 with default insets gives x
    // 7.2 and width 100 - 7.2 - 7.2 = 85.6.
    innerBounds.x = leftInset;
    innerBounds.y = topInset;
    innerBounds.width = bounds.width - leftInset - rightInset;
    innerBounds.height = bounds.height - topInset - bottomInset;
    vshape.getShape().setBounds(innerBounds);

    return vshape;

  }
}
