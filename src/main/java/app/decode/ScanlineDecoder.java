/*
 * Decodes one block of uncompressed raster rows from a DocumentSource into an ImageSource,
 * choosing a path by the PageImage's bits per pixel. start must run first: it opens the
 * RunLengthWriter, resets the strip counter and sizes the run buffer. decodeRows may then be
 * called once per strip, and finish closes the writer and drops every reference taken in start.
 * Depths 4, 8, 16 with one sample, 24 and 32 copy or convert bytes straight into the sink, while
 * any other depth is read as 1-bit rows turned into alternating run lengths. flush raises a cancel
 * flag that the 24-bit and 1-bit loops check as they go.
 */
package app.decode;

import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.image.ImageSource;
import app.image.PageImage;
import app.image.RunLengthWriter;
import app.io.BitReversedStream;
import app.io.DataSource;
import app.io.DocumentSource;
import app.util.ArrayUtil;
import app.util.Config;
import app.util.DocumentSettings;
import ji.v1event.ClickHandler;
import ji.v1event.Event;

public class ScanlineDecoder {
    private int pending = 0;
    private int bufferSize = 0;
    /**
     * Bit offset of the current strip's first row within the 1-bit data, set to inrow times the
     * padded row width.
     */
    private int consumed = 0;
    private int bitDepth, lineNumber, rowBytes;
    /**
     * Cancel flag: flush sets it, decodeRows clears it on entry, and the 24-bit and 1-bit loops
     * stop once it is set.
     */
    private ArrayUtil arrayUtil = new ArrayUtil(DocumentSettings.supportsEditing());
    private Event progressListener;
    private BitReversedStream input;
    /**
     * Write position in the sink's pixel array for the 4-bit path; each read advances it so
     * successive calls append, and start resets it to 0.
     */
    private int inputOffset;
    /**
     * Count of striped decodeRows calls since start; it drives the strip progress percentage.
     */
    private int rowCount;
    private RunLengthWriter pixelHelper;
    /**
     * Line index handed to the run writer in the 1-bit path, reset to 0 at the start of each
     * decodeRows call.
     */
    private int lineIndex;
    private String sourceName;
    private Object source;
    private PageImage image;
    private ImageSource imageSink;
    private ClickHandler listener;
    /**
     * Minimum length of lineBuffer, ten times the image width as set in start.
     */
    private int lineCount;
    private boolean finished;
    /**
     * Reusable int copy of one line's runs for sinks that take int runs; replaced only when a line
     * has more runs than it holds.
     */
    private int[] lineBuffer;

    public ScanlineDecoder() {
        bufferSize = 2048;
        pixelHelper = new RunLengthWriter();
        finished = false;
        progressListener = null;
        input = null;
        inputOffset = 0;
        lineBuffer = null;
    }

    public final void flush() {
        // Marks cancellation only when the configuration allows cancelling; the next decodeRows
        // clears the flag again.
        if (Config.isCancelEnabled()) arrayUtil.set(true);
    }

    public final void start(ClickHandler listener, PageImage image, ImageSource imageSink, DataSource dataSource, Object source, String sourceName) throws Exception {
        inputOffset = 0;
        pixelHelper.open(source, image, dataSource, sourceName);
        rowCount = 0;
        this.source = source;
        this.sourceName = sourceName;
        this.image = image;
        this.listener = listener;
        this.imageSink = imageSink;
        // Sizes the int run buffer generously: a 1700-pixel-wide page gives 17000 entries, so it
        // is rarely reallocated.
        lineCount = (10) * image.getWidth();
    }


    public final void finish() {
        // The writer is closed with the references stored by start, before they are cleared.
        pixelHelper.close(source, image, listener, imageSink, finished, sourceName);
        source = null;
        image = null;
        listener = null;
        imageSink = null;
        finished = false;
        lineBuffer = null;
    }

    /**
     * Reads nbytes of raster data starting at baseOffset and writes it to imageSink, with sline
     * giving the sink row where this block begins. Each multi-bit path returns imageHeight. The
     * 1-bit path returns the number of rows decoded, or 0 for striped images after counting the
     * strip and reporting progress.
     */
    public final int decodeRows(DocumentSource docSource, ClickHandler listener, int nbytes, int swidth, int sheight, PageImage image, int baseOffset, int sline, ImageSource imageSink, DocumentPanel panel, int algorithm, int colorType) throws Exception {
        byte[] data = null;
        byte[] reversed = null;

        input = new BitReversedStream(docSource, algorithm);
        int inrow = 0;
        int outrow = 8;
        int sbits = nbytes * 8;
        int lineRows = Math.min(Math.max((sheight / 15), 16), sheight);
        // Clears any cancel left from an earlier call so this call starts uncancelled.
        arrayUtil.set(false);
        int[] pixels = null;

        short[] rows = new short[swidth + 1];
        byte[] dummy = new byte[swidth];
        int compositeWidth = 0;
        int compositeHeight = 0;
        int pixelRows = 0, pixelWidth = 0;
        int totalRead = 0;
        int expectedTotal = 0;
        BitReversedStream bins = null;
        int previousPixel = 0;
        try {
            // A progress event is created only when a listener is present; every later progress
            // update checks listener first.
            if (listener != null) progressListener = new Event(this, 4, "");

            image.reset();
            image.getWidth();

            if (image.outputWidth > 0) {
                int imgStart = image.outputWidth;
            }
            if (image.outputHeight > 0) {
                int paletteOffset = image.outputHeight;
            }
            int loopCount;
            lineIndex = 0;

            this.rowBytes = nbytes;
            consumed = 0;
            pending = 0;

            this.bitDepth = image.bitsPerPixel;
            // previousColor holds samples per pixel; only the 16-bit test consults it, and 16-bit
            // data with more than one sample falls through to the 1-bit path.
            int previousColor = image.samplesPerPixel;
            lineNumber = 0;

            // Positive output dimensions replace the caller's width and height for every path
            // below.
            if (image.outputHeight > 0) {
                sheight = image.outputHeight;
                swidth = image.outputWidth;
            }

            int imageHeight = sheight;
            int imageWidth = swidth;
            int previousLine = 0;

            // The writer is told which strip begins before the stream seeks to baseOffset, the
            // start of this block's data.
            pixelHelper.beginStrip(image, rowCount);
            input.seek(baseOffset);

            // 4-bit data is read straight into the sink's own pixel array at inputOffset, with
            // readLength keeping the read inside the array: a 1000-byte array with inputOffset 900
            // and nbytes 400 reads at most 100 bytes.
            if (bitDepth == 4) {
                data = imageSink.getPixelData();
                reversed = new byte[nbytes];
                int length = input.read(data, inputOffset, readLength(data, inputOffset, nbytes));

                int index = inputOffset;
                int to = index + length;

                // With CHECK_COLOR_MODEL on, bytes are inverted only for colorType 1 when the sink
                // has no colour model; with it off, colorType 1 alone decides.
                if (panel.getBooleanSetting(DocumentFlags.CHECK_COLOR_MODEL)) {
                    if (colorType == 1 && (imageSink == null || imageSink.getColorModel() == null)) {
                        for (; index < to; index++) {
                            data[index] = (byte) (255 - data[index]);
                        }
                    }
                } else {
                    if (colorType == 1) {
                        for (; index < to; index++) {
                            data[index] = (byte) (255 - data[index]);
                        }
                    }
                }
                // Advancing the offset makes the next call append after these bytes.
                inputOffset += length;

                dummy = null;
                return imageHeight;
            } else if (bitDepth == 8) {
                // Byte sinks receive the data in place starting at row sline, one byte per pixel,
                // with the same inversion rule as the 4-bit path.
                if (imageSink.isByteImage()) {
                    data = imageSink.getPixelData();
                    int length = input.read(data, sline * swidth, readLength(data, sline * swidth, nbytes));

                    int index = sline * swidth;
                    int to = index + length;

                    if (panel.getBooleanSetting(DocumentFlags.CHECK_COLOR_MODEL)) {
                        if (colorType == 1 && (imageSink == null || imageSink.getColorModel() == null)) {
                            for (; index < to; index++) {
                                data[index] = (byte) (255 - data[index]);
                            }
                        }
                    } else {
                        if (colorType == 1) {
                            for (; index < to; index++) {
                                data[index] = (byte) (255 - data[index]);
                            }
                        }
                    }
                    dummy = null;
                    return imageHeight;
                }
                // Other sinks get whole rows in chunks of at most 100 KB: swidth 1000 and height
                // 2000 give 102 rows per read and a 102000-byte buffer; a small image shrinks the
                // buffer to the whole image.
                int maxSize = 100 * 1024;

                if (maxSize > (swidth * imageHeight)) maxSize = (swidth * imageHeight);
                int readRows = maxSize / swidth;
                readRows = Math.max(readRows, 1);
                maxSize = readRows * swidth;

                int l = 1;
                byte[] dataRow = null;
                // An exception stops the chunk loop without propagating; rows already written stay
                // in the sink and imageHeight is still returned.
                try {
                    int size = nbytes;
                    int offset2 = 0;

                    dataRow = new byte[maxSize];
                    int stepSize = (size / 20);
                    int lastProgress = ((100 * sline) / imageSink.getHeight());
                    while (offset2 < size) {
                        int next = input.read(dataRow, 0, maxSize);
                        if (next <= 0) break;
                        offset2 += next;
                        // l starts at 1, so the first chunk goes to rows sline + 1 through sline +
                        // 1 + readRows, and each later chunk follows on.
                        imageSink.writeBytes(dataRow, next, sline + l, sline + l + readRows, true);
                        l += readRows;

                        if (listener != null) {
                            // Progress adds the rows written in this call to the share done before
                            // sline, both as percentages of the sink height.
                            int percentDone = lastProgress + ((100 * (l - 1)) / imageSink.getHeight());
                            progressListener.setMessage(percentDone + "");

                            listener.handleEvent(progressListener);
                        }
                    }
                } catch (Exception e) {
                }
                dataRow = null;
                return imageHeight;
            } else if ((bitDepth == 16) && (previousColor == 1)) {
                data = new byte[nbytes];
                int length = input.read(data, 0, nbytes);

                int maxSize = 400 * 1024;

                if (maxSize > swidth * imageHeight) {
                    maxSize = swidth * imageHeight;
                }

                // Pixels are flushed in strips of whole rows up to 400K ints, and the last partial
                // strip is written after the loop through row imageHeight - 1.
                int stripRows = maxSize / swidth;
                stripRows = Math.max(stripRows, 1);
                maxSize = stripRows * swidth;
                pixels = new int[maxSize];

                int left = maxSize;
                int count = 0;
                try {
                    for (loopCount = 0; loopCount < length; loopCount += 2) {
                        int val = (int) data[loopCount + 1] & 0xff;
                        pixels[count++] = 0xff000000 | ((val & 0xff) << 16) | ((val & 0xff) << 8) | val & 0xff;

                        left--;

                        if (left == 0) {
                            // A full strip covers rows previousLine to previousLine + stripRows -
                            // 1 counted from 0, without the sline offset.
                            imageSink.writePixels(pixels, count, previousLine, (previousLine + stripRows - 1), true);
                            previousLine += stripRows;
                            left = maxSize;
                            count = 0;
                        }
                    }
                } catch (Exception e) {
                }
                if (count > 0) {
                    imageSink.writePixels(pixels, count, previousLine, imageHeight - 1, true);
                }
                pixels = null;
                data = null;
                return imageHeight;
            } else if ((bitDepth == 24)) {
                int maxSize = 400 * 1024;

                if (maxSize > swidth * imageHeight) {
                    maxSize = swidth * imageHeight;
                }

                int stripRows = maxSize / swidth;
                stripRows = Math.max(stripRows, 1);
                maxSize = stripRows * swidth;
                pixels = new int[maxSize];

                int left = maxSize;
                int count = 0;

                try {
                    int size = nbytes;
                    byte[] line = new byte[3 * maxSize];

                    input.read(line, 0, 3 * maxSize);
                    int index = 0;
                    int lastPercentage = ((100 * sline) / imageSink.getHeight());

                    for (loopCount = 0; loopCount < size && !arrayUtil.get(); loopCount += 3) {
                        // Bytes are taken as red, green, blue in that order and packed into an
                        // opaque ARGB int.
                        pixels[count++] = 0xff000000 | (((int) line[index] & 0xff) << 16) | (((int) line[index + 1] & 0xff) << 8) | ((int) line[index + 2] & 0xff);
                        index += 3;
                        left--;
                        if (left == 0) {
                            // Unlike the 16- and 32-bit paths, rows here are offset by sline + 1.
                            imageSink.writePixels(pixels, count, sline + previousLine + 1, (sline + previousLine + stripRows + 1), true);
                            previousLine += stripRows;
                            left = maxSize;
                            count = 0;

                            index = 0;
                            input.read(line, 0, 3 * maxSize);

                            if (listener != null) {
                                // Progress is the share done before sline plus the rows written so
                                // far as a percentage of imageHeight.
                                progressListener.setMessage((lastPercentage + (100 * previousLine) / imageHeight) + "");
                                listener.handleEvent(progressListener);
                            }
                        }
                    }
                } catch (Exception e) {
                }
                if (count > 0) {
                    imageSink.writePixels(pixels, count, sline + previousLine + 1, sline + imageHeight, true);
                }
                pixels = null;
                data = null;
                return imageHeight;
            } else if (bitDepth == 32) {
                data = new byte[nbytes];
                int length = input.read(data, 0, nbytes);

                int maxSize = 400 * 1024;

                if (maxSize > swidth * imageHeight) {
                    maxSize = swidth * imageHeight;
                }

                int stripRows = maxSize / swidth;
                stripRows = Math.max(stripRows, 1);
                maxSize = stripRows * swidth;
                pixels = new int[maxSize];

                int left = maxSize;
                int count = 0;

                try {
                    // colorType above 4 inverts each of the three channels, so 0x10 becomes 0xEF.
                    if (colorType > 4) { // inverted channels
                        for (loopCount = 0; loopCount < length; loopCount += 4) {
                            pixels[count++] = 0xff000000 | (((255 - (int) data[loopCount + 0] & 0xff) << 16)) | (((255 - (int) data[loopCount + 1] & 0xff) << 8)) | (255 - ((int) data[loopCount + 2]) & 0xff);
                            left--;
                            if (left == 0) {
                                imageSink.writePixels(pixels, count, previousLine, (previousLine + stripRows - 1), true);
                                previousLine += stripRows;
                                left = maxSize;
                                count = 0;
                            }
                        }
                    } else {
                        for (loopCount = 0; loopCount < length; loopCount += 4) {
                            pixels[count++] = 0xff000000 | (((int) data[loopCount + 0] & 0xff) << 16) | (((int) data[loopCount + 1] & 0xff) << 8) | ((int) data[loopCount + 2] & 0xff);

                            left--;
                            if (left == 0) {
                                imageSink.writePixels(pixels, count, previousLine, (previousLine + stripRows - 1), true);
                                previousLine += stripRows;
                                left = maxSize;
                                count = 0;
                            }
                        }
                    }
                } catch (Exception e) {
                }
                if (count > 0) {
                    imageSink.writePixels(pixels, count, previousLine, imageHeight - 1, true);
                }
                pixels = null;
                data = null;
                return imageHeight;
            }

            // just handle default bitdepth=1
            int start = 0;
            // Each 1-bit row is padded to a whole number of bytes: width 1700 becomes 1704 bits,
            // i.e. 213 bytes.
            int rowWidth = swidth + 7 & ~7;
            int maxSize = 500 * 1024;
            // Rows per fetch are capped at 500 KB over the padded width, e.g. 512000 / 1704 = 300
            // rows, or the whole height if that is smaller.
            int maxRows = Math.min(maxSize / rowWidth, sheight);
            maxSize = maxRows * rowWidth;
            int end = 0, newStart = 0;
            byte[] dataRow = new byte[maxSize];

            previousPixel = 0;
            int previousCount = 0;

            int max = 0;
            int count = 0;

            int shift = 0;
            int index = 0;
            int stride = swidth + 7 & ~7;

            int value = 0;

            while (inrow < sheight && !arrayUtil.get()) {

                // fetch in a limited strip
                if (inrow >= end) {
                    // A new strip is fetched once inrow passes the rows held; start becomes the
                    // first row now in dataRow and end the row after the last one.
                    start = newStart;

                    consumed = inrow * stride;
                    max = inrow * stride;

                    // The byte position is baseOffset plus inrow padded rows of bits divided by 8;
                    // seeking only on a mismatch leaves sequential reads unmoved.
                    int fetch = baseOffset + max / 8;
                    if (input.position() != fetch) input.seek(fetch);

                    // try to read in max amount requested
                    int length = input.read(dataRow, 0, maxSize);

                    end = start + (maxRows);
                    newStart += maxRows;

                    // With CHECK_COLOR_MODEL on this is the same rule as the 4-bit path; with it
                    // off, any non-zero colorType inverts, not just colorType 1.
                    if (panel.getBooleanSetting(DocumentFlags.CHECK_COLOR_MODEL)) {
                        if (colorType == 1 && (imageSink == null || imageSink.getColorModel() == null)) {
                            for (int loop = 0; loop < length; loop++)
                                dataRow[loop] = (byte) (255 - dataRow[loop]);
                        }
                    } else {
                        if (colorType != 0) {
                            for (int loop = 0; loop < length; loop++)
                                dataRow[loop] = (byte) (255 - dataRow[loop]);
                        }
                    }
                }

                // Each row starts as colour 0, so a row whose first pixel is 1 begins with a
                // zero-length run and runs always alternate starting with 0: pixels 0 0 1 1 1 0
                // give 2, 3, 1, and 1 1 0 give 0, 2, 1.
                previousPixel = 0;
                previousCount = 0; // assume always start new white each line
                shift = 7;
                int pixel = 0;
                count = 0;
                // Byte index of this row inside dataRow, found from its row offset within the
                // strip.
                index = ((inrow - start) * stride) / 8;
                value = dataRow[index++] & 0xff;

                // rows holds up to swidth + 1 run lengths, the worst case when the row starts with
                // 1 and every pixel differs from the one before.
                for (int g = 0; g < rows.length; g++)
                    rows[g] = 0;

                for (loopCount = 0; loopCount < swidth; loopCount++) {
                    // Bits are read most significant first; after bit 0 the next byte is loaded
                    // and shift restarts at 7.
                    pixel = (value >>> shift--) & 1;

                    if (shift < 0) {
                        shift = 7;
                        value = dataRow[index++];
                    }

                    if (pixel != previousPixel) { // changed from black-white or white-black
                        rows[count++] = (short) previousCount;
                        previousPixel = pixel;
                        previousCount = 0;
                    }

                    previousCount++;

                }
                // write last run out
                if (previousCount > 0) rows[count++] = (short) previousCount;

                // Int-run sinks get a copy in lineBuffer plus the absolute row sline + inrow;
                // other sinks take the short array directly.
                if (imageSink.usesIntRuns()) {
                    // Grows to at least lineCount, so most images allocate it only once.
                    if (lineBuffer == null || lineBuffer.length < count) lineBuffer = new int[Math.max(lineCount, count)];
                    for (int run2 = 0; run2 < count; run2++) {
                        lineBuffer[run2] = rows[run2];
                    }
                    pixelHelper.writeRuns(lineBuffer, count, sline + inrow, lineIndex, rowCount, image, imageSink, true);
                } else {

                    pixelHelper.writeRuns(rows, count, lineIndex, rowCount, imageSink, image);
                }

                inrow++;
                lineIndex++;
            }
        } finally {
            // Detaches the stream on every exit, including the early returns of the multi-bit
            // paths.
            input.detach();
            pixels = null;
            data = null;
            input = null;
            dummy = null;
            reversed = null;
        }

        // Only the 1-bit path reaches here; a striped image counts the strip, reports progress as
        // a share of stripCount (strip 3 of 12 gives 25), and returns 0 instead of a row count.
        if (image.striped) {
            rowCount++;
            if (listener != null) {
                progressListener.setMessage(100 * rowCount / image.stripCount + "");
                listener.handleEvent(progressListener);
            }
            return 0;
        }

        // Rows decoded in this call, fewer than sheight when cancelled.
        return inrow;
    }

    /**
     * Caps a read at the space left in buffer after offset and never returns a negative count; an
     * offset outside 0 to buffer.length throws instead.
     */
    private static int readLength(byte[] buffer, int offset, int nbytes) {
        if (offset < 0 || offset > buffer.length) {
            throw new IndexOutOfBoundsException("offset " + offset + " outside buffer of " + buffer.length);
        }
        return Math.max(0, Math.min(nbytes, buffer.length - offset));
    }


}
