package ji.filter.png;

import app.image.PageImage;
import app.io.DocumentSource;
import app.io.FileStreamAdapter;
import html.filter.FilterContext;
import ji.v1event.ActivationListener;

/**
 * A PNG decoder (mimetra.png.jiPngDecoder): loadImage reads the header from a source placed after
 * the PNG signature, decode then fills the context's ImageSource with the pixels of the context's
 * page, reading the image data through a stream over the same source.
 */
public interface PngImageDecoder {

    public PageImage loadImage(Object lock, ActivationListener listener, DocumentSource input, long length,
                               String fileName) throws Exception;

    public void decode(FilterContext context, FileStreamAdapter data) throws Exception;

    /** Stops writing rows. */
    public void pause() throws Exception;
}
