package html.filter;

import java.awt.image.BufferedImage;
import java.io.InputStream;

/**
 * Decodes an embedded image (a stream of a given type: "tif", "png", "jpg", ...) through the
 * viewer, for filters and plug-ins that meet pictures inside their documents.
 */
public interface ImageConverter {

    BufferedImage decode(InputStream stream, int page, String type) throws Exception;

    /** Decodes one picture's own stream ("jpg", "jp2") with its number of colour components. */
    BufferedImage decodeImage(InputStream stream, int components, String type) throws Exception;

    void log(String message);

    void log(String message, Throwable t);

    void release();
}
