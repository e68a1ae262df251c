package lorvarix.filter.email.pageable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.util.Date;

import javax.swing.SizeRequirements;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * A page view that takes its width from the page format and applies the
 * scale of its view factory when painting and when mapping between model and
 * view coordinates.
 */
public class ScaledPageView extends PageableCellBase {

    /**
     * The flags relating to layout.
     */
    private LayoutState layoutState = new LayoutState();

    /**
     * The imageable x coordinate of the page, added to the minor axis offsets.
     */
    int originX = -1;

    /**
     * Dimensions from the last layout performed in setSize.
     */
    double lastWidth = 0;
    /**
     * Both start at 0, so the first positive size is never skipped as unchanged.
     */
    double lastHeight = 0;

    /**
     * Flag that ends the wait loop in setSize.
     */
    private boolean stopWaiting = false;

    /**
     * Timestamps for the timeout of the wait loop in setSize.
     */
    private long waitStart = 0, waitNow = 0;

    /**
     * Creates a new <code>ScaledPageView</code> instance.
     * 
     * @param elem The element associated with this view.
     */
    public ScaledPageView(Element elem) {
        super(elem);
    }

    /**
     * Method override, shifts the calculated offsets by the imageable x
     * coordinate of the page.
     * 
     * @param targetSpan The total span given to the view, which
     *            would be used to layout the children.
     * @param axis The axis to lay out along; either <code>View.X_AXIS</code>
     *            or <code>View.Y_AXIS</code>.
     * @param offsets The offsets from the origin of the view for each
     *            of the child views; this is a return value.
     * @param spans The span of each child view; this is a return value.
     */
    protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        // originX uses -1 as "not yet read". The imageable x is read once and kept, so a later
        // change of the page format is not picked up. Every offset is shifted, so with an
        // imageable x of 72 a child at 0 moves to 72.
        super.layoutMinorAxis(targetSpan, axis, offsets, spans);

        // adjust the calculated offsets to account for horizontal alignment
        if (originX == -1)
            originX = (int) ((PageFormatProvider) getViewFactory()).getPageFormat().getImageableX();

        // Iterates over the whole offsets array, not just the view count.
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] += originX;
        }
    }

    /**
     * Method override.
     * 
     * @param top The new top-inset value.
     * @param left The new left-inset value.
     * @param bottom The new bottom-inset value.
     * @param right The new right-inset value.
     */
    public void setInsets(short top, short left, short bottom, short right) {
        super.setInsets(top, left, bottom, right);
    }

    /**
     * Method override.
     * 
     * @param targetSpan The total span given to the view, which
     *            would be used to layout the children.
     * @param axis The axis to lay out along; either <code>View.X_AXIS</code>
     *            or <code>View.Y_AXIS</code>.
     * @param offsets The offsets from the origin of the view for each
     *            of the child views; this is a return value.
     * @param spans The span of each child view; this is a return value.
     */
    protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans) {
        super.layoutMajorAxis(targetSpan, axis, offsets, spans);
    }

    /**
     * Calculates the requirements along the minor axis, which all equal the
     * page width.
     * 
     * @param axis The axis to calculate the minor axis
     *            requirements along; either <code>View.X_AXIS</code> or
     *            <code>View.Y_AXIS</code>.
     * @param r An empty or reusable <code>SizeRequirements</code> object that
     *            should be used for returning the result.
     */
    protected SizeRequirements calculateMinorAxisRequirements(int axis, SizeRequirements r) {
        if (r == null) {
            r = new SizeRequirements();
        }

        // All three values are the full page width, not the imageable width. Without a page format
        // they are 0.
        r.alignment = 0.0f;

        int pageWidth = 0;
        PageFormat pf = ((PageFormatProvider) getViewFactory()).getPageFormat();
        if (pf != null)
            pageWidth = (int) pf.getWidth();

        r.preferred = pageWidth;
        r.minimum = pageWidth;
        r.maximum = pageWidth;

        return r;
    }

    /**
     * Sets whether the wait loop in <code>setSize</code> should stop.
     * 
     * @param stop <code>true</code> to end the loop.
     */
    public void setStopWaiting(boolean stop) {
        stopWaiting = stop;
    }

    /**
     * Lays out the view when layout is enabled; otherwise keeps setting the
     * size until stopped or timed out.
     * 
     * @param width The new width of the view.
     * @param height The new height of the view.
     */
    public void setSize(float width, float height) {
        // The call returns when the size is the last one. !(x > 0) also rejects NaN.
        if ((lastWidth == width && lastHeight == height) || !(width > 0) || !(height > 0)
                || width == Integer.MAX_VALUE || height == Integer.MAX_VALUE)
            return;

        // notifyAll needs this monitor to be held. Other callers block here while a layout or the
        // wait loop below runs.
        synchronized (layoutState) {
            if (layoutState.enabled) {
                lastWidth = width;
                lastHeight = height;
                layoutState.pending = true;
                layoutState.complete = false;
                // Both axes are invalidated first so that super.setSize really lays out again
                // instead of keeping the cached allocation.
                super.layoutChanged(View.X_AXIS);
                super.layoutChanged(View.Y_AXIS);
                super.setSize(width, height);
                layoutState.complete = true;
                // Wakes any thread waiting on layoutState once complete is true.
                layoutState.notifyAll();
            }
            else {
                // Keep setting the size until stopped or for at most two minutes.
                if (waitStart == 0)
                    waitStart = new Date().getTime();

                // The loop spins while holding the layoutState lock and repeats super.setSize
                // until stopWaiting is set or the time runs out.
                while (!stopWaiting && (waitNow - waitStart < 120000)) {
                    waitNow = new Date().getTime();
                    super.setSize(width, height);
                }
            }
        }
    }

    /**
     * @param axis The axis along which the layout has changed.
     */
    public void layoutChanged(int axis) {
        super.layoutChanged(axis);
    }

    /**
     * Method override. Paints the view scaled by the scale factor of the
     * view factory.
     * 
     * @param g The graphics context to paint this view to.
     * @param region The allocated region for this view.
     */
    public void paint(Graphics g, Shape region) {
        Graphics2D g2 = (Graphics2D) g;

        // Get the scale factor from the view context and scale using
        // transformation. (1=100%, .85=85%, 1.1=110%, etc.)
        AffineTransform restore = null;

        // A scale of 1 leaves the graphics untouched. Other values scale both axes equally.
        float g_scale = ((PageFormatProvider) getViewFactory()).getScale();
        if (g_scale != 1.0) { // scale
            AffineTransform scaling = new AffineTransform();
            scaling.scale(g_scale, g_scale);
            // The original transform is saved before scaling so it can be restored after painting,
            // leaving the scale out of later painting.
            restore = g2.getTransform();
            g2.transform(scaling);
        }

        super.paint(g, region);

        // Reset the transformation to its original state
        if (g_scale != 1.0F)
            g2.setTransform(restore);
    }

    /**
     * Method override. Scales the bounds returned by the superclass.
     * 
     * @param p0 The position of the first character.
     * @param b0 The <code>Position.Bias</code> of the first position.
     * @param p1 The position of the last character.
     * @param b1 The <code>Position.Bias</code> of the last position.
     * @param a The area of the view.
     */
    public Shape modelToView(int p0, Position.Bias b0, int p1, Position.Bias b1, Shape a)
            throws BadLocationException {
        Shape shape = super.modelToView(p0, b0, p1, b1, a);
        if (shape == null)
            return shape;
        float scale = ((PageFormatProvider) getViewFactory()).getScale();
        Rectangle r = shape.getBounds();
        // Values are rounded up, so x 10 at scale 0.85 gives 8.5 and then 9.
        r.x = (int) Math.ceil(r.x * scale);
        r.y = (int) Math.ceil(r.y * scale);
        r.width = (int) Math.ceil(r.width * scale);
        r.height = (int) Math.ceil(r.height * scale);
        return r;
    }

    /**
     * Method override. Scales the bounds returned by the superclass.
     * 
     * @param position The text model location to translate to a
     *            location within the view.
     * @param a The area of the view.
     * @param b The <code>Position.Bias</code> of the text position.
     */
    public Shape modelToView(int position, Shape a, Position.Bias b) throws BadLocationException {
        Shape shape = super.modelToView(position, a, b);
        if (shape == null)
            return shape;
        float scale = ((PageFormatProvider) getViewFactory()).getScale();
        Rectangle r = shape.getBounds();
        r.x = (int) Math.ceil(r.x * scale);
        r.y = (int) Math.ceil(r.y * scale);
        r.width = (int) Math.ceil(r.width * scale);
        r.height = (int) Math.ceil(r.height * scale);
        return r;
    }

    /**
     * Method override. Unscales the view location before passing it to the
     * superclass.
     * 
     * @param x The horizontal offset.
     * @param y The vertical offset.
     * @param allocation rectangle object that represents the view
     *            allocation
     * @param biasReturn Receives the bias of the returned position.
     */
    public int viewToModel(float x, float y, Shape allocation, Position.Bias[] biasReturn) {
        float scale = ((PageFormatProvider) getViewFactory()).getScale();
        // Coordinates are divided by the scale to undo the painting scale, so at 0.5 a point at x
        // 100 maps to 200.
        return super.viewToModel(x * (1 / scale), y * (1 / scale), allocation, biasReturn);
    }

    /**
     * Layout flags used by <code>setSize</code>.
     */
    private class LayoutState {

        /**
         * Whether <code>setSize</code> performs layout.
         */
        public boolean enabled;

        /**
         * Set once a layout has been started in <code>setSize</code>.
         */
        public boolean pending;

        /**
         * Whether the last layout in <code>setSize</code> has completed.
         */
        public boolean complete;

        /** The owning view. */
        @SuppressWarnings("unused")
        private final ScaledPageView owner;

        /**
         * Initialization logic for this structure.
         */
        private LayoutState() {
            this.owner = ScaledPageView.this;
            pending = false;
            enabled = true;
        }
    }
}
