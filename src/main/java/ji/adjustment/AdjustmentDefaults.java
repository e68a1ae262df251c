package ji.adjustment;

import java.awt.Point;

/**
 * The starting values of image adjustments.
 */
public class AdjustmentDefaults
{
    /** The point of a single adjustment whose coordinates are not given. */
    public static Point defaultPoint = new Point(0, 0);
}
