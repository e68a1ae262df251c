package com.renririx.ooxml.ppt;

import java.awt.geom.Rectangle2D;

/**
 * Base object class for all PPT entities.
 *
 */
public class PptNode {

    /**
     * A type of 1 marks a shape and 2 a table model for PptRenderer; -1 means unset. Bounds stay
     * null until set, and both renderers read them.
     */
    protected int type = -1;

    protected Rectangle2D.Float bounds = null;

    /**
      * Constructor.
      *
      * @param type the type of the shape.
      */
    public PptNode(int type) {
        this.type = type;
    }

    /**
      * Returns the type of the shape.
      *
      * @return the type of the shape.
      */
    public int getType() {
        return type;
    }

    public Rectangle2D.Float getBounds() {
        return bounds;
    }

    public void setBounds(Rectangle2D.Float bounds) {
        this.bounds = bounds;
    }
}
