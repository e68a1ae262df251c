package app.util;

import java.awt.Point;

/**
 * Utility methods for dealing with scale factor calculations.
 */
public class ScaleMath
{
	public static Point scalePoint(double px, double py, double xfactor, double yfactor)
	{
		// Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
		return new Point((int)Math.round(px * xfactor), (int)Math.round(py * yfactor));
	}

	/**
	 * Scales the value by the scale factor, rounding to the nearest integer.
	 */
	public static int scaleRound(double value, double scalefactor)
	{
		return (int)Math.round(value * scalefactor);
	}
}
