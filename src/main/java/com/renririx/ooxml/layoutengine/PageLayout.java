/*
 * Holds the laid-out content of one page, or of a frame nested in a page, as a list of layout
 * elements, and turns it into a flat list of positioned fixed elements. In that list, kind 1 is a
 * ColumnLayout and kind 2 is a TableGrid. layoutItems walks columns segment by segment and tables
 * row by row, collecting each box's floats through toRenderers and then its children. It shifts
 * their bounds in place by the difference between the requested position and the stored anchor,
 * then stores the new position as the anchor, so repeated calls move elements relative to the
 * previous call. filterItems builds on layoutItems to keep only what falls in a window, and
 * getMaxColumnWidth measures the widest column segment or table.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.dmlrenderer.DrawingObjectRenderer;
import com.renririx.ooxml.fixedmodel.FixedElement;
import com.renririx.ooxml.fixedmodel.FrameElement;
import com.renririx.ooxml.fixedmodel.PageContent;
import com.renririx.ooxml.fixedmodel.TextRun2;
import com.renririx.ooxml.fixedmodel.basicshapes.LineShape;
import com.renririx.ooxml.flowmodel.FlowFrame;
import com.renririx.ooxml.layoutengine.table.BoxSpan;
import com.renririx.ooxml.layoutengine.table.TableGrid;
import com.renririx.ooxml.vmlrenderer.VmlShape;

import java.util.ArrayList;

/**
 * the position of the layout for an entire page. This contains enough layout
 * for the page taking into account floating segments etc.
 *
 *
 */
public class PageLayout {

    /**
     * Elements of kinds other than 1 and 2 are skipped by both getMaxColumnWidth and layoutItems.
     */
    private ArrayList lines = new ArrayList();
    private PageLayouter renderState;
    private ArrayList columns = new ArrayList();
    private ArrayList overflowItems = new ArrayList();
    private float width, height;
    private boolean wrapped = false, clipped = false;
    private PageContent page;
    /**
     * anchorX and anchorY are the position the element bounds currently reflect; layoutItems
     * computes its shift against them and then overwrites them.
     */
    private float anchorX = 0, anchorY = 0, anchorBottom = 0;
    /**
     * Set through setMode; in toRenderers, modes 2 and 3 put floats with start offset 0 on z order
     * 2 instead of 1.
     */
    private int mode;
    private ConversionContext context = null;

    public PageLayout() {
    }

    /**
     * toRenderers passes context and page as they are to each VmlShape it creates, and page to
     * each FrameElement; the no-argument constructor leaves both null.
     */
    public PageLayout(ConversionContext context, PageContent page) {
        this.page = page;
        this.context = context;
        this.renderState = new PageLayouter(context);
    }

    public float getAnchorY() {
        return anchorY;
    }

    public void setAnchorY(float anchorY) {
        this.anchorY = anchorY;
    }

    public void setAnchorBottom(float anchorBottom) {
        this.anchorBottom = anchorBottom;
    }

    public void setAnchorX(float anchorX) {
        this.anchorX = anchorX;
    }

    public ArrayList getLines() {
        return lines;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setLines(ArrayList lines) {
        this.lines = lines;
    }

    public ArrayList getColumns() {
        return columns;
    }

    public void setColumns(ArrayList columns) {
        this.columns = columns;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * given the irregularity in page layout, this function will get the sub
     * width of the content.
     *
     * @return the width of the largest column or segment.
     */
    public float getMaxColumnWidth() {
        // Scans lines, not columns, taking each column's widest segment and each table's bounds
        // width; returns 0 when lines is empty.
        float maxW = 0;
        for (int i = 0; i < lines.size(); i++) {
            // in order to get maxW, we need to find columns.
            LayoutElement item = (LayoutElement) lines.get(i);
            if (item.getKind() == 1) {
                // column
                ColumnLayout column = (ColumnLayout) item;
                if (column.getMaxLineWidth() > maxW) {
                    maxW = column.getMaxLineWidth();
                }
            } else if (item.getKind() == 2) {
                // table
                TableGrid table = (TableGrid) item;
                if (table.getBounds().width > maxW) {
                    maxW = table.getBounds().width;
                }
            }
        }
        return maxW;
    }

    /**
     * Passes the current anchor, so both deltas are zero and elements are returned where they
     * already are.
     */
    public ArrayList getPageItems() {
        return layoutItems(anchorX, anchorY);
    }

    /**
     * Both deltas are taken against the anchor before it is overwritten. For example, with the
     * anchor at (0, 0), a call with (20, 30) gives deltas of 20 and 30, and a second call with
     * (20, 30) gives deltas of 0.
     */
    public ArrayList layoutItems(float newX, float newY) {
        float dx = newX - anchorX;
        float dy = newY - anchorY;
        anchorX = newX;
        anchorY = newY;
        ArrayList items = new ArrayList();
        for (int i = 0; i < lines.size(); i++) {
            LayoutElement item = (LayoutElement) lines.get(i);
            if (item.getKind() == 1) {
                // column
                ColumnLayout column = (ColumnLayout) item;
                // getSegments renumbers levels first, so the level 1 test below matches only the
                // first segment of the column.
                ArrayList segments = column.getSegments();
                for (int j = 0; j < segments.size(); j++) {
                    LayoutBox box = (LayoutBox) segments.get(j);
                    // A box's floats are added before its children, so they come earlier in the
                    // returned list.
                    items.addAll(toRenderers(box.getFloats(), dy, dx));
                    if (box.getLevel() == 1) {
                        // The header glyph is added once per column, with the first segment, and
                        // it must be a LineShape for the cast to succeed.
                        if (column.getHeader() != null && column.getHeader().isLast()) {
                            LineShape visual = (LineShape) (column.getHeader().getGlyph());
                            visual.setYOffset(dx);
                            items.add(column.getHeader().getGlyph());
                        }
                    }
                    // The footer glyph is added only once, for the last segment of the column.
                    if (j == segments.size() - 1 && column.getFooter() != null && column.getFooter().isLast()) {
                        LineShape visual = (LineShape) (column.getFooter().getGlyph());
                        visual.setYOffset(dx);
                        items.add(column.getFooter().getGlyph());
                    }
                    // Children are moved in place, so their bounds keep the shift after this call
                    // returns.
                    ArrayList children = box.getChildren();
                    for (int r = 0; r < children.size(); r++) {
                        FixedElement elm = (FixedElement) children.get(r);
                        elm.getBounds().y += dx;
                        elm.getBounds().x += dy;
                        // Z order 1 is the layer on which filterItems in clip mode tests text runs
                        // against its window.
                        elm.setZOrder(1);
                        items.add(elm);
                    }
                }
            } else if (item.getKind() == 2) {
                // table
                TableGrid table = (TableGrid) item;
                // Each row's cells are handled like column segments, floats first and then
                // children, but with no header or footer.
                ArrayList rows = table.getRows();
                for (int l = 0; l < rows.size(); l++) {
                    BoxSpan row = (BoxSpan) rows.get(l);
                    ArrayList cells = row.getBoxes();
                    for (int j = 0; j < cells.size(); j++) {
                        LayoutBox box = (LayoutBox) cells.get(j);
                        items.addAll(toRenderers(box.getFloats(), dy, dx));
                        ArrayList children = box.getChildren();
                        for (int r = 0; r < children.size(); r++) {
                            FixedElement elm = (FixedElement) children.get(r);
                            elm.getBounds().y += dx;
                            elm.getBounds().x += dy;
                            elm.setZOrder(1);
                            items.add(elm);
                        }
                    }
                }
                float d = anchorX - anchorBottom;
                // Borders are appended after every cell of the table, so they follow the table's
                // cell content in the list.
                items.addAll(table.getBordersShiftedDown(table.getBounds().y, (float) table.getBounds().getMaxY(), d));
            }
        }
        return items;
    }

    /**
     * convert a list containing items destined for layout, into a list
     * containing renderers for these objects.
     *
     * @param floats the list of floats to convert.
     * @return the list of created fixed element renderers.
     */
    private ArrayList toRenderers(ArrayList floats, float dy, float dx) {
        // The item's end offset chooses the renderer: 2 builds a DrawingObjectRenderer, 1 a
        // VmlShape, and 3 a FrameElement around a nested page layout.
        ArrayList glyphs = new ArrayList();
        for (int i = 0; i < floats.size(); i++) {
            FixedElement glyph = null;
            LayoutItem item = (LayoutItem) floats.get(i);
            if (item.getEndOffset() == 2) {
                // drawing object
                glyph = new DrawingObjectRenderer(item.getContent(), 4, item.getBounds());
                // Floats already laid out keep their bounds; only the others have their y moved by
                // the delta passed as dx.
                if (!item.isLaidOut()) {
                    glyph.getBounds().y += dx;
                }
            } else if (item.getEndOffset() == 1) {
                // VML shape
                glyph = new VmlShape(item.getBounds(), item.getContent(),context,page);
                if (!item.isLaidOut()) {
                    glyph.getBounds().y += dx;
                }
            } else if (item.getEndOffset() == 3) {
                // frame
                FlowFrame framed = (FlowFrame) item.getContent();
                // The frame's own PageLayout goes through layoutItems as well, so its anchor and
                // its elements' bounds are changed in place, just as for this page.
                PageLayout layout = framed.getLayout();
                framed.getOuterBounds().y += dx;
                framed.getOuterBounds().x += dy;
                // layout the entire page.
                ArrayList pgItems = layout.layoutItems(framed.getOuterBounds().y, framed.getOuterBounds().x);
                // nest this arraylist as a new framed renderer in this item list.
                framed.getInnerBounds().y += dx;
                framed.getInnerBounds().x += dy;
                // The frame's children become renderers placed in its moved inner bounds, and they
                // are added after the nested page's items.
                pgItems.addAll(LayoutItem.createRenderers(framed.getChildren(), framed.getInnerBounds()));
                FrameElement frame = new FrameElement(framed.getInnerBounds(), pgItems, page);
                frame.setZOrder(1);
                glyph = frame;
            }
            // Start offset -1 gives z order 2, and 1 gives 3; 0 gives 2 in modes 2 and 3 and 1
            // otherwise. This overrides the z order set for frames above, and any other start
            // offset leaves the renderer's own z order.
            if (item.getStartOffset() == -1) {
                glyph.setZOrder(2);
            } else if (item.getStartOffset() == 1) {
                glyph.setZOrder(3);
            } else if (item.getStartOffset() == 0) {
                if (mode == 2 || mode == 3) {
                    glyph.setZOrder(2);
                } else {
                    glyph.setZOrder(1);
                }
            }
            glyphs.add(glyph);
        }
        return glyphs;
    }

    public ArrayList filterItems(float newX, float yMin, float yMax, float newY,
            float xMin, float xMax, boolean clip) {
        // Each edge of the window is pushed out by 10, so an element may overhang the given bounds
        // by up to 10 and still pass; with yMin 100 and yMax 200, the accepted range is 90 to 210.
        float cm = 10;
        yMax += cm;
        yMin -= cm;
        xMin -= cm;
        xMax += cm;
        ArrayList out = new ArrayList();
        // Calling layoutItems here moves every element and updates the anchor, just as a direct
        // call would.
        ArrayList items = layoutItems(newX, newY);
        for (int i = 0; i < items.size(); i++) {
            FixedElement item = (FixedElement) items.get(i);
            float y1 = item.getBounds().y;
            float y2 = (float) item.getBounds().getMaxY();
            float x1 = item.getBounds().x;
            float x2 = (float) item.getBounds().getMaxX();
            // In clip mode only text runs on z order 1 are tested against the window; other
            // elements on that layer, and every element on other layers, are kept.
            if (clip) {
                if (item.getZOrder() == 1) {
                    if ((y1 >= yMin)
                            && (y2 <= yMax)
                            && (x1 >= xMin)
                            && (x2 <= xMax)
                            && item instanceof TextRun2) {
                        out.add(item);
                    } else if (!(item instanceof TextRun2)) {
                        out.add(item);
                    }
                } else {
                    out.add(item);
                }
            } else {
                // Without clipping, every element must lie wholly inside the widened window to be
                // kept.
                if ((y1 >= yMin)
                        && (y2 <= yMax)
                        && (x1 >= xMin)
                        && (x2 <= xMax)) {
                    out.add(item);
                }
            }
        }
        return out;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setPage(PageContent page) {
        this.page = page;
    }

    /**
     * Only stored and returned by this class.
     */
    public ArrayList getOverflowItems() {
        return overflowItems;
    }

    public void setOverflowItems(ArrayList overflowItems) {
        this.overflowItems = overflowItems;
    }
}
