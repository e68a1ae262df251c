package app.image;

import java.awt.image.ColorModel;

/**
 * An image of one byte a pixel (grey levels or colour-map indices) held by rows, as ImageRotator
 * turns it; it keeps the offset, scale, resolution, header, properties and metadata of the page
 * it was made from.
 */
public class GrayImage {

    private final int width;
    private final int height;
    private final ColorModel colorModel;
    private final int storageMode;
    private final byte[] data;
    private int offsetX = 0;
    private int offsetY = 0;
    private double scale = 1.0;
    private Object resolution = null;
    private Object header = null;
    private Object properties = null;
    private Object metadata = null;

    public GrayImage(int height, int width, ColorModel colorModel, String token, boolean redrawAll, int storageMode,
                     boolean askUser) {
        this.width = width;
        this.height = height;
        this.colorModel = colorModel;
        this.storageMode = storageMode;
        this.data = new byte[width * height];
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getRealWidth() { return width; }
    public int getRealHeight() { return height; }
    public ColorModel getColorModel() { return colorModel; }
    public int getStorageMode() { return storageMode; }

    /** The rows are held in memory. */
    public boolean isOnDisk() { return false; }

    /** The pixels of row y from column from up to (not including) column to. */
    public byte[] getSegment(int y, int from, int to) {
        byte[] s = new byte[to - from];
        System.arraycopy(data, y * width + from, s, 0, s.length);
        return s;
    }

    public byte[] getRow(int y) { return getSegment(y, 0, width); }

    public void setRow(int y, byte[] row) { System.arraycopy(row, 0, data, y * width, width); }

    /** Sets w x h pixels from the start of the image, given row after row from offset. */
    public void setData(int offset, byte[] pixels, int w, int h) { System.arraycopy(pixels, offset, data, 0, w * h); }

    public void setTransform(int x, int y, double scale) {
        offsetX = x;
        offsetY = y;
        this.scale = scale;
    }

    public int getOffsetX() { return offsetX; }
    public int getOffsetY() { return offsetY; }
    public double getScale() { return scale; }

    public Object getResolution() { return resolution; }
    public void setResolution(Object r) { resolution = r; }
    public Object getHeader() { return header; }
    public void setHeader(Object h) { header = h; }
    public Object getProperties() { return properties; }
    public void setProperties(Object p) { properties = p; }
    public Object getMetadata() { return metadata; }
    public void setMetadata(Object m) { metadata = m; }
}
