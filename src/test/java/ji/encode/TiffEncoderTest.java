/*
 * Writes TIFF pages through the viewer and TiffEncoder and reads them back with ImageIO. Each test
 * page carries a black band whose height grows with the page number, so the read-back pages can be
 * told apart and their order checked. One test saves four pages and walks the file's directories
 * to read each page's compression tag before checking bands and colours. Another saves a
 * transparent PNG page and checks it lands over white, and the last feeds random noise straight to
 * TiffEncoder and requires an exact LZW round trip.
 */
package ji.encode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.DocumentPanel;
import app.graphic.ViewerCommands;
import app.image.PageImage;

/** Saving pages as TIFF with LZW and JPEG strips, read again. */
class TiffEncoderTest {

    @TempDir
    File dir;

    /**
     * JUnit creates a new instance for each test by default, so every test gets its own panel,
     * which close releases afterwards.
     */
    private final DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "tiff-test", false, false);

    @AfterEach
    void close() {
        panel.releaseResources();
    }

    /** Pages 1 and 2 grey, 3 and 4 with a red band; each has a black band of 10 x page rows. */
    static BufferedImage page(int n) {
        // For page n the black band covers rows 0 to 10 * n - 1; page 3, for example, uses rows 0
        // to 29 and also gets a red band at rows 200 to 239.
        BufferedImage b = new BufferedImage(120, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = b.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 120, 300);
        g.setColor(Color.black);
        g.fillRect(0, 0, 120, 10 * n);
        if (n > 2) {
            g.setColor(Color.red);
            g.fillRect(0, 200, 120, 40);
        }
        g.dispose();
        return b;
    }

    static BufferedImage[] read(File f) throws Exception {
        ImageReader r = (ImageReader) ImageIO.getImageReadersByFormatName("tiff").next();
        r.setInput(ImageIO.createImageInputStream(f));
        // getNumImages(true) scans the whole file, so every page is counted.
        BufferedImage[] pages = new BufferedImage[r.getNumImages(true)];
        for (int i = 0; i < pages.length; i++) pages[i] = r.read(i);
        r.dispose();
        return pages;
    }

    /** The compression of each page's directory. */
    static int[] compressions(File f, int count) throws Exception {
        int[] c = new int[count];
        RandomAccessFile in = new RandomAccessFile(f, "r");
        // RandomAccessFile reads big-endian, so this walk only suits a file in big-endian byte
        // order. Offset 4 of the TIFF header holds the offset of the first directory.
        in.seek(4);
        long ifd = in.readInt();
        for (int p = 0; p < count; p++) {
            in.seek(ifd);
            int n = in.readUnsignedShort();
            // After the 2-byte count, each entry takes 12 bytes: tag, type, count and value. Tag
            // 259 is Compression, whose short value is read after skipping the 2-byte type and the
            // 4-byte count.
            for (int i = 0; i < n; i++) {
                in.seek(ifd + 2 + 12 * i);
                if (in.readUnsignedShort() == 259) {
                    in.readUnsignedShort();
                    in.readInt();
                    c[p] = in.readUnsignedShort();
                }
            }
            // The next-directory offset follows the last entry; with 10 entries it sits at ifd + 2
            // + 120.
            in.seek(ifd + 2 + 12 * n);
            ifd = in.readInt();
        }
        in.close();
        return c;
    }

    @Test
    void saveAllWritesLzwAndJpegStripsThatOpenAgain() throws Exception {
        File src = new File(dir, "four.tif");
        ImageWriter w = (ImageWriter) ImageIO.getImageWritersByFormatName("tiff").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(src);
        w.setOutput(out);
        w.prepareWriteSequence(null);
        // The four pages go into one multi-page file, in order.
        for (int n = 1; n <= 4; n++) w.writeToSequence(new IIOImage(page(n), null, null), null);
        w.endWriteSequence();
        out.close();
        panel.openPage(src.getPath(), 1);
        // Loading runs apart from the test thread, so the test polls for up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!(panel.isDocumentLoaded() && panel.isPageLoaded()) && System.currentTimeMillis() < end) Thread.sleep(20);

        File saved = new File(dir, "saved.tif");
        assertTrue(ViewerCommands.saveTiff(panel, new int[] {1, 2, 3, 4}, saved.getPath()));

        // The grey pages must come back as LZW and the pages with red as JPEG, so the encoder's
        // choice is checked page by page.
        int[] c = compressions(saved, 4);
        assertEquals(TiffEncoder.LZW, c[0]);
        assertEquals(TiffEncoder.LZW, c[1]);
        assertEquals(TiffEncoder.JPEG, c[2]);
        assertEquals(TiffEncoder.JPEG, c[3]);
        BufferedImage[] pages = read(saved);
        assertEquals(4, pages.length);
        for (int n = 1; n <= 4; n++) {
            BufferedImage p = pages[n - 1];
            assertEquals(120, p.getWidth());
            assertEquals(300, p.getHeight());
            int dark = 0;
            while (dark < p.getHeight() && (p.getRGB(60, dark) & 0xff) < 64) dark++;
            assertTrue(Math.abs(dark - 10 * n) <= 1, "page " + n + " band " + dark);
        }
        // Row 220 of page 2 is white, and LZW loses nothing, so the pixel must be exactly white.
        assertEquals(0xffffff, pages[1].getRGB(60, 220) & 0xffffff, "LZW page exact");
        int red = pages[3].getRGB(60, 220);
        // JPEG is lossy, so the red is checked with a margin: the red channel above 200 and the
        // blue channel below 60.
        assertTrue(((red >> 16) & 0xff) > 200 && (red & 0xff) < 60, "JPEG page keeps its red");
    }

    /** A PNG page with alpha, brightened and saved, is the page over white as shown, not over black. */
    @Test
    void transparentPngPageIsAdjustedAndSavedOverWhite() throws Exception {
        File src = new File(dir, "alpha.png"), saved = new File(dir, "alpha.tif");
        // A new TYPE_INT_ARGB image is all zeros, which makes every pixel fully transparent.
        BufferedImage a = new BufferedImage(120, 100, BufferedImage.TYPE_INT_ARGB);
        ImageIO.write(a, "png", src);
        panel.openPage(src.getPath(), 1);
        long end = System.currentTimeMillis() + 10000;
        while (!(panel.isDocumentLoaded() && panel.isPageLoaded()) && System.currentTimeMillis() < end) Thread.sleep(20);
        panel.setBrightness(384);
        BufferedImage shown = new BufferedImage(120, 100, BufferedImage.TYPE_INT_RGB);
        panel.getImageView().paintPage(shown.getGraphics());
        // Painted into an opaque RGB image, the transparent page must come out white.
        assertEquals(0xffffff, shown.getRGB(5, 5) & 0xffffff, "brightened page over white");
        assertTrue(ViewerCommands.saveTiff(panel, new int[] {1}, saved.getPath()));
        assertEquals(0xffffff, read(saved)[0].getRGB(5, 5) & 0xffffff, "saved page over white");
    }

    @Test
    void lzwStripsHoldDataThatFillsTheCodeTable() throws Exception {
        // noise makes a new code for nearly every pixel, so the table fills and is cleared in a
        // strip, and a tall page spreads over many strips
        BufferedImage b = new BufferedImage(257, 700, BufferedImage.TYPE_INT_RGB);
        // A fixed seed makes the noise the same on every run, so a failing pixel can be
        // reproduced.
        Random r = new Random(7);
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) b.setRGB(x, y, r.nextInt(0x1000000));
        }
        PageImage pi = new PageImage();
        pi.width = b.getWidth();
        pi.height = b.getHeight();
        File f = new File(dir, "noise.tif");
        TiffEncoder enc = new TiffEncoder(f.getPath(), "tiff-test");
        enc.addPage(b, pi, TiffEncoder.LZW, 0.8f, panel, null);
        enc.close();
        BufferedImage back = read(f)[0];
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // Only the low 24 bits are compared, so any difference in alpha is ignored.
                if ((back.getRGB(x, y) & 0xffffff) != (b.getRGB(x, y) & 0xffffff)) {
                    throw new AssertionError("pixel " + x + "," + y);
                }
            }
        }
    }
}
