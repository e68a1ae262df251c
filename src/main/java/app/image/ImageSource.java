package app.image;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

/**
 * The decoded pixels of one page, filled by the decoders. The mode picks the layout: 1 bilevel,
 * filled as run lengths per row (the first run of a row is white); 2 grey levels of 4 or 8 bits,
 * 0 being white as the decoders write them; 3 bytes through a colour map (4 or 8 bits per pixel);
 * 4 RGB ints (ARGB when the page has an alpha channel). Row numbers given to the write methods are
 * 1-based; the rows written follow from the count of values. Rows added without a row number
 * follow the last row written.
 */
public class ImageSource {

    private int width;
    private int height;
    private int mode = 4;
    private int bitsPerPixel = 8;
    private IndexColorModel colorMap = null;
    private IndexColorModel greyMap = null;
    private boolean intRuns = false;
    private int xOffset = 0;
    private int scale = 1;
    private boolean finished = false;
    private boolean alpha = false; // mode 4 keeps the alpha of the pixels

    private BufferedImage image = null;
    private byte[] bytes = null;   // backing of modes 1, 2 and 3
    private int[] ints = null;     // backing of mode 4
    private int rowStride = 0;     // bytes per row of byte modes
    private int nextRow = 0;       // 0-based row after the last one written

    public ImageSource() {
    }

    public ImageSource(int width, int height) {
        setSize(width, height);
    }

    // ---- layout

    public void setSize(int w, int h) {
        if (w != width || h != height) {
            width = Math.max(w, 1);
            height = Math.max(h, 1);
            image = null;
        }
    }

    public java.awt.Dimension getSize() { return new java.awt.Dimension(width, height); }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    /** Selects the layout; a change drops the pixels written so far. */
    public void configure(int newMode, boolean keep) {
        if (newMode != mode || image == null) {
            mode = newMode;
            image = null;
        }
    }

    /** Selects the layout; wide asks for int run lengths in bilevel mode. */
    public void init(int m, boolean runs, boolean wide) {
        configure(m, false);
        intRuns = wide;
    }

    /** Sets a colour map of 4 or 8 bits per pixel and switches to mode 3. */
    public void setColorMap(IndexColorModel cm) {
        colorMap = cm;
        bitsPerPixel = cm.getPixelSize() <= 4 ? 4 : 8;
        mode = 3;
        image = null;
    }

    /** Sets the colour map from packed RGB entries. */
    public void setPalette(int[] rgb, PageImage header) {
        if (rgb == null) return;
        int bits = rgb.length <= 16 ? 4 : 8;
        setColorMap(new IndexColorModel(bits, rgb.length, rgb, 0, false, -1, java.awt.image.DataBuffer.TYPE_BYTE));
    }

    /** Grey levels of 4 or 8 bits per pixel, 0 white; switches to mode 2. */
    public void setGrey(int bits) {
        bitsPerPixel = bits <= 4 ? 4 : 8;
        int n = 1 << bitsPerPixel;
        byte[] ramp = new byte[n];
        for (int i = 0; i < n; i++) ramp[i] = (byte) (255 - i * 255 / (n - 1));
        colorMap = null;
        greyMap = new IndexColorModel(bitsPerPixel, n, ramp, ramp, ramp);
        mode = 2;
        image = null;
    }

    public void setScale(int s) { scale = s; }
    public void setXOffset(int x) { xOffset = x; }
    public boolean isClipped() { return false; }
    public boolean usesIntRuns() { return intRuns; }
    public void setTrueColor(boolean b) { if (b) configure(4, false); }
    public void setAlpha(boolean b) { alpha = b; image = null; }

    private void allocate() {
        if (image != null) return;
        if (width <= 0 || height <= 0) setSize(Math.max(width, 1), Math.max(height, 1));
        nextRow = 0;
        switch (mode) {
            case 1:
                image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
                break;
            case 2:
            case 3:
                if (colorMap == null && greyMap == null) setGrey(8);
                IndexColorModel cm = colorMap != null ? colorMap : greyMap;
                if (bitsPerPixel == 4) {
                    WritableRaster r = java.awt.image.Raster.createPackedRaster(java.awt.image.DataBuffer.TYPE_BYTE, width, height, 1, 4, null);
                    image = new BufferedImage(cm, r, false, null);
                } else {
                    image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, cm);
                }
                break;
            default:
                image = new BufferedImage(width, height, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
                ints = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                java.util.Arrays.fill(ints, 0xFFFFFF);
                return;
        }
        bytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        rowStride = bytes.length / height;
        if (mode == 1) java.util.Arrays.fill(bytes, (byte) 0xFF); // white
    }

    // ---- access to the pixels

    /** The byte rows of a byte layout (written to directly by some decoders). */
    public byte[] getPixelData() {
        allocate();
        return mode == 4 ? null : bytes;
    }
    public boolean hasPixelData() { return mode == 2 || mode == 3; }
    public boolean isByteImage() { return (mode == 2 || mode == 3) && bitsPerPixel == 8; }
    public IndexColorModel getColorMap() { return colorMap; }

    public ColorModel getColorModel() {
        allocate();
        return mode == 3 ? colorMap : null;
    }

    /** The page as an image; null before any layout was chosen and written. */
    public BufferedImage getImage() {
        allocate();
        return image;
    }

    // ---- run lengths (mode 1)

    /** Adds one row of run lengths after the last row written. */
    public void addRunRow(short[] runs, int count) {
        allocate();
        if (nextRow >= height) return;
        int x = xOffset;
        boolean black = false;
        int row = nextRow * rowStride;
        for (int i = 0; i < count && x < width; i++) {
            int n = runs[i];
            if (black) {
                int end = Math.min(x + n, width);
                for (int p = x; p < end; p++) bytes[row + (p >> 3)] &= (byte) ~(0x80 >> (p & 7));
            }
            x += n;
            black = !black;
        }
        nextRow++;
    }

    /** Adds one row of int run lengths at row y (0-based), or after the last row when y < 0. */
    public void addIntRunRow(int[] runs, int count, int y, boolean invert, boolean last) {
        short[] s = new short[count];
        for (int i = 0; i < count; i++) s[i] = (short) Math.min(runs[i], Short.MAX_VALUE);
        if (y >= 0) nextRow = y;
        addRunRow(s, count);
    }

    /** The runs of one row clipped to the destination; not clipped here. */
    public short[] clipRuns(short[] runs, int count, int y) {
        short[] s = new short[count];
        System.arraycopy(runs, 0, s, 0, count);
        return s;
    }

    // ---- bytes (modes 2 and 3) and ints (mode 4)

    private int startRow(int from) {
        return from < 0 ? nextRow : Math.max(from - 1, 0);
    }

    /** Writes count bytes of full rows starting at 1-based row from (after the last row when negative). */
    public void writeBytes(byte[] data, int count, int from, int to, boolean last) {
        allocate();
        if (mode == 4) {
            int[] px = new int[count];
            for (int i = 0; i < count; i++) px[i] = grey(data[i]);
            writePixels(px, count, from, to, last);
            return;
        }
        int offset = startRow(from) * rowStride;
        int n = Math.max(0, Math.min(count, bytes.length - offset));
        System.arraycopy(data, 0, bytes, offset, n);
        nextRow = (offset + n + rowStride - 1) / rowStride;
    }

    /** Writes count RGB pixels of full rows starting at 1-based row from. */
    public void writePixels(int[] data, int count, int from, int to, boolean last) {
        allocate();
        int row = startRow(from);
        if (mode != 4) {
            for (int i = 0; i < count; i++) {
                int y = row + i / width;
                if (y >= height) break;
                image.setRGB(i % width, y, data[i]);
            }
        } else {
            int offset = row * width;
            int n = Math.max(0, Math.min(count, ints.length - offset));
            for (int i = 0; i < n; i++) ints[offset + i] = alpha ? data[i] : data[i] & 0xFFFFFF;
        }
        nextRow = row + (count + width - 1) / width;
    }

    /** Writes one row of RGB pixels at 0-based row y. */
    public void setPixelRow(int[] data, int count, int y, int y2, boolean last) {
        writePixels(data, count, y + 1, y2 + 1, last);
    }

    /** Sets n RGB pixels of 0-based row y from column x. */
    public void setSpan(int x, int y, int[] rgb, int off, int n) {
        allocate();
        if (y < 0 || y >= height || x >= width) return;
        n = Math.min(n, width - x);
        if (mode == 4) {
            for (int i = 0; i < n; i++) ints[y * width + x + i] = alpha ? rgb[off + i] : rgb[off + i] & 0xFFFFFF;
        } else {
            for (int i = 0; i < n; i++) image.setRGB(x + i, y, rgb[off + i]);
        }
        nextRow = Math.max(nextRow, y + 1);
    }

    /**
     * Writes count bytes of RGB pixels of bytesPerPixel bytes each (a pad byte first when 4) from
     * byte offset, as full rows from 1-based row from.
     */
    public void writeRows(byte[] data, int count, int from, int to, int bytesPerPixel, boolean last, int offset) {
        int n = count / bytesPerPixel;
        int[] px = new int[n];
        for (int i = 0, p = offset + bytesPerPixel - 3; i < n; i++, p += bytesPerPixel) {
            px[i] = ((data[p] & 0xFF) << 16) | ((data[p + 1] & 0xFF) << 8) | (data[p + 2] & 0xFF);
        }
        writePixels(px, n, from, to, last);
    }

    /** The file a decoder may draw the page into; none, as the pixels are held in memory. */
    public String getOutputPath() {
        return null;
    }

    private static int grey(byte b) {
        int v = b & 0xFF;
        return (v << 16) | (v << 8) | v;
    }

    // ---- end of decoding

    public void finish() { finished = true; }
    public boolean isFinished() { return finished; }

    public void close() {
        finished = true;
    }

    /** Drops the pixels. */
    public void release() {
        image = null;
        bytes = null;
        ints = null;
    }
}
