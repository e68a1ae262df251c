/*
 * Converts VML attribute text into Java values: colors, lengths in points, fractions scaled by
 * 255, and gradient stop lists. The gradient stops are built by combining the fraction parser and
 * the color parser. All methods are static and share only the fixed colorNames table.
 */
package com.renririx.ooxml.vml;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

import com.renririx.ooxml.color.ColorUtil;

public class VmlValues {
	/**
	 * Keys are lowercase because parseColor lowercases each token before the lookup; "none" gives
	 * white here, matching parseColor's early return.
	 */
	private static HashMap colorNames = new HashMap();
	static {
		colorNames.put("black", "#000000");
		colorNames.put("silver", "#C0C0C0");
		colorNames.put("gray", "#808080");
		colorNames.put("white", "#FFFFFF");
		colorNames.put("maroon", "#800000");
		colorNames.put("red", "#FF0000");
		colorNames.put("purple", "#800080");
		colorNames.put("fuchsia", "#FF00FF");
		colorNames.put("green", "#008000");
		colorNames.put("lime", "#00FF00");
		colorNames.put("olive", "#808000");
		colorNames.put("yellow", "#FFFF00");
		colorNames.put("navy", "#000080");
		colorNames.put("blue", "#0000FF");
		colorNames.put("teal", "#008080");
		colorNames.put("aqua", "#00FFFF");
		colorNames.put("none", "#FFFFFF");
	}

	public static Color parseColor(String colorstr, Color fillColor) {
		String colorstr2, operationName;
		Color color = Color.BLACK;

		if (colorstr.equals("none")) {
			return new Color(0xFF, 0xFF, 0xFF);
		}

		String[] colors = colorstr.split(" "); // split the aliases separated
												// with space
		for (int i = 0; i < colors.length; i++) {
			colorstr2 = colors[i].toLowerCase();
			if (colorstr2.charAt(0) == '#') {
				colorstr = colorstr2;
				break;
			}
			if (colorNames.containsKey(colorstr2)) {
				colorstr = (String) colorNames.get(colorstr2);
				break;
			}
		}

		if (fillColor != null) {
			// Only tried when a base color is given; the number between the parentheses, as in
			// "filldarken(128)", is passed to ColorUtil as an int.
			if (colorstr.startsWith("filldarken")) {
				operationName = colorstr
						.substring(colorstr.indexOf('(') + 1, colorstr.indexOf(')'));

				color = ColorUtil.darken(fillColor, Integer
						.parseInt(operationName));

				return color;
			}
			if (colorstr.startsWith("filllighten")) {
				operationName = colorstr
						.substring(colorstr.indexOf('(') + 1, colorstr.indexOf(')'));

				color = ColorUtil.lighten(fillColor, Integer.parseInt(operationName));

				return color;
			}
		}

		// The '#' is stripped before ColorUtil reads the hex digits, so "red" arrives there as
		// "FF0000".
		if (colorstr.charAt(0) == '#') {
			colorstr2 = "";
			color = ColorUtil.parseColor(colorstr.substring(1, colorstr
					.length()));
		} else {
			color = ColorUtil.parseColor(colorstr);
		}

		return color;
	}

	public static float parseLength(String length) {
		String value = null, units = null;
		// A unit counts if any of the five codes appears anywhere, and the last two characters are
		// then taken as the unit. For example "1in" gives 72, "2cm" gives 56.6928, "3px" gives
		// 2.25 and "10pt" gives 10.
		if ((length.indexOf("pt") != -1) || (length.indexOf("in") != -1)
				|| (length.indexOf("px") != -1) || (length.indexOf("cm") != -1)
				|| (length.indexOf("mm") != -1)) {
			try {
				value = length.substring(0, length.length() - 2);
				units = length.substring(length.length() - 2, length.length());
			} catch (Exception e) {
				return 0.0f;
			}

			if (units.equals("in")) {
				return Float.parseFloat(value) * 72;
			} else if (units.equals("px")) {
				return (float) (Float.parseFloat(value) * 0.75);
			} else if (units.equals("cm")) {
				return (float) (Float.parseFloat(value) * 28.3464);
			} else if (units.equals("mm")) {
				return (float) (Float.parseFloat(value) * 2.83464);

			} else {
				return Float.parseFloat(value);
			}
		} else {
			// A number without a unit is read as pixels, so "4" gives 3.0.
			return (float) (Float.parseFloat(length) * 0.75);
		}
	}

	public static ArrayList parseGradientStops(String stops) {
		ArrayList gradientStops = new ArrayList();
		double offset;
		Color color;

		// Expects entries such as "0 red;1 blue", each an offset and a color separated by one
		// space; that example gives offsets 0 and 255.
		String[] colorStops = stops.split(";");

		for (int i = 0; i < colorStops.length; i++) {
			String[] stop = colorStops[i].split(" ");

			offset = parseFraction(stop[0]);
			color = parseColor(stop[1], null);

			gradientStops.add(new ColorStop(offset, color));
		}

		return gradientStops;
	}

	public static double parseFraction(String val) {
		String l = "";
		double result = 0.0;

		// a trailing "f" marks a 16.16 fixed-point value
		if (val.indexOf("f") != -1) {
			// Any "f" in the text selects this branch, and the last character is then dropped;
			// "32768f" gives 0.5 before scaling.
			result = Double.parseDouble(val.substring(0, val.length() - 1)) / 65536;
		} else {
			result = Double.parseDouble(val);
		}

		return result * 0xFF;
	}
}
