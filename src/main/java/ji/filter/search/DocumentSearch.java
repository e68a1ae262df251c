package ji.filter.search;

import java.awt.Rectangle;
import java.util.Vector;

import app.awt.SearchPanel;
import app.document.DocumentPanel;
import app.image.PageImage;
import ji.v1event.InteractionEvent;
import ji.v1event.InteractionListener;
import ji.v1event.NavigationEvent;
import ji.v1event.NavigationListener;

import valritor.logging.jiLogManager;

/**
 * The search behind a document panel's search panel: the text of the search field is searched
 * for in the open document (by its filter when that can search), the hits
 * are marked on their page, and the panel's navigation bar moves to the first, previous, next and
 * last hit.
 */
public class DocumentSearch implements SearchHost, InteractionListener, NavigationListener
{
    private final DocumentPanel panel;
    private final SearchPanel searchPanel;
    private final Vector hits = new Vector();   // {Integer page, Rectangle, Integer resolution}
    private int current = -1;

    public DocumentSearch(DocumentPanel panel, SearchPanel searchPanel)
    {
        this.panel = panel;
        this.searchPanel = searchPanel;
        if (searchPanel != null)
        {
            searchPanel.addResultListener(this);
            searchPanel.addListener(this);
        }
    }

    /** Searches the document for the text; the number of hits. */
    public int search(String text)
    {
        return search(text, false, false);
    }

    /** The same, matching case and whole words only when asked. */
    public int search(String text, boolean matchCase, boolean words)
    {
        int count;
        synchronized (this)
        {
            hits.removeAllElements();
            current = -1;
            Object f = panel.getFilter();
            SearchAware searcher = f instanceof SearchAware ? (SearchAware) f : null;
            if (searcher == null)
            {
                panel.getImageView().setMarks(null, -1);
                return 0;
            }
            if (text != null && text.length() > 0) searcher.applySearch(new SearchResult(text, null, matchCase, words), this);
            count = hits.size();
        }
        if (searchPanel != null) showPanels(count > 0);
        if (count > 0) show(0);
        else
        {
            panel.getImageView().setMarks(null, -1);
            panel.setStatusText("0 / 0");
        }
        return count;
    }

    public SearchPanel getSearchPanel() { return searchPanel; }

    public synchronized int getHitCount() { return hits.size(); }

    public synchronized int getCurrent() { return current; }

    /** The page of hit i. */
    public synchronized int getPage(int i) { return ((Integer) ((Object[]) hits.elementAt(i))[0]).intValue(); }

    /** Shows hit i: opens its page and marks the page's hits, hit i the strongest. */
    public void show(int i)
    {
        int page;
        synchronized (this)
        {
            if (i < 0 || i >= hits.size()) return;
            current = i;
            page = getPage(i);
        }
        if (panel.getPageNumber() != page)
        {
            panel.showPage(page);
            long end = System.currentTimeMillis() + 10000;
            while ((panel.getPageNumber() != page || !panel.isPageLoaded()) && System.currentTimeMillis() < end)
            {
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
        PageImage pi = panel.getCurrentPage();
        Vector marks = new Vector();
        int mark = -1;
        synchronized (this)
        {
            for (int h = 0; h < hits.size(); h++)
            {
                Object[] hit = (Object[]) hits.elementAt(h);
                if (((Integer) hit[0]).intValue() != page) continue;
                if (h == i) mark = marks.size();
                marks.addElement(toPage((java.awt.geom.Rectangle2D) hit[1], ((Integer) hit[2]).intValue(), pi));
            }
        }
        panel.getImageView().setMarks(marks, mark);
        panel.setStatusText((i + 1) + " / " + hits.size());
    }

    /** A rectangle given at a resolution, in the pixels of the page. */
    static Rectangle toPage(java.awt.geom.Rectangle2D r, int resolution, PageImage pi)
    {
        if (pi == null || resolution <= 0 || pi.dpiX <= 0 || Math.round(pi.dpiX) == resolution) return r.getBounds();
        double sx = pi.dpiX / resolution, sy = (pi.dpiY > 0 ? pi.dpiY : pi.dpiX) / resolution;
        return new Rectangle((int) (r.getX() * sx), (int) (r.getY() * sy), (int) Math.ceil(r.getWidth() * sx), (int) Math.ceil(r.getHeight() * sy));
    }

    // ---- the search panel: the field searches (kind 0), the clear button (5) clears

    public void onInteraction(InteractionEvent e)
    {
        final String text = e.getText();
        if (e.getKind() == 0 && text != null)
        {
            run(new Runnable() { public void run() { search(text); } });
        }
        else if (e.getKind() == 5)
        {
            synchronized (this)
            {
                hits.removeAllElements();
                current = -1;
            }
            showPanels(false);
            searchPanel.markClicked();
            panel.getImageView().setMarks(null, -1);
        }
    }

    /** The navigation bar: first (0), previous (1), next (2) and last (3) hit. */
    public void onNavigation(NavigationEvent e)
    {
        int n = getHitCount(), c = getCurrent();
        int to;
        switch (e.getType())
        {
            case 0: to = 0; break;
            case 1: to = Math.max(c - 1, 0); break;
            case 2: to = Math.min(c + 1, n - 1); break;
            default: to = n - 1; break;
        }
        final int hit = to;
        run(new Runnable() { public void run() { show(hit); } });
    }

    /** Shows or hides the navigation row of the search panel and lays the panel out again for it. */
    private void showPanels(boolean visible)
    {
        searchPanel.setPanelsVisible(visible);
        for (java.awt.Component c = searchPanel; c != null; c = c.getParent()) c.invalidate();
        panel.validate();
    }

    private void run(Runnable r)
    {
        Thread t = new Thread(r, "Search-" + panel.getInstanceName());
        t.setDaemon(true);
        t.start();
    }

    // ---- SearchHost: what the searcher finds

    public void searchStarted(SearchResult search, int firstPage, int pageCount)
    {
    }

    public synchronized void addMatches(int page, Vector rectangles, String text, SearchResult search, int kind, int resolution)
    {
        for (int i = 0; rectangles != null && i < rectangles.size(); i++)
        {
            hits.addElement(new Object[] {new Integer(page), rectangles.elementAt(i), new Integer(resolution)});
        }
    }

    public void pageSearched(int page, SearchResult search)
    {
    }

    public void progress(SearchResult search, double scale, int page, boolean found)
    {
    }

    public void matchFound(SearchResult search)
    {
    }

    public void searchFinished(SearchResult search, int page, int mode)
    {
        if (mode == 2) jiLogManager.logText(panel.getInstanceName(), "The search for " + search.getText() + " failed on page " + page);
    }
}
