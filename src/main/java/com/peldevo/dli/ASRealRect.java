/*
 * Holds the four edges as floats but sets them from ints, and reads top and bottom back as ints
 * cut toward zero, so 12.7 gives 12 and -0.5 gives 0.
 */
package com.peldevo.dli;

/**
 * A rectangle in real numbers, given by its lower-left and upper-right corners.
 */
public class ASRealRect implements ASRectI {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public void setLeft(int l) {
        left = l;
    }

    public void setRight(int r) {
        right = r;
    }

    public void setTop(int t) {
        top = t;
    }

    public void setBottom(int b) {
        bottom = b;
    }

    public int getTopInt() {
        return (int) top;
    }

    public int getBottomInt() {
        return (int) bottom;
    }

    public void releaseResources() {
        left = top = right = bottom = 0;
    }
}
