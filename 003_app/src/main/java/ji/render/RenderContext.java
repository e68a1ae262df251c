package ji.render;

/**
 * Graphics that draw a page into the viewer's own page buffer rather than onto a component: it
 * has no clip of its own to keep, and drawing on it is smoothed or not as asked.
 */
public abstract class RenderContext extends java.awt.Graphics2D {

    public abstract void setSmoothing(boolean smooth);
}
