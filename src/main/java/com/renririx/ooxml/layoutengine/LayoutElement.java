package com.renririx.ooxml.layoutengine;

/**
 * A element of layout. LayoutElements in a page layout can be tables or
 * segments of columns.
 *
 */
public class LayoutElement {

    /**
     * -1 means no kind has been set. PageLayout treats 1 as a column and 2 as a table.
     */
    protected int kind = -1;

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }
}
