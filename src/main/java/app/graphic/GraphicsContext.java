// created for AnnotationEditor callers; owner: SHELL
package app.graphic;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import app.awt.PolygonExt;
import app.image.ImageView2;
import ji.render.RenderContext;

/**
 * The graphics annotations are drawn with: a Graphics of the page view (or of a print or render
 * target) with the state the annotation editor keeps beside it (clipping rules, an offset, XOR
 * colour, shapes to leave out). Nothing is drawn while painting is off.
 */
public class GraphicsContext {
    /**
     * May be null; each method that touches it first checks for null or for painting.
     */
    private final Graphics graphics;
    private final ImageView2 view;
    private final boolean painting;
    private final int renderMode;
    private boolean clipped = false;
    private boolean offset = false;
    private int offsetX = 0, offsetY = 0;
    private Color xorColor = null;
    private boolean smoothing = false;
    private PolygonExt[] exclusions = null;

    public GraphicsContext(Graphics graphics, ImageView2 view, boolean painting, int renderMode) {
        this.graphics = graphics;
        this.view = view;
        // painting is false whenever graphics is null, so the draw methods need no null check of
        // their own.
        this.painting = painting && graphics != null;
        this.renderMode = renderMode;
        if (graphics instanceof Graphics2D) {
            // Smoothing starts from the graphics' antialiasing hint; an unset hint counts as off.
            smoothing = ((Graphics2D) graphics).getRenderingHint(RenderingHints.KEY_ANTIALIASING) == RenderingHints.VALUE_ANTIALIAS_ON;
        }
    }

    public GraphicsContext(Graphics graphics, ImageView2 view, boolean painting, boolean scaled) {
        // scaled true gives render mode 1, and false gives 0.
        this(graphics, view, painting, scaled ? 1 : 0);
    }

    public GraphicsContext copy() {
        // create() gives a separate Graphics with the same state, so translating, clipping or
        // recolouring the copy leaves the original as it was; the exclusions array is shared, not
        // copied.
        GraphicsContext c = new GraphicsContext(graphics == null ? null : graphics.create(), view, painting, renderMode);
        c.clipped = clipped;
        // The created graphics already carries any offset translation, and copying the offset
        // fields lets setOffset on the copy undo it correctly.
        c.offset = offset;
        c.offsetX = offsetX;
        c.offsetY = offsetY;
        c.smoothing = smoothing;
        c.xorColor = xorColor;
        c.exclusions = exclusions;
        return c;
    }

    public Graphics getGraphics() { return graphics; }
    public Graphics getBaseGraphics() { return graphics; }
    public boolean canDraw() { return painting; }
    public boolean isPainting() { return painting; }
    public boolean isClosed() { return graphics == null; }
    public int getRenderMode() { return renderMode; }
    public boolean isRendering() { return graphics instanceof RenderContext; }
    public boolean isPrinting() { return graphics instanceof java.awt.PrintGraphics || graphics instanceof java.awt.print.PrinterGraphics; }
    /** Shapes are drawn on the graphics itself (not only measured). */
    public boolean isEmulated() { return painting; }
    public boolean isDirectDraw() { return !(graphics instanceof RenderContext); }

    /** True when the graphics mirrors x (a negative horizontal scale). */
    public boolean isMirror() {
        if (graphics instanceof Graphics2D) {
            AffineTransform t = ((Graphics2D) graphics).getTransform();
            // A negative x scale mirrors, and so does a transform whose shears share a sign: an
            // axis swap (shearX 1, shearY 1) gives a product of 1 and counts, while a 90-degree
            // rotation (shearX -1, shearY 1) gives -1 and does not.
            return t.getScaleX() < 0 || (t.getShearX() != 0 && t.getShearY() * t.getShearX() > 0);
        }
        return false;
    }

    /**
     * Only recorded; the graphics' clip is not changed.
     */
    public void setClipped(boolean b) { clipped = b; }
    public boolean isClipping() { return clipped; }

    /** With the offset on, everything drawn is moved by x, y. */
    public void setOffset(boolean on, int x, int y) {
        // Undoing the previous translation first keeps offsets from adding up: from (5, 5),
        // setOffset(true, 10, 0) translates by (-5, -5) and then (10, 0), a net (10, 0). Turning
        // the offset off only undoes it.
        if (offset && graphics != null) {
            graphics.translate(-offsetX, -offsetY);
        }
        offset = on;
        offsetX = x;
        offsetY = y;
        if (on && graphics != null) {
            graphics.translate(x, y);
        }
    }

    public boolean hasClip() { return graphics != null && graphics.getClip() != null; }
    public Rectangle getClipBounds() { return graphics == null ? null : graphics.getClipBounds(); }
    /**
     * A null rectangle removes the clip.
     */
    public void setClip(Rectangle r) { if (graphics != null) { if (r == null) graphics.setClip(null); else graphics.setClip(r.x, r.y, r.width, r.height); } }
    public void setClip(int x, int y, int w, int h) { if (graphics != null) graphics.setClip(x, y, w, h); }

    /**
     * A null colour keeps the current one.
     */
    public void setColor(Color c) { if (graphics != null && c != null) graphics.setColor(c); }
    public Color getColor() { return graphics == null ? null : graphics.getColor(); }
    /**
     * The XOR colour is kept so getXorColor can report it; setPaintMode clears it.
     */
    public void setXorMode(Color c) { xorColor = c; if (graphics != null) graphics.setXORMode(c); }
    public void setPaintMode() { xorColor = null; if (graphics != null) graphics.setPaintMode(); }
    public Color getXorColor() { return xorColor; }

    public boolean isSmoothing() { return smoothing; }

    public void setSmoothing(boolean b) {
        // The flag is set even when the graphics is not a Graphics2D and nothing else changes.
        smoothing = b;
        if (graphics instanceof Graphics2D) {
            ((Graphics2D) graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING, b ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        }
    }

    /** Shapes that fills leave out (other annotations that exclude this one's paint). */
    public void setExclusions(PolygonExt[] shapes) { exclusions = shapes; }

    /**
     * These draw nothing while painting is off.
     */
    public void drawLine(int x1, int y1, int x2, int y2) { if (painting) graphics.drawLine(x1, y1, x2, y2); }
    public void drawRect(int x, int y, int w, int h) { if (painting) graphics.drawRect(x, y, w, h); }
    public void fillRect(int x, int y, int w, int h) { if (painting) graphics.fillRect(x, y, w, h); }
    public void drawPolygon(PolygonExt p) { if (painting && p != null) graphics.drawPolygon(p); }
    public void drawPolyline(int[] xs, int[] ys, int n) { if (painting) graphics.drawPolyline(xs, ys, n); }

    public void fillPolygon(PolygonExt p) {
        if (!painting || p == null) return;
        // With exclusions and a Graphics2D, the polygon minus each excluded shape is filled as an
        // Area; otherwise the whole polygon is filled.
        if (exclusions != null && exclusions.length > 0 && graphics instanceof Graphics2D) {
            java.awt.geom.Area area = new java.awt.geom.Area(p);
            for (int i = 0; i < exclusions.length; i++) area.subtract(new java.awt.geom.Area(exclusions[i]));
            ((Graphics2D) graphics).fill(area);
        } else {
            graphics.fillPolygon(p);
        }
    }

    /**
     * The radius serves as both the arc width and the arc height.
     */
    public void fillRoundRect(Rectangle r, int radius) { if (painting) graphics.fillRoundRect(r.x, r.y, r.width, r.height, radius, radius); }

    /**
     * Syncs the toolkit's pending drawing; the graphics itself is not touched.
     */
    public void flush() { if (graphics != null) java.awt.Toolkit.getDefaultToolkit().sync(); }
}
