/*
 * Reads a TIFF header and its chain of image file directories, one page per directory, then
 * decodes a page's pixels into the context's ImageSource. openDocument must run first: it sets the
 * byte order and fills directories, which decodeImage, prepareDecode and getPageCount all read;
 * without it directory() throws. decodeImage builds a page header from a directory, and
 * prepareDecode takes that header back to choose a decoder: uncompressed strips, contiguous
 * PackBits strips, or the javax.imageio TIFF reader for everything else. releaseResources clears
 * directories, so the page count drops to zero until the next open.
 */
package ji.filter.tiff;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import app.decode.RleDecoder;
import app.decode.ScanlineDecoder;
import app.document.DocumentPanel;
import app.image.ImageSource;
import app.image.PageImage;
import app.io.BitReversedStream;
import app.io.DataSource;
import app.io.DocumentSource;
import app.io.FileStreamAdapter;
import html.filter.BaseFilter;
import html.filter.FilterContext;
import ji.v1event.ActivationListener;

import valritor.logging.jiLogManager;

/**
 * TIFF filter. Each image file directory (IFD) is a page. Uncompressed strips are decoded by
 * ScanlineDecoder and PackBits strips by RleDecoder; the other compressions (CCITT, LZW, JPEG,
 * Deflate) by the TIFF reader of javax.imageio.
 */
public class TiffFilter extends BaseFilter {

    static final int TAG_WIDTH = 256, TAG_HEIGHT = 257, TAG_BITS = 258, TAG_COMPRESSION = 259,
        TAG_PHOTOMETRIC = 262, TAG_FILL_ORDER = 266, TAG_STRIP_OFFSETS = 273, TAG_SAMPLES = 277,
        TAG_ROWS_PER_STRIP = 278, TAG_STRIP_BYTES = 279, TAG_XRES = 282, TAG_YRES = 283,
        TAG_RES_UNIT = 296, TAG_COLOR_MAP = 320, TAG_TILE_WIDTH = 322;

    /**
     * Bytes per value, indexed by the entry's field type; readValues counts any type outside the
     * table as one byte.
     */
    private static final int[] TYPE_SIZES = { 0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8 };

    /**
     * One IfdDirectory per page, in file order; null before openDocument and after
     * releaseResources.
     */
    private Vector directories = null;
    private boolean littleEndian = false;

    public String getName() { return "TIFF"; }

    public String getTypeName() { return "TIFF"; }

    public boolean acceptsExtension(String ext) {
        return "tif".equalsIgnoreCase(ext) || "tiff".equalsIgnoreCase(ext);
    }

    public boolean acceptsMimeType(String mimeType) { return "image/tiff".equalsIgnoreCase(mimeType); }

    public String getMimeType(String ext) { return "image/tiff"; }

    /** Accepts a source that starts with a TIFF header and reads its directories. */
    public int openDocument(DocumentSource ds, String mimeType, String name, DocumentPanel doc, boolean readOnly,
                            String password, String accessFlag, ActivationListener listener, boolean warn) {
        try {
            ds.seek(0);
            int b0 = ds.read(), b1 = ds.read();
            if (b0 == 'I' && b1 == 'I') littleEndian = true;
            else if (b0 == 'M' && b1 == 'M') littleEndian = false;
            else return NOT_ACCEPTED;
            // The stream reads shorts and ints in the byte order the first two bytes name; every
            // later read goes through it.
            BitReversedStream in = new BitReversedStream(ds, littleEndian ? 1 : 0);
            if (in.readShort() != 42) return NOT_ACCEPTED;
            // The int after the magic number is the offset of the first directory; a bad entry
            // throws, which ends in FAILED below.
            directories = readDirectories(ds, in, in.readInt());
            // A valid header whose chain yields no directory is a failure, not a refusal.
            return directories.size() > 0 ? ACCEPTED : FAILED;
        } catch (Exception e) {
            jiLogManager.handleException(config, e);
            return FAILED;
        }
    }

    /** Reads the chain of directories that starts at offset; a loop or a bad offset ends it. */
    private Vector readDirectories(DocumentSource ds, BitReversedStream in, long offset) throws Exception {
        Vector list = new Vector();
        HashSet seen = new HashSet();
        long length = ds.getLength();
        // The chain stops at offset 0, at an offset with no room for the entry count, or after
        // 10000 directories.
        while (offset > 0 && offset + 2 <= length && list.size() < 10000) {
            ds.seek(offset);
            IfdDirectory dir = new IfdDirectory();
            dir.isLittleEndian = littleEndian;
            dir.entryCount = in.readShort();
            for (int i = 0; i < dir.entryCount; i++) {
                // Each entry is 12 bytes after the 2-byte count: tag, type, count, then four bytes
                // of value or offset; seeking per entry undoes the extra reads readValues made.
                ds.seek(offset + 2 + 12L * i);
                IfdEntry e = new IfdEntry(in.readShort());
                e.type = in.readShort();
                e.count = in.readInt();
                // The position of the entry's last four bytes, which hold either the values or
                // their offset.
                e.rawOffset = (int) ds.getPosition();
                e.index = i;
                readValues(ds, in, e, length);
                dir.addEntry(e);
            }
            ds.seek(offset + 2 + 12L * dir.entryCount);
            // Masked to read the offset as unsigned; the int field then keeps only its low 32
            // bits.
            long next = in.readInt() & 0xFFFFFFFFL;
            dir.nextIfdOffset = (int) next;
            dir.hasNext = next != 0;
            // Compression defaults to 1 (uncompressed) when the tag is absent.
            dir.compression = intValue(dir, TAG_COMPRESSION, 1);
            dir.imageWidth = intValue(dir, TAG_WIDTH, 0);
            IfdEntry strips = dir.getEntry(TAG_STRIP_OFFSETS);
            dir.isStripped = strips != null;
            dir.isTiled = dir.getEntry(TAG_TILE_WIDTH) != null;
            dir.stripCount = strips == null ? 0 : strips.count;
            list.addElement(dir);
            seen.add(Long.valueOf(offset));
            // If the next offset was already read, the chain has looped; the current directory is
            // still kept.
            if (seen.contains(Long.valueOf(next))) break; // a directory already read means a loop
            offset = next;
        }
        return list;
    }

    /** Reads the values of an entry: inline when they fit in four bytes, else at its offset. */
    private void readValues(DocumentSource ds, BitReversedStream in, IfdEntry e, long length) throws Exception {
        // The total size decides where the values live; for example, type 3 with count 1 is 2
        // bytes, read inline, while type 5 with count 1 is 8 bytes and read at its offset.
        int size = e.type > 0 && e.type < TYPE_SIZES.length ? TYPE_SIZES[e.type] : 1;
        long total = (long) size * e.count;
        e.sizeBytes = size;
        e.rawLength = (int) Math.min(total, Integer.MAX_VALUE);
        int n = e.count;
        // A rational takes two ints, so type 5 with count 1 gives n = 2: values[0] is the
        // numerator, values[1] the denominator.
        if (e.type == 5 || e.type == 10) n = 2 * e.count; // rationals: numerator, denominator
        if (total > 4) {
            long at = in.readInt() & 0xFFFFFFFFL;
            e.offset = (int) at;
            // Data past the end of the source, or more than 1 << 24 values, throws so one bad
            // entry cannot force a huge read.
            if (at + total > length || n > 1 << 24) throw new Exception("Bad TIFF entry " + e.tag);
            ds.seek(at);
        }
        e.dataStart = (int) ds.getPosition();
        int[] v = new int[n];
        for (int i = 0; i < n; i++) {
            switch (e.type) {
                // Shorts are read unsigned; ints and rationals keep their raw 32 bits, and all
                // other types are read a byte at a time.
                case 3: case 8: v[i] = in.readShort() & 0xFFFF; break;
                case 4: case 9: case 5: case 10: case 11: v[i] = in.readInt(); break;
                default: v[i] = in.readByte() & 0xFF; break;
            }
        }
        e.dataEnd = (int) ds.getPosition();
        // value is the first value, the one intValue returns; an entry with count 0 gets 0.
        e.value = n > 0 ? v[0] : 0;
        e.values = v;
        e.resolved = true;
    }

    static int intValue(IfdDirectory dir, int tag, int dflt) {
        IfdEntry e = dir.getEntry(tag);
        return e == null ? dflt : e.value;
    }

    static int[] values(IfdDirectory dir, int tag) {
        IfdEntry e = dir.getEntry(tag);
        return e == null ? null : (int[]) e.values;
    }

    private IfdDirectory directory(int page) throws Exception {
        if (directories == null || directories.size() == 0) throw new Exception("No TIFF directory");
        // Clamps the page to 1..size and makes it zero-based: page 0 gives the first directory,
        // page 7 of 3 gives the third.
        int i = Math.max(1, Math.min(page, directories.size())) - 1;
        return (IfdDirectory) directories.elementAt(i);
    }

    public int getPageCount() {
        return directories == null ? 0 : directories.size();
    }

    /** Reads the header of the page fc asks for from its directory. */
    public PageImage decodeImage(FilterContext fc) throws Exception {
        // The requested page is clamped, and both page numbers are recorded so the caller can tell
        // them apart.
        int page = Math.max(1, Math.min(fc.pageNumber, getPageCount()));
        IfdDirectory dir = directory(page);
        PageImage pi = new PageImage();
        pi.setWidth(intValue(dir, TAG_WIDTH, 0));
        pi.setHeight(intValue(dir, TAG_HEIGHT, 0));
        if (pi.getWidth() <= 0 || pi.getHeight() <= 0) throw new Exception("TIFF page " + page + " has no size");
        int[] bits = values(dir, TAG_BITS);
        int samples = intValue(dir, TAG_SAMPLES, 1);
        // Without a BitsPerSample tag one bit is assumed; with 8 bits and 3 samples bitsPerPixel
        // is 24.
        int bitsPerSample = bits == null ? 1 : bits[0];
        pi.samplesPerPixel = samples;
        pi.bitDepth = bitsPerSample;
        pi.bitsPerPixel = bitsPerSample * samples;
        pi.channels = samples;
        pi.photometric = intValue(dir, TAG_PHOTOMETRIC, 0);
        pi.setCompression(dir.compression);
        pi.stripCount = dir.stripCount;
        pi.striped = dir.stripCount > 1;
        double[] dpi = resolution(dir);
        pi.setDpiX(dpi[0]);
        pi.setDpiY(dpi[1]);
        pi.pageNumber = page;
        pi.pageIndex = page;
        pi.page = page;
        pi.requestedPage = fc.pageNumber;
        pi.setPageCount(getPageCount());
        pi.formatName = "TIFF";
        pi.formatExtension = "tif";
        pi.mimeType = "image/tiff";
        pi.fileName = fc.fileName;
        return pi;
    }

    private double[] resolution(IfdDirectory dir) {
        double[] r = { 200, 200 };
        int unit = intValue(dir, TAG_RES_UNIT, 2);
        int[] x = values(dir, TAG_XRES), y = values(dir, TAG_YRES);
        // The parts are masked to unsigned because a rational's numerator and denominator are
        // unsigned 32-bit values; a zero denominator keeps the 200 default.
        if (x != null && x.length > 1 && x[1] != 0) r[0] = (double) (x[0] & 0xFFFFFFFFL) / (x[1] & 0xFFFFFFFFL);
        if (y != null && y.length > 1 && y[1] != 0) r[1] = (double) (y[0] & 0xFFFFFFFFL) / (y[1] & 0xFFFFFFFFL);
        // Unit 3 is centimetres, so the value per centimetre becomes per inch: 118 per cm gives
        // about 299.7 dpi.
        if (unit == 3) {
            r[0] *= 2.54;
            r[1] *= 2.54;
        }
        return r;
    }

    /** Decodes the page fc.image into fc.imageSource. */
    public void prepareDecode(FilterContext fc) throws Exception {
        PageImage pi = fc.image;
        ImageSource is = fc.imageSource;
        IfdDirectory dir = directory(pi.pageNumber);
        int[] offsets = values(dir, TAG_STRIP_OFFSETS);
        int[] counts = values(dir, TAG_STRIP_BYTES);
        int bpp = pi.bitsPerPixel;
        // Only untiled strip images with matching offset and byte-count arrays, 1, 4, 8 or 24 bits
        // per pixel, one or three samples and photometric 0 to 3 take the built-in decoders.
        boolean simple = offsets != null && counts != null && offsets.length == counts.length && !dir.isTiled
            && (bpp == 1 || bpp == 4 || bpp == 8 || bpp == 24) && (pi.samplesPerPixel == 1 || pi.samplesPerPixel == 3)
            && (pi.photometric <= 3);
        if (simple && dir.compression == 1) {
            setLayout(is, pi, dir);
            decodeStrips(fc, pi, is, dir, offsets, counts);
        } else if (simple && dir.compression == 32773 && contiguous(offsets, counts)) {
            setLayout(is, pi, dir);
            decodePackBits(fc, pi, is, dir, offsets, counts);
        } else {
            decodeWithImageIO(fc, pi, is);
        }
        // Runs after whichever decoder filled the image.
        is.finish();
    }

    /** Chooses the pixel layout of the page: runs for bilevel, bytes for grey and palette, ints for RGB. */
    private void setLayout(ImageSource is, PageImage pi, IfdDirectory dir) {
        is.setSize(pi.getWidth(), pi.getHeight());
        int bpp = pi.bitsPerPixel;
        if (bpp == 1) {
            is.init(1, true, false);
        } else if (bpp == 24) {
            is.configure(4, false);
        } else if (pi.photometric == 3) {
            // The color map holds all reds, then all greens, then all blues, n entries each; for 4
            // bits n is 16, so at least 48 values are needed.
            int[] map = values(dir, TAG_COLOR_MAP);
            int n = 1 << bpp;
            if (map != null && map.length >= 3 * n) {
                byte[] r = new byte[n], g = new byte[n], b = new byte[n];
                for (int i = 0; i < n; i++) {
                    // Map entries are 16-bit, and the high byte is kept as the 8-bit component.
                    r[i] = (byte) (map[i] >> 8);
                    g[i] = (byte) (map[n + i] >> 8);
                    b[i] = (byte) (map[2 * n + i] >> 8);
                }
                is.setColorMap(new IndexColorModel(bpp, n, r, g, b));
            } else {
                // Without a full color map, palette indices are shown as grey levels.
                is.setGrey(bpp);
            }
        } else {
            is.setGrey(bpp);
        }
    }

    private void decodeStrips(FilterContext fc, PageImage pi, ImageSource is, IfdDirectory dir,
                              int[] offsets, int[] counts) throws Exception {
        int rowsPerStrip = intValue(dir, TAG_ROWS_PER_STRIP, pi.getHeight());
        // A missing, zero or oversized RowsPerStrip makes the whole image one strip.
        if (rowsPerStrip <= 0 || rowsPerStrip > pi.getHeight()) rowsPerStrip = pi.getHeight();
        // FillOrder 2 is passed on as mode 2; any other value is mode 0.
        int mode = intValue(dir, TAG_FILL_ORDER, 1) == 2 ? 2 : 0;
        ScanlineDecoder decoder = new ScanlineDecoder();
        decoder.start(null, pi, is, DataSource.getInstance(config), fc.source, config);
        try {
            int row = 0;
            // Extra strip offsets past the image height are ignored.
            for (int i = 0; i < offsets.length && row < pi.getHeight(); i++) {
                // The last strip may be short: 100 rows at 32 per strip gives 32, 32, 32, then 4.
                int rows = Math.min(rowsPerStrip, pi.getHeight() - row);
                decoder.decodeRows(fc.source, null, counts[i], pi.getWidth(), rows, pi, offsets[i], row, is,
                                   fc.panel, mode, pi.photometric);
                row += rows;
            }
        } finally {
            decoder.finish();
        }
    }

    private static boolean contiguous(int[] offsets, int[] counts) {
        // True when each strip starts where the previous one ends; offsets {8, 108} with counts
        // {100, 50} pass, since 8 + 100 = 108.
        for (int i = 1; i < offsets.length; i++) {
            if (offsets[i] != offsets[i - 1] + counts[i - 1]) return false;
        }
        return true;
    }

    /**
     * PackBits: the strips follow each other, so RleDecoder expands them in one pass. Bilevel rows
     * go to a temporary file that ScanlineDecoder then reads as uncompressed rows.
     */
    private void decodePackBits(FilterContext fc, PageImage pi, ImageSource is, IfdDirectory dir,
                                int[] offsets, int[] counts) throws Exception {
        int total = 0;
        // The byte counts are summed so the decoder reads every strip as one run from the first
        // offset.
        for (int i = 0; i < counts.length; i++) total += counts[i];
        RleDecoder rle = new RleDecoder();
        DocumentSource out = null;
        String temp = null;
        boolean decoded = false;
        try {
            // Only bilevel pages get a temporary file for the expanded rows; for deeper pages out
            // stays null.
            if (pi.bitsPerPixel == 1) {
                temp = DataSource.getInstance(config).createTempName();
                out = new DocumentSource(temp, true, false, 0, false, config);
            }
            rle.begin(null, pi, is);
            fc.source.seek(offsets[0]);
            rle.decodeImage(fc.source, null, total, pi.getHeight(), pi.getWidth(), pi, is, out, fc.panel);
            decoded = true;
        } finally {
            rle.release();
            if (out != null) out.close();
            // After a failed decode the partial temporary file is removed; after success it is
            // kept for the pass below.
            if (!decoded && temp != null) DocumentSource.delete(temp, config);
        }
        if (temp != null) {
            DocumentSource rows = new DocumentSource(temp, false, true, 0, false, config);
            try {
                // Rows are padded to whole bytes: a width of 10 gives 2 bytes per row, times the
                // height.
                int bytes = (pi.getWidth() + 7) / 8 * pi.getHeight();
                int mode = intValue(dir, TAG_FILL_ORDER, 1) == 2 ? 2 : 0;
                // The temporary file holds the page as one block of rows, so it is not read as
                // strips.
                pi.striped = false;
                ScanlineDecoder decoder = new ScanlineDecoder();
                decoder.start(null, pi, is, DataSource.getInstance(config), rows, config);
                try {
                    decoder.decodeRows(rows, null, bytes, pi.getWidth(), pi.getHeight(), pi, 0, 0, is, fc.panel,
                                       mode, pi.photometric);
                } finally {
                    decoder.finish();
                }
            } finally {
                rows.close();
                // The temporary file is deleted once read, whether or not decoding succeeded.
                DocumentSource.delete(temp, config);
            }
        }
    }

    /** The compressions the first decoders do not read go through the javax.imageio TIFF reader. */
    private void decodeWithImageIO(FilterContext fc, PageImage pi, ImageSource is) throws Exception {
        fc.source.seek(0);
        // The reader gets the whole file from its start, since it parses the header and
        // directories itself.
        ImageInputStream iis = ImageIO.createImageInputStream(new FileStreamAdapter(fc.source));
        Iterator it = ImageIO.getImageReadersByFormatName("tiff");
        if (!it.hasNext()) {
            iis.close();
            // When no reader is found the stream is closed here, because the finally below is not
            // yet in effect.
            throw new Exception("No TIFF reader for compression " + pi.compression);
        }
        ImageReader reader = (ImageReader) it.next();
        try {
            reader.setInput(iis);
            // The reader counts images from 0, the header from 1.
            BufferedImage img = reader.read(pi.pageNumber - 1);
            is.setSize(pi.getWidth(), pi.getHeight());
            is.configure(4, false);
            // Rows are copied only where both the decoded image and the header size reach, so
            // neither side is overrun.
            int w = Math.min(img.getWidth(), pi.getWidth());
            int[] row = new int[w];
            for (int y = 0; y < Math.min(img.getHeight(), pi.getHeight()); y++) {
                img.getRGB(0, y, w, 1, row, 0, w);
                is.setSpan(0, y, row, 0, w);
            }
            // The page is now RGB ints whatever its stored depth, and the header says so.
            pi.bitsPerPixel = 24;
        } finally {
            reader.dispose();
            iis.close();
        }
    }

    public void releaseResources(PageImage header, DocumentPanel doc) {
        // Only the directory list is dropped; getPageCount then returns 0 and directory() throws
        // until the next openDocument.
        directories = null;
    }
}
