package app.awt;

/**
 * A pair of values across and down: the resolution of a page in dots per inch, or its physical
 * size in inches.
 */
public class Resolution
{
    private final double horizontal;
    private final double vertical;

    public Resolution(double horizontal, double vertical)
    {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    public double getHorizontal()
    {
        return horizontal;
    }

    public double getVertical()
    {
        return vertical;
    }
}
