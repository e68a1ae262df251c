/*
 * Accepts a source only when it starts with the eight-byte PNG signature, then decodes it through
 * a PNG decoder loaded by name. decodeImage and prepareDecode each call load, which creates a new
 * decoder and places the source just past the signature, so every read starts over. The decoder
 * field holds the latest decoder, which abortDecode pauses.
 */
package ji.filter.png;

import app.document.DocumentPanel;
import app.image.PageImage;
import app.io.DocumentSource;
import app.io.FileStreamAdapter;
import app.util.AppUtil;
import html.filter.BaseFilter;
import html.filter.FilterContext;
import ji.v1event.ActivationListener;

/**
 * The filter the framework hands PNG files to. The decoder is loaded by name, as the PNG library
 * is installed apart from the viewer; each read starts a new decoder on the source.
 */
public class PngFilter extends BaseFilter {

    private static final String DECODER_CLASS = "mimetra.png.jiPngDecoder";
    /**
     * Its length is both how many bytes openDocument compares and where load places the source
     * before the decoder reads the header.
     */
    private static final byte[] SIGNATURE = { (byte) 137, 'P', 'N', 'G', 13, 10, 26, 10 };

    private PngImageDecoder decoder;

    public int openDocument(DocumentSource ds, String mimeType, String name, DocumentPanel doc, boolean readOnly,
                            String password, String accessFlag, ActivationListener listener, boolean warn) {
        try {
            byte[] head = new byte[SIGNATURE.length];
            ds.seek(0);
            // A short read, such as a file under eight bytes, fails the length test and is not
            // accepted.
            if (ds.read(head) == head.length && java.util.Arrays.equals(head, SIGNATURE)) {
                return ACCEPTED;
            }
        } catch (Exception ex) {
        }
        // Any error while reading the head also ends here, as not accepted rather than failed.
        return NOT_ACCEPTED;
    }

    /** Opens a decoder on the source and reads the header. */
    private PageImage load(FilterContext fc) throws Exception {
        decoder = (PngImageDecoder) AppUtil.newInstanceFrom(DECODER_CLASS, config);
        // The decoder expects a source placed after the signature, so the signature is skipped
        // here.
        fc.source.seek(SIGNATURE.length);
        return decoder.loadImage(fc, fc.listener, fc.source, fc.source.getLength(), fc.fileName);
    }

    public PageImage decodeImage(FilterContext fc) throws Exception {
        PageImage header = load(fc);
        header.fileName = fc.fileName;
        return header;
    }

    public void prepareDecode(FilterContext fc) throws Exception {
        beginImage(fc.image, config);
        // This makes the new decoder the one stored in the field, so abortDecode pauses the
        // decoder that is writing rows.
        load(fc);
        // The pixel sink is sized from the page header fc.image, not from the header load returns.
        fc.imageSource.setSize(fc.image.getWidth(), fc.image.getHeight());
        fc.imageSource.setAlpha(fc.image.hasAlpha);
        decoder.decode(fc, new FileStreamAdapter(fc.source));
    }

    public void abortDecode(PageImage header, String name) {
        super.abortDecode(header, name);
        try {
            // Null before the first load, when there is no decoder to pause.
            if (decoder != null) {
                decoder.pause();
            }
        } catch (Exception ex) {
        }
    }

    public int getPageCount() {
        // A PNG source is always shown as a single page.
        return 1;
    }
}
