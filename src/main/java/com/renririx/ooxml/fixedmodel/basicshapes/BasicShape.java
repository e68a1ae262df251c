package com.renririx.ooxml.fixedmodel.basicshapes;

import com.renririx.ooxml.fixedmodel.FixedElement;

import java.awt.geom.Rectangle2D;

/**
 * Shall be minimum part of a vector shape
 *
 */

public abstract class BasicShape extends FixedElement {

  /** Creates a new instance of BasicShape */
  public BasicShape(final Rectangle2D.Float bounds) {
    // The bounds object is handed to FixedElement as given.
    super(bounds);
  }
}
