package html.filter;

import app.document.AttachmentInfo;
import app.document.DocumentPanel;
import app.image.PageImage;
import app.io.DocumentSource;
import ji.v1event.ActivationListener;

/**
 * Defaults of the filter methods. config, sourceName and logName all hold the key of the viewer
 * instance the filter works for (set by FilterFactory when it creates the filter).
 */
public abstract class BaseFilter implements ImageFilter {

    protected String config = null;
    protected String sourceName = null;
    protected String logName = null;

    /** Pages whose decoding was stopped through abortDecode. */
    private java.util.Hashtable aborted = new java.util.Hashtable();

    /** Sets the instance key the filter logs and reads its settings under. */
    public void setInstance(String key) {
        config = key;
        sourceName = key;
        logName = key;
    }

    public String getInstance() {
        return config;
    }

    public String getName() { return getClass().getName(); }

    public String getName(int index) { return null; }

    public String describe() { return getName() + " " + getVersion(); }

    public String getVersion() { return "v1"; }

    public int getApiLevel() { return 1; }

    public String getTypeName() { return getName(); }

    public boolean acceptsExtension(String ext) { return false; }

    public boolean acceptsMimeType(String mimeType) { return false; }

    public String getMimeType(String ext) { return null; }

    public int openDocument(DocumentSource ds, String mimeType, String name, DocumentPanel doc, boolean readOnly,
                            String password, String accessFlag, ActivationListener listener, boolean warn) {
        return NOT_ACCEPTED;
    }

    public PageImage decodeImage(FilterContext fc) throws Exception { return null; }

    public void prepareDecode(FilterContext fc) throws Exception { }

    public int[] readPageSizes(DocumentSource ds, PageImage header, String name) throws Exception { return null; }

    public void finishDecode(PageImage header) { }

    public void abortDecode(PageImage header, String name) {
        if (header != null) aborted.put(header, Boolean.TRUE);
    }

    public boolean isDecodeFinished(PageImage header, String name) { return false; }

    public void releaseResources(PageImage header, DocumentPanel doc) { }

    public void close(PageImage header, DocumentPanel doc) { releaseResources(header, doc); }

    public String getErrorMessage() { return null; }

    public int getPageCount() { return 0; }

    public boolean isSupportsRegions() { return false; }

    public boolean hasAttachments() { return false; }

    public AttachmentInfo[] getAttachments() { return null; }

    public int getResolution() { return 0; }

    public void setResolution(int resolution) { }

    public boolean isActive() { return false; }

    public boolean isAutoResolution() { return false; }

    /** True when the filter holds a message for the user. */
    public boolean hasNotice() { return getErrorMessage() != null; }

    // ---- helpers for filters

    /** Marks the start of rendering a page. */
    protected void beginImage(PageImage header, String key) {
        if (header != null) {
            aborted.remove(header);
            header.status = 1;
        }
    }

    /** Drops a page whose rendering failed. */
    protected void discardImage(PageImage header) {
        if (header != null) {
            header.status = -1;
            if (header.source != null) header.source.release();
        }
    }

    /** True when the page's format is the given one (compared without case). */
    protected boolean isOutputType(PageImage header, String type) {
        return header != null && header.formatName != null && header.formatName.equalsIgnoreCase(type);
    }

    /** True when decoding of the page was stopped. */
    protected boolean isAborted(PageImage header, String key) {
        return header != null && aborted.containsKey(header);
    }
}
