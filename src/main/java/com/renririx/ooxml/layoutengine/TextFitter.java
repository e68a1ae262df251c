/*
 * Measures text by running a ColumnLayouter over it in a large area, and uses that measurement to
 * search for a font size at which a string fits a rectangle. fitFontSize builds a one-line
 * paragraph in the given font and tries shrinking sizes, calling measureHeight at the rectangle's
 * width for each one. measureWidth reports the widest laid-out line segment. inflate and deflate
 * grow or shrink a rectangle by edge amounts.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.fixedmodel.FixedElement;
import com.renririx.ooxml.flowmodel.BoundsPair;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.flowmodel.ElementStyle;
import com.renririx.ooxml.flowmodel.ElementStyle2;
import com.renririx.ooxml.flowmodel.ItemList;
import com.renririx.ooxml.flowmodel.Line;
import com.renririx.ooxml.flowmodel.Paragraph;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * A fitter algorithm that finds the text size that when used would fit the
 * entire text into the given bounds.
 */
public class TextFitter {

    /**
     * @return the fitting size, or -1 when no size above 8 fits.
     */
    public static int fitFontSize(String fontName, String text, java.awt.geom.Rectangle2D bounds, ConversionContext context) {
        ContentItem item = new ContentItem(1, text);
        ElementStyle2 style = new ElementStyle2();
        style.setName(fontName);
        style.setHint(fontName);
        style.setTooltip(fontName);
        style.setLabel(fontName);
        Line line = new Line();
        line.setFormat(style);
        ArrayList list = new ArrayList();
        list.add(item);
        line.setItems(list);
        Paragraph pp = new Paragraph();
        pp.addLine(line);
        pp.setProperties(new ElementStyle());
        ItemList items = new ItemList();
        items.addEntry(pp);
        // Sizes start at 256 and shrink by 5% each round with integer truncation: 256, 243, 230
        // and so on. The loop stops once the next size is 8 or less, so the smallest size tried is
        // above 8.
        int lastSize = 256;
        do {
            int size = lastSize;
            // Both setSizeMode and setRowSpan receive the trial size on the style object that was
            // given to the line.
            style.setSizeMode(size);
            style.setRowSpan(size);
            // The measured height is truncated to an int, and it must be strictly below the bounds
            // height for the size to be accepted.
            int h = (int) measureHeight(items, (float) (bounds.getWidth()), context);
            if (h < bounds.getHeight()) {
                return size;
            }
            int newSize = 95 * size / 100;
            if (size != newSize) {
                size = newSize;
            } else {
                size--;
            }
            lastSize = size;

        } while (lastSize > 8);
        return -1;
    }

    /**
     * Perform layout for the text, and return how large the result is
     */
    public static float measureHeight(ItemList items, float width, ConversionContext context) {
        // The layout area is width wide and 65535 tall, and the same rectangle is passed as both
        // parts of the BoundsPair.
        int MAX = 65535;
        Rectangle2D.Float rect = new Rectangle2D.Float(0, 0, width, MAX);
        BoundsPair pair = new BoundsPair(rect, rect);
        return new ColumnLayouter(items,
                rect, pair, 1, 0,
                MAX,
                context).layout().getHeight();
    }

    /**
     * Perform layout for the text, and return how large the result is
     */
    public static float measureWidth(ItemList items,  ConversionContext context) {
        // Both dimensions are 65535, and only kind 1 elements of the result contribute, so tables
        // are ignored.
        int MAX = 65535;
        Rectangle2D.Float rect = new Rectangle2D.Float(0, 0, MAX, MAX);
        BoundsPair pair = new BoundsPair(rect, rect);
        ArrayList boxes = (new ColumnLayouter(items,
                rect, pair, 1, 0,
                MAX,
                context)).layout().getLines();
        ArrayList actualBoxes = new ArrayList();
        for (int i = 0; i < boxes.size(); i++) {
            LayoutElement element = (LayoutElement) boxes.get(i);
            // columns
            if (element.getKind() == 1) {
                actualBoxes.addAll(((ColumnLayout) element).getSegments());
            }
        }
        float maxW = 0;
        for (int i = 0; i < actualBoxes.size(); i++) {
            LayoutBox box = (LayoutBox) actualBoxes.get(i);
            // Segments without children are skipped. For the rest, the width runs from the first
            // child's left edge to the last child's right edge; a first child at x 10 and a last
            // child at x 80 with width 20 give 90.
            if (box.getChildren().size() == 0) {
                continue;
            }
            FixedElement elm = (FixedElement) box.getChildren().get(0);
            FixedElement last
                    = (FixedElement) box.getChildren().get(box.getChildren().size() - 1);
            float x1 = elm.getBounds().x;
            float x2 = (float) (last.getBounds().getMaxX());
            if (maxW < (x2 - x1)) {
                maxW = x2 - x1;
            }
        }
        // 5 is added to the widest span, so the result is 5 when nothing was measured.
        return maxW + 5;

    }

    /**
     * make the given rectangle larger in every direction
     *
     * @param r the source rectangle
     * @param d the delta to apply
     * @return a new rectangle
     */
    static public Rectangle2D.Float inflate(Rectangle2D.Float r, float d) {
        // For example, r at (10, 10) with size 100 by 50 and d of 2 gives (8, 8) with size 104 by
        // 54.
        return inflate(r, d, d, d, d);
    }

    static public Rectangle2D.Float inflate(Rectangle2D.Float r, float left, float right,
            float top, float bottom) {
        float x = r.x - left;
        float y = r.y - top;
        float w = r.width + left + right;
        float h = r.height + top + bottom;
        return new Rectangle2D.Float(x, y, w, h);
    }

    /**
     * Insets are subtracted without clamping, so width or height goes negative when the insets
     * exceed them; a new rectangle is returned and r is left unchanged.
     */
    static public Rectangle2D.Float deflate(Rectangle2D.Float r, float left, float right,
            float top, float bottom) {
        float x = r.x + left;
        float y = r.y + top;
        float w = r.width - left - right;
        float h = r.height - top - bottom;
        return new Rectangle2D.Float(x, y, w, h);
    }
}
