package ji.render;

/**
 * Graphics that draw a page into the viewer's own page buffer rather than onto a component: it
 * has no clip of its own to keep, and drawing on it is smoothed or not as asked.
 */
public abstract class RenderContext extends java.awt.Graphics2D {

    public abstract void setSmoothing(boolean smooth);

    /**
     * A buffer to draw a page of the given pixel height in bands: width pixels wide, with as many
     * rows as memoryLimit bytes hold for the given number of copies of it at 4 bytes a pixel, but
     * no fewer than minUnits page units (minUnits * scale pixels) and no more than the page.
     */
    public static java.awt.image.BufferedImage createBandImage(int memoryLimit, int height, int minUnits, int width,
                                                               double scale, int imageType, int copies) {
        long rowBytes = (long) Math.max(width, 1) * 4 * Math.max(copies, 1);
        long rows = Math.max(memoryLimit / rowBytes, (long) Math.ceil(minUnits * scale));
        return new java.awt.image.BufferedImage(Math.max(width, 1), (int) Math.max(1, Math.min(rows, height)), imageType);
    }
}
