package html.filter;

import app.document.DocumentPanel;
import app.image.ImageSource;
import app.image.PageImage;
import app.io.DocumentSource;
import ji.v1event.ActivationListener;

/**
 * What a filter is given to read one page: the source, the page asked for, the panel and listener
 * to report to, and, for prepareDecode, the page header and the ImageSource to fill. Filters read
 * the fields under several names; the setters keep the names of one value equal.
 */
public class FilterContext {

    /** The parent document of an embedded document. */
    public static class Parent {
        public String fileExt;
        public String decoderType;
    }

    public DocumentSource source;
    public DocumentSource hiddenSource;
    public String fileName;
    public String fileExt;
    public String name;
    public String formatName;
    public String contentType;
    public String sourceFile;
    public Object location;
    public Object pageSpec;
    public Object pageInfo;
    public Object serverOptions;
    public Parent parent;

    /** The viewer instance key. */
    public String logName;
    public String callback;
    public String debugLocation;

    public DocumentPanel panel;
    public DocumentPanel document;
    public DocumentPanel documentPanel;

    public ActivationListener listener;
    public ActivationListener handler;
    public ActivationListener activationListener;

    /** The 1-based page asked for. */
    public int pageNumber = 1;
    public int pageIndex = 1;

    public PageImage image;
    public PageImage pageImage;
    public PageImage page;
    public ImageSource imageSource;

    public int decoderType = 0;
    public int formatCode = 0;
    public int pageType = 0;
    public int type = 0;
    public int renderType = 0;
    public boolean defaultScale = true;
    public boolean fullPage = true;
    public boolean hidden = false;
    public boolean silent = false;
    public boolean strict = false;
    public boolean thumbnail = false;
    public boolean printing = false;
    /** The decoder fills the header the request holds (image) rather than read the document anew. */
    public boolean useCachedHeader = false;
    /** The bit depth the page is asked in (see ji.net.Params.getBitDepth); null for the default. */
    public String colorParameter = null;

    public FilterContext() {
    }

    public FilterContext(DocumentSource source, String fileName, DocumentPanel panel, ActivationListener listener, String logName) {
        this.source = source;
        setFileName(fileName);
        setPanel(panel);
        setListener(listener);
        setLogName(logName);
    }

    public void setFileName(String f) {
        fileName = f;
        name = f;
        sourceFile = f;
        location = f;
        if (f != null) {
            int dot = f.lastIndexOf('.');
            int sep = Math.max(f.lastIndexOf('/'), f.lastIndexOf('\\'));
            fileExt = dot > sep ? f.substring(dot + 1).toLowerCase() : "";
        }
    }

    public void setPanel(DocumentPanel p) {
        panel = p;
        document = p;
        documentPanel = p;
    }

    public void setListener(ActivationListener l) {
        listener = l;
        handler = l;
        activationListener = l;
    }

    public void setLogName(String key) {
        logName = key;
        callback = key;
        debugLocation = key;
    }

    public void setPage(int n) {
        pageNumber = n;
        pageIndex = n;
    }

    public void setImage(PageImage pi) {
        image = pi;
        pageImage = pi;
        page = pi;
    }

    public boolean isPrinting() {
        return printing;
    }
}
