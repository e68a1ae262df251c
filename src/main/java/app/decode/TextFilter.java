/*
 * Splits a plain text document into pages and has each page laid out and drawn by TextRenderer.
 * openDocument accepts the source by MIME type, by name or by sniffing its start, then records the
 * byte offset at which each page begins. For a page, openPage copies that byte range into one
 * reused temporary file. decodeImage builds a renderer and sizes the page with it; prepareDecode
 * needs that same renderer to draw the page, so it must follow decodeImage. releaseResources
 * resets the renderer and deletes the temporary file.
 */
package app.decode;

import app.document.DocumentPanel;
import app.image.PageImage;
import app.io.DataSource;
import app.io.DocumentSource;
import html.filter.BaseFilter;
import html.filter.FilterContext;
import ji.v1event.ActivationListener;

import valritor.logging.jiLogManager;

/**
 * Plain text. The text is cut into pages at form feeds and after LINES_PER_PAGE lines; each page
 * is drawn by TextRenderer.
 */
public class TextFilter extends BaseFilter {

    static final int LINES_PER_PAGE = 60;
    private static final int SNIFF_LENGTH = 4096;

    private int[] pageStarts = null;
    private long length = 0;
    private TextRenderer renderer = null;
    private String pageFile = null;

    public String getName() { return "Text"; }

    public String getTypeName() { return "Text"; }

    public boolean acceptsExtension(String ext) { return "txt".equalsIgnoreCase(ext) || "text".equalsIgnoreCase(ext); }

    public boolean acceptsMimeType(String mimeType) { return "text/plain".equalsIgnoreCase(mimeType); }

    public String getMimeType(String ext) { return "text/plain"; }

    /**
     * Accepts text/plain, a .txt name, or a source whose start holds no NUL bytes and few other
     * control characters.
     */
    public int openDocument(DocumentSource ds, String mimeType, String name, DocumentPanel doc, boolean readOnly,
                            String password, String accessFlag, ActivationListener listener, boolean warn) {
        try {
            length = ds.getLength();
            // A name with no dot has no extension and does not count as named.
            boolean named = acceptsMimeType(mimeType) || acceptsExtension(extension(name));
            // A source that is not named must pass the byte sniff.
            if (!named && !looksLikeText(ds)) return NOT_ACCEPTED;
            pageStarts = readPageSizes(ds, null, name);
            return ACCEPTED;
        } catch (Exception e) {
            jiLogManager.handleException(config, e);
            return FAILED;
        }
    }

    private static String extension(String name) {
        if (name == null) return null;
        int dot = name.lastIndexOf('.');
        return dot < 0 ? null : name.substring(dot + 1);
    }

    static boolean looksLikeText(DocumentSource ds) throws Exception {
        ds.seek(0);
        byte[] b = new byte[SNIFF_LENGTH];
        int n = ds.read(b, 0, b.length);
        // An empty source is never taken as text.
        if (n <= 0) return false;
        int control = 0;
        for (int i = 0; i < n; i++) {
            int c = b[i] & 0xFF;
            if (c == 0) return false;
            // Tab, line feed, carriage return and form feed are allowed; every other byte below 32
            // counts against the source.
            if (c < 32 && c != '\n' && c != '\r' && c != '\t' && c != '\f') control++;
        }
        // Control bytes must be fewer than one in twenty. Of 4096 bytes read, 204 still pass (4080
        // < 4096), while 205 fail (4100).
        return control * 20 < n;
    }

    /** Byte offsets of the pages: after a form feed, and after LINES_PER_PAGE lines. */
    public int[] readPageSizes(DocumentSource ds, PageImage header, String name) throws Exception {
        ds.seek(0);
        java.util.Vector starts = new java.util.Vector();
        // The first page always starts at offset 0, even for an empty source.
        starts.addElement(new Integer(0));
        byte[] b = new byte[8192];
        long pos = 0;
        int lines = 0;
        int prev = -1;
        int n;
        while ((n = ds.read(b, 0, b.length)) > 0) {
            for (int i = 0; i < n; i++, pos++) {
                int c = b[i];
                boolean newPage = false;
                if (c == '\f') {
                    newPage = true;
                } else if (c == '\n' && prev == '\r') {
                    if (((Integer) starts.lastElement()).intValue() == pos) {
                        starts.removeElementAt(starts.size() - 1);
                        newPage = true;
                    }
                } else if (c == '\n' || (c == '\r')) {
                    // The LF of a CR LF pair is handled by the branch above, so a CR LF counts as
                    // one line.
                    if (!(c == '\n' && prev == '\r')) lines++;
                    if (lines >= LINES_PER_PAGE) newPage = true;
                }
                prev = c;
                // No page may start at the end of the source, so a trailing form feed or a final
                // full page does not add an empty page.
                if (newPage && pos + 1 < length) {
                    starts.addElement(new Integer((int) (pos + 1)));
                    lines = 0;
                }
            }
        }
        int[] r = new int[starts.size()];
        for (int i = 0; i < r.length; i++) r[i] = ((Integer) starts.elementAt(i)).intValue();
        return r;
    }

    public int getPageCount() { return pageStarts == null ? 0 : pageStarts.length; }

    /** Copies the bytes of one page into a temporary file and opens it. */
    private DocumentSource openPage(DocumentSource ds, int page) throws Exception {
        // Pages are numbered from 1 in pageStarts.
        int start = pageStarts[page - 1];
        // The last page runs to the end of the source.
        long end = page < pageStarts.length ? pageStarts[page] : length;
        // One temporary name is kept for the filter, and it is overwritten on each call.
        if (pageFile == null) pageFile = DataSource.getInstance(config).createTempName();
        DocumentSource out = new DocumentSource(pageFile, true, false, 0, false, config);
        try {
            byte[] b = new byte[8192];
            ds.seek(start);
            long left = end - start;
            while (left > 0) {
                int n = ds.read(b, 0, (int) Math.min(b.length, left));
                if (n <= 0) break;
                left -= n;
                // A form feed as the last byte of a page marks the page break and is not copied
                // into it.
                if (left == 0 && b[n - 1] == '\f') n--; // the form feed ends the page
                out.write(b, 0, n);
            }
        } finally {
            out.close();
        }
        // The copy is reopened for reading only.
        return new DocumentSource(pageFile, false, true, 0, false, config);
    }

    public PageImage decodeImage(FilterContext fc) throws Exception {
        // Clamps the request into the pages that exist: with 5 pages, 0 gives 1 and 9 gives 5.
        // With no pages the result is still 1.
        int page = Math.max(1, Math.min(fc.pageNumber, getPageCount()));
        PageImage pi = new PageImage();
        pi.pageNumber = page;
        pi.pageIndex = page;
        pi.page = page;
        pi.requestedPage = fc.pageNumber;
        pi.setPageCount(getPageCount());
        pi.bitsPerPixel = 1;
        pi.setDpiX(96);
        pi.setDpiY(96);
        pi.formatName = "Text";
        pi.mimeType = "text/plain";
        pi.fileName = fc.fileName;
        // The renderer is kept in a field because prepareDecode draws with it.
        renderer = new TextRenderer(config, 1.0, 1.0, 0, 0.0, 1, null, true, 0, true);
        renderer.setMargins(20, 20, 20, 20);
        DocumentSource in = openPage(fc.source, page);
        try {
            // sizeImage fills in the page's width and height; the check below rejects a page it
            // could not size.
            renderer.sizeImage(pi, in, fc.panel, fc.listener, true, 0, false, false);
        } finally {
            in.close();
        }
        if (pi.getWidth() <= 0 || pi.getHeight() <= 0) throw new Exception("Unable to size text page " + page);
        return pi;
    }

    public void prepareDecode(FilterContext fc) throws Exception {
        PageImage pi = fc.image;
        fc.imageSource.setSize(pi.getWidth(), pi.getHeight());
        // The page is opened again, because sizing has already read the earlier copy.
        DocumentSource in = openPage(fc.source, pi.pageNumber);
        try {
            renderer.render(in, fc.imageSource, pi, fc.listener, fc.panel, true);
        } finally {
            in.close();
        }
        fc.imageSource.finish();
    }

    public void releaseResources(PageImage header, DocumentPanel doc) {
        // The renderer is reset with the page header before it is dropped, and the temporary page
        // file is deleted.
        if (renderer != null) renderer.reset(header);
        renderer = null;
        if (pageFile != null) DocumentSource.delete(pageFile, config);
        pageFile = null;
    }
}
