/*
 * Decodes image streams for a multi-format decoding interface by turning the MIME type into a file
 * extension and handing the stream to a shared ImageConverter, which also receives the log
 * messages. getBufferedImage builds on decodeImage and can then cut the result down using a crop
 * rectangle whose values are fractions of the image size. release passes cleanup on to the
 * converter.
 */
package ji.filter.office;

import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.MultiFormatImageDecoderFailedException;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import html.filter.ImageConverter;

public class OfficeImageDecoder implements MultiFormatImageDecoder {
	private ImageConverter convertor;
	
	public OfficeImageDecoder(ImageConverter convertor) {
		this.convertor = convertor;
	}
	
	/**
	 * Synchronized, so calls into the shared converter run one at a time per decoder. A null
	 * stream returns null without logging. A null or unrecognised MIME type keeps the default
	 * extension "dat". Any exception from decoding is replaced by a new
	 * MultiFormatImageDecoderFailedException that does not carry the original.
	 */
	public synchronized BufferedImage decodeImage(InputStream inputStream, int type,
			String mimeType) throws MultiFormatImageDecoderFailedException {
		if(inputStream == null)
			return null;
		
		String extension = "dat";
		
		if (mimeType != null) {
			if ("image/tiff".equals(mimeType))
				extension = "tif";
			else if ("image/bmp".equals(mimeType))
				extension = "bmp";
			else if ("image/png".equals(mimeType))
				extension = "png";
			else if ("image/jpeg".equals(mimeType))
				extension = "jpg";
			else if ("image/gif".equals(mimeType))
				extension = "gif";
			else
				convertor.log("Image mime type not recognised");
		}
		
		convertor.log("requested image=" + type + ", type=" + mimeType);
		try {
			return convertor.decode(inputStream, type, extension);
		}catch(Exception ex) {
			throw new MultiFormatImageDecoderFailedException();
		}
	}

	public BufferedImage getBufferedImage(InputStream inputStream, int type,
			String mimeType, Rectangle2D.Float cropRect)
			throws MultiFormatImageDecoderFailedException, IOException {
		BufferedImage bufferedImage = decodeImage(inputStream, type, mimeType);
	
		if(bufferedImage == null || cropRect == null)
			return bufferedImage;
		
		// An all-zero rectangle means no cropping, and the decoded image is returned whole.
		if(cropRect.height != 0 || cropRect.width != 0 || cropRect.x != 0 || cropRect.y != 0)
		{
			convertor.log("Buffered image with cropped rectangle requested, crop=" + cropRect);
			
			// crop values are fractions of the image size
			int cropX = (int)(cropRect.getX() * bufferedImage.getWidth());
			int cropY = (int)(cropRect.getY() * bufferedImage.getHeight());
			// width and height act as the fractions trimmed from the right and bottom edges. For
			// example, with an image 200 wide, x=0.1 and width=0.2 give cropX=20 and
			// cropWidth=200*0.7=140, so the kept span ends at 160 and the last 40 pixels are
			// dropped.
			int cropWidth = (int)(bufferedImage.getWidth() * (1-cropRect.width -cropRect.x));
			int cropHeight = (int)(bufferedImage.getHeight() * (1-cropRect.height-cropRect.y));
			
			Rectangle imageSourceRect = 
				new Rectangle(cropX, cropY, 
							  cropWidth, cropHeight);
	
			Rectangle imageBoundryRect = 
				new Rectangle(bufferedImage.getWidth(), bufferedImage.getHeight());		
			
			// Intersecting with the image bounds keeps the sub-image request inside the image when
			// fractions round or overshoot.
			Rectangle subImageRect = 
				imageSourceRect.intersection(imageBoundryRect);
			
			bufferedImage = 
				bufferedImage.getSubimage(subImageRect.x, subImageRect.y, subImageRect.width, subImageRect.height);
		}
		return bufferedImage;
	}
	
	public void release() {
		
		if(convertor != null)
			convertor.release();

	}

}
