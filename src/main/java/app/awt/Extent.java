package app.awt;

/** The width and height of an annotation's shape, in page units. */
public class Extent {
    public long width;
    public long height;

    public Extent(long width, long height) {
        this.width = width;
        this.height = height;
    }
}
