/*
 * Holds the placement of a page's annotations as plain fields, each with a getter and a setter,
 * and nothing here checks or converts the values.
 */
package app.annotate;

/** Where annotations lie on a page: its rotation, origin and size, and whether it is flipped. */
public class AnnotationInfo {
    /**
     * Every field starts at zero or false until it is set, so an unset page reads as unrotated and
     * unflipped, with its origin at 0,0 and no size.
     */
    private int rotation = 0;
    private long left = 0, top = 0;
    private int width = 0, height = 0;
    private boolean flipped = false;

    public int getRotation() { return rotation; }
    public void setRotation(int rotation) { this.rotation = rotation; }
    public long getLeft() { return left; }
    public void setLeft(long left) { this.left = left; }
    public long getTop() { return top; }
    public void setTop(long top) { this.top = top; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public boolean isFlipped() { return flipped; }
    public void setFlipped(boolean flipped) { this.flipped = flipped; }
}
