package com.renririx.wmf;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;

import com.renririx.util.api.MultiFormatImageDecoder;

/**
 * A placeable Windows metafile. Its size is that of its bounding box in points.
 */
public class WmfImage {

	private final byte[] data;
	private final float width;
	private final float height;

	public WmfImage(byte[] data, float width, float height) {
		this.data = data;
		this.width = width;
		this.height = height;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	/**
	 * Plays the metafile onto g, whose y axis runs upwards, at its own size.
	 */
	public void render(Graphics2D g, Rectangle2D.Float bounds, MultiFormatImageDecoder decoder) throws Exception {
		new WmfRenderer(new ByteArrayInputStream(data), g, bounds).render(decoder, width, height);
	}
}
