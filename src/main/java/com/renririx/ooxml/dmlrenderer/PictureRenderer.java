package com.renririx.ooxml.dmlrenderer;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.common.ImageSource;
import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.wmf.WmfImage;
import com.renririx.wmf.WmfReader;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;

/**
 * Draws a picture into its bounds: raster images through the context's image decoder, Windows and
 * enhanced metafiles through their renderers. Returns 0 when drawn and 4 when the picture could
 * not be read.
 */
public class PictureRenderer {
	private final ImageSource image;
	private final Rectangle2D.Float bounds;
	private final Rectangle2D.Float clip;

	public PictureRenderer(ImageSource image, Rectangle2D.Float bounds, Rectangle2D.Float clip, ConversionContext context) {
		this.image = image;
		this.bounds = bounds;
		this.clip = clip;
	}

	/** The MIME type of the image type codes of ImageSource.getLength(). */
	private static String mimeType(int type) {
		switch (type) {
		case 3:
		case 4:
			return "image/tiff";
		case 5:
			return "image/bmp";
		case 6:
			return "image/png";
		case 7:
		case 8:
			return "image/jpeg";
		case 9:
			return "image/gif";
		default:
			return null;
		}
	}

	public int render(Graphics2D g, ConversionContext context) {
		if (image == null || bounds == null || bounds.width <= 0 || bounds.height <= 0)
			return 4;
		InputStream in = image.openStream();
		if (in == null)
			return 4;
		Composite savedComposite = g.getComposite();
		// the source index holds the transparency in percent
		if (image.getSourceIndex() > 0 && image.getSourceIndex() <= 100)
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f - image.getSourceIndex() / 100f));
		try {
			int type = image.getLength();
			MultiFormatImageDecoder decoder = context.getImageDecoder();
			if (type == 1) {
				EmfImageRenderer emf = new EmfImageRenderer(in, decoder, context.getCache());
				AffineTransform saved = g.getTransform();
				g.translate(bounds.x, bounds.y);
				int result = emf.paint(g, bounds.height, bounds.width);
				g.setTransform(saved);
				return result;
			}
			if (type == 2) {
				WmfImage wmf = WmfReader.parse(in.readAllBytes());
				AffineTransform saved = g.getTransform();
				// the metafile is played with y upwards, at its own size scaled onto the bounds
				g.translate(bounds.x, bounds.y + bounds.height);
				g.scale(1, -1);
				g.scale(bounds.width / wmf.getWidth(), bounds.height / wmf.getHeight());
				wmf.render(g, new Rectangle2D.Float(0, 0, bounds.width, bounds.height), decoder);
				g.setTransform(saved);
				return 0;
			}
			String mime = mimeType(type);
			if (mime == null || decoder == null)
				return 4;
			BufferedImage picture = decoder.getBufferedImage(in, image.assignId(ConversionContext.getInstanceCount()), mime, clip);
			if (picture == null)
				return 4;
			g.drawImage(picture, Math.round(bounds.x), Math.round(bounds.y), Math.round(bounds.width), Math.round(bounds.height), null);
			return 0;
		} catch (Exception e) {
			if (context.getCache() != null)
				context.getCache().log(1, "Picture could not be drawn: " + e);
			return 4;
		} finally {
			g.setComposite(savedComposite);
			image.close();
		}
	}
}
