package com.renririx.ooxml.dml.chart;

import java.awt.Color;

/**
 * A color of a chart style palette: a theme color (by name, with its default value) taken as
 * it is (mode 0), lightened towards white (mode 1) or darkened towards black (mode 2) by the
 * given percentage.
 */
public class PaletteColor {
	private final double percent;
	private final int mode;
	private final String schemeName;
	private final Color baseColor;

	public PaletteColor(double percent, int mode, String schemeName, Color baseColor) {
		this.percent = percent;
		this.mode = mode;
		this.schemeName = schemeName;
		this.baseColor = baseColor;
	}

	public Color getColor() {
		if (mode == 1)
			return new Color(tint(baseColor.getRed()), tint(baseColor.getGreen()), tint(baseColor.getBlue()));
		if (mode == 2)
			return new Color(shade(baseColor.getRed()), shade(baseColor.getGreen()), shade(baseColor.getBlue()));
		return baseColor;
	}

	private int tint(int c) {
		return (int) Math.round(c + (255 - c) * percent / 100.0);
	}

	private int shade(int c) {
		return (int) Math.round(c * (100.0 - percent) / 100.0);
	}
}
