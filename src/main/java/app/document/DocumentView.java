package app.document;

import java.awt.LayoutManager;
import java.awt.Panel;

import html.filter.DecoderFilter;
import html.filter.ImageFilter;
import app.image.PageImage;

/**
 * The view of an open document as the parts outside the panel see it (the document tree, the
 * annotation editor, the filters): the filter that reads it, the header of the page shown, page
 * labels and the pages checked in the page menu. DocumentPanel is the view.
 */
public abstract class DocumentView extends Panel {

    /** The header of the page shown, null while nothing is shown. */
    public PageImage imageHeader = null;

    private boolean[] checkedPages = new boolean[0];

    protected DocumentView(LayoutManager layout) {
        super(layout);
    }

    public abstract ImageFilter getFilter();

    public abstract PageImage getCurrentPage();

    public abstract int getPageCount();

    public abstract String getPageLabel(int n, Object unused);

    /** True when the document is a list of files, one page each. */
    public abstract boolean isFileList();

    /** The label of page n (1-based). */
    public String getPageLabelAt(int n) {
        return getPageLabel(n, null);
    }

    public synchronized boolean[] getCheckedPages() {
        int n = getPageCount();
        if (checkedPages.length != n) {
            boolean[] b = new boolean[n];
            System.arraycopy(checkedPages, 0, b, 0, Math.min(n, checkedPages.length));
            checkedPages = b;
        }
        return checkedPages;
    }

    synchronized void setChecked(int page, boolean b) {
        boolean[] c = getCheckedPages();
        if (page >= 1 && page <= c.length) c[page - 1] = b;
    }

    /** True when the document already knows its page count before all pages were read. */
    public boolean supportsPageCount() {
        ImageFilter f = getFilter();
        return f != null && getPageCount() > 0 && !(f instanceof DecoderFilter && ((DecoderFilter) f).hasDecoder());
    }
}
