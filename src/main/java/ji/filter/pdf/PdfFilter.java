package ji.filter.pdf;

import app.document.DocumentPanel;
import app.image.PageImage;
import html.filter.FilterContext;
import ji.filter.search.SearchHost;
import ji.filter.search.SearchResult;

/**
 * A PDF decoder on the native PDF library (garrarel.pdf.jiPdfDecoder), as NativePdfFilter drives
 * it: open for a viewer, read a page header at a resolution, then fill its pixels.
 */
public interface PdfFilter {

    public void open(String context, DocumentPanel viewer);

    /** The header of the page the request names, or null when the library or document cannot open. */
    public PageImage decodeImage(FilterContext request, String context, double resolution) throws Exception;

    public void fillDib(FilterContext request, String context) throws Exception;

    /** Searches the pages of the document (pageNumber -1 for all) and reports each match to the host. */
    public void searchText(SearchResult request, SearchHost host, PageImage header, String context, int pageNumber) throws Exception;

    public String getErrorMessage();

    public void cancelDecode();

    /** Closes the document and the library. */
    public void releaseAll();
}
