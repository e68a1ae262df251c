/*
 * Writes a two-page Word document with Apache POI and opens it in a DocumentPanel. Once loading
 * finishes, it runs DocumentSearch queries and checks the hit counts, the hit pages, the status
 * text and how many highlighted pixels marked() finds. It also checks that marks and counts go
 * away after a page change, an empty search and a reopening of the document.
 */
package ji.filter.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.DocumentPanel;
import app.image.PageImage;
import app.util.AppUtil;

/** Searching a document: the hits, their pages, and moving to the hit's page. */
class DocumentSearchTest {

    @TempDir
    File dir;

    /**
     * Each test instance gets a new panel, and close() releases it after the test.
     */
    private final DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "search-test", false, false);

    @AfterEach
    void close() {
        panel.releaseResources();
    }

    /** A Word document: the office filter's renderer finds the word on the second page only, matching case when asked. */
    @Test
    void wordDocumentHitsAreOnTheirPage() throws Exception {
        // The parent object is set for the "search-test" instance and cleared at the end of the
        // test.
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
        // The wait polls every 20 ms for up to 20 seconds; on timeout the loop just ends and the
        // assertions below fail.
        long end = System.currentTimeMillis() + 20000;
        while (!(panel.isDocumentLoaded() && panel.isPageLoaded() && panel.getPageCount() == 2) && System.currentTimeMillis() < end) Thread.sleep(20);
        DocumentSearch search = new DocumentSearch(panel, null);
        assertEquals(1, search.search("zebra"));
        assertEquals(2, search.getPage(0));
        assertEquals(2, panel.getPageNumber(), "the hit opens page 2");
        assertTrue(marked(panel) > 0, "the hit is marked");
        panel.showPage(1);
        end = System.currentTimeMillis() + 10000;
        while (!(panel.getPageNumber() == 1 && panel.isPageLoaded()) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(0, marked(panel), "page 1 shows no marks of page 2");
        assertEquals(1, search.search("the zeb"), "a phrase ends where a word starts");
        // With the first flag set, lower-case "zebra" no longer hits "Zebra"; with the second flag
        // set, "zeb" alone finds nothing.
        assertEquals(0, search.search("zebra", true, false));
        assertEquals("0 / 0", panel.getStatusText(), "the count of the search without hits");
        assertEquals(0, search.search("zeb", false, true));
        search.search("zebra");
        assertEquals(0, search.search(""));
        assertEquals("0 / 0", panel.getStatusText(), "an empty search leaves no count of the one before");
        search.search("zebra");
        panel.openPage(f.getPath(), 2);
        end = System.currentTimeMillis() + 10000;
        while (!(panel.isDocumentLoaded() && panel.isPageLoaded()) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(0, marked(panel), "a document opened anew shows no marks of the search before");
        assertEquals("", panel.getStatusText(), "nor the count of the search before");
        AppUtil.setParentObject(null, "search-test");
    }

    /** Pixels of the page view painted in the marks' yellow or orange. */
    static int marked(DocumentPanel panel) {
        // Paints the canvas at scale 1 into an RGB image of the page's size and counts the pixels
        // whose red exceeds blue by more than 60. Yellow (255, 255, 0) gives 255, while black,
        // white and grey give 0.
        PageImage pi = panel.getCurrentPage();
        BufferedImage img = new BufferedImage(pi.getWidth(), pi.getHeight(), BufferedImage.TYPE_INT_RGB);
        panel.getImageView().setScale(1);
        panel.getImageView().getCanvas().paint(img.getGraphics());
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if ((img.getRGB(x, y) >> 16 & 0xff) - (img.getRGB(x, y) & 0xff) > 60) n++;
            }
        }
        return n;
    }
}
