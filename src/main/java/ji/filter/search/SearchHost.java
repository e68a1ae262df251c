package ji.filter.search;

import java.util.Vector;

/**
 * Receives the progress and the matches of a search over the pages of a document.
 */
public interface SearchHost
{
    void searchStarted(SearchResult search, int firstPage, int pageCount);

    /** The rectangles (in points at the resolution given) of matches of the text on the page. */
    void addMatches(int page, Vector rectangles, String text, SearchResult search, int kind, int resolution);

    void pageSearched(int page, SearchResult search);

    void progress(SearchResult search, double scale, int page, boolean found);

    void matchFound(SearchResult search);

    /** The search ended after the page given; mode 1 finished, 2 failed. */
    void searchFinished(SearchResult search, int page, int mode);

    /** True when the search is to stop before its last page; hosts that cannot stop one answer no. */
    default boolean isStopped(SearchResult search)
    {
        return false;
    }
}
