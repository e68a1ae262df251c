package lorvarix.filter.email.pageable;

import java.awt.print.PageFormat;

import javax.swing.SizeRequirements;
import javax.swing.text.Element;
import javax.swing.text.View;

/**
 * The view of the BODY: as wide as the printable part of the page, and it counts the pages its
 * content takes.
 */
public class PageableBodyView extends PageableCellBase {

    public PageableBodyView(Element elem) {
        super(elem);
    }

    protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
        r = super.calculateMinorAxisRequirements(axis, r);
        PageFormat pf = PageBreakUtil.getPageFormatOf(this);
        if (pf != null && axis == View.X_AXIS) {
            int w = (int) pf.getImageableWidth();
            r.maximum = w;
            r.preferred = Math.min(r.preferred, w);
            r.minimum = Math.min(r.minimum, w);
        }
        return r;
    }

    /** The body starts at the left of the printable part of the page. */
    public float getAlignment(int axis) {
        return axis == View.X_AXIS ? 0 : super.getAlignment(axis);
    }

    /** The number of pages from the top of the document to the end of the body. */
    public int getPageCount() {
        PageFormat pf = PageBreakUtil.getPageFormatOf(this);
        if (pf == null) return 1;
        int end = pageOffset + (int) getPreferredSpan(View.Y_AXIS);
        int h = (int) pf.getHeight();
        return Math.max(1, (end - 1) / h + 1);
    }
}
