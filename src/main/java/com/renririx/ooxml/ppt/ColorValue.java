package com.renririx.ooxml.ppt;

import com.renririx.util.ByteUtils;

import java.awt.Color;

/**
 * ColorValue decodes a 4-byte packed rgb color value from a ppt file into
 * an immutable java.awt.Color object. When bit 3 of the fourth byte is set,
 * the first byte is an index into the color scheme of the presentation.
 */
public class ColorValue {
	protected Color color = new Color(255, 255, 255);

	/**
	 * Constructor. Decodes the packed rgb data, using the color scheme
	 * of the context for scheme colors.
	 */
	public ColorValue(int color, PresentationContext context) {
		
		byte[] byteData = ByteUtils.toBytes(color);
		int usage = 0;
		if ((byteData[3] & 0x01) != 0) {
			usage |= 0x01;
		}

		if ((byteData[3] & 0x02) != 0) {
			usage |= 0x02;
		}

		if ((byteData[3] & 0x04) != 0) {
			usage |= 0x04;
		}

		if ((byteData[3] & 0x08) != 0) {
			usage |= 0x08;
		}

		if ((byteData[3] & 0x10) != 0) {
			usage |= 0x10;
		}
		
		int invertRed = 0;
		int invertGreen = 0;
		int invertBlue = 0;
		
		// this block makes sure that negative java byte values especially
		// bytes with data in the high order bit are mapped to the intended color
		int red = byteData[0];
		if (red < 0) {
			red = 256 + red;
		}

		int green = byteData[1];
		if (green < 0) {
			green = 256 + green;
		}

		int blue = byteData[2];
		if (blue < 0) {
			blue = 256 + blue;
		}
		
		if ((usage & 0x08) != 0) {
			// the first byte is a color scheme index
			this.color = context.getColorScheme().getColor(red);
		} else {
			this.color = new Color(red, green, blue);
		}
	}

	/**
	 * Returns an immutable java.awt.Color object.
	 */
	public Color getColor() {
		return this.color;
	}
}
