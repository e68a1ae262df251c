package app.decode;

/** The position of a line of text on its page (x as width, y as height), in page units. */
public class PageSize {

    private final double width;
    private final double height;

    public PageSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
