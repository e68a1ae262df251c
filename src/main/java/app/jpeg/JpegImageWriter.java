package app.jpeg;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

import app.awt.AwtUtil;
import app.awt.ItemList;
import app.image.ImageHelper;
import app.image.PageImage;
import app.io.DelegatingOutputStream;
import app.io.DocumentSource;
import app.util.AppUtil;
import app.util.ImageContext;
import ji.encode.EncodeParams;
import ji.render.PixelSource;
import ji.v1event.ActivationListener;
import ji.v1event.Event;

import valritor.logging.jiLogManager;

/**
 * Class JpegImageWriter
 */
public class JpegImageWriter {

	/**
	 * Method isTraceEnabled
	 * 
	 * @return true when tracing is enabled
	 */
	private static final boolean isTraceEnabled() {
		return (jiLogManager.isTrace(jiLogManager.TRACE_BURN) || jiLogManager.isTrace(jiLogManager.TRACE_FILTER));
	} // end isTraceEnabled()

	/**
	 * Method writeImage
	 * 
	 * @param image
	 * @param output
	 * @param comp
	 * @param basePath
	 * @param defQuality
	 * @param bandSizeKBytes
	 * @param al
	 * @param progressText
	 * @param info
	 * @param sizes
	 * @param bitDepth
	 * @param encodeParams
	 * @param pageImage
	 * @throws Exception
	 */
	public static final void writeImage(Image image,
			DocumentSource output,
			Component comp,
			String basePath,
			Float defQuality,
			int bandSizeKBytes,
			ActivationListener al,
			String progressText,
			String info,
			ItemList sizes,
			int bitDepth,
			EncodeParams encodeParams,
			PageImage pageImage) throws Exception {

		// The caller's encodeParams is changed in place: bitDepth takes the requested depth,
		// colorDepth is always set to 24, and the branch choice below reads bitDepth back from it.
		encodeParams.bitDepth = bitDepth;
		encodeParams.colorDepth = 24;

		int width = pageImage.getWidth();
		int height = pageImage.getHeight();

		// Stream header is width then height, followed by band records of (rows, byte length, JPEG
		// bytes) and a closing 0.
		output.writeInt(width);
		output.writeInt(height);

		if (isTraceEnabled()) {
			jiLogManager.logText(basePath, "TIFF writer: Band size = " + bandSizeKBytes);
		}

		// A band size of zero or less encodes the whole page as one band record.
		if (bandSizeKBytes <= 0) { // single band JPEG
			AwtUtil.waitForImage(comp, image);
			encodeJpegBand(output,
					comp,
					basePath,
					image,
					defQuality,
					sizes,
					width,
					height);
		} else { // multiple compressing bands

			// bandSizeKBytes is compared directly with the row count, so it caps band height in
			// rows. The read cap below then limits each band to 512 KB of 4-byte pixels: with
			// width 2048, 524288 / 8192 = 64 rows, raised to at least 10 and cut to height. A
			// width of 0 divides by zero there.
			int bandHeight = Math.min(bandSizeKBytes, height);

			int remainingRows = height;
			int startRow = 0;
			int percentChangeTrigger = 10;
			int percentDone = 0;

			reportProgress(comp, al, progressText, percentDone);

			// Max data area size to read at a time is 512 Kbytes = 512 * 1024
			int maxLines = (512 * 1024) / (4 * width);

			// Read the smaller of bandHeight and maxLines
			maxLines = Math.min(bandHeight, maxLines);

			// Always 10 lines or more
			maxLines = Math.max(maxLines, 10);

			// Cut height to full document height if bigger
			maxLines = Math.min(maxLines, height);

			int bandWidth = width;
			int pixSize = 1;
			int[] readCandidateBuffer = null; // Candidate buffer for optimized reading
			byte[] bandValues = null; // Byte buffer for band reads

			ImageProducer ip = image.getSource();

			// The direct PixelSource read is used only for 24-bit output. The source is opened on
			// the first band and closed once after the loop.
			boolean readOptimized = (encodeParams.bitDepth == 24) && (ip instanceof PixelSource);
			PixelSource ps = null;

			ImageHelper ih;

			// Progress with the info text is reported for the first band only
			boolean makeProgress = true;

			try {
			while (remainingRows > 0) {
				MemoryImageSource mis;

				if (encodeParams.bitDepth == 24) {
					if (readOptimized) { // Pixel source images

						if (makeProgress && al != null && info != null) {
							reportProgress(comp, al, info, percentDone);
						} // end if

						long readTime = System.currentTimeMillis();

						// Cast source
						if (ps == null) {
							ps = (PixelSource) ip;
							ps.open();
						} // end if

						// Read optimized
						if (bandValues == null) {
							// Buffers are allocated once, sized for the first band's row count,
							// and reused for every later band. readRegion fills 4 bytes per pixel.
							bandValues = new byte[bandWidth * maxLines * pixSize * 4];
						} // end if

						ps.readRegion(0, startRow, bandWidth, maxLines, bandValues);

						// Convert the bytes to pixels anyway
						if (readCandidateBuffer == null) {
							readCandidateBuffer = new int[bandWidth * maxLines * pixSize];
						} // end if

						// Byte 0 of each 4-byte pixel is dropped and alpha is forced opaque, so
						// bytes (x, 0x12, 0x34, 0x56) become 0xFF123456.
						for (int i = 0; i < readCandidateBuffer.length; i++) {
							int i4 = i * 4;
							int a = 0xff;
							int r = (int) (bandValues[i4 + 1]) & 0xff;
							int g = (int) (bandValues[i4 + 2]) & 0xff;
							int b = (int) (bandValues[i4 + 3]) & 0xff;
							readCandidateBuffer[i] = (a << 24)
									| (r << 16)
									| (g << 8)
									| b;
						} // end for

						mis = new MemoryImageSource(bandWidth, //imageWidth, 
								maxLines, //imageHeight, 
								ColorModel.getRGBdefault(), readCandidateBuffer, 0, //srcBase, 
								bandWidth //imageWidth
								);
					} else { // standard java.awt.Image

						if (readCandidateBuffer == null) {
							readCandidateBuffer = new int[bandWidth * maxLines * pixSize];
						} // end if

						AwtUtil.waitForImage(comp, image);

						ih = new ImageHelper(basePath,
								comp,
								al,
								ip,
								0,
								startRow,
								bandWidth,
								maxLines,
								0, // use ColorModel RGB defaults
								readCandidateBuffer);
						ih.run();
						ih.release();
						ih = null;

						mis = new MemoryImageSource(bandWidth, //imageWidth, 
								maxLines, //imageHeight, 
								ColorModel.getRGBdefault(), readCandidateBuffer, 0, //srcBase, 
								bandWidth //imageWidth
								);
					} // end if
				} else if (encodeParams.bitDepth == 8) {
					// READ -> encode 8 bits/sample
					if (bandValues == null) {
						bandValues = new byte[1 * bandWidth * maxLines];
					} // end if

					ih = new ImageHelper(basePath,
							al,
							ip,
							0,
							startRow,
							bandWidth,
							maxLines,
							0, // use ColorModel RGB defaults
							bandValues,
							0);
					ih.run();

					// Palette obtained by the helper
					int[] resPal = ih.getPalette();

					// Imagehelper obtained new palette for these values
					if (resPal != null) {
						// Each palette entry is packed 0xRRGGBB, so 0x00FF8000 splits into red
						// 0xFF, green 0x80, blue 0x00. The 8-bit IndexColorModel then maps the
						// index bytes in bandValues.
						byte[] palR = new byte[resPal.length];
						byte[] palG = new byte[resPal.length];
						byte[] palB = new byte[resPal.length];

						for (int i = 0; i < resPal.length; i++) {
							palR[i] = (byte) ((resPal[i] >> 16) & 0xFF);
							palG[i] = (byte) ((resPal[i] >> 8) & 0xFF);
							palB[i] = (byte) (resPal[i] & 0xFF);
						} // end for

						IndexColorModel icm = new IndexColorModel(8, resPal.length, palR, palG, palB);
						mis = new MemoryImageSource(bandWidth, //imageWidth, 
								maxLines, //imageHeight, 
								icm, bandValues, 0, //offset 
								bandWidth //scanSize 
								);
					} else { // no palette obtained

						// Without a palette the band is read again as packed ints and shown with
						// the color model fillPixels returns, not the RGB default.
						if (readCandidateBuffer == null) {
							readCandidateBuffer = new int[bandWidth * maxLines * pixSize];
						} // end if

						ImageContext eic = ImageHelper.createContext(image, basePath);

						ColorModel packCM = ImageHelper.fillPixels(basePath,
								image,
								eic,
								0, //fromX
								startRow, //fromY
								bandWidth, //w
								maxLines, //h
								bandWidth,
								readCandidateBuffer);

						ImageHelper.releaseContext(image, eic);

						mis = new MemoryImageSource(bandWidth, //imageWidth, 
								maxLines, //imageHeight, 
								packCM,
								readCandidateBuffer, 0, //srcBase, 
								bandWidth //imageWidth
								);
					} // end if no palette obtained

					// finish() runs for both palette outcomes, after the palette has been read.
					ih.release();
					ih = null;
				} else if (encodeParams.bitDepth == 1) {
					// READ -> encode 1 bit/sample through packed pixels
					if (readCandidateBuffer == null) {
						readCandidateBuffer = new int[bandWidth * maxLines * pixSize];
					} // end if

					ImageContext eic = ImageHelper.createContext(image, basePath);

					ColorModel packCM = ImageHelper.fillPixels(basePath,
							image,
							eic,
							0, //fromX
							startRow, //fromY
							bandWidth, //w
							maxLines, //h
							bandWidth,
							readCandidateBuffer);

					ImageHelper.releaseContext(image, eic);

					mis = new MemoryImageSource(bandWidth, //imageWidth, 
							maxLines, //imageHeight, 
							packCM, readCandidateBuffer, 0, //srcBase, 
							bandWidth //imageWidth
							);
				} else { // encodeParams.bitDepth: use default byte buffer 1 x 32
					// READ -> encode
					if (bandValues == null) {
						bandValues = new byte[1 * bandWidth * maxLines * 4];
					} // end if

					// Read into argb buffer, one byte per component
					ih = new ImageHelper(basePath, al, ip,
							0,
							startRow,
							bandWidth,
							maxLines,
							0, // use ColorModel RGB defaults
							bandValues,
							0);
					ih.run();
					ih.release();
					ih = null;

					// Sample index 
					if (readCandidateBuffer == null) {
						readCandidateBuffer = new int[bandWidth * maxLines * pixSize];
					} // end if

					for (int i = 0; i < readCandidateBuffer.length; i++) {
						int i4 = i * 4;
						int a = 0xff;
						int r = (int) (bandValues[i4 + 1]) & 0xFF;
						int g = (int) (bandValues[i4 + 2]) & 0xFF;
						int b = (int) (bandValues[i4 + 3]) & 0xFF;
						readCandidateBuffer[i] = (a << 24)
								| (r << 16)
								| (g << 8)
								| b;
					} // end for

					mis = new MemoryImageSource(bandWidth, //imageWidth, 
							maxLines, //imageHeight, 
							ColorModel.getRGBdefault(), readCandidateBuffer, 0, //srcBase, 
							bandWidth //imageWidth
							);
				} // end if
				// Cleared after the first band so the info text is reported only once.
				makeProgress = false;

				// Create encodable band
				Image bandImage = Toolkit.getDefaultToolkit().createImage(mis);
				// toBufferedImage draws with no observer, so the band must be fully produced
				// before it is encoded.
				AwtUtil.waitForImage(comp, bandImage);

				// Encode and append band to output obj stream
				encodeJpegBand(output,
						comp,
						basePath,
						bandImage,
						defQuality,
						sizes,
						bandWidth,
						maxLines);

				try {
					bandImage.flush();
					bandImage = null;
				} // end try
				catch (Exception ex) { // ignore
				} // end try

				remainingRows -= maxLines;
				startRow += maxLines;

				if (remainingRows < maxLines) {
					maxLines = remainingRows; // Last band differs from regular size
				} // end if

				// Progress events are skipped while AppUtil tracing is on. Example: height 1000
				// and startRow 128 give 12 percent, and an event fires only after a rise of 10
				// points or more since the last report.
				if (!AppUtil.isTrace()) {
					if (al != null) {
						int currentRows = startRow;
						int currentPercentDone = (currentRows * 100) / height;

						if (currentPercentDone >= (percentDone + percentChangeTrigger)) {
							percentDone = currentPercentDone;

							reportProgress(comp, al, progressText, percentDone);
						} // end if
					} // end if
				} // end if
			} // end while
			
			} finally {
			if (ps != null) {
				ps.close();
				ps = null;
			} // end if
			} // end try
			
			readCandidateBuffer = null;
	        bandValues = null;
			ip = null;

			// The final 100 percent is sent whatever the trace setting, as long as a listener is
			// set.
			reportProgress(comp, al, progressText, 100);
		} // end if

		// A zero row count ends the band records on both paths.
		output.writeInt(0);

		// Clean up
		try {
			// The source image's resources are released after writing, and errors from flush are
			// ignored.
			if (image != null) {
				image.flush();
				image = null;
			} // end if
		} // end try
		catch (Exception ex) { // ignore
		} // end try
		
	} // end writeImage()

	/**
	 * Method encodeJpegBand
	 * 
	 * @param output
	 * @param comp
	 * @param basePath
	 * @param image
	 * @param defQuality
	 * @param sizes
	 * @param width
	 * @param height
	 * @throws Exception
	 */
	private static final void encodeJpegBand(DocumentSource output,
			Component comp,
			String basePath,
			Image image,
			Float defQuality,
			ItemList sizes,
			int width,
			int height) throws Exception {
		DocumentSource dos = null;
		String bandFilePath = null;
		try {
			// Create encoded output image
			String TMP_EXT = "_1";
			// Every band uses the same temporary path, the output path plus "_1"; appendTempFile
			// copies and deletes it before the next band writes it again.
			bandFilePath = output.getPath() + TMP_EXT;

			DelegatingOutputStream dout;
			JPEGImageEncoder encoder;
			JPEGEncodeParam param;
			BufferedImage bi = null;

			dos = new DocumentSource(bandFilePath, true, true, 100 * 1024, false, true, basePath);
			dout = new DelegatingOutputStream(dos);
			encoder = JPEGCodec.createJPEGEncoder(dout);
			// Prepare image
			bi = toBufferedImage(comp, image, height, width);
			param = encoder.getDefaultJPEGEncodeParam(bi);
			// defQuality is unboxed here, so it must not be null. The true argument forces
			// baseline-compatible quantization tables.
			param.setQuality(defQuality.floatValue(), true);

			// Encode band
			encoder.encode(bi, param);
			dout.flush();
			dos.close();
			dos = null;

			appendTempFile(bandFilePath, output, comp, basePath, height, sizes);
			try {
				bi.flush();
				bi = null;
			} // end try
			catch (Exception ex) { // ignore
			} // end try

			bi = null;
		} // end try
		catch (Exception ex) {
			// Errors are printed and rethrown, and band records already appended to output stay
			// there.
			ex.printStackTrace();
			if (dos != null) {
				try {
					dos.close();
					DocumentSource.delete(bandFilePath, basePath);
				} // end try
				catch (Exception closeEx) { // ignore
				} // end try
			} // end if
			throw (ex);
		} // end try
	} // end encodeJpegBand()

	/**
	 * Method reportProgress
	 * 
	 * @param comp
	 * @param al
	 * @param progressText
	 * @param percentDone
	 */
	private static void reportProgress(Component comp, ActivationListener al, String progressText, int percentDone) {
		// Without a listener no event is built.
		if (al != null) {
			Event ce = new Event(comp, 17, progressText);
			ce.setFlag(true);
			ce.setValue(percentDone);
			ce.setText(progressText);

			al.onActivate(ce);
		} // end if
	} // end reportProgress()

	/**
	 * Method toBufferedImage
	 * 
	 * @param comp
	 * @param image
	 * @param height
	 * @param width
	 * @return the image painted into an RGB buffered image
	 */
	private static BufferedImage toBufferedImage(Component comp, Image image, int height, int width) {
		BufferedImage bi = null;
		// TYPE_INT_RGB has no alpha, so transparent areas stay at the initial black. The parameter
		// order is height, then width.
		bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		Graphics g2 = bi.createGraphics();
		g2.drawImage(image, 0, 0, null);
		g2.dispose();

		return bi;
	} // end toBufferedImage

	/**
	 * Method appendTempFile
	 * 
	 * @param bandFilePath
	 * @param output
	 * @param comp
	 * @param basePath
	 * @param height
	 * @param sizes
	 * @throws Exception
	 */
	private static void appendTempFile(String bandFilePath, DocumentSource output, Component comp, String basePath, int height, ItemList sizes) throws Exception {
		DocumentSource input = new DocumentSource(bandFilePath,
				false,
				false,
				0,
				false,
				false,
				basePath);

		int len = (int) input.getLength();
		// The copy buffer is at most 10 KB and shrinks to the file length for smaller files.
		byte[] buf = new byte[Math.min(10 * 1024, len)];
		// Record layout is the row count, then the JPEG byte length, then the bytes.
		try {
		output.writeInt(height);
		output.writeInt((int) input.getLength());
		int bRead = 0;
		int bWrite;

		while ((bRead = input.read(buf)) > 0) {
			bWrite = bRead;
			output.write(buf, 0, bWrite);
		} // end while

		} finally {
			input.close();
			DocumentSource.delete(bandFilePath, basePath);
		} // end try

		// sizes gains two entries per band, rows then byte length, in stream order.
		sizes.add(new Integer(height));
		sizes.add(new Integer(len));
	} // end appendTempFile

} // end class JpegImageWriter
