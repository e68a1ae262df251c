/*
 * Lays out HTML pages by the path the viewer uses. selectFilter picks the filter, and readHeader
 * returns a PageImage with the page count for a FilterContext set to one page. prepareDecode then
 * renders that page into the ImageSource attached to the context. One test scans the rendered
 * pixels for ink in the bottom margin, and one counts the pages a page-break style produces. The
 * last parses markup with HtmlPageKit directly to check which text reaches the Swing document.
 */
package html.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.text.Document;

import app.document.DocumentPanel;
import app.filter.email.HtmlPageKit;
import app.image.ImageSource;
import app.image.PageImage;
import app.io.DocumentSource;

/** HTML files laid out on pages by HtmlFilter and the pageable views. */
class HtmlFilterTest {

    @TempDir
    File dir;

    /**
     * A long page flows over several pages; no line is cut by a page end, so the band below the
     * printable part of every page stays white.
     */
    @Test
    void longPageFlowsAcrossPages() throws Exception {
        StringBuilder html = new StringBuilder("<html><body>");
        // There are 120 paragraphs, each wrapping over two lines, so the body is far longer than
        // one page and at least three pages are expected.
        for (int i = 0; i < 120; i++) html.append("<p>Block ").append(i).append(": the text of this paragraph wraps over two lines of the printed page width.</p>");
        html.append("</body></html>");
        File f = new File(dir, "long.html");
        Files.write(f.toPath(), html.toString().getBytes("US-ASCII"));
        DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "html-test", false, false);
        DocumentSource ds = new DocumentSource(f.getPath(), false, true, 0, false, "html-test");
        try {
            ImageFilter filter = FilterFactory.selectFilter(ds, f.getPath(), null, panel, true, null, panel, "html-test");
            assertTrue(filter instanceof HtmlFilter, String.valueOf(filter));
            // pages starts at 1 and is replaced by the count from the first header. The loop
            // therefore runs once before the real count is known and then covers every page.
            int pages = 1;
            for (int page = 1; page <= pages; page++) {
                // A fresh context for each page keeps no state from the previous page's decode.
                FilterContext fc = new FilterContext(ds, f.getPath(), panel, panel, "html-test");
                fc.setPage(page);
                PageImage pi = FilterFactory.readHeader(filter, fc);
                pages = pi.getPageCount();
                assertTrue(pages >= 3, "pages: " + pages);
                fc.setImage(pi);
                // The ImageSource, sized from the header, must be attached before prepareDecode,
                // which draws into it.
                fc.imageSource = new ImageSource(pi.getWidth(), pi.getHeight());
                filter.prepareDecode(fc);
                BufferedImage img = fc.imageSource.getImage();
                // margin of 28 of 842 points at top and bottom
                int bottom = img.getHeight() * 28 / 842;
                int inked = 0;
                for (int y = 0; y < img.getHeight(); y++) {
                    for (int x = 0; x < img.getWidth(); x++) {
                        // The low byte is the blue channel, and a value under 128 counts as ink,
                        // which catches dark text on a white page.
                        if ((img.getRGB(x, y) & 0xFF) < 128) {
                            assertTrue(y < img.getHeight() - bottom, "ink in the bottom margin of page " + page + " at " + y);
                            inked++;
                        }
                    }
                }
                // More than 500 dark pixels shows that the page really holds text, so the margin
                // check is not passing on a blank page.
                assertTrue(inked > 500, "text on page " + page);
            }
        } finally {
            ds.close();
            // The panel is released in finally, after the source is closed, even when an assertion
            // fails.
            panel.releaseResources();
        }
    }

    /** A page-break style starts a new page even when the page before it is nearly empty. */
    @Test
    void pageBreakStartsNewPage() throws Exception {
        File f = new File(dir, "break.html");
        Files.write(f.toPath(), "<html><body><p>First page.</p><p style=\"page-break-before: always\">Second page.</p></body></html>".getBytes("US-ASCII"));
        DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "html-break", false, false);
        DocumentSource ds = new DocumentSource(f.getPath(), false, true, 0, false, "html-break");
        try {
            ImageFilter filter = FilterFactory.selectFilter(ds, f.getPath(), null, panel, true, null, panel, "html-break");
            FilterContext fc = new FilterContext(ds, f.getPath(), panel, panel, "html-break");
            fc.setPage(1);
            PageImage pi = FilterFactory.readHeader(filter, fc);
            // Two short paragraphs fit on one page, so a count of two can only come from the break
            // style.
            assertTrue(pi != null && pi.getPageCount() == 2, "pages: " + (pi == null ? "none" : "" + pi.getPageCount()));
        } finally {
            ds.close();
            panel.releaseResources();
        }
    }

    /** The text of an object stays hidden up to its own end, also after an object nested in it. */
    @Test
    void nestedObjectTextStaysHidden() throws Exception {
        HtmlPageKit kit = new HtmlPageKit(null, false, "html-object", 0, false);
        Document doc = kit.createDefaultDocument();
        // Offset 0 inserts at the start of the document. The inner object ends before "hidden", so
        // the outer object's end must still be tracked for that word to stay out.
        kit.read(new StringReader("<html><body><object><object>a</object>hidden</object><p>shown</p></body></html>"), doc, 0);
        String text = doc.getText(0, doc.getLength());
        assertTrue(text.contains("shown"), text);
        assertFalse(text.contains("hidden"), text);
    }
}
