package lorvarix.filter.email.pageable;

import java.awt.print.PageFormat;

import javax.swing.SizeRequirements;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.html.ParagraphView;

/**
 * A paragraph whose lines do not cross the end of a page: a line that would is moved, with the
 * lines after it, to the top of the next page.
 */
public class SpanAdjuster extends ParagraphView implements Paginated {

    private int pageOffset;
    private int extraSpan;

    public SpanAdjuster(Element elem) {
        super(elem);
    }

    public void setPageOffset(int offset) {
        pageOffset = offset;
    }

    /** Moves lines down so that each starts and ends on one page. */
    public void adjustSpans(int[] offsets, int[] spans) {
        PageFormat pf = PageBreakUtil.getPageFormatOf(this);
        if (pf == null) return;
        int top = pageOffset + getTopInset();
        int shift = 0;
        int n = getViewCount();
        for (int i = 0; i < n && i < offsets.length; i++) {
            offsets[i] += shift;
            if (spans[i] <= pf.getImageableHeight()) {
                int b = PageBreakUtil.computeBreakOffset(top, 0, offsets[i], spans[i], pf);
                shift += b;
                offsets[i] += b;
            }
        }
        if (shift != extraSpan) {
            extraSpan = shift;
            preferenceChanged(null, false, true);
        }
    }

    protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        super.layoutMajorAxis(targetSpan, axis, offsets, spans);
        if (axis == View.Y_AXIS) adjustSpans(offsets, spans);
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
