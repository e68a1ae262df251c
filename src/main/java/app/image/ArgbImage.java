package app.image;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/**
 * An image of ARGB ints held by rows, as ImageRotator turns it; it keeps the offset and the two
 * scales of the page it was made from.
 */
public class ArgbImage {

    private final int width;
    private final int height;
    private final ColorModel colorModel;
    private final int storageMode;
    private final int[] data;
    private int offsetX = 0;
    private int offsetY = 0;
    private double scaleX = 1.0;
    private double scaleY = 1.0;

    public ArgbImage(int height, int width, ColorModel colorModel, String token, boolean redrawAll, int storageMode,
                     boolean askUser) {
        this.width = width;
        this.height = height;
        this.colorModel = colorModel;
        this.storageMode = storageMode;
        this.data = new int[width * height];
    }

    /** The image's pixels. */
    public ArgbImage(BufferedImage image, String token) {
        this(image.getHeight(), image.getWidth(), ColorModel.getRGBdefault(), token, false, 0, false);
        image.getRGB(0, 0, width, height, data, 0, width);
    }

    /** The pixels as an image. */
    public BufferedImage toImage() {
        BufferedImage b = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        b.setRGB(0, 0, width, height, data, 0, width);
        return b;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getRealWidth() { return width; }
    public int getRealHeight() { return height; }
    public ColorModel getColorModel() { return colorModel; }
    public int getStorageMode() { return storageMode; }

    /** The rows are held in memory. */
    public boolean isOnDisk() { return false; }

    /** The pixels of row y from column from to column last, both included. */
    public int[] getSegment(int y, int from, int last) {
        int[] s = new int[last - from + 1];
        System.arraycopy(data, y * width + from, s, 0, s.length);
        return s;
    }

    public int[] getRow(int y) { return getSegment(y, 0, width - 1); }

    public void setRow(int y, int[] row) { System.arraycopy(row, 0, data, y * width, width); }

    /** Sets w x h pixels from the start of the image, given row after row from offset. */
    public void setData(int offset, int[] pixels, int w, int h) { System.arraycopy(pixels, offset, data, 0, w * h); }

    public void setTransform(int x, int y, double scaleX, double scaleY, int dx, int dy) {
        offsetX = x;
        offsetY = y;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public int getOffsetX() { return offsetX; }
    public int getOffsetY() { return offsetY; }
    public double getScaleX() { return scaleX; }
    public double getScaleY() { return scaleY; }
}
