package app.lzw;

import java.awt.Image;
import java.awt.image.ImageProducer;

import app.awt.AwtUtil;
import app.awt.ItemList;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.image.ImageHelper;
import app.image.PageImage;
import app.io.DocumentSource;
import app.util.ImageContext;
import ji.encode.EncodeParams;
import ji.render.PixelSource;
import ji.v1event.ActivationListener;
import ji.v1event.Event;

/**
 * Class LzwImageWriter
 */
public class LzwImageWriter {

	private int bitBuffer = 0;
	private int bitCount = 0;
	private short[] codeTable = new short[5021];
	private short[] prefixTable = new short[5021];
	private short[] suffixTable = new short[5021];
	private int freeCode = 0;

	/**
	 * Method writeImage
	 * 
	 * @param image
	 * @param output
	 * @param panel
	 * @param name
	 * @param bandSizeKbytes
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
			DocumentPanel panel,
			String name,
			int bandSizeKbytes,
			ActivationListener al,
			String progressText,
			String info,
			ItemList sizes,
			int bitDepth,
			EncodeParams encodeParams,
			PageImage pageImage) throws Exception {

		int width = 0;
		int height = 0;

		ImageProducer ip = image.getSource();

		// Get image dimensions
		if (ip instanceof PixelSource) {
			PixelSource ps = (PixelSource) ip;

			width = ps.getWidth();
			height = ps.getHeight();
		} else {
			width = pageImage.getWidth();
			height = pageImage.getHeight();
		} // end if

		// Header is width then height, followed by one record per strip.
		output.writeInt(width);
		output.writeInt(height);

		LzwImageWriter.encodeLzwStrips(output,
				panel,
				name,
				image,
				sizes,
				width,
				height,
				bandSizeKbytes,
				al,
				progressText,
				info,
				bitDepth,
				encodeParams);
	} // end writeImage()

	/**
	 * Method encodeLzwStrips
	 * 
	 * @param output
	 * @param panel
	 * @param name
	 * @param image
	 * @param sizes
	 * @param width
	 * @param height
	 * @param bandSizeKBytes
	 * @param al
	 * @param progressText
	 * @param info
	 * @param bitDepth
	 * @param encodeParams
	 * @throws Exception
	 */
	private static final void encodeLzwStrips(DocumentSource output,
			DocumentPanel panel,
			String name,
			Image image,
			ItemList sizes,
			int width,
			int height,
			int bandSizeKBytes,
			ActivationListener al,
			String progressText,
			String info,
			int bitDepth,
			EncodeParams encodeParams) throws Exception {

		PixelSource ps = null;

		try {
			int remainingRows;
			int stripHeight;
			int startRow;
			int percentChangeTrigger;
			int percentDone;
			int maxLines;
			int bandCount;
			long readTime;

			int bandWidth;
			int pixSize = 3;
			byte[] rgbBuf = null;
			int[] readCandidateBuffer = null;
			String outputPath;

			ImageProducer ip;

			// Only -1 asks for the full page height, and the strip height is still capped by the
			// read limit below.
			if (bandSizeKBytes == -1) {
				bandSizeKBytes = height;
			} // end if

			percentChangeTrigger = 10;
			remainingRows = height;
			// bandSizeKBytes is compared with rows directly. The read cap below then limits each
			// strip to 512 KB of 4-byte pixels: width 1000 gives 524288 / 4000 = 131 rows, so a
			// 3000-row page becomes 22 strips of 131 rows and one of 118. A width of 0 divides by
			// zero there.
			stripHeight = Math.min(bandSizeKBytes, height);
			startRow = 0;
			percentDone = 0;
			bandCount = 0;
			outputPath = output.getPath();

			// Max data area size to read at a time is 512 Kbytes = 512 * 1024
			maxLines = (512 * 1024) / (4 * width);

			// Read the smaller of stripHeight and maxLines
			maxLines = Math.min(stripHeight, maxLines);

			// Always 10 lines or more
			maxLines = Math.max(maxLines, 10);

			// Cut height to full document height if bigger
			maxLines = Math.min(maxLines, height);

			bandWidth = width;
			// rgbBuf holds 3 bytes per pixel and is sized once for the first strip height. Every
			// read path fills it before compression.
			rgbBuf = new byte[bandWidth * maxLines * pixSize];

			ip = image.getSource();

			PixelSource ps1;
			boolean readOptimized;
			byte[] tmpAlphaReadBuf = null;
			EncodeParams eParam;

			// Progress with the info text is reported for the first band only
			boolean makeProgress = true;

			// Set encodeparams
			eParam = encodeParams;
			// The caller's encodeParams is updated in place. colorDepth 24 selects the
			// three-sample compression below.
			eParam.bitDepth = bitDepth;
			eParam.colorDepth = 24;
			// Any PixelSource qualifies, but this flag is read only in the 24-bit branch; the
			// other branches check the source themselves.
			readOptimized = ip instanceof PixelSource;

			while (remainingRows > 0) {
				if (bitDepth == 24) {
					if (readOptimized) {
						readTime = System.currentTimeMillis();

						if (makeProgress && al != null && info != null) {
							reportProgress(panel, al, info, percentDone);
						} // end if

						// Cast source
						if (ps == null) {
							ps1 = (PixelSource) ip;
							ps = ps1;
							// The source is opened once, by whichever branch first needs it, and
							// closed after the last strip.
							ps.open();
						} // end if

						if (tmpAlphaReadBuf == null) {
							tmpAlphaReadBuf = new byte[bandWidth * maxLines * 4];
						} // end if

						ps.readRegion(0, startRow, bandWidth, maxLines, tmpAlphaReadBuf);

						int tmpIn;
						int targetJ;

						tmpIn = 0;

						// Byte 0 of each 4-byte pixel is dropped and bytes 1 to 3 are kept as red,
						// green, blue, so each pixel goes from 4 bytes in to 3 bytes out.
						for (targetJ = 0; targetJ < tmpAlphaReadBuf.length; targetJ += 4) {
							// Store component order: red, green, blue
							rgbBuf[0 + tmpIn] = tmpAlphaReadBuf[targetJ + 1];
							rgbBuf[1 + tmpIn] = tmpAlphaReadBuf[targetJ + 2];
							rgbBuf[2 + tmpIn] = tmpAlphaReadBuf[targetJ + 3];
							tmpIn += 3;
						} // end for

					} else {
						if (readCandidateBuffer == null) {
							readCandidateBuffer = new int[bandWidth * maxLines];
						} // end if

						// Waiting for the image is skipped when the panel's hideButtonsFlag check
						// returns true.
						if (!panel.getImageAt(DocumentFlags.hideButtonsFlag)) {
							AwtUtil.waitForImage(panel, image);
						} // end if

						ImageHelper ih = new ImageHelper(name, panel, al, ip, 0, startRow, bandWidth,
								maxLines, 0 // use ColorModel RGB defaults
								, readCandidateBuffer);
						ih.run();
						ih.release();
						ih = null;

						// Packed ints are split into red, green and blue bytes with the top byte
						// discarded, so 0xFF123456 becomes 0x12, 0x34, 0x56.
						for (int i = 0; i < readCandidateBuffer.length; i++) {
							int val = readCandidateBuffer[i];
							int i3 = i * 3;
							rgbBuf[i3 + 0] = (byte) ((val >> 16) & 0xFF);
							rgbBuf[i3 + 1] = (byte) ((val >> 8) & 0xFF);
							rgbBuf[i3 + 2] = (byte) (val & 0xFF);
						} // end for
					} // end if
				} else if (bitDepth == 8) {
					if (!panel.getImageAt(DocumentFlags.hideButtonsFlag)) {
						AwtUtil.waitForImage(panel, image);
					} // end if

					boolean grayRead = true;

					if (ip instanceof PixelSource) {
						PixelSource ps2 = (PixelSource) ip;

						// Only a 24-bit PixelSource is read directly here. Any other source falls
						// through to the ImageHelper byte read.
						if (ps2.getBitDepth() == 24) {
							grayRead = false;

							readTime = System.currentTimeMillis();

							if (makeProgress && al != null && info != null) {
								reportProgress(panel, al, info, percentDone);
							} // end if

							// Cast source
							if (ps == null) {
								ps1 = (PixelSource) ip;
								ps = ps1;
								ps.open();
							} // end if

							if (tmpAlphaReadBuf == null) {
								tmpAlphaReadBuf = new byte[bandWidth * maxLines * 4];
							} // end if

							ps.readRegion(0, startRow, bandWidth, maxLines, tmpAlphaReadBuf);

							int tmpIn;
							int targetJ;

							tmpIn = 0;

							for (targetJ = 0; targetJ < tmpAlphaReadBuf.length; targetJ += 4) {
								// Store component order: red, green, blue
								rgbBuf[0 + tmpIn] = tmpAlphaReadBuf[targetJ + 1];
								rgbBuf[1 + tmpIn] = tmpAlphaReadBuf[targetJ + 2];
								rgbBuf[2 + tmpIn] = tmpAlphaReadBuf[targetJ + 3];
								tmpIn += 3;
							} // end for
						} // end if
					} // end if

					if (grayRead) {
						if (!panel.getImageAt(DocumentFlags.hideButtonsFlag)) {
							AwtUtil.waitForImage(panel, image);
						} // end if

						ImageHelper ih = new ImageHelper(name, al, ip, 0, startRow, bandWidth,
								maxLines, 0, // use ColorModel RGB defaults
								rgbBuf, 0);
						ih.run();
						// Palette indices are one byte per pixel
						eParam.colorDepth = 8;

						// The palette from the first strip is kept for the whole page, and a table
						// the caller already set is never replaced.
						if (encodeParams.colorTable == null) { // Set once in encodeParams
							encodeParams.colorTable = ih.getPalette();
						} // end if

						ih.release();
						ih = null;
					} // end if
				} else if (bitDepth == 1 || bitDepth == 2) {
					boolean grayRead = true;

					// single cast
					if (panel.getImageAt(DocumentFlags.hideButtonsFlag) && ip instanceof PixelSource) {
						PixelSource ps2 = (PixelSource) ip;
						grayRead = false;

						if (ps2.getBitDepth() == 24) {
							if (makeProgress && al != null && info != null) {
								reportProgress(panel, al, info, percentDone);
							} // end if

							// Cast source
							if (ps == null) {
								ps1 = (PixelSource) ip;
								ps = ps1;
								ps.open();
							} // end if

							if (tmpAlphaReadBuf == null) {
								tmpAlphaReadBuf = new byte[bandWidth * maxLines * 4];
							} // end if

							ps.readRegion(0, startRow, bandWidth, maxLines, tmpAlphaReadBuf);

							int tmpIn;
							int targetJ;

							tmpIn = 0;

							for (targetJ = 0; targetJ < tmpAlphaReadBuf.length; targetJ += 4) {
								// Store component order: red, green, blue
								rgbBuf[0 + tmpIn] = tmpAlphaReadBuf[targetJ + 1];
								rgbBuf[1 + tmpIn] = tmpAlphaReadBuf[targetJ + 2];
								rgbBuf[2 + tmpIn] = tmpAlphaReadBuf[targetJ + 3];
								tmpIn += 3;
							} // end for
						} else {
							if (readCandidateBuffer == null) {
								readCandidateBuffer = new int[bandWidth * maxLines];
							} // end if

							ImageHelper ih = new ImageHelper(name, panel, al, ip, 0, startRow, bandWidth,
									maxLines, 0, // use ColorModel RGB defaults
									readCandidateBuffer);
							ih.run();
							ih.release();
							ih = null;

							for (int i = 0; i < readCandidateBuffer.length; i++) {
								int val = readCandidateBuffer[i];
								int i3 = i * 3;
								rgbBuf[i3 + 0] = (byte) ((val >> 16) & 0xFF);
								rgbBuf[i3 + 1] = (byte) ((val >> 8) & 0xFF);
								rgbBuf[i3 + 2] = (byte) (val & 0xFF);
							} // end for
						} // end if
					} // end if

					// The fillPixels color model is not used here, and the loop below treats each
					// int as packed 0xAARRGGBB.
					if (grayRead) {
						if (readCandidateBuffer == null) {
							readCandidateBuffer = new int[bandWidth * maxLines];
						} // end if

						AwtUtil.waitForImage(panel, image);

						ImageContext eic = ImageHelper.createContext(image, name);
						ImageHelper.fillPixels(name,
								image,
								eic,
								0, //fromX
								startRow, //fromY
								bandWidth, //w
								maxLines, //h
								bandWidth,
								readCandidateBuffer);
						ImageHelper.releaseContext(image, eic);

						for (int i = 0; i < readCandidateBuffer.length; i++) {
							int val = readCandidateBuffer[i];
							int i3 = i * 3;
							rgbBuf[i3 + 0] = (byte) ((val >> 16) & 0xFF);
							rgbBuf[i3 + 1] = (byte) ((val >> 8) & 0xFF);
							rgbBuf[i3 + 2] = (byte) (val & 0xFF);
						} // end for
					} // end if
				} else {
					if (!panel.getImageAt(DocumentFlags.hideButtonsFlag)) {
						AwtUtil.waitForImage(panel, image);
					} // end if

					// 4 components per pixel: ARGB
					if (tmpAlphaReadBuf == null) {
						// Other depths are read as 4 bytes per pixel and reduced to RGB the same
						// way as the PixelSource path.
						tmpAlphaReadBuf = new byte[bandWidth * maxLines * 4];
					} // end if

					ImageHelper ih = new ImageHelper(name, al, ip,
							0,
							startRow,
							bandWidth,
							maxLines,
							0, // use ColorModel RGB defaults
							tmpAlphaReadBuf,
							0);
					ih.run();
					ih.release();
					ih = null;

					int tmpIn;
					int targetJ;

					tmpIn = 0;

					for (targetJ = 0; targetJ < tmpAlphaReadBuf.length; targetJ += 4) {
						// Store component order: red, green, blue
						rgbBuf[0 + tmpIn] = tmpAlphaReadBuf[targetJ + 1];
						rgbBuf[1 + tmpIn] = tmpAlphaReadBuf[targetJ + 2];
						rgbBuf[2 + tmpIn] = tmpAlphaReadBuf[targetJ + 3];
						tmpIn += 3;
					} // end for

				} // end if

				// Only the first strip reports the info text.
				makeProgress = false;
				bandCount++;

				// Create encoded output image
				String TMP_EXT = "_1";
				// All strips share one temporary path, the output path plus "_1"; appendTempFile
				// deletes it before the next strip writes it again.
				String bandFilePath = outputPath + TMP_EXT;

				LzwCompressor tmpLzwCodec;
				byte[] tmpChunk;

				// Strips are always written through a temporary file
				boolean noTempfile = false;
				boolean swapRgbOrder = false;

				if (encodeParams.colorDepth == 8) {
					int[] bitsPerSample = new int[] {
						8
					};
					tmpLzwCodec = new LzwCompressor();

					if (swapRgbOrder == false && noTempfile == false) {
						tmpLzwCodec.compress(rgbBuf, 0, width, maxLines, bitsPerSample, width, bandFilePath, panel, name);

						appendTempFile(bandFilePath, output, panel, name, maxLines, sizes);

					} else {
						tmpChunk = tmpLzwCodec.compress(rgbBuf, 0, width, maxLines, bitsPerSample, width, panel, name);

						writeBytes(tmpChunk, output, panel, name, maxLines, sizes);
					} // end if
				} else {
					int[] bitsPerSample = new int[] {
						8, // red
						8, // green
						8 // blue
					};
					tmpLzwCodec = new LzwCompressor();

					if (swapRgbOrder == false && noTempfile == false) {
						// With three 8-bit samples per pixel, a row is width * 3 bytes in rgbBuf.
						tmpLzwCodec.compress(rgbBuf, 0, width, maxLines, bitsPerSample, width * 3, bandFilePath, panel, name);

						appendTempFile(bandFilePath, output, panel, name, maxLines, sizes);

					} else {
						tmpChunk = tmpLzwCodec.compress(rgbBuf, 0, width, maxLines, bitsPerSample, width * 3, panel, name);

						writeBytes(tmpChunk, output, panel, name, maxLines, sizes);
					} // end if
				} // end if

				// Strips advance by the rows just compressed, and remainingRows reaching 0 ends
				// the loop.
				remainingRows -= maxLines;
				startRow += maxLines;

				if (remainingRows < maxLines) {
					maxLines = remainingRows; // Last band differs from regular size
				} // end if

				if (al != null) {
					int currentRows = startRow;
					// Example: height 1000 and startRow 131 give 13 percent, and an event fires
					// only after a rise of at least 10 points.
					int currentPercentDone = (currentRows * 100) / height;

					if (currentPercentDone >= (percentDone + percentChangeTrigger)) {
						percentDone = currentPercentDone;

						reportProgress(panel, al, progressText, percentDone);
					} // end if
				} // end if
			} // end while

			if (ps != null) {
				ps.close();
				ps = null;
			} // end if
		} // end try
		catch (Exception ex1) {
			// Errors are printed and rethrown, and strip records already written stay in output.
			ex1.printStackTrace();
			throw (ex1);
		} // end try
		finally {
			if (ps != null) {
				ps.close();
				ps = null;
			} // end if
		} // end finally
	} // end encodeLzwStrips()

	/**
	 * Method reportProgress
	 * 
	 * @param panel
	 * @param al
	 * @param progressText
	 * @param percentDone
	 */
	private static void reportProgress(DocumentPanel panel, ActivationListener al, String progressText, int percentDone) {
		// Without a listener no event is built.
		if (al != null) {
			Event ce = new Event(panel, 17, progressText);
			ce.setFlag(true);
			ce.setValue(percentDone);
			ce.setText(progressText);

			al.onActivate(ce);
		} // end if
	} // end reportProgress()

	/**
	 * Method appendTempFile
	 * 
	 * @param bandFilePath
	 * @param output
	 * @param panel
	 * @param name
	 * @param stripHeight
	 * @param sizes
	 * @throws Exception
	 */
	private static void appendTempFile(String bandFilePath, DocumentSource output, DocumentPanel panel, String name, int stripHeight, ItemList sizes) throws Exception {
		DocumentSource input = new DocumentSource(bandFilePath,
				false,
				false,
				0,
				false,
				false,
				name);

		int len;
		try {
			len = (int) input.getLength();
			byte[] buf = new byte[Math.min(10 * 1024, len)];
			// Strip record is the row count, the compressed byte length, then the bytes. The copy
			// buffer is at most 10 KB.
			output.writeInt(stripHeight);
			output.writeInt((int) input.getLength());
			int bRead = 0;
			int bWrite;

			while ((bRead = input.read(buf)) > 0) {
				bWrite = bRead;
				output.write(buf, 0, bWrite);
			} // end while
		} finally {
			input.close();
			DocumentSource.delete(bandFilePath, name);
		} // end try

		// sizes gains two entries per strip, rows then byte length, in stream order.
		sizes.add(new Integer(stripHeight));
		sizes.add(new Integer(len));
	} // end appendTempFile

	/**
	 * Method writeBytes
	 * 
	 * @param buf
	 * @param output
	 * @param panel
	 * @param name
	 * @param stripHeight
	 * @param sizes
	 * @throws Exception
	 */
	private static void writeBytes(byte[] buf, DocumentSource output, DocumentPanel panel, String name, int stripHeight, ItemList sizes) throws Exception {
		int len;
		len = buf.length;
		// Same record layout as appendTempFile, written straight from memory.
		output.writeInt(stripHeight);
		output.writeInt(len);
		output.write(buf, 0, len);
		sizes.add(new Integer(stripHeight));
		sizes.add(new Integer(len));
	} // end writeBytes

} // end class LzwImageWriter
