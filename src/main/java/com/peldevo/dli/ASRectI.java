package com.peldevo.dli;

/**
 * A rectangle in fixed or real numbers.
 */
public interface ASRectI {
    public void setLeft(int l);

    public void setRight(int r);

    public void setTop(int t);

    public void setBottom(int b);

    public int getTopInt();

    public int getBottomInt();

    public void releaseResources();
}
