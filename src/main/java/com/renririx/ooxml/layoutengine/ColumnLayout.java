/*
 * Holds the result of laying out one column: its segments (LayoutBox instances), lines, floats,
 * other items, and the header, footer and side spans. The constructor tags the object with kind 1,
 * which PageLayout and TextFitter test before casting a LayoutElement to this class. PageLayout
 * reads the segments and the header and footer spans to emit positioned elements. getMaxLineWidth
 * gives the widest segment for measuring.
 */
package com.renririx.ooxml.layoutengine;

import java.util.ArrayList;

/**
 * the sub layout of a column.
 *
 */
public class ColumnLayout extends LayoutElement {

    /**
     * The four lists start empty, and each setter replaces the list reference outright; the
     * getters hand back that same list, so a caller that modifies it modifies this column.
     */
    private ArrayList lines = new ArrayList();
    private ArrayList floats = new ArrayList();
    private ArrayList otherItems = new ArrayList();
    private ArrayList segments = new ArrayList();
    private boolean keepTogether = false;
    private boolean overflowing = false;
    private int columnIndex;
    /**
     * PageLayout adds the header glyph with the first segment and the footer glyph with the last
     * segment, and in each case only when the span reports isLast.
     */
    private TextSpan header, footer, leftSide, rightSide;

    public ColumnLayout() {
        // kind 1 marks a column
        super.kind = 1;
    }

    public void setLines(ArrayList lines) {
        this.lines = lines;
    }

    public void setSegments(ArrayList segments) {
        this.segments = segments;
    }

    public void setKeepTogether(boolean keepTogether) {
        this.keepTogether = keepTogether;
    }

    public void setOverflowing(boolean overflowing) {
        this.overflowing = overflowing;
    }

    public ArrayList getLines() {
        return lines;
    }

    public ArrayList getFloats() {
        return floats;
    }

    public void setFloats(ArrayList floats) {
        this.floats = floats;
    }

    /**
     * Each call renumbers every segment's level to its 1-based position in the list, so after
     * setSegments the levels still match list order; PageLayout relies on level 1 marking the
     * first segment.
     */
    public ArrayList getSegments() {
        for (int i = 0; i < segments.size(); i++) {
            LayoutBox box = (LayoutBox) segments.get(i);
            box.setLevel(i + 1);
        }
        return segments;
    }

    public boolean isOverflowing() {
        return overflowing;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    public TextSpan getHeader() {
        return header;
    }

    public void setHeader(TextSpan header) {
        this.header = header;
    }

    public TextSpan getFooter() {
        return footer;
    }

    public void setFooter(TextSpan footer) {
        this.footer = footer;
    }

    public TextSpan getLeftSide() {
        return leftSide;
    }

    public void setLeftSide(TextSpan leftSide) {
        this.leftSide = leftSide;
    }

    public TextSpan getRightSide() {
        return rightSide;
    }

    public void setRightSide(TextSpan rightSide) {
        this.rightSide = rightSide;
    }

    /**
     * this is used by the page layout as a measure of how wide are objects in
     * the column.
     *
     * @return the width of the largest sub segment within a column.
     */
    public float getMaxLineWidth() {
        // Starts at 0, so a column with no segments, or with only segments of zero or negative
        // width, reports 0; lines and floats are not considered.
        float maxW = 0;
        for (int i = 0; i < segments.size(); i++) {
            LayoutBox box = (LayoutBox) segments.get(i);
            if (box.getTotalWidth() > maxW) {
                maxW = box.getTotalWidth();
            }
        }
        return maxW;
    }

    public ArrayList getOtherItems() {
        return otherItems;
    }

    public void setOtherItems(ArrayList otherItems) {
        this.otherItems = otherItems;
    }
}
