package app.util;

import java.awt.Color;

/**
 * Shared colors and helpers for components.
 */
public abstract class Theme
{
	//////////////////////////////////////////////////////////////////////////////////////////
	// 																CLASS DATA																				// 
	//////////////////////////////////////////////////////////////////////////////////////////
	protected static ColorScheme2 styles =
		new ColorScheme2();

	/**
	 * Static, so one instance is shared by every subclass.
	 */
	protected static ColorScheme3 defaultRenderer =
		new ColorScheme();

	//////////////////////////////////////////////////////////////////////////////////////////
	// 																SHARED COLORS																// 
	//////////////////////////////////////////////////////////////////////////////////////////
	private static final Color TOOLTIP_BACKGROUND = new Color(255, 255, 198);

	// Suppress default constructor for noninstantiability//
	protected Theme()
	{
	}

	public static Color getTooltipBackground()
	{
		return TOOLTIP_BACKGROUND;
	}

	public static ColorScheme2 getStyles()
	{
		return styles;
	}

	/**
	 * Returns true if the specified RGB color is light, judged by its weighted luminance.
	 */
	public static boolean isLightColor(Color color)
	{
		// Weighted sum in the range 0 to 255. Pure red is about 76, so it counts as dark. Gray 128
		// is exactly 128, which is not above the threshold, so it is dark too.
		double luminance = color.getRed() * .299 + color.getGreen() * .587 + color.getBlue() * .114;
		return luminance > 128;
	}

	/**
	 * Pads out the provided string with the specified character on the
	 * left until the string is the correctly padded out to the number
	 * of desired characters.
	 */
	public static String padLeft(String s, int amount, char ch)
	{
		if (s == null)
			throw new NullPointerException();

		// A string already at or over amount is returned as is and never truncated.
		if (s.length() >= amount)
			return s;

		// padLeft("7", 3, '0') gives "007".
		StringBuffer buffer = new StringBuffer(amount);
		for (int i = s.length(); i < amount; i++)
			buffer.append(ch);

		buffer.append(s);
		return buffer.toString();
	}	
}
