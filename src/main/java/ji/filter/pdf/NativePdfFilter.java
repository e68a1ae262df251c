package ji.filter.pdf;

import app.document.DocumentPanel;
import app.image.PageImage;
import app.io.DocumentSource;
import app.util.AppUtil;
import app.util.Platform;
import html.filter.BaseFilter;
import html.filter.FilterContext;
import ji.filter.search.SearchAware;
import ji.filter.search.SearchHost;
import ji.filter.search.SearchResult;
import ji.v1event.ActivationListener;

import valritor.logging.jiLogManager;

/**
 * The filter that hands PDF files to the native PDF decoder. It takes them where the native
 * library is installed: on Windows, with a licensed viewer; elsewhere the PDF plug-in (see
 * ji.filter.external.PluginFilter) reads them in Java. The decoder is loaded by name, as it is
 * installed apart from the viewer. Its search goes through the decoder's word finder.
 */
public class NativePdfFilter extends BaseFilter implements SearchAware {

    private static final String DECODER_CLASS = "garrarel.pdf.jiPdfDecoder";
    private static final int RESOLUTION = 96;

    private PdfFilter decoder;
    private PageImage header;

    public int openDocument(DocumentSource ds, String mimeType, String name, DocumentPanel doc, boolean readOnly,
                            String password, String accessFlag, ActivationListener listener, boolean warn) {
        if (!Platform.isWindows() || doc == null || !doc.isLicensed()) {
            return NOT_ACCEPTED;
        }
        return open(ds, doc);
    }

    /** Opens the decoder on a PDF source; past the platform and licence check. */
    int open(DocumentSource ds, DocumentPanel doc) {
        try {
            byte[] head = new byte[5];
            ds.seek(0);
            if (ds.read(head) != head.length || !new String(head, "ISO-8859-1").equals("%PDF-")) {
                return NOT_ACCEPTED;
            }
            decoder = (PdfFilter) AppUtil.newInstanceFrom(DECODER_CLASS, config);
            decoder.open(config, doc);
            return ACCEPTED;
        } catch (Throwable t) {
            jiLogManager.handleException(config, t instanceof Exception ? (Exception) t : new Exception(t));
            return FAILED;
        }
    }

    public PageImage decodeImage(FilterContext fc) throws Exception {
        PageImage pi = decoder.decodeImage(fc, config, RESOLUTION);
        if (pi != null) {
            header = pi;
        }
        return pi;
    }

    public void prepareDecode(FilterContext fc) throws Exception {
        decoder.fillDib(fc, config);
    }

    /** Searches all pages of the open document. */
    public void applySearch(SearchResult search, SearchHost host) {
        try {
            decoder.searchText(search, host, header, config, -1);
        } catch (Exception ex) {
            jiLogManager.handleException(config, ex);
            host.searchFinished(search, -1, 2);
        }
    }

    /** The decoder gives no text of a region. */
    public String getSearchRange(int xStart, int yStart, int yEnd, int xEnd, int page, boolean asXml) {
        return null;
    }

    public String getErrorMessage() {
        return decoder == null ? null : decoder.getErrorMessage();
    }

    public void abortDecode(PageImage header, String name) {
        super.abortDecode(header, name);
        if (decoder != null) {
            decoder.cancelDecode();
        }
    }

    public void releaseResources(PageImage header, DocumentPanel doc) {
        if (decoder != null) {
            decoder.releaseAll();
        }
    }
}
