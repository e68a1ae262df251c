package app.filter.email;

import javax.swing.text.Document;

import app.document.DocumentPanel;
import app.image.ImageSource;
import app.image.PageImage;
import app.io.DocumentSource;
import ji.v1event.ActivationListener;

/**
 * Lays a message out in pages and paints one page into a page image (AbstractMessagePanel).
 */
public interface EmailFilter {

    /** Sets up the pane the message is laid out in, for pages of width by height with margin. */
    void renderPage(PageImage image, int width, int height, int margin) throws Exception;

    /** Parses the message body and lays it out, with the header table in front. */
    void renderToFile(DocumentSource modelFile, PageImage image, ActivationListener listener) throws Exception;

    Document convert(DocumentSource modelFile) throws Exception;

    /** Paints page image.pageNumber into the image source. */
    void openDocument(String mimeType, ImageSource stream, PageImage pageImage, ActivationListener listener,
                      DocumentPanel document, boolean detectBoundaries) throws Exception;

    /** The width of a page, in layout units. */
    int toDeviceX(int page);

    /** The height of a page, in layout units. */
    int toDeviceY(int page);

    int getPageCount();

    void setZoom(double zoom);

    /** Drops the layout once the pages are made. */
    void attachImage(PageImage image);

    void dispose();

    void flushCache();
}
