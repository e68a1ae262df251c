package ji.filter.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.DocumentPanel;
import app.image.PageImage;

/** .eml files opened in the document panel as the viewer opens them. */
class EmlFilterTest {

    @TempDir
    File dir;

    private final DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "eml-test", false, false);

    @AfterEach
    void close() {
        panel.releaseResources();
    }

    private static String png(Color c) throws Exception {
        BufferedImage b = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = b.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 60, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(b, "png", out);
        return Base64.getMimeEncoder().encodeToString(out.toByteArray());
    }

    /** Two blank pages. */
    private static String pdf() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument d = new PDDocument()) {
            d.addPage(new PDPage());
            d.addPage(new PDPage());
            d.save(out);
        }
        return Base64.getMimeEncoder().encodeToString(out.toByteArray());
    }

    /** An HTML body with two cid: pictures and many paragraphs, a plain part and two attachments (text, PDF). */
    private File message() throws Exception {
        StringBuilder html = new StringBuilder("<html><body><p><img src=\"cid:red@x\"> <img src=\"cid:green@x\"></p>");
        for (int i = 0; i < 80; i++) html.append("<p>Paragraph ").append(i).append(" of the report, long enough to wrap onto a second line of the page.</p>");
        html.append("</body></html>");
        String m = "From: Alice <alice@example.com>\r\nTo: bob@example.com\r\nSubject: Report\r\n"
            + "Content-Type: multipart/mixed; boundary=\"mix\"\r\n\r\n"
            + "--mix\r\nContent-Type: multipart/related; boundary=\"rel\"\r\n\r\n"
            + "--rel\r\nContent-Type: multipart/alternative; boundary=\"alt\"\r\n\r\n"
            + "--alt\r\nContent-Type: text/plain\r\n\r\nPlain version.\r\n"
            + "--alt\r\nContent-Type: text/html; charset=us-ascii\r\n\r\n" + html + "\r\n--alt--\r\n"
            + "--rel\r\nContent-Type: image/png\r\nContent-ID: <red@x>\r\nContent-Transfer-Encoding: base64\r\n\r\n" + png(Color.red) + "\r\n"
            + "--rel\r\nContent-Type: image/png\r\nContent-ID: <green@x>\r\nContent-Transfer-Encoding: base64\r\n\r\n" + png(Color.green) + "\r\n"
            + "--rel--\r\n"
            + "--mix\r\nContent-Type: text/plain; name=\"notes.txt\"\r\nContent-Disposition: attachment; filename=\"notes.txt\"\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getEncoder().encodeToString("Attached notes.\n".getBytes("US-ASCII")) + "\r\n"
            + "--mix\r\nContent-Type: application/pdf\r\nContent-Disposition: attachment; filename=\"figures.pdf\"\r\n"
            + "Content-Transfer-Encoding: base64\r\n\r\n" + pdf() + "\r\n"
            + "--mix--\r\n";
        File f = new File(dir, "report.eml");
        Files.write(f.toPath(), m.getBytes("US-ASCII"));
        return f;
    }

    private void open(String path, int page) throws InterruptedException {
        if (page == 1) panel.openPage(path, 1); else panel.showPage(page);
        long end = System.currentTimeMillis() + 60000;
        Thread.sleep(50);
        while ((!panel.isDocumentLoaded() || !panel.isPageLoaded()) && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    private static int count(BufferedImage img, int rgb) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) & 0xFFFFFF) == rgb) n++;
        return n;
    }

    private static int dark(BufferedImage img) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) & 0xFF) < 100) n++;
        return n;
    }

    /** The message is laid out over several pages with both cid: pictures; its attachments open, the PDF through its plug-in, and a save copies the PDF. */
    @Test
    void messageWithPicturesAndAttachment() throws Exception {
        File f = message();
        open(f.getPath(), 1);
        assertTrue(panel.isLoadSuccessful(), String.valueOf(panel.getErrorMessage()));
        assertTrue(panel.getPageCount() >= 2, "pages: " + panel.getPageCount());
        BufferedImage first = panel.getCurrentPage().source.getImage();
        assertTrue(count(first, 0xFF0000) > 1000, "red picture drawn");
        assertTrue(count(first, 0x00FF00) > 1000, "green picture drawn");
        open(null, panel.getPageCount());
        assertTrue(dark(panel.getCurrentPage().source.getImage()) > 100, "text on the last page");

        open(f.getPath() + "#attach=1", 1);
        assertTrue(panel.isLoadSuccessful(), String.valueOf(panel.getErrorMessage()));
        PageImage text = panel.getCurrentPage();
        assertEquals("app.decode.TextFilter", text.filter.getClass().getName());

        open(f.getPath() + "#attach=2", 1);
        assertTrue(panel.isLoadSuccessful(), String.valueOf(panel.getErrorMessage()));
        open(null, 2);
        assertEquals(2, panel.getPageNumber());
        assertEquals(2, panel.getPageCount());
        File saved = new File(dir, "saved.pdf");
        panel.restartWithName(saved.getPath());
        try (PDDocument d = Loader.loadPDF(saved)) {
            assertEquals(2, d.getNumberOfPages());
        }
    }

    /** A page-break style in the HTML body starts a new page. */
    @Test
    void pageBreakInBody() throws Exception {
        String m = "From: alice@example.com\r\nSubject: Break\r\nContent-Type: text/html; charset=us-ascii\r\n\r\n"
            + "<html><body><p>First page.</p><p style=\"page-break-before: always\">Second page.</p></body></html>\r\n";
        File f = new File(dir, "break.eml");
        Files.write(f.toPath(), m.getBytes("US-ASCII"));
        open(f.getPath(), 1);
        assertTrue(panel.isLoadSuccessful(), String.valueOf(panel.getErrorMessage()));
        assertEquals(2, panel.getPageCount());
    }

    /** An empty .eml is no message: the viewer reports the format it cannot read. */
    @Test
    void emptyMessage() throws Exception {
        File f = new File(dir, "empty.eml");
        Files.write(f.toPath(), new byte[0]);
        open(f.getPath(), 1);
        assertFalse(panel.isLoadSuccessful());
        assertTrue(String.valueOf(panel.getErrorMessage()).contains("not supported"), panel.getErrorMessage());
    }

    /** A block whose background colour is a bare '#' is laid out with the rest of the message. */
    @Test
    void blockWithABadBackgroundColour() throws Exception {
        String m = "From: alice@example.com\r\nSubject: Colour\r\nContent-Type: text/html; charset=us-ascii\r\n\r\n"
            + "<html><body><table bgcolor=\"#\"><tr><td>Cell text.</td></tr></table><p>After the table.</p></body></html>\r\n";
        File f = new File(dir, "colour.eml");
        Files.write(f.toPath(), m.getBytes("US-ASCII"));
        open(f.getPath(), 1);
        assertTrue(panel.isLoadSuccessful(), String.valueOf(panel.getErrorMessage()));
        assertTrue(dark(panel.getCurrentPage().source.getImage()) > 100, "text drawn");
    }

    /** A quoted-printable body with no charset is read as ISO-8859-1, as one that names it. */
    @Test
    void quotedPrintableBodyWithoutACharset() throws Exception {
        BufferedImage[] pages = new BufferedImage[2];
        String[] types = { "text/plain", "text/plain; charset=iso-8859-1" };
        for (int i = 0; i < 2; i++) {
            String m = "From: alice@example.com\r\nSubject: Menu\r\nContent-Type: " + types[i] + "\r\n"
                + "Content-Transfer-Encoding: quoted-printable\r\n\r\nCaf=E9 cr=E8me br=FBl=E9e.\r\n";
            File f = new File(dir, "menu" + i + ".eml");
            Files.write(f.toPath(), m.getBytes("US-ASCII"));
            open(f.getPath(), 1);
            assertTrue(panel.isLoadSuccessful(), String.valueOf(panel.getErrorMessage()));
            pages[i] = panel.getCurrentPage().source.getImage();
        }
        int w = pages[0].getWidth(), h = pages[0].getHeight();
        assertTrue(java.util.Arrays.equals(pages[0].getRGB(0, 0, w, h, null, 0, w), pages[1].getRGB(0, 0, w, h, null, 0, w)));
    }
}
