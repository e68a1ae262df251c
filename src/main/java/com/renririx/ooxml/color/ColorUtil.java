/*
 * Turns color strings into java.awt.Color values and back, and derives related colors. parseColor
 * returns black for null, "auto" or anything it cannot read; a string made only of hex digits is
 * read as 6 or 3 digit RGB, and any other string is looked up first in a small case-insensitive
 * name table and then as a public static field of java.awt.Color. The remaining helpers write
 * colors as hex, move channels by a fixed amount, blend toward white or black by a fraction, and
 * build linear gradients.
 */
package com.renririx.ooxml.color;

import com.renririx.util.ByteUtils;

import java.awt.Color;
import java.util.ArrayList;

public class ColorUtil {
	/**
	 * The hex test runs before the name lookup, so a name made only of hex letters, such as "bad",
	 * is read as the 3-digit color (187, 170, 221). Hex strings of other lengths, such as "ff00",
	 * give black.
	 */
	public static Color parseColor(String string) {
		if (string == null) {
			return new Color(0, 0, 0);
		}
		try {
			if (string.equals("auto")) {
				return new Color(0, 0, 0);
			} else if (isHex(string)) {
				if (string.length() == 6) {
					return parseHex6(string);
				} else if (string.length() == 3) {
					return parseHex3(string);
				}
				return new Color(0, 0, 0);

			} else {
				return parseNamed(string);
			}
		} catch (Exception e) {
			return new Color(0, 0, 0);
		}
	}

	/**
	 * Case-insensitive through lowercasing; an empty string passes and is then turned into black
	 * by its length of 0.
	 */
	private static boolean isHex(String c) {
		String lowrcase = c.toLowerCase();
		char ch;
		int i = 0;
		while (i < lowrcase.length()) {
			ch = lowrcase.charAt(i);
			if (!(('0' <= ch && ch <= '9') || ('a' <= ch && ch <= 'f'))) {
				return false;
			}
			i++;
		}
		return true;
	}

	/**
	 * Each pair of digits is one channel, so "FF8000" gives (255, 128, 0).
	 */
	private static Color parseHex6(String tripple) {
		String tmp = null;
		int i = 0;
		int j = 0;
		int k = 0;
		try {
			tmp = tripple.substring(0, 2);
			i = Integer.valueOf(tmp, 16).intValue();
			tmp = tripple.substring(2, 4);
			j = Integer.valueOf(tmp, 16).intValue();
			tmp = tripple.substring(4, 6);
			k = Integer.valueOf(tmp, 16).intValue();
			return new Color(i, j, k);
		} catch (Exception e) {
			return new Color(0, 0, 0);
		}
	}

	private static Color parseHex3(String tripple) {
		String tmp = null;
		int i = 0;
		int j = 0;
		int k = 0;
		try {
			tmp = tripple.substring(0, 1);
			// Each digit is multiplied by 17, so "f80" gives (255, 136, 0).
			i = Integer.valueOf(tmp, 16).intValue() * 17;
			tmp = tripple.substring(1, 2);
			j = Integer.valueOf(tmp, 16).intValue() * 17;
			tmp = tripple.substring(2, 3);
			k = Integer.valueOf(tmp, 16).intValue() * 17;
			return new Color(i, j, k);
		} catch (Exception e) {
			return new Color(0, 0, 0);
		}
	}

	private static Color parseNamed(String n) {
		try {
			if (n.equalsIgnoreCase("darkYellow"))
				return new Color(134, 131, 0);
			if (n.equalsIgnoreCase("darkBlue"))
				return new Color(0, 0, 128);
			if (n.equalsIgnoreCase("darkCyan"))
				return new Color(0, 139, 139);
			if (n.equalsIgnoreCase("darkGreen"))
				return new Color(0, 128, 0);
			if (n.equalsIgnoreCase("darkMagenta"))
				return new Color(139, 0, 139);
			if (n.equalsIgnoreCase("darkRed"))
				return new Color(128, 0, 0);
			if (n.equalsIgnoreCase("silver"))
				return new Color(192, 192, 192);
			if (n.equalsIgnoreCase("maroon"))
				return new Color(128, 0, 0);
			if (n.equalsIgnoreCase("purple"))
				return new Color(128, 0, 128);
			if (n.equalsIgnoreCase("fuchsia"))
				return new Color(255, 0, 255);
			if (n.equalsIgnoreCase("lime"))
				return new Color(0, 255, 0);
			if (n.equalsIgnoreCase("olive"))
				return new Color(128, 128, 0);
			if (n.equalsIgnoreCase("navy"))
				return new Color(0, 0, 128);
			if (n.equalsIgnoreCase("teal"))
				return new Color(0, 128, 128);
			if (n.equalsIgnoreCase("aqua"))
				return new Color(0, 255, 255);
			if (n.equalsIgnoreCase("black"))
				return new Color(0, 0, 0);
			if (n.equalsIgnoreCase("BLACK"))
				return new Color(0, 0, 0);

			// This lookup needs the exact field name, so "red" and "RED" are found but "Red" is
			// not found and gives black.
			return (Color) Class.forName("java.awt.Color").getField(n).get(null);
		} catch (NoSuchFieldException e) {
		} catch (Exception e) {
		}
		return new Color(0, 0, 0);
	}

	/**
	 * Adding 256 gives a three-digit hex value whose leading 1 is dropped, which keeps two
	 * lowercase digits per channel: a red of 10 becomes 266, "10a" and then "0a".
	 */
	public static String toHex(Color cr) {
		if (cr == null) {
			return "000000";
		}
		String hex = "";
		hex += Integer.toHexString(256 + cr.getRed()).substring(1);
		hex += Integer.toHexString(256 + cr.getGreen()).substring(1);
		hex += Integer.toHexString(256 + cr.getBlue()).substring(1);
		return hex;
	}

	public static String intToString(int value) {
		String temp = "";
		byte m[] = ByteUtils.toBytes(value);
		try {
			temp = ByteUtils.toHexString(m);
			return temp;
		} catch (Exception e) {
			// Returns an empty string if the hex conversion throws.
			return temp;
		}
	}

	/**
	 * Subtracts k from each channel and clamps at 0 only, so k is expected to be non-negative; the
	 * Color constructor rejects channels above 255.
	 */
	public static Color darken(Color cr, int k) {
		int red = cr.getRed() - k;
		if (red < 0)
			red = 0;
		int gren = cr.getGreen() - k;
		if (gren < 0)
			gren = 0;
		int blu = cr.getBlue() - k;
		if (blu < 0)
			blu = 0;
		return new Color(red, gren, blu);
	}

	/**
	 * Adds k to each channel and clamps at 255 only, so k is expected to be non-negative; the
	 * Color constructor rejects channels below 0.
	 */
	public static Color lighten(Color cr, int k) {
		int red = cr.getRed() + k;
		if (red > 255)
			red = 255;
		int gren = cr.getGreen() + k;
		if (gren > 255)
			gren = 255;
		int blu = cr.getBlue() + k;
		if (blu > 255)
			blu = 255;
		return new Color(red, gren, blu);
	}

	/**
	 * Blends toward white by fraction f and truncates; f outside 0 to 1 returns the input. With
	 * (100, 0, 0) and f = 0.5, red is 50 + 127.5 = 177 and green is 127.
	 */
	public static Color tint(Color cr, float f) {
		if (f < 0 || 1 < f) {
			return cr;
		}
		int red = (int) (cr.getRed() * (1d - f) + 255d * f);
		int gren = (int) (cr.getGreen() * (1d - f) + 255d * f);
		int blu = (int) (cr.getBlue() * (1d - f) + 255d * f);
		return new Color(red, gren, blu);
	}

	/**
	 * Scales each channel toward black by 1 - f and truncates; f outside 0 to 1 returns the input.
	 * With (200, 100, 50) and f = 0.25, the result is (150, 75, 37).
	 */
	public static Color shade(Color cr, float f) {
		if (f < 0 || 1 < f) {
			return cr;
		}
		int red = (int) (cr.getRed() * (1d - f));
		int gren = (int) (cr.getGreen() * (1d - f));
		int blu = (int) (cr.getBlue() * (1d - f));
		return new Color(red, gren, blu);
	}

	/**
	 * Fewer than 2 steps gives a list holding only from; otherwise there are steps colors evenly
	 * spaced from from to to, with both ends included and values truncated. Black to (255, 0, 0)
	 * in 3 steps has a red delta of 127.5, which gives reds 0, 127 and 255.
	 */
	public static ArrayList gradient(Color from, Color to, int steps) {
		ArrayList res = new ArrayList();
		if (steps < 2) {
			res.add(from);
			return res;
		}
		float deltared = (to.getRed() - from.getRed()) / (float) (steps - 1);
		float deltagreen = (to.getGreen() - from.getGreen()) / (float) (steps - 1);
		float deltablue = (to.getBlue() - from.getBlue()) / (float) (steps - 1);
		for (int i = 0; i < steps; i++) {
			float fr = from.getRed() + i * deltared;
			float fb = from.getBlue() + i * deltablue;
			float fg = from.getGreen() + i * deltagreen;
			res.add(new Color((int) fr, (int) fg, (int) fb));
		}
		return res;
	}
}
