package html.filter;

import app.document.AttachmentInfo;
import app.document.DocumentPanel;
import app.image.PageImage;
import app.io.DocumentSource;
import ji.v1event.ActivationListener;

/**
 * A filter reads one document format for the viewer. FilterFactory asks each filter in turn to
 * openDocument a source; the first one that accepts it (a result of 1, or 4 for a document it
 * accepts but may not show) reads the page headers (decodeImage) and fills their pixels
 * (prepareDecode). BaseFilter holds the defaults.
 */
public interface ImageFilter {

    /** Result codes of openDocument. */
    int NOT_ACCEPTED = 0;
    int ACCEPTED = 1;
    int RESTRICTED = 4;
    int FAILED = 6;

    String getName();

    String describe();

    String getVersion();

    int getApiLevel();

    String getTypeName();

    boolean acceptsExtension(String ext);

    boolean acceptsMimeType(String mimeType);

    String getMimeType(String ext);

    /** Tells whether this filter reads the source: one of the result codes above. */
    int openDocument(DocumentSource ds, String mimeType, String name, DocumentPanel doc, boolean readOnly,
                     String password, String accessFlag, ActivationListener listener, boolean warn);

    /** Reads the header of the page fc names. */
    PageImage decodeImage(FilterContext fc) throws Exception;

    /** Fills fc.imageSource with the pixels of the page fc.image. */
    void prepareDecode(FilterContext fc) throws Exception;

    /** Byte offsets of the pages in the source, or null when the filter finds pages itself. */
    int[] readPageSizes(DocumentSource ds, PageImage header, String name) throws Exception;

    void finishDecode(PageImage header);

    void abortDecode(PageImage header, String name);

    boolean isDecodeFinished(PageImage header, String name);

    void releaseResources(PageImage header, DocumentPanel doc);

    void close(PageImage header, DocumentPanel doc);

    String getErrorMessage();

    int getPageCount();

    boolean isSupportsRegions();

    boolean hasAttachments();

    AttachmentInfo[] getAttachments();

    int getResolution();

    void setResolution(int resolution);

    boolean isActive();

    boolean isAutoResolution();

    String getName(int index);
}
