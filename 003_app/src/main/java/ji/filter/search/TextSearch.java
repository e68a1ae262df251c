package ji.filter.search;

import java.awt.Rectangle;
import java.util.Vector;

import app.decode.TextFilter;
import app.decode.TextRenderer;
import app.document.DocumentPanel;
import app.image.PageImage;
import app.io.DocumentSource;

/**
 * Searches a plain text document as the text filter pages and draws it (app.decode.TextFilter:
 * lines of fixed-width character cells inside a 20 pixel margin). Matches, ignoring case, are
 * given as the rectangles of their cells on the page, in the page's pixels.
 */
public class TextSearch implements SearchAware
{
    private static final int MARGIN = 20;

    private final DocumentPanel panel;
    private final String path;
    private final String name;

    public TextSearch(DocumentPanel panel)
    {
        this.panel = panel;
        this.path = panel.getCurrentDocument();
        this.name = panel.getInstanceName();
    }

    public void applySearch(SearchResult search, SearchHost host)
    {
        int page = 0;
        int mode = 1;
        try
        {
            String[][] pages = readPages();
            host.searchStarted(search, 1, pages.length);
            String[] terms = search.getTerms();
            for (page = 1; page <= pages.length; page++)
            {
                String[] lines = pages[page - 1];
                Vector cells = new Vector();
                for (int t = 0; t < terms.length; t++)
                {
                    String term = terms[t].toLowerCase();
                    for (int l = 0; term.length() > 0 && l < lines.length; l++)
                    {
                        String line = lines[l].toLowerCase();
                        for (int at = line.indexOf(term); at >= 0; at = line.indexOf(term, at + term.length()))
                        {
                            cells.addElement(new int[] {l, at, term.length()});
                        }
                    }
                }
                boolean found = !cells.isEmpty();
                if (found)
                {
                    host.addMatches(page, toRectangles(cells, lines, measure(page)), search.getText(), search, 0, 0);
                    host.matchFound(search);
                }
                host.pageSearched(page, search);
                host.progress(search, 1.0, page, found);
            }
            page = pages.length;
        }
        catch (Exception e)
        {
            valritor.logging.jiLogManager.handleException(name, e);
            mode = 2;
        }
        host.searchFinished(search, page, mode);
    }

    /** A renderer made as the text filter makes it, having sized the page: it measures the text as drawn. */
    TextRenderer measure(int page) throws Exception
    {
        String file = pageFile(page);
        DocumentSource in = new DocumentSource(file, false, true, 0, false, name);
        try
        {
            TextRenderer r = new TextRenderer(name, 1.0, 1.0, 0, 0.0, 1, null, true, 0, true);
            r.setMargins(MARGIN, MARGIN, MARGIN, MARGIN);
            r.sizeImage(new PageImage(), in, panel, null, true, 0, false, false);
            return r;
        }
        finally
        {
            in.close();
            DocumentSource.delete(file, name);
        }
    }

    /**
     * The cells (line, column, length) as rectangles of the page: the renderer puts a space before
     * each line, and lines follow each other at the line height below the margin.
     */
    Vector toRectangles(Vector cells, String[] lines, TextRenderer r)
    {
        Vector v = new Vector();
        int lh = r.getLineHeight();
        for (int i = 0; i < cells.size(); i++)
        {
            int[] c = (int[]) cells.elementAt(i);
            String line = lines[c[0]];
            double x = MARGIN + r.getTextWidth(panel, " " + line.substring(0, c[1]));
            double w = r.getTextWidth(panel, line.substring(c[1], c[1] + c[2]));
            v.addElement(new Rectangle((int) x, MARGIN + c[0] * lh, (int) Math.ceil(w), lh));
        }
        return v;
    }

    /** The lines of each page, split as the text filter splits the document. */
    String[][] readPages() throws Exception
    {
        DocumentSource ds = new DocumentSource(path, false, true, 0, false, name);
        try
        {
            TextFilter filter = new TextFilter();
            filter.openDocument(ds, "text/plain", path, panel, true, null, null, null, false);
            int[] starts = filter.readPageSizes(ds, null, path);
            long length = ds.getLength();
            String[][] pages = new String[starts.length][];
            for (int p = 0; p < starts.length; p++)
            {
                long end = p + 1 < starts.length ? starts[p + 1] : length;
                byte[] b = new byte[(int) (end - starts[p])];
                ds.seek(starts[p]);
                int n = 0;
                while (n < b.length)
                {
                    int k = ds.read(b, n, b.length - n);
                    if (k <= 0) break;
                    n += k;
                }
                pageBytes.put(new Integer(p + 1), new String(b, 0, n, "ISO-8859-1"));
                pages[p] = toLines(new String(b, 0, n, "ISO-8859-1"));
            }
            return pages;
        }
        finally
        {
            ds.close();
        }
    }

    private final java.util.Hashtable pageBytes = new java.util.Hashtable();

    /** A temporary file holding the text of the page, as the filter hands it to its renderer. */
    private String pageFile(int page) throws Exception
    {
        String f = app.io.DataSource.getInstance(name).createTempName();
        String text = (String) pageBytes.get(new Integer(page));
        if (text.endsWith("\f")) text = text.substring(0, text.length() - 1);
        java.io.FileOutputStream out = new java.io.FileOutputStream(f);
        try
        {
            out.write(text.getBytes("ISO-8859-1"));
        }
        finally
        {
            out.close();
        }
        return f;
    }

    /** Lines end at LF, CR LF or CR; a form feed or a line end closing the text starts no line; tabs are 8 spaces. */
    static String[] toLines(String text)
    {
        if (text.endsWith("\f")) text = text.substring(0, text.length() - 1);
        String[] lines = text.replace("\t", "        ").split("\r\n|\r|\n", -1);
        if (lines.length > 1 && lines[lines.length - 1].length() == 0)
        {
            String[] l = new String[lines.length - 1];
            System.arraycopy(lines, 0, l, 0, l.length);
            lines = l;
        }
        return lines;
    }

    /** The text of the lines of the page that the region's rows cross. */
    public String getSearchRange(int xStart, int yStart, int yEnd, int xEnd, int page, boolean asXml)
    {
        try
        {
            String[] lines = readPages()[page - 1];
            double lh = measure(page).getLineHeight();
            StringBuffer sb = new StringBuffer();
            for (int l = Math.max((int) ((yStart - MARGIN) / lh), 0); l < lines.length && MARGIN + l * lh <= yEnd; l++)
            {
                sb.append(lines[l]).append('\n');
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
