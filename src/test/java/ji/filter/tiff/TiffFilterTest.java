/*
 * Writes one- to three-page TIFF files with the ImageIO TIFF writer in several compressions and
 * image types, decodes pages through the viewer's filter path and compares them with what
 * ImageIO's own reader returns for the same file. decode() runs that path: FilterFactory picks the
 * filter with the shared panel, and the context is set to a page counted from 1. readHeader then
 * sizes an ImageSource, prepareDecode fills it and the filter reports its page count. Other cases
 * patch the directory chain with RandomAccessFile or build a file byte by byte, to check loops,
 * moved directories, bad offsets and a cut strip.
 */
package ji.filter.tiff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import app.document.DocumentPanel;
import app.image.ImageSource;
import app.image.PageImage;
import app.io.DocumentSource;
import html.filter.FilterContext;
import html.filter.FilterFactory;
import html.filter.ImageFilter;

/** TIFF pages through the filter framework: each compression the filter hands to a decoder. */
class TiffFilterTest {

    @TempDir
    File dir;

    /**
     * Draws a 61 by 37 white page with "P" and its number in black, plus a coloured block whose
     * top moves 3 pixels per page, so the pages differ.
     */
    static BufferedImage page(int type, int n) {
        BufferedImage b = new BufferedImage(61, 37, type);
        Graphics2D g = b.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 61, 37);
        g.setColor(Color.black);
        g.setFont(new Font("SansSerif", Font.BOLD, 20));
        g.drawString("P" + n, 3, 22);
        g.setColor(new Color(200, 40, 90));
        g.fillRect(40, 5 + n * 3, 15, 20);
        g.dispose();
        return b;
    }

    /**
     * A null compression writes uncompressed; any other value is a compression type name of the
     * ImageIO writer. Each page becomes one directory of the sequence, and the sequence is ended
     * before the stream is closed.
     */
    static File write(File f, String compression, int type, int pages) throws Exception {
        ImageWriter w = (ImageWriter) ImageIO.getImageWritersByFormatName("tiff").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(f);
        w.setOutput(out);
        ImageWriteParam p = w.getDefaultWriteParam();
        if (compression == null) {
            p.setCompressionMode(ImageWriteParam.MODE_DISABLED);
        } else {
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionType(compression);
        }
        w.prepareWriteSequence(null);
        for (int i = 1; i <= pages; i++) w.writeToSequence(new IIOImage(page(type, i), null, null), p);
        w.endWriteSequence();
        out.close();
        w.dispose();
        return f;
    }

    /** The panel the decoders read their options from. */
    static final DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "tiff-test", false, false);

    /** Reads page n as the viewer does and returns its pixels. */
    static BufferedImage decode(File f, int n, int[] pageCount) throws Exception {
        DocumentSource ds = new DocumentSource(f.getPath(), false, true, 0, false, "tiff-test");
        try {
            ImageFilter filter = FilterFactory.selectFilter(ds, f.getPath(), null, panel, true, null, panel, "tiff-test");
            assertTrue(filter instanceof TiffFilter, "TIFF filter chosen");
            FilterContext fc = new FilterContext(ds, f.getPath(), panel, panel, "tiff-test");
            // Pages count from 1 here, while reference() counts from 0.
            fc.setPage(n);
            PageImage header = FilterFactory.readHeader(filter, fc);
            fc.setImage(header);
            fc.imageSource = new ImageSource(header.getWidth(), header.getHeight());
            filter.prepareDecode(fc);
            // The page count is read only after prepareDecode has run.
            if (pageCount != null) pageCount[0] = filter.getPageCount();
            return fc.imageSource.getImage();
        } finally {
            ds.close();
        }
    }

    static void assertSamePixels(BufferedImage expected, BufferedImage actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        boolean grey = expected.getType() == BufferedImage.TYPE_BYTE_GRAY;
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                // grey samples are compared as stored, without the colour space conversion of getRGB
                int v = grey ? expected.getRaster().getSample(x, y, 0) * 0x010101 : expected.getRGB(x, y) & 0xFFFFFF;
                // A grey sample of 0x80 is expected as 0x808080.
                assertEquals(v, actual.getRGB(x, y) & 0xFFFFFF, "pixel " + x + "," + y);
            }
        }
    }

    /**
     * type is a BufferedImage constant: 12 is TYPE_BYTE_BINARY, 10 is TYPE_BYTE_GRAY and 1 is
     * TYPE_INT_RGB.
     */
    @ParameterizedTest
    @CsvSource({
        "none, 12",        // bilevel rows decoded by ScanlineDecoder
        "none, 10",        // grey bytes
        "none, 1",         // RGB
        "PackBits, 12",    // RleDecoder, then ScanlineDecoder over the expanded rows
        "PackBits, 10",
        "PackBits, 1",
        "CCITT T.6, 12",   // javax.imageio
        "LZW, 1",
    })
    void pagesDecodeToTheImageWritten(String compression, int type) throws Exception {
        File f = write(new File(dir, "p.tif"), "none".equals(compression) ? null : compression, type, 2);
        int[] count = new int[1];
        // Page n of decode() matches index n - 1 of the reference reader.
        assertSamePixels(reference(f, 0), decode(f, 1, count));
        assertEquals(2, count[0]);
        assertSamePixels(reference(f, 1), decode(f, 2, null));
    }

    static BufferedImage reference(File f, int index) throws Exception {
        ImageReader r = (ImageReader) ImageIO.getImageReadersByFormatName("tiff").next();
        ImageInputStream in = ImageIO.createImageInputStream(f);
        try {
            r.setInput(in);
            return r.read(index);
        } finally {
            in.close();
            r.dispose();
        }
    }

    @Test
    void directoryLoopAndBadOffsetsEndTheChain() throws Exception {
        File f = write(new File(dir, "loop.tif"), null, BufferedImage.TYPE_BYTE_BINARY, 1);
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        try {
            // point the next-directory offset of the only directory back at itself
            boolean intel = raf.read() == 'I';
            // The header holds 'II' for little-endian or 'MM' for big-endian, then at byte 4 the
            // offset of the first directory; RandomAccessFile reads big-endian, so the Intel
            // values are byte-swapped.
            raf.seek(4);
            int first = intel ? Integer.reverseBytes(raf.readInt()) : raf.readInt();
            raf.seek(first);
            int n = intel ? Short.reverseBytes(raf.readShort()) & 0xFFFF : raf.readShort() & 0xFFFF;
            // A directory is a 2-byte entry count, 12 bytes per entry, then the 4-byte offset of
            // the next; with 10 entries that offset sits at first + 122.
            raf.seek(first + 2 + 12L * n);
            raf.writeInt(intel ? Integer.reverseBytes(first) : first);
        } finally {
            raf.close();
        }
        int[] count = new int[1];
        decode(f, 1, count);
        // The loop back to the same directory still yields one page.
        assertEquals(1, count[0]);

        File cut = new File(dir, "cut.tif");
        byte[] head = { 'I', 'I', 42, 0, (byte) 0xF0, 0, 0, 0 }; // first directory past the end
        java.nio.file.Files.write(cut.toPath(), head);
        DocumentSource ds = new DocumentSource(cut.getPath(), false, true, 0, false, "tiff-test");
        try {
            TiffFilter filter = new TiffFilter();
            filter.setInstance("tiff-test");
            // 0xF0 is offset 240 in an 8-byte file, and openDocument reports FAILED instead of
            // throwing.
            assertEquals(ImageFilter.FAILED, filter.openDocument(ds, null, cut.getPath(), null, true, null, null, null, false));
        } finally {
            ds.close();
        }
    }

    @Test
    void firstDirectoryRewrittenAtTheEndKeepsTheLaterPages() throws Exception {
        File f = write(new File(dir, "moved.tif"), null, BufferedImage.TYPE_BYTE_BINARY, 3);
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        try {
            // copy the first directory to the (even) end of the file and point the header at the copy;
            // the copy still names the second directory, which now lies before it
            boolean intel = raf.read() == 'I';
            raf.seek(4);
            int first = intel ? Integer.reverseBytes(raf.readInt()) : raf.readInt();
            raf.seek(first);
            int n = intel ? Short.reverseBytes(raf.readShort()) & 0xFFFF : raf.readShort() & 0xFFFF;
            // The copy holds the count, the entries and the next offset.
            byte[] ifd = new byte[2 + 12 * n + 4];
            raf.seek(first);
            raf.readFully(ifd);
            // Rounds the file length up to even: a length of 1001 gives 1002, and 1000 stays 1000.
            int moved = (int) (raf.length() + 1) & ~1;
            raf.seek(moved);
            raf.write(ifd);
            raf.seek(4);
            raf.writeInt(intel ? Integer.reverseBytes(moved) : moved);
        } finally {
            raf.close();
        }
        int[] count = new int[1];
        decode(f, 1, count);
        // All three pages are still found, and page 3 matches the reference reader on the same
        // patched file.
        assertEquals(3, count[0]);
        assertSamePixels(reference(f, 2), decode(f, 3, null));
    }

    @Test
    void cutPackBitsStripRepeatsNoData() throws Exception {
        // 4 x 2 grey PackBits page whose strip claims 10 bytes but the file ends after the first row
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(127).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Little-endian header, first directory at offset 8, 9 entries.
        b.put(new byte[] { 'I', 'I', 42, 0 }).putInt(8).putShort((short) 9);
        // TIFF tags: width 4, height 2, 8 bits per sample, compression 32773 (PackBits),
        // photometric 1 (black is zero), strip offset 122, one sample per pixel, 2 rows per strip
        // and a strip byte count of 10.
        int[][] tags = { { 256, 4 }, { 257, 2 }, { 258, 8 }, { 259, 32773 }, { 262, 1 }, { 273, 122 }, { 277, 1 }, { 278, 2 }, { 279, 10 } };
        // Each entry has type 3 (SHORT) and count 1, with its value in the first two bytes of the
        // little-endian value field.
        for (int[] t : tags) b.putShort((short) t[0]).putShort((short) 3).putInt(1).putInt(t[1]);
        // Next-directory offset 0 ends the chain at byte 122, where the strip starts: PackBits
        // header 3 copies the next 4 bytes, so row 0 is 16, 32, 48, 64 and the 127-byte buffer
        // ends there.
        b.putInt(0).put(new byte[] { 3, 16, 32, 48, 64 });
        File f = new File(dir, "cut-strip.tif");
        java.nio.file.Files.write(f.toPath(), b.array());
        BufferedImage img = decode(f, 1, null);
        // Sample 16, with black as zero, shows as grey 0x101010.
        assertEquals(0x101010, img.getRGB(0, 0) & 0xFFFFFF);
        // the missing row stays empty: no bytes of the strip are read again
        for (int x = 0; x < 4; x++) assertEquals(0, img.getRGB(x, 1) & 0xFFFFFF, "pixel " + x + ",1");
    }
}
