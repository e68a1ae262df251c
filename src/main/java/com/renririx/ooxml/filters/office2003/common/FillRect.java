package com.renririx.ooxml.filters.office2003.common;

import java.awt.geom.Rectangle2D;

/**
 * The crop of a picture: the part cut from each side, in 1/100000 of the picture size.
 */
public class FillRect {

    private double left;
    private double top;
    private double right;
    private double bottom;

    public double getLeft() {
        return left;
    }

    public void setLeft(double left) {
        this.left = left;
    }

    public double getTop() {
        return top;
    }

    public void setTop(double top) {
        this.top = top;
    }

    public double getRight() {
        return right;
    }

    public void setRight(double right) {
        this.right = right;
    }

    public double getBottom() {
        return bottom;
    }

    public void setBottom(double bottom) {
        this.bottom = bottom;
    }

    /**
     * @return the fill type of a cropped picture, 3 (a picture framed by the shape)
     */
    public int getType() {
        return 3;
    }

    /**
     * @return left, top, right and bottom crop as the x, y, width and height of the rectangle
     */
    public Rectangle2D.Float getSourceRect() {
        return new Rectangle2D.Float((float) left, (float) top, (float) right, (float) bottom);
    }
}
