/*
 * A measured piece of a text line of one of three kinds: 2 for an embedded content item sized by
 * its bounds, 1 for a TextLayout, and 3 for a TextRun laid out as a placeholder. Each constructor
 * records the start position and character index and derives the advance; spacing stays -1 unless
 * it is given.
 */
package com.renririx.ooxml.layoutengine.text;

import com.renririx.ooxml.flowmodel.ContentItem;

import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;

public class LayoutItem {
    protected int kind;
    protected ContentItem run;
    protected TextLayout layout;
    protected TextRun textRun = null;

    // positions and measure
    protected double position = -1;
    protected double advance = -1;
    protected double spacing = -1;

    /**
     * Inclusive character range; embedded items and runs cover a single index.
     */
    protected int startIndex = -1;
    protected int endIndex = -1;
    /**
     * Only set for embedded items; the text kinds leave it at -1.
     */
    protected double height = -1;

    /**
     * The item must be floating, because getBounds returns null otherwise and its height and width
     * are read here.
     */
    public LayoutItem(ContentItem item, double position, int start) {
        kind = 2;
        layout = null;
        run = item;
        textRun = null;
        this.position = position;
        this.startIndex = start;
        this.endIndex = start;
        Rectangle2D.Float rect = ElementHelper.getBounds(item);
        height = rect.getHeight();
        advance = rect.getWidth();
        spacing = -1;
    }

    public LayoutItem(TextLayout value, double position, int start) {
        kind = 1;
        this.layout = value;
        run = null;
        textRun = null;
        this.position = position;
        this.startIndex = start;
        // Last covered index, inclusive: start 10 with 4 characters gives 13.
        this.endIndex = start + layout.getCharacterCount() - 1;
        advance = value.getAdvance();
        spacing = -1;
    }

    public LayoutItem(TextLayout value, double position, int start, double spacing) {
        kind = 1;
        this.layout = value;
        run = null;
        textRun = null;
        this.position = position;
        this.startIndex = start;
        this.endIndex = start + layout.getCharacterCount() - 1;
        advance = value.getAdvance();
        this.spacing = spacing;
    }

    /**
     * The advance is the width of the run's placeholder layout, not of its own text.
     */
    public LayoutItem(TextRun run, double position, int start) {
        kind = 3;
        layout = run.createLayout();
        this.run = null;
        textRun = run;
        this.position = position;
        this.startIndex = start;
        this.endIndex = start;
        advance = layout.getAdvance();
        spacing = -1;
    }
}
