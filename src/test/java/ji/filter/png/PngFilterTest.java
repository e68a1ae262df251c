/*
 * Builds small PNG files, either with the ImageIO PNG writer or byte by byte with a chosen row
 * filter and chunk size, and decodes each through the same path the viewer uses, comparing every
 * pixel with the image it came from. show() drives that path: FilterFactory picks the filter for
 * the file, readHeader gives the page size, an ImageSource of that size is attached to the
 * FilterContext, and prepareDecode fills it. The cases cover 1, 2, 4 and 8-bit palettes, RGBA and
 * 16-bit grey, plain and interlaced, each of the five row filters over many IDAT chunks, and a
 * truncated file.
 */
package ji.filter.png;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import app.image.ImageSource;
import app.image.PageImage;
import app.io.DocumentSource;
import html.filter.FilterContext;
import html.filter.FilterFactory;
import html.filter.ImageFilter;

/** PNG files through the filter framework and mimetra.png.jiPngDecoder. */
class PngFilterTest {

    /**
     * JUnit gives each test a fresh temporary folder here, so the fixed file names of the tests
     * never clash.
     */
    @TempDir
    File dir;

    /**
     * With Adam7's 8 by 8 grid, 13 columns leave a last block 5 wide and 11 rows leave one 3 high.
     */
    private static final int W = 13, H = 11; // odd sizes: every interlace pass is partial

    /** Decodes the file as the viewer does: the framework picks the filter, reads the header, fills the pixels. */
    private BufferedImage show(File file) throws Exception {
        // The same instance string goes to the source, the filter selection and the context; the
        // source is closed in finally even when an assertion fails.
        DocumentSource ds = new DocumentSource(file.getPath(), false, true, 0, false, "png-test");
        try {
            ImageFilter filter = FilterFactory.selectFilter(ds, file.getPath(), null, null, true, null, null, "png-test");
            assertTrue(filter instanceof PngFilter, "PNG filter chosen");
            FilterContext fc = new FilterContext(ds, file.getPath(), null, null, "png-test");
            // The header is read before any pixels, and the ImageSource below is sized from it
            // rather than from W and H.
            PageImage header = FilterFactory.readHeader(filter, fc);
            assertEquals(W, header.getWidth());
            assertEquals(H, header.getHeight());
            fc.setImage(header);
            fc.imageSource = new ImageSource(header.getWidth(), header.getHeight());
            // prepareDecode writes the decoded pixels into fc.imageSource, whose image is
            // returned.
            filter.prepareDecode(fc);
            return fc.imageSource.getImage();
        } finally {
            ds.close();
        }
    }

    /**
     * MODE_DEFAULT lets the writer interlace with Adam7, while MODE_DISABLED writes the rows in
     * order; the first PNG writer ImageIO offers is used.
     */
    private File write(BufferedImage image, String name, boolean interlaced) throws IOException {
        File file = new File(dir, name);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        return file;
    }

    /**
     * Alpha is masked off, so only colour is compared, and hex strings make a failing pixel
     * readable; both images must be at least W by H.
     */
    private static void assertPixels(BufferedImage expected, BufferedImage shown) {
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                assertEquals(Integer.toHexString(expected.getRGB(x, y) & 0xffffff), Integer.toHexString(shown.getRGB(x, y) & 0xffffff),
                        "pixel " + x + "," + y);
            }
        }
    }

    /**
     * For bits 2, n is 4, red runs 0, 85, 170, 255 and green falls 255, 189, 122, 55, while blue
     * wraps as a byte. Only the 8-bit model takes the alpha table, with entry 1 transparent.
     */
    private static BufferedImage palette(int bits) {
        int n = 1 << bits;
        byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = new byte[n];
        for (int i = 0; i < n; i++) {
            r[i] = (byte) (i * 255 / (n - 1));
            g[i] = (byte) (255 - i * 200 / (n - 1));
            b[i] = (byte) (i * 37);
            a[i] = (byte) (i == 1 ? 0 : 255);
        }
        // TYPE_BYTE_BINARY packs the 1, 2 and 4-bit samples, so the writer produces packed palette
        // rows.
        BufferedImage image = bits == 8
                ? new BufferedImage(W, H, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, n, r, g, b, a))
                : new BufferedImage(W, H, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(bits, n, r, g, b));
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // The index (x * 37 + y * 91) % n scatters entries over the image; at x = 1, y = 0
                // with n = 4 it is 37 % 4 = 1.
                image.getRaster().setSample(x, y, 0, (x * 37 + y * 91) % n);
            }
        }
        return image;
    }

    private static BufferedImage rgba() {
        BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Each channel stays below 256, so no field spills into the next: at x = 12, y =
                // 10 alpha is 240, red 228, green 230 and blue 198.
                image.setRGB(x, y, ((x * 20) << 24) | (x * 19 << 16) | (y * 23 << 8) | ((x + y) * 9));
            }
        }
        return image;
    }

    @Test
    void palettePngShowsItsPixels() throws Exception {
        BufferedImage image = palette(8);
        // The transparent palette entry's colour is still compared, because assertPixels ignores
        // alpha.
        assertPixels(image, show(write(image, "palette.png", false)));
    }

    @Test
    void interlacedRgbaPngShowsItsPixels() throws Exception {
        BufferedImage image = rgba();
        BufferedImage shown = show(write(image, "rgba.png", true));
        assertPixels(image, shown);
        // assertPixels drops alpha, so row 5 checks it separately against the x * 20 that rgba()
        // wrote.
        for (int x = 0; x < W; x++) assertEquals(x * 20, shown.getRGB(x, 5) >>> 24, "alpha at " + x);
    }

    /** Packed palette samples and 16-bit grey, plain and interlaced. */
    @ParameterizedTest
    @ValueSource(strings = { "1", "2", "4", "16gray" })
    void packedAndWideSamples(String kind) throws Exception {
        BufferedImage image;
        if (kind.equals("16gray")) {
            image = new BufferedImage(W, H, BufferedImage.TYPE_USHORT_GRAY);
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    image.getRaster().setSample(x, y, 0, (x * 5000 + y * 300) & 0xffff);
                }
            }
        } else {
            image = palette(Integer.parseInt(kind));
        }
        for (boolean interlaced : new boolean[] { false, true }) {
            BufferedImage shown = show(write(image, kind + interlaced + ".png", interlaced));
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    int expected;
                    if (kind.equals("16gray")) {
                        // Only the high byte of each 16-bit sample is expected, taken from the
                        // raster rather than from getRGB: at x = 1, y = 0 the sample 5000 >> 8 is
                        // 19, so the pixel is 0x131313.
                        int v = image.getRaster().getSample(x, y, 0) >> 8;
                        expected = v << 16 | v << 8 | v;
                    } else {
                        expected = image.getRGB(x, y) & 0xffffff;
                    }
                    assertEquals(expected, shown.getRGB(x, y) & 0xffffff, kind + " interlaced=" + interlaced + " pixel " + x + "," + y);
                }
            }
        }
    }

    /** Each row filter of the PNG format, with the data split over many IDAT chunks. */
    @ParameterizedTest
    @ValueSource(ints = { 0, 1, 2, 3, 4 })
    void rowFilters(int filterType) throws Exception {
        BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Each channel is masked to a byte, so the mixed x and y terms give varied
                // neighbours for every predictor.
                image.setRGB(x, y, ((x * 53 + y * 11) & 255) << 16 | ((x * 7 * y + 200) & 255) << 8 | ((255 - x * 29 - y) & 255));
            }
        }
        File file = new File(dir, "filter" + filterType + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Chunks of 7 bytes make the decoder join many IDAT chunks, the last one shorter.
            out.write(rgbPng(image, filterType, 7));
        }
        assertPixels(image, show(file));
    }

    /** An 8-bit RGB PNG whose rows all use one filter type, its data cut into IDAT chunks of the given size. */
    private static byte[] rgbPng(BufferedImage image, int filterType, int idatSize) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // The row above the first is all zeros, as the up, average and Paeth predictors take it
        // there.
        byte[] previous = new byte[W * 3];
        for (int y = 0; y < H; y++) {
            byte[] row = new byte[W * 3];
            for (int x = 0; x < W; x++) {
                int rgb = image.getRGB(x, y);
                row[x * 3] = (byte) (rgb >> 16);
                row[x * 3 + 1] = (byte) (rgb >> 8);
                row[x * 3 + 2] = (byte) rgb;
            }
            raw.write(filterType);
            for (int i = 0; i < row.length; i++) {
                // a is the same channel one pixel to the left, b the byte above and c the one
                // above-left; left of column 0 they count as 0.
                int a = i >= 3 ? row[i - 3] & 255 : 0, b = previous[i] & 255, c = i >= 3 ? previous[i - 3] & 255 : 0;
                int predictor;
                switch (filterType) {
                case 0: predictor = 0; break;
                case 1: predictor = a; break;
                case 2: predictor = b; break;
                // Average rounds down: a = 200 and b = 101 predict 150.
                case 3: predictor = (a + b) >> 1; break;
                default:
                    int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
                    // Ties go to a, then b, then c: a = 10, b = 20, c = 15 give p = 15, pa = 5, pb
                    // = 5 and pc = 0, so c is chosen.
                    predictor = pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
                }
                // The difference is kept modulo 256, and the decoder adds the predictor back in
                // the same arithmetic.
                raw.write((row[i] - predictor) & 255);
            }
            // The unfiltered row becomes the next row's neighbour, since the predictors work on
            // original bytes.
            previous = row;
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // DeflaterOutputStream writes a zlib stream, the form IDAT data takes; closing it before
        // toByteArray finishes the stream.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(zipped)) {
            deflater.write(raw.toByteArray());
        }
        byte[] data = zipped.toByteArray();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] { (byte) 137, 'P', 'N', 'G', 13, 10, 26, 10 });
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(W);
        h.writeInt(H);
        // Bit depth 8, colour type 2 for RGB, then compression, filter method and interlace all 0.
        h.write(new byte[] { 8, 2, 0, 0, 0 });
        chunk(out, "IHDR", header.toByteArray());
        // With 100 bytes of data and a size of 7 this gives 15 chunks, the last holding 2 bytes.
        for (int i = 0; i < data.length; i += idatSize) {
            chunk(out, "IDAT", Arrays.copyOfRange(data, i, Math.min(data.length, i + idatSize)));
        }
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    /**
     * Writes the length, type, data and CRC; the CRC covers the type and data but not the length,
     * and the int cast keeps its low 32 bits.
     */
    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes("ISO-8859-1");
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** A file cut short inside its image data fails to decode instead of showing a blank page. */
    @Test
    void truncatedPngFailsToDecode() throws Exception {
        BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        // A chunk size of 1000 puts all the image data into one IDAT chunk.
        byte[] png = rgbPng(image, 0, 1000);
        File file = new File(dir, "cut.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 50 bytes keep the 8-byte signature, the 25-byte IHDR chunk and 17 bytes of the
            // IDAT chunk, with no IEND.
            out.write(png, 0, 50);
        }
        // Any exception passes; a decode that returns normally fails the test.
        assertThrows(Exception.class, () -> show(file));
    }
}
