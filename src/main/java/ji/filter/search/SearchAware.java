package ji.filter.search;

/**
 * A decoder that can search the text of its document and give the text of a region.
 */
public interface SearchAware
{
    void applySearch(SearchResult search, SearchHost host);

    /** The text of the region of the page, as XML or plain text. */
    String getSearchRange(int xStart, int yStart, int yEnd, int xEnd, int page, boolean asXml);
}
