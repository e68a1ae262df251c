/*
 * Builds small PDFs with PDFBox and runs the viewer's PDF decoder on them, both through a
 * DocumentPanel and directly through jiJPDFDecoder. The first test opens a two-page PDF and checks
 * each rendered page by sampling pixels of its picture. It then searches for a word, first through
 * the viewer's search and then through the filter's applySearch, with a SearchHost that records
 * each callback. The password tests give jiJPDFDecoder a scripted User through a FilterInfo, then
 * check whether openFile succeeds and which prompt ids were shown.
 */
package app.filter.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import app.document.DocumentPanel;
import app.graphic.ViewerCommands;
import app.io.DocumentSource;
import html.filter.FilterInfo;
import html.filter.ImageConverter;
import ji.conversation.ConversationHandler2;
import ji.filter.external.ExternalFilter;
import ji.filter.search.DocumentSearch;
import ji.filter.search.SearchHost;
import ji.filter.search.SearchResult;
import ji.logging.jiLogger;

/** PDF files read in Java by jiJPDFDecoder, the PDF plug-in of the viewer. */
class JiJPDFDecoderTest {

    /**
     * JUnit fills this with a fresh directory for each test, so two tests can both write
     * "locked.pdf" without clashing.
     */
    @TempDir
    File dir;

    /** Two A4 pages: a line of text and a JPEG picture, red (page 1) or green (page 2) on the left half and blue on the right. */
    private File makePdf(String name, String password) throws Exception {
        File file = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            for (int p = 1; p <= 2; p++) {
                // 100 x 50 pixels drawn into 200 x 100 points, so each pixel covers 2 x 2 points
                // of the page.
                BufferedImage picture = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 50; y++) {
                    for (int x = 0; x < 100; x++) {
                        // Columns 0..49 take the page's colour and columns 50..99 are blue, so
                        // only the left half tells page 1 from page 2.
                        picture.setRGB(x, y, x >= 50 ? 0x0000ff : p == 1 ? 0xff0000 : 0x00ff00);
                    }
                }
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                    // The baseline is 700 points up from the bottom of an 842-point A4 page, which
                    // is 142 points down from the top; addMatches checks the match box against
                    // that figure.
                    cs.newLineAtOffset(72, 700);
                    cs.showText(p == 1 ? "Hello first page" : "Second page zebra");
                    cs.endText();
                    // Placed at 72..272 across and 400..500 up from the bottom, which is 342..442
                    // down from the top, the band that assertPicture samples.
                    cs.drawImage(JPEGFactory.createFromImage(doc, picture), 72, 400, 200, 100);
                }
            }
            // Only a PDF made with a password is encrypted, with "owner" as the owner password and
            // the given one as the user password.
            if (password != null) {
                doc.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            }
            // The save comes before try-with-resources closes the document, because a closed
            // PDDocument can no longer be written.
            doc.save(file);
        }
        return file;
    }

    @Test
    void twoPagePdfShowsBothPagesAndItsTextIsFound() throws Exception {
        File pdf = makePdf("two.pdf", null);
        // Each waitForPage below comes after an openPage or showPage, because the current page is
        // only checked once isPageLoaded reports it.
        DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "pdf-test", false, false);
        panel.openPage(pdf.getPath(), 1);
        waitForPage(panel);
        assertTrue(panel.isLoadSuccessful(), "PDF opens");
        assertEquals(2, panel.getPageCount());
        // Page 1's picture should show red on its left half.
        assertPicture(panel.getCurrentPage().source.getImage(), 0xff0000);

        panel.showPage(2);
        waitForPage(panel);
        assertEquals(2, panel.getPageNumber());
        assertPicture(panel.getCurrentPage().source.getImage(), 0x00ff00);

        // the search panel's search finds the word and goes to its page
        panel.showPage(1);
        waitForPage(panel);
        // The word on the page is lowercase "zebra", so finding "Zebra" shows that the search
        // ignores case; the count of 1 is the number of matches.
        DocumentSearch search = ViewerCommands.getSearch(panel);
        assertEquals(1, search.search("Zebra"));
        // The search started on page 1 and the match is on page 2, so the page number shows that
        // the panel moved to the match.
        assertEquals(2, panel.getPageNumber());

        // what the filter reports of the match, as the search panel receives it
        ExternalFilter filter = (ExternalFilter) panel.getCurrentPage().filter;
        // Entries are added in callback order, so the toString compared below checks the order of
        // the calls as well as their content.
        final List<String> found = new ArrayList<String>();
        SearchHost host = new SearchHost() {
            public void searchStarted(SearchResult search, int firstPage, int pageCount) {
                found.add("pages " + firstPage + "-" + pageCount);
            }

            public void addMatches(int page, Vector rectangles, String text, SearchResult search, int kind, int resolution) {
                // Only the first rectangle of the match is checked.
                Rectangle2D box = (Rectangle2D) rectangles.elementAt(0);
                // "zebra" is the third word of the line set at 72 points, 142 points down the page
                assertTrue(box.getX() > 72 && box.getY() < 142 && box.getMaxY() > 130, "match box " + box);
                found.add(text + " on page " + page);
            }

            public void pageSearched(int page, SearchResult search) {
            }

            public void progress(SearchResult search, double scale, int page, boolean hit) {
            }

            public void matchFound(SearchResult search) {
            }

            public void searchFinished(SearchResult search, int page, int mode) {
                found.add("finished " + mode);
            }
        };
        // The assertion right after this call expects every callback to have been made by the time
        // applySearch returns.
        filter.applySearch(new SearchResult("Zebra"), host);
        // The first page and page count are 1 and 2, there is one match on page 2, and the finish
        // callback carries mode 1.
        assertEquals("[pages 1-2, Zebra on page 2, finished 1]", found.toString());
        // Asks the filter for the text in a region of page 2 and expects the whole line back.
        assertEquals("Second page zebra", filter.getSearchRange(0, 100, 200, 600, 2, false));
    }

    private static void waitForPage(DocumentPanel panel) throws InterruptedException {
        // Polls up to 400 times at 50 ms, about 20 seconds, then fails if the page still has not
        // loaded.
        for (int i = 0; i < 400 && !panel.isPageLoaded(); i++) {
            Thread.sleep(50);
        }
        assertTrue(panel.isPageLoaded(), "page loaded");
    }

    /** The picture spans points 72..272 across and 342..442 down the page, whatever the scale. */
    private static void assertPicture(BufferedImage page, int left) {
        // Pixels per point. For example, a render 1190 pixels wide gives a scale of 2, so point
        // 120 across is pixel 240.
        double scale = page.getWidth() / 595.0;
        // the pictures are JPEGs: their colours are compared to within a quarter
        assertEquals(left & 0xc0c0c0, page.getRGB((int) (120 * scale), (int) (390 * scale)) & 0xc0c0c0, "left half");
        // Point 220 falls in the right half, 172..272, and pure blue masks to 0x0000c0.
        assertEquals(0x0000c0, page.getRGB((int) (220 * scale), (int) (390 * scale)) & 0xc0c0c0, "blue half");
        // Point (400, 600) lies outside both the picture and the text line.
        assertEquals(0xffffff, page.getRGB((int) (400 * scale), (int) (600 * scale)) & 0xffffff, "white paper");
    }

    /** A user at the password prompt: the answers in turn, then cancel. */
    static class User implements ConversationHandler2 {
        /**
         * The passwords to type, in order.
         */
        private final String[] answers;
        /**
         * The number of prompts answered so far; getResult returns the answer at index asked - 1,
         * the latest one.
         */
        private int asked = 0;
        private boolean cancelled = false;
        /**
         * The ids of every start and awaitResults call, in order; the CSV's third column is
         * compared with them joined by spaces.
         */
        final List<String> shown = new ArrayList<String>();

        User(String... answers) {
            this.answers = answers;
        }

        public void start(String id) {
            shown.add(id);
        }

        /**
         * Each prompt uses up one answer. Once none are left the user cancels instead, so the
         * answer is passed through hasResult and getResult rather than the returned map.
         */
        public Map awaitResults(String id) {
            shown.add(id);
            if (asked < answers.length) {
                asked++;
            } else {
                cancelled = true;
            }
            return null;
        }

        public Map awaitResults(String id, Map parameters) {
            return awaitResults(id);
        }

        public boolean isCompleted() {
            return !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * The question id is ignored; a result exists once any prompt has been answered.
         */
        public boolean hasResult(String questionId) {
            return asked > 0;
        }

        /**
         * For example, with answers {"wrong", "secret"}, asked is 2 after the second prompt, so
         * this returns "secret".
         */
        public String getResult(String questionId) {
            return answers[asked - 1];
        }

        public void close() {
        }
    }

    /**
     * A FilterInfo whose logger drops every message, whose conversation is the given user, and
     * whose other members return null.
     */
    private static FilterInfo info(final ConversationHandler2 user) {
        return new FilterInfo() {
            public jiLogger getLogger() {
                return new jiLogger() {
                    public void log(String message) {
                    }

                    public void log(String message, Throwable t) {
                    }
                };
            }

            public ConversationHandler2 getConversation() {
                return user;
            }

            public String getName() {
                return null;
            }

            public String getDirectory() {
                return null;
            }

            public ImageConverter getFilter() {
                return null;
            }
        };
    }

    /** answers: the passwords typed in turn ('-' for none), then whether the PDF opens and what was shown. */
    @ParameterizedTest
    @CsvSource({
            "secret,         true,  pdfOpenSecurity",
            "wrong secret,   true,  pdfOpenSecurity pdfOpenSecurityRetry",
            "a b c,          false, pdfOpenSecurity pdfOpenSecurityRetry pdfOpenSecurityRetry pdfOpenSecurityFailed",
            "-,              false, pdfOpenSecurity" })
    void passwordIsAskedWrongOneRefusedRightOneOpens(String typed, boolean opens, String shown) throws Exception {
        // Every case uses the same file, with "secret" as its password.
        File pdf = makePdf("locked.pdf", "secret");
        // "-" means no answers, so the first prompt is cancelled. Otherwise the typed words become
        // the answers in order; for example, "a b c" gives three wrong passwords, three prompts
        // and then the failure notice.
        User user = typed.equals("-") ? new User() : new User(typed.split(" "));
        jiJPDFDecoder decoder = new jiJPDFDecoder();
        decoder.init(info(user));
        DocumentSource source = new DocumentSource(pdf.getPath(), false, true, 0, false, "pdf-test");
        try {
            assertEquals(opens, decoder.openFile(pdf.getPath(), source));
            assertEquals(shown, String.join(" ", user.shown));
            if (opens) {
                assertEquals(2, decoder.getPageCount());
            }
        } finally {
            // Both are closed even when an assertion fails.
            decoder.close();
            source.close();
        }
    }

    @Test
    void aPdfRefusedForItsPasswordStaysClosedWhenOpenedAgain() throws Exception {
        File pdf = makePdf("locked.pdf", "secret");
        jiJPDFDecoder decoder = new jiJPDFDecoder();
        // Three wrong answers use up the user, so any later prompt is cancelled.
        decoder.init(info(new User("a", "b", "c")));
        DocumentSource source = new DocumentSource(pdf.getPath(), false, true, 0, false, "pdf-test");
        try {
            assertFalse(decoder.openFile(pdf.getPath(), source));
            // the viewer opens it again on the next page it draws
            assertFalse(decoder.openFile(pdf.getPath(), source), "opened without the password");
        } finally {
            decoder.close();
            source.close();
        }
    }
}
