/*
 * Computes how far a laid-out span must move down so it does not cross a page edge, taking the
 * PageFormat from a view's factory through PageFormatProvider. Pages are stacked blocks of
 * getHeight each, and each block ends in a band of getHeight minus getImageableHeight that content
 * may not occupy.
 */
package lorvarix.filter.email.pageable;

import java.awt.print.PageFormat;

import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class PageBreakUtil {
    /**
     * Climbs to the root view and returns its factory; a null view throws NullPointerException.
     */
    public static ViewFactory getViewFactoryOf(final View v) {
        View v2 = v;
        while (v2.getParent() != null) {
            v2 = v2.getParent();
        }
        return v2.getViewFactory();
    }
    
    public static int computeBreakOffsetFor(final int pageOffset, final int pageShift, final int offset, final int span, final View v) {
        PageFormat pf = null;
        // Uses the view's own factory when it supplies a page format; otherwise the root factory
        // is cast unchecked, which throws ClassCastException if it is no PageFormatProvider.
        if (v.getViewFactory() instanceof PageFormatProvider) {
            pf = ((PageFormatProvider)v.getViewFactory()).getPageFormat();
        }
        else {
            pf = ((PageFormatProvider)getViewFactoryOf(v)).getPageFormat();
        }
        return computeBreakOffset(pageOffset, pageShift, offset, span, pf);
    }
    
    /**
     * Returns how far content must move down to start on the next page,
     * or 0 if it fits on its current page.
     */
    public static int computeBreakOffset(final int pageOffset, final int pageShift, final int offset, final int span, final PageFormat pf) {
        int nextTestedPage = 1;
        final double imageableHeight = pf.getImageableHeight();
        final double pageHeight = pf.getHeight();
        final double pageHeaderHeight = pageHeight - imageableHeight;
        int LineStart = 0;
        final int s = pageShift + pageOffset + offset;
        // Finds the 1-based page that holds the start; LineStart sums the bands of earlier pages.
        // With 800-high pages and 720 imageable, a start at 1000 gives page 2 and LineStart 80.
        while (s > nextTestedPage * pageHeight) {
            LineStart = (int)pageHeaderHeight * nextTestedPage;
            ++nextTestedPage;
        }
        final int nextPageHeaderStart = LineStart + (int)(nextTestedPage * imageableHeight);
        final int nextPageFooterStart = nextPageHeaderStart + (int)pageHeaderHeight;
        final int e = pageShift + pageOffset + offset + span;
        if (nextTestedPage > 1 && s > nextPageFooterStart - (int)pageHeaderHeight && s < nextPageFooterStart) {
            return (int)(nextTestedPage * pageHeight) - s;
        }
        // Continuing that example, the usable area ends at 1520, so a span of 600 (end 1600)
        // returns 1600 - 1000 = 600, while a span of 300 returns 0.
        if (e > nextTestedPage * imageableHeight + LineStart) {
            return (int)(nextTestedPage * pageHeight) - s;
        }
        return 0;
    }
    
    public static PageFormat getPageFormatOf(final View v) {
        if (getViewFactoryOf(v) instanceof PageFormatProvider) {
            return ((PageFormatProvider)getViewFactoryOf(v)).getPageFormat();
        }
        return null;
    }
}
