package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.fixedmodel.FixedElement;

/**
 * A glyph that is repeated across the layout segments of a column, such as
 * the column's header, footer or side lines.
 * 
 */
public class TextSpan {
    private FixedElement glyph = null;
    private int index = -1;
    private float height = 0;
    private float offset = 0;
    private boolean isLast = false;

    /**
     * The constructor takes offset before height. The index is stored but has no getter.
     */
    public TextSpan(FixedElement glyph, int index, float offset, float height, boolean isLast) {
        this.glyph = glyph;
        this.index = index;
        this.offset = offset;
        this.height = height;
        this.isLast = isLast;
    }

    public FixedElement getGlyph() {
        return glyph;
    }

    public float getHeight() {
        return height;
    }

    public float getOffset() {
        return offset;
    }

    /**
     * PageLayout emits a header or footer glyph only when this is true.
     */
    public boolean isLast() {
        return isLast;
    }
}
