package com.renririx.ooxml.layoutengine.text;

/**
 * A free horizontal range of a text line, between its left and right bounds.
 */
public class TextSegment {
    private final double leftBound;
    private final double rightBound;

    public TextSegment(double leftBound, double rightBound) {
        this.leftBound = leftBound;
        this.rightBound = rightBound;
    }

    public double getLeftBound() {
        return leftBound;
    }

    public double getRightBound() {
        return rightBound;
    }
}
