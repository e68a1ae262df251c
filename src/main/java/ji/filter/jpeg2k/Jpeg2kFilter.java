/*
 * Accepts a file only when its first bytes match one of two fixed signatures, then decodes its
 * pages through a decoder that is created on first use and kept until releaseResources closes and
 * drops it. decodeImage reads a page header and records the page count that getPageCount reports.
 * prepareDecode starts the image and decodes the same page into the image source. Both pass the
 * 1-based page number minus one.
 */
package ji.filter.jpeg2k;

import app.document.DocumentPanel;
import app.image.PageImage;
import app.io.DocumentSource;
import app.util.AppUtil;
import html.filter.BaseFilter;
import html.filter.FilterContext;
import ji.v1event.ActivationListener;

/**
 * The filter the framework hands JPEG 2000 files to (JP2 files and bare code streams). The
 * decoder back-end is loaded by name, as the JPEG 2000 library is installed apart from the viewer.
 */
public class Jpeg2kFilter extends BaseFilter {

    private static final String DECODER_CLASS = "drasarel.j2k.decoder.jiJpeg2000Decoder";
    private static final byte[] JP2_SIGNATURE = { 0, 0, 0, 12, 'j', 'P', ' ', ' ', 13, 10, (byte) 0x87, 10 };
    private static final byte[] CODESTREAM_SIGNATURE = { (byte) 0xFF, 0x4F, (byte) 0xFF, 0x51 };

    private Jpeg2kDecoder decoder;
    private int pageCount = 0;

    public int openDocument(DocumentSource ds, String mimeType, String name, DocumentPanel doc, boolean readOnly,
                            String password, String accessFlag, ActivationListener listener, boolean warn) {
        try {
            // The buffer is as long as the longer signature, so one read covers both checks.
            byte[] head = new byte[JP2_SIGNATURE.length];
            ds.seek(0);
            // n can be smaller than the buffer, or negative at end of stream; startsWith rejects
            // any signature longer than n, so a 3-byte file matches neither.
            int n = ds.read(head);
            if (startsWith(head, n, JP2_SIGNATURE) || startsWith(head, n, CODESTREAM_SIGNATURE)) {
                return ACCEPTED;
            }
        } catch (Exception ex) {
        }
        // A failed seek or read also ends here, as NOT_ACCEPTED.
        return NOT_ACCEPTED;
    }

    private static boolean startsWith(byte[] head, int length, byte[] signature) {
        if (length < signature.length) {
            return false;
        }
        for (int i = 0; i < signature.length; i++) {
            if (head[i] != signature[i]) {
                return false;
            }
        }
        return true;
    }

    private Jpeg2kDecoder getDecoder() throws Exception {
        if (decoder == null) {
            // Built once and reused by every decode until releaseResources clears it.
            decoder = (Jpeg2kDecoder) AppUtil.newInstanceFrom(DECODER_CLASS, config);
        }
        return decoder;
    }

    public PageImage decodeImage(FilterContext fc) throws Exception {
        PageImage header = getDecoder().decode(fc.source, fc, fc.pageNumber - 1, null);
        // getPageCount returns 0 until a header has been decoded here.
        pageCount = header.getPageCount();
        return header;
    }

    public void prepareDecode(FilterContext fc) throws Exception {
        beginImage(fc.image, config);
        getDecoder().decode(fc.source, fc, fc.image.pageNumber - 1, fc.imageSource);
    }

    public void releaseResources(PageImage header, DocumentPanel doc) {
        try {
            if (decoder != null) {
                decoder.close();
            }
        } catch (Exception ex) {
        }
        // Cleared even when close throws, so the next getDecoder builds a new decoder.
        decoder = null;
    }

    public int getPageCount() {
        return pageCount;
    }
}
