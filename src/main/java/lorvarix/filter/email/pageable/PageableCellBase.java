package lorvarix.filter.email.pageable;

import java.awt.print.PageFormat;

import javax.swing.SizeRequirements;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * A block of the page that keeps its children off the page ends: a child that would cross the end
 * of the printable part of a page, and fits on one page, is moved down to the top of the next
 * page; children that break themselves (Paginated) are told where they start. The added height
 * counts in the block's own span.
 */
public class PageableCellBase extends BlockBoxView implements Paginated {

    /** The position of the top of this view in the whole paged document. */
    protected int pageOffset;

    /** The height added by moving children to the next page. */
    private int extraSpan;

    public PageableCellBase(Element elem) {
        this(elem, View.Y_AXIS);
    }

    public PageableCellBase(Element elem, int axis) {
        super(elem, axis);
    }

    public void setPageOffset(int offset) {
        pageOffset = offset;
    }

    public int getPageOffset() {
        return pageOffset;
    }

    protected void applyCellStyle() {
        super.applyCellStyle();
        setupListPainter();
    }

    /** Hook for views that paint list decorations. */
    protected void setupListPainter() {
    }

    /**
     * Places the children down the page one after the other. A child that breaks itself is told
     * where it starts and laid out first, so its height with its own page breaks is known before
     * the next child is placed.
     */
    protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        PageFormat pf = PageBreakUtil.getPageFormatOf(this);
        if (axis != View.Y_AXIS || pf == null) {
            super.layoutMajorAxis(targetSpan, axis, offsets, spans);
            return;
        }
        int top = pageOffset + getTopInset();
        int shift = 0;
        int y = 0;
        int n = getViewCount();
        for (int i = 0; i < n; i++) {
            View v = getView(i);
            if (i > 0 && (hasPageBreak(v, PageableCSS.Attribute.PAGE_BREAK_BEFORE)
                          || hasPageBreak(getView(i - 1), PageableCSS.Attribute.PAGE_BREAK_AFTER))) {
                int b = toNextPage(top + y, pf);
                shift += b;
                y += b;
            }
            int h;
            if (v instanceof Paginated) {
                ((Paginated) v).layoutChanged(View.Y_AXIS);
                ((Paginated) v).setPageOffset(top + y);
                v.setSize(getSpan(View.X_AXIS, i), v.getPreferredSpan(View.Y_AXIS));
                h = (int) v.getPreferredSpan(View.Y_AXIS);
            } else {
                h = (int) v.getPreferredSpan(View.Y_AXIS);
                if (h <= pf.getImageableHeight()) {
                    int b = PageBreakUtil.computeBreakOffset(top, 0, y, h, pf);
                    shift += b;
                    y += b;
                }
            }
            offsets[i] = y;
            spans[i] = h;
            y = (int) Math.min((long) y + h, Integer.MAX_VALUE);
        }
        if (shift != extraSpan) {
            extraSpan = shift;
            preferenceChanged(null, false, true);
        }
    }

    /** How far y must move to reach the top of the next page; 0 at a page top. */
    static int toNextPage(int y, PageFormat pf) {
        int h = (int) pf.getHeight();
        int r = y % h;
        return r == 0 ? 0 : h - r;
    }

    /** True when the element of v asks for a page break (CSS page-break-before/after). */
    static boolean hasPageBreak(View v, Object key) {
        Element e = v.getElement();
        if (e == null) return false;
        if (e.getAttributes().getAttribute(key) != null) return true;
        if (e instanceof PageableHTMLDocument.ExtraAttributeElement) {
            AttributeSet extra = ((PageableHTMLDocument.ExtraAttributeElement) e).getExtraAttributes();
            return extra != null && extra.getAttribute(key) != null;
        }
        return false;
    }

    protected SizeRequirements calculateMajorAxisRequirements(int axis, SizeRequirements r) {
        r = super.calculateMajorAxisRequirements(axis, r);
        if (extraSpan > 0) {
            r.minimum += extraSpan;
            r.preferred += extraSpan;
            r.maximum = (int) Math.min((long) r.maximum + extraSpan, Integer.MAX_VALUE);
        }
        return r;
    }
}
