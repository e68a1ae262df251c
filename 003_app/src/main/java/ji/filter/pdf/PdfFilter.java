package ji.filter.pdf;

import app.document.DocumentPanel;
import app.image.PageImage;
import html.filter.FilterContext;

/**
 * A PDF decoder on the native PDF library (garrarel.pdf.jiPdfDecoder), as NativePdfFilter drives
 * it: open for a viewer, read a page header at a resolution, then fill its pixels.
 */
public interface PdfFilter {

    public void open(String context, DocumentPanel viewer);

    /** The header of the page the request names, or null when the library or document cannot open. */
    public PageImage decodeImage(FilterContext request, String context, double resolution) throws Exception;

    public void fillDib(FilterContext request, String context) throws Exception;

    public String getErrorMessage();

    public void cancelDecode();

    /** Closes the document and the library. */
    public void releaseAll();
}
