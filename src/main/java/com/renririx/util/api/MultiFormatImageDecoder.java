package com.renririx.util.api;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the pictures embedded in a document, given their MIME type.
 */
public interface MultiFormatImageDecoder {
	BufferedImage decodeImage(InputStream inputStream, int type, String mimeType) throws MultiFormatImageDecoderFailedException;

	BufferedImage getBufferedImage(InputStream inputStream, int type, String mimeType, Rectangle2D.Float cropRect)
			throws MultiFormatImageDecoderFailedException, IOException;
}
