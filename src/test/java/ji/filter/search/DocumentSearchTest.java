package ji.filter.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.DocumentPanel;
import app.image.PageImage;
import app.util.AppUtil;

/** Searching a text document: the hits, their places on the page, and moving to the next hit. */
class DocumentSearchTest {

    @TempDir
    File dir;

    private final DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "search-test", false, false);

    @AfterEach
    void close() {
        panel.releaseResources();
    }

    /** Two pages (a form feed between them): "apple" twice on the first, once on the second. */
    void open() throws Exception {
        File f = new File(dir, "words.txt");
        FileOutputStream out = new FileOutputStream(f);
        out.write("Hello world apple\n\tTabbed APPLE here\nbanana\n\fcherry apple\n".getBytes("ISO-8859-1"));
        out.close();
        panel.openPage(f.getPath(), 1);
        long end = System.currentTimeMillis() + 10000;
        while (!(panel.isDocumentLoaded() && panel.isPageLoaded()) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(2, panel.getPageCount());
    }

    @Test
    void searchFindsTheWordAndNextMovesToTheSecondHit() throws Exception {
        open();
        DocumentSearch search = new DocumentSearch(panel, null);
        assertEquals(3, search.search("apple"));
        assertEquals(0, search.getCurrent());
        assertEquals(1, search.getPage(0));
        assertEquals(2, search.getPage(2));
        search.show(1);
        assertEquals(1, search.getCurrent());
        search.show(2);
        assertEquals(2, panel.getPageNumber(), "the third hit opens page 2");
        assertEquals(0, search.search("kiwi"));
    }

    @Test
    void hitsCoverTheWordAsDrawn() throws Exception {
        open();
        TextSearch text = new TextSearch(panel);
        final Vector found = new Vector();
        text.applySearch(new SearchResult("apple"), new DocumentSearch(panel, null) {
            public void addMatches(int page, Vector rectangles, String t, SearchResult s, int kind, int resolution) {
                if (page == 1) found.addAll(rectangles);
            }
        });
        assertEquals(2, found.size());
        BufferedImage img = panel.decodePage(1).source.getImage();
        for (int i = 0; i < found.size(); i++) {
            Rectangle r = (Rectangle) found.elementAt(i);
            assertTrue(ink(img, r) > 0, "ink inside hit " + r);
            // the cell before the word is the space before it (the tab of line 2 is 8 spaces)
            Rectangle before = new Rectangle(r.x - r.width / 5, r.y, r.width / 5 - 1, r.height);
            assertEquals(0, ink(img, before), "blank before hit " + r);
        }
    }

    /** A Word document: the office filter's renderer finds the word on the second page only, matching case when asked. */
    @Test
    void wordDocumentHitsAreOnTheirPage() throws Exception {
        AppUtil.setParentObject(new Integer(0), "search-test");
        XWPFDocument doc = new XWPFDocument();
        doc.createParagraph().createRun().setText("The first page holds plain body text.");
        doc.createParagraph().createRun().addBreak(BreakType.PAGE);
        doc.createParagraph().createRun().setText("Second page: the Zebra word.");
        File f = new File(dir, "two.docx");
        FileOutputStream out = new FileOutputStream(f);
        doc.write(out);
        out.close();
        panel.openPage(f.getPath(), 1);
        long end = System.currentTimeMillis() + 20000;
        while (!(panel.isDocumentLoaded() && panel.isPageLoaded() && panel.getPageCount() == 2) && System.currentTimeMillis() < end) Thread.sleep(20);
        DocumentSearch search = new DocumentSearch(panel, null);
        assertEquals(1, search.search("zebra"));
        assertEquals(2, search.getPage(0));
        assertEquals(2, panel.getPageNumber(), "the hit opens page 2");
        assertEquals(1, search.search("the zeb"), "a phrase ends where a word starts");
        assertEquals(0, search.search("zebra", true, false));
        assertEquals(0, search.search("zeb", false, true));
        AppUtil.setParentObject(null, "search-test");
    }

    static int ink(BufferedImage img, Rectangle r) {
        int n = 0;
        for (int y = Math.max(r.y, 0); y < Math.min(r.y + r.height, img.getHeight()); y++) {
            for (int x = Math.max(r.x, 0); x < Math.min(r.x + r.width, img.getWidth()); x++) {
                if ((img.getRGB(x, y) & 0xff) < 128) n++;
            }
        }
        return n;
    }
}
