package com.renririx.util.images;

import java.io.InputStream;

/**
 * An image of 24-bit pixels that can be handed on as an encoded stream.
 */
public interface RasterImage {
	int getWidth();

	int getHeight();

	void setSize(int width, int height);

	/** The pixel as 0xRRGGBB. */
	int getPixel(int x, int y);

	/** The colour components are given in the order blue, green, red, as a bitmap stores them. */
	void setPixel(int x, int y, int blue, int green, int red);

	InputStream toInputStream();
}
