/*
 * Tests the document panel on small TIFF and GIF files written into a temporary folder. Each test
 * page carries a black band 10·n rows high, so measuring the band on the shown image tells which
 * page is on screen. Loading runs in the background, so every open or page turn is followed by
 * waitLoaded before the panel is queried. A fresh panel comes with each test instance and is
 * released after each test.
 */
package app.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.image.PageImage;

/** The document panel opening files as the standalone viewer does: next page, and a file list as pages. */
class DocumentPanelTest {

    @TempDir
    File dir;

    /**
     * JUnit creates a new test instance per test, so each test gets its own panel; close()
     * releases it afterwards.
     */
    private final DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "panel-test", false, false);

    @AfterEach
    void close() {
        panel.releaseResources();
    }

    /** A page with a black band whose height tells the page number. */
    static BufferedImage page(int n) {
        // The page is 80 by 60 one-bit pixels, so band heights up to 60 (n up to 6) fit on it.
        BufferedImage b = new BufferedImage(80, 60, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = b.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 80, 60);
        g.setColor(Color.black);
        // The band grows with n: page(1) is 10 rows, page(2) is 20 and page(3) is 30, which is
        // what bandHeight and blackRows later read back.
        g.fillRect(0, 0, 80, 10 * n);
        g.dispose();
        return b;
    }

    File tiff(String name, int pages) throws Exception {
        BufferedImage[] images = new BufferedImage[pages];
        for (int i = 1; i <= pages; i++) images[i - 1] = page(i);
        return tiff(name, images);
    }

    File tiff(String name, BufferedImage... images) throws Exception {
        File f = new File(dir, name);
        // The first registered TIFF writer is used; if none is registered, next() throws.
        ImageWriter w = (ImageWriter) ImageIO.getImageWritersByFormatName("tiff").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(f);
        w.setOutput(out);
        ImageWriteParam p = w.getDefaultWriteParam();
        // Pages are written uncompressed.
        p.setCompressionMode(ImageWriteParam.MODE_DISABLED);
        // With a write sequence, each writeToSequence call adds one page, in array order, so
        // images[0] becomes page 1.
        w.prepareWriteSequence(null);
        for (BufferedImage image : images) w.writeToSequence(new IIOImage(image, null, null), p);
        w.endWriteSequence();
        // The stream is closed before the writer is disposed, so the file is complete when it is
        // returned.
        out.close();
        w.dispose();
        return f;
    }

    void waitLoaded() throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds; the assertion after the loop fails the test if
        // the document or page is still not loaded.
        long end = System.currentTimeMillis() + 10000;
        while ((!panel.isDocumentLoaded() || !panel.isPageLoaded()) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(panel.isDocumentLoaded() && panel.isPageLoaded(), "loaded in time");
    }

    /** Rows of black at the left edge of the page shown. */
    int bandHeight() {
        PageImage pi = panel.getCurrentPage();
        BufferedImage img = pi.source.getImage();
        int y = 0;
        while (y < img.getHeight() && (img.getRGB(0, y) & 0xFFFFFF) == 0) y++;
        return y;
    }

    @Test
    void twoPageTiffShowsPageTwoOnNextPage() throws Exception {
        // Page numbers start at 1, so this opens the first page.
        panel.openPage(tiff("two.tif", 2).getPath(), 1);
        waitLoaded();
        assertTrue(panel.isLoadSuccessful());
        assertEquals(2, panel.getPageCount());
        assertEquals(1, panel.getPageNumber());
        assertEquals(10, bandHeight());

        panel.goNextPage();
        waitLoaded();
        assertEquals(2, panel.getPageNumber());
        assertEquals(20, bandHeight());

        panel.goNextPage(); // past the last page nothing changes
        waitLoaded();
        assertEquals(2, panel.getPageNumber());
    }

    @Test
    void fileListOpensOneFilePerPage() throws Exception {
        File a = tiff("a.tif", 1);
        File b = new File(dir, "b.gif");
        // The second file is a single GIF page with a 30-row band, so page 2 of the list is told
        // apart from page 1 by its band.
        ImageIO.write(page(3), "gif", b);
        panel.openObjects(new Object[] { a.getPath(), b.getPath() }, 1);
        waitLoaded();
        assertEquals(2, panel.getPageCount());
        assertEquals(10, bandHeight());
        // In a file list each file counts as one page, so page 2 is the GIF file b.
        panel.showPage(2);
        waitLoaded();
        assertTrue(panel.isLoadSuccessful());
        assertEquals(2, panel.getPageNumber());
        assertEquals(30, bandHeight());
    }

    /** Two quick page turns: the page asked for last is the one shown, though the page before it decodes slower. */
    @Test
    void quickPageTurnsShowTheLastPageAsked() throws Exception {
        // The middle page is 2000 by 2000 RGB, much larger to decode than the 80 by 60 band pages,
        // and pages 2 and 3 are requested back to back without waiting in between.
        File f = tiff("mixed.tif", page(1), new BufferedImage(2000, 2000, BufferedImage.TYPE_INT_RGB), page(3));
        panel.openPage(f.getPath(), 1);
        waitLoaded();
        panel.showPage(2);
        panel.showPage(3);
        waitLoaded();
        Thread.sleep(1000); // a page read still running would land in this time
        assertTrue(panel.isLoadSuccessful());
        assertEquals(3, panel.getPageNumber());
        assertEquals(30, bandHeight());
    }

    /** saveSelected of the page script: the checked pages, in order, into one TIFF file. */
    @Test
    void saveSelectedWritesTheCheckedPagesToOneTiff() throws Exception {
        panel.openPage(tiff("three.tif", 3).getPath(), 1);
        waitLoaded();
        // Pages 1 and 3 are checked, so the saved file should hold two pages with bands of 10 and
        // 30.
        panel.checkPage(1);
        panel.checkPage(3);
        File out = new File(dir, "selected.tif");
        panel.saveAs(out.getPath());
        javax.imageio.ImageReader r = (javax.imageio.ImageReader) ImageIO.getImageReadersByFormatName("tiff").next();
        javax.imageio.stream.ImageInputStream in = ImageIO.createImageInputStream(out);
        r.setInput(in);
        // Passing true makes the reader count every page in the file.
        assertEquals(2, r.getNumImages(true));
        // blackRows is used here because it reads a decoded file instead of the panel's current
        // page.
        assertEquals(10, blackRows(r.read(0)));
        assertEquals(30, blackRows(r.read(1)));
        in.close();
        r.dispose();
    }

    static int blackRows(BufferedImage img) {
        int y = 0;
        while (y < img.getHeight() && (img.getRGB(0, y) & 0xFFFFFF) < 0x404040) y++;
        return y;
    }

    /** wakeUp of the page script starts the timeout again. */
    @Test
    void wakeUpStartsTheTimeoutAgain() throws Exception {
        // The 1100 ms sleep outlasts a timeout of 1, so hasTimedOut is expected to be true
        // afterwards.
        panel.setTimeoutValue(1);
        Thread.sleep(1100);
        assertTrue(panel.hasTimedOut());
        // After resumeDisplay the time remaining is back to the full value of 1.
        panel.resumeDisplay();
        assertTrue(!panel.hasTimedOut());
        assertEquals(1, panel.getTimeRemaining());
    }
}
