package app.filter.email;

import java.io.OutputStream;

import app.document.AttachmentHost;
import app.document.AttachmentInfo;
import app.document.DocumentPanel;
import app.image.PageImage;
import app.io.DocumentSource;
import app.util.Platform;
import html.filter.BaseFilter;
import html.filter.FilterContext;
import ji.res.MessageResources;
import ji.v1event.ActivationListener;

import valritor.logging.jiLogManager;

/**
 * The filter of an e-mail format: the subclass reads the message (filterDocument, createSource),
 * and the message is laid out once, with its header table, on A4 pages by a message panel (RTF
 * bodies through RtfToHtmlConverter); each page is painted from that layout at 144 dpi. The
 * message's attachments are written out through writeAttachment.
 */
public abstract class EmailFilter2 extends BaseFilter implements AttachmentHost {

    /** The page the message is laid out on, in points, and its margin. */
    static final int PAGE_WIDTH = 597;
    static final int PAGE_HEIGHT = 842;
    static final int PAGE_MARGIN = 28;

    /** Pixels of a page image per point of the layout. */
    static final double PAGE_SCALE = 2.0;

    /** The message read by filterDocument. */
    protected EmailSource content;

    /** The result of the last filterDocument. */
    protected int errorMode;

    private String typeName;
    private AbstractMessagePanel panel;
    private String statusMessage;

    public EmailFilter2(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Reads the message; the result is one of the ImageFilter codes. additionalData2 is the
     * message's id in the paths of its attachments.
     */
    public abstract int filterDocument(DocumentSource ds, String ct, String appletType, DocumentPanel dp,
                                       boolean additionalData, String additionalData2, String fileName,
                                       ActivationListener cv, boolean debug);

    /** Reads the message of a page request when filterDocument has not. */
    protected abstract EmailSource createSource(FilterContext context) throws Exception;

    public abstract String getFilterName();

    protected abstract String getOutputName();

    protected abstract String getOutputType();

    public abstract boolean accepts(String mimeType, DocumentPanel dp);

    public String getName() {
        return getFilterName();
    }

    public String getTypeName() {
        return typeName;
    }

    public boolean acceptsExtension(String ext) {
        return getOutputName().equalsIgnoreCase(ext);
    }

    public boolean acceptsMimeType(String mimeType) {
        return accepts(mimeType, null);
    }

    public String getMimeType(String ext) {
        return getOutputType();
    }

    /** The document's name is the message's id. */
    public int openDocument(DocumentSource ds, String mimeType, String name, DocumentPanel doc, boolean readOnly,
                            String password, String accessFlag, ActivationListener listener, boolean warn) {
        return filterDocument(ds, mimeType, name, doc, readOnly, name, accessFlag, listener, warn);
    }

    /** True when the document's path is restricted: it is then accepted but not shown. */
    protected boolean validateSource(DocumentPanel dp) {
        boolean restricted = dp != null && Platform.isRestrictedPath(dp.getResourceName());
        if (restricted) {
            statusMessage = MessageResources.getMessage(1781, dp.getResourceName());
        }
        return restricted;
    }

    public String getErrorMessage() {
        return statusMessage;
    }

    /** Lays the message out (the first time) and gives the header of the page asked for. */
    public PageImage decodeImage(FilterContext fc) throws Exception {
        AbstractMessagePanel p = layOut(fc);
        int count = Math.max(1, p.getPageCount());
        int page = Math.max(1, Math.min(fc.pageNumber, count));
        PageImage pi = new PageImage();
        pi.pageNumber = page;
        pi.pageIndex = page;
        pi.page = page;
        pi.requestedPage = fc.pageNumber;
        pi.setPageCount(count);
        pi.fileName = fc.fileName;
        pi.formatName = getOutputName().toUpperCase();
        pi.mimeType = getOutputType();
        pi.contentType = getOutputType();
        pi.cacheable = false;
        pi.setDpiX(72 * PAGE_SCALE);
        pi.setDpiY(72 * PAGE_SCALE);
        pi.bitsPerPixel = 24;
        pi.bitDepth = 24;
        pi.colorCapable = true;
        pi.width = (int) (p.toDeviceX(page) * PAGE_SCALE);
        pi.height = (int) (p.toDeviceY(page) * PAGE_SCALE);
        return pi;
    }

    private synchronized AbstractMessagePanel layOut(FilterContext fc) throws Exception {
        if (panel != null) return panel;
        if (content == null) content = createSource(fc);
        content.handleEvent(this, fc.listener);
        DocumentSource body = content.openContent();
        AbstractMessagePanel p;
        try {
            p = "RTF".equals(content.getSender()) ? new RtfToHtmlConverter(content, fc.panel)
                                                  : new HtmlMessagePanel(content, fc.panel);
            PageImage layout = new PageImage();
            layout.fileName = fc.fileName != null ? fc.fileName : content.getSummary();
            layout.width = PAGE_WIDTH;
            layout.height = PAGE_HEIGHT;
            p.setZoom(PAGE_SCALE);
            p.renderPage(layout, PAGE_WIDTH, PAGE_HEIGHT, PAGE_MARGIN);
            p.renderToFile(body, layout, fc.listener);
        } finally {
            if (body != null) body.close();
        }
        panel = p;
        return p;
    }

    /** Paints the page of fc.image into fc.imageSource. */
    public void prepareDecode(FilterContext fc) throws Exception {
        beginImage(fc.image, config);
        layOut(fc).openDocument(getOutputType(), fc.imageSource, fc.image, fc.listener, fc.panel, false);
        fc.imageSource.finish();
    }

    public int getPageCount() {
        return panel == null ? 0 : panel.getPageCount();
    }

    public boolean hasAttachments() {
        return content != null && content.hasAttachments();
    }

    public AttachmentInfo[] getAttachments() {
        try {
            return content == null ? null : content.getAttachments(true);
        } catch (Exception e) {
            jiLogManager.handleException(config, e);
            return null;
        }
    }

    public void writeAttachment(AttachmentInfo attachment, OutputStream out) throws Exception {
        content.writeAttachment(attachment, out);
    }

    /** Drops the layout and the message when the document is closed. */
    public synchronized void releaseResources(PageImage header, DocumentPanel doc) {
        if (panel != null) {
            panel.attachImage(header);
            panel = null;
        } else if (content != null) {
            content.release();
        }
        content = null;
    }
}
