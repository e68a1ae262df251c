package app.image;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.util.Hashtable;

import app.util.ImageContext;
import ji.v1event.ActivationListener;

import valritor.logging.jiLogManager;

/**
 * Takes the pixels of an image producer, either band by band into a page's ImageSource (the
 * band renderers draw each band into one buffer image and hand it on here), or once into a byte or
 * int buffer. Status flags are those of ImageObserver (ERROR 0x40, ABORT 0x80).
 */
public class ImageHelper implements ImageConsumer {

    private String logName;
    private ImageProducer producer;
    private int x, y, w, h;
    private ImageSource target = null;
    private PageImage page = null;
    private int[] intBuffer = null;
    private byte[] byteBuffer = null;
    private int bufferOffset = 0;
    private int[] palette = null;

    private int offset = 0;       // page row the next band goes to
    private int status = 0;
    private boolean bandDone = false;
    private boolean printMode = false;
    private boolean detectBoundaries = false;
    private int rowsWritten = 0;

    /** Bands into a page. */
    public ImageHelper(String logName, Component owner, PageImage page, Object unused, ImageProducer producer,
                       int x, int y, int w, int h, int flags, ImageSource target, int step) {
        this.logName = logName;
        this.page = page;
        this.producer = producer;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.target = target;
    }

    /** Once into an int buffer of packed ARGB pixels. */
    public ImageHelper(String logName, Component owner, ActivationListener listener, ImageProducer producer,
                       int x, int y, int w, int h, int flags, int[] buffer) {
        this.logName = logName;
        this.producer = producer;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.intBuffer = buffer;
    }

    /** Once into a byte buffer of colour-map indices; getPalette gives the map. */
    public ImageHelper(String logName, ActivationListener listener, ImageProducer producer,
                       int x, int y, int w, int h, int flags, byte[] buffer, int off) {
        this.logName = logName;
        this.producer = producer;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.byteBuffer = buffer;
        this.bufferOffset = off;
    }

    // ---- pixels of a whole image (writers and printing)

    /** Starts taking pixels from an image. */
    public static ImageContext createContext(Image image, String logName) {
        return new ImageContext();
    }

    /**
     * Fills buffer with the packed ARGB pixels of the rectangle (x, y, w, h) of the image, scan
     * ints a row; returns the colour model of the buffer.
     */
    public static ColorModel fillPixels(String logName, Image image, ImageContext context, int x, int y, int w, int h,
                                        int scan, int[] buffer) {
        PixelGrabber g = new PixelGrabber(image, x, y, w, h, buffer, 0, scan);
        try {
            if (!g.grabPixels()) {
                jiLogManager.logText(logName, "Could not take pixels");
                return null;
            }
        } catch (InterruptedException e) {
            jiLogManager.logText(logName, "Interrupted taking pixels");
            Thread.currentThread().interrupt();
            return null;
        }
        return ColorModel.getRGBdefault();
    }

    public static void releaseContext(Image image, ImageContext context) {
    }

    public static void release(Image image, ImageContext context) {
    }

    // ---- band transfer

    /** Takes the current band into the target at the current offset. */
    public boolean advance(long unused, boolean wait) {
        bandDone = false;
        status = 0;
        producer.startProduction(this);
        producer.removeConsumer(this);
        return bandDone;
    }

    public boolean advance(int unused, boolean wait) { return advance((long) unused, wait); }
    public boolean waitForStrip(int unused, boolean wait) { return advance((long) unused, wait); }
    public boolean awaitBand(int unused, boolean wait) { return advance((long) unused, wait); }

    /** Moves the offset down by dy rows for the next band. */
    public void setOffset(int dx, int dy) { offset += dy; }
    public void setWindow(int dx, int dy) { offset += dy; }
    public void setRange(int dx, int dy) { offset += dy; }
    public void setBandRange(int dx, int dy) { offset += dy; }
    public void advance(int dx, int dy) { offset += dy; }

    /** Prepares for the next band. */
    public void reset() { bandDone = false; }
    public void nextStrip() { reset(); }

    /** Takes the whole image once into the buffer. */
    public void run() {
        advance(0L, true);
    }

    public int getStatus() { return status; }
    public int getFlags() { return status; }

    /** True once the bands reached the bottom of the page. */
    public boolean isFinished() {
        return target != null && rowsWritten >= target.getHeight();
    }

    public boolean isDone() { return isFinished(); }
    public boolean isBlank() { return isFinished(); }

    public int[] getPalette() { return palette; }

    public void setPrintMode(boolean b) { printMode = b; }
    public void setDetectBoundaries(boolean b) { detectBoundaries = b; }

    public void release() {
        producer = null;
        target = null;
    }

    // ---- ImageConsumer

    public void setDimensions(int width, int height) {
    }

    public void setProperties(Hashtable props) {
    }

    public void setColorModel(ColorModel model) {
        if (model instanceof IndexColorModel && byteBuffer != null) {
            IndexColorModel icm = (IndexColorModel) model;
            palette = new int[icm.getMapSize()];
            icm.getRGBs(palette);
            for (int i = 0; i < palette.length; i++) palette[i] &= 0xFFFFFF;
        }
    }

    public void setHints(int hints) {
    }

    public void setPixels(int px, int py, int pw, int ph, ColorModel model, byte[] pixels, int off, int scan) {
        int[] row = new int[pw];
        for (int j = 0; j < ph; j++) {
            if (byteBuffer != null && palette != null) {
                store(px, py + j, pw, null, pixels, off + j * scan);
                continue;
            }
            for (int i = 0; i < pw; i++) row[i] = model.getRGB(pixels[off + j * scan + i] & 0xFF);
            store(px, py + j, pw, row, null, 0);
        }
    }

    public void setPixels(int px, int py, int pw, int ph, ColorModel model, int[] pixels, int off, int scan) {
        int[] row = new int[pw];
        boolean rgb = model == null || model == ColorModel.getRGBdefault();
        for (int j = 0; j < ph; j++) {
            for (int i = 0; i < pw; i++) {
                int p = pixels[off + j * scan + i];
                row[i] = rgb ? p : model.getRGB(p);
            }
            store(px, py + j, pw, row, null, 0);
        }
    }

    /** Stores one row piece of the source at (px, py). */
    private void store(int px, int py, int pw, int[] rgb, byte[] idx, int idxOff) {
        int sy = py - y;
        if (sy < 0 || sy >= h) return;
        int sx0 = Math.max(px, x);
        int sx1 = Math.min(px + pw, x + w);
        if (sx1 <= sx0) return;
        if (target != null) {
            int ty = offset + sy;
            if (ty >= target.getHeight()) return;
            target.setSpan(sx0 - x, ty, rgb, sx0 - px, sx1 - sx0);
            rowsWritten = Math.max(rowsWritten, ty + 1);
        } else if (intBuffer != null) {
            for (int sx = sx0; sx < sx1; sx++) {
                int i = sy * w + (sx - x);
                if (i < intBuffer.length) intBuffer[i] = 0xFF000000 | rgb[sx - px];
            }
        } else if (byteBuffer != null) {
            for (int sx = sx0; sx < sx1; sx++) {
                int i = bufferOffset + sy * w + (sx - x);
                if (i >= byteBuffer.length) continue;
                if (idx != null) {
                    byteBuffer[i] = idx[idxOff + sx - px];
                } else {
                    int p = rgb[sx - px];
                    byteBuffer[i] = (byte) ((((p >> 16) & 0xFF) * 30 + ((p >> 8) & 0xFF) * 59 + (p & 0xFF) * 11) / 100);
                }
            }
        }
    }

    public void imageComplete(int stat) {
        if (stat == IMAGEERROR) status |= ImageObserver.ERROR;
        if (stat == IMAGEABORTED) status |= ImageObserver.ABORT;
        bandDone = true;
    }
}
