/*
 * Converts an RGB Color to hue, saturation and luminance and back, so luminance can be changed
 * through setLum, which clamps it to 0-100, before toColor rebuilds the RGB value.
 */
package com.renririx.ooxml.dml;

import java.awt.Color;

/**
 * A colour in hue, saturation and luminance: hue in degrees (0-360), saturation and luminance in
 * percent (0-100), so that luminance modulations can be applied.
 */
public class StyleResolver {
	private float hue;
	private float saturation;
	private float luminance;

	public StyleResolver(float hue, float saturation, float luminance) {
		this.hue = hue;
		this.saturation = saturation;
		this.luminance = luminance;
	}

	public StyleResolver(Color color) {
		float r = color.getRed() / 255f;
		float g = color.getGreen() / 255f;
		float b = color.getBlue() / 255f;
		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		float l = (max + min) / 2;
		float h = 0;
		float s = 0;
		if (max != min) {
			float d = max - min;
			// The divisor depends on which half luminance is in; pure red (1,0,0) gives l 0.5, so
			// s = 1/(1+0) = 1, stored as 100.
			s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
			if (max == r)
				h = (g - b) / d + (g < b ? 6 : 0);
			else if (max == g)
				h = (b - r) / d + 2;
			else
				h = (r - g) / d + 4;
			h *= 60;
		}
		hue = h;
		saturation = s * 100;
		luminance = l * 100;
	}

	public float getLum() {
		return luminance;
	}

	public void setLum(float luminance) {
		this.luminance = Math.max(0, Math.min(100, luminance));
	}

	public Color toColor() {
		float s = saturation / 100;
		float l = luminance / 100;
		// Wraps any hue into 0-1, so -30 becomes 330, then 0.9167.
		float h = ((hue % 360) + 360) % 360 / 360;
		float r, g, b;
		if (s == 0) {
			r = g = b = l;
		} else {
			float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
			float p = 2 * l - q;
			r = hueToRgb(p, q, h + 1f / 3);
			g = hueToRgb(p, q, h);
			b = hueToRgb(p, q, h - 1f / 3);
		}
		// Clamping keeps float rounding from pushing a channel outside the 0-1 range that the
		// Color constructor accepts.
		return new Color(clamp(r), clamp(g), clamp(b));
	}

	private static float hueToRgb(float p, float q, float t) {
		// The offsets of plus or minus one third can push t up to a third outside 0-1, so one wrap
		// is enough.
		if (t < 0)
			t += 1;
		if (t > 1)
			t -= 1;
		if (t < 1f / 6)
			return p + (q - p) * 6 * t;
		if (t < 1f / 2)
			return q;
		if (t < 2f / 3)
			return p + (q - p) * (2f / 3 - t) * 6;
		return p;
	}

	private static float clamp(float v) {
		return Math.max(0, Math.min(1, v));
	}
}
