/*
 * Decodes a PNG stream into a PageImage in two calls on the same instance. loadImage reads the
 * IHDR header and fills in the format fields. decode then seeks just past that header and walks
 * the remaining chunks until IEND. readChunk dispatches each chunk and keeps the chunk header in
 * fields. Palette and transparency chunks build the palette, and the first IDAT builds a color
 * model, inflates the data, unfilters each scanline and stores the pixels in a byte or int row
 * cache, scattering Adam7 interlaced passes. decode then streams the cached rows to the document's
 * image source and deletes the cache.
 */
package mimetra.png;

import mimetra.cache.ByteRowCache;
import mimetra.cache.IntRowCache;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import app.document.DocumentFlags;
import html.filter.FilterContext;
import ji.filter.png.PngImageDecoder;
import app.image.PageImage;
import app.io.DocumentSource;
import app.io.FileStreamAdapter;
import app.util.ArrayUtil;
import app.util.DocumentSettings;
import app.util.AppUtil;
import ji.v1event.ActivationListener;
import ji.v1event.Event;

public class jiPngDecoder implements PngImageDecoder {

    /**
     * Set by the first IDAT so that the setup derived from the header (size, color model,
     * interlacing) runs only once per instance.
     */
    private boolean idatStarted = false;
    private boolean unusedFlag = false;
    private boolean interlaced;
    /**
     * The pass tables are indexed by pass. Entry 0 treats a non-interlaced image as one pass over
     * every row and column, and entries 1 to 7 give the seven Adam7 passes; this table is each
     * pass's starting row.
     */
    private static final int[] PASS_Y_START = {0, 0, 0, 4, 0, 2, 0, 1};

    /**
     * Starting column of each pass; for example, pass 2 starts at column 4 of row 0.
     */
    private static final int[] PASS_X_START = {0, 0, 4, 0, 2, 0, 1, 0};

    /**
     * Row step of each pass, used both to advance y and to estimate the rows of work for progress
     * reporting.
     */
    private static final int[] PASS_Y_STEP = {1, 8, 8, 8, 4, 4, 2, 2};

    /**
     * Column step of each pass. A step of 1 with starting column 0 (passes 0 and 7) lets
     * writePixels store a whole row at once instead of scattering pixels.
     */
    private static final int[] PASS_X_STEP = {1, 8, 8, 4, 4, 2, 2, 1};

    private static final int[] PASS_X_STEP_ALT = {1, 8, 8, 4, 4, 2, 2, 1};

    private static final int[] PASS_Y_STEP_ALT = {1, 8, 4, 4, 2, 2, 1, 1};
    /**
     * Set only by IEND through setEnd; decode clears it and then loops readChunk until it becomes
     * true.
     */
    private boolean done;
    /**
     * Length of the current chunk's data, excluding its type and CRC; each reader uses it to know
     * how many bytes to consume or skip.
     */
    private int chunkLength;
    /**
     * The four type bytes of the current chunk, read as one big-endian int and matched in
     * readChunk.
     */
    private int chunkType;
    /**
     * When true, readChunk reads a fresh length and type. readChunk sets it back to true after
     * every chunk; setting it to false makes the next readChunk reuse the stored type and length.
     */
    private boolean needChunkHeader = true;
    /**
     * Bits per sample from IHDR, limited to 1, 2, 4, 8 or 16; it is -1 until the header is read.
     */
    private int bitDepth = -1;
    /**
     * Stream position just after IHDR's CRC, where decode resumes. A value above zero also marks
     * IHDR as already seen.
     */
    private long headerEnd = 0;

    // Compression method from the IHDR chunk (read but not checked)
    private int compressionMethod = -1;

    // Color type 0 = gray, 2 = rgb, 3 = color palette, 4 = gray+a, 6 = rgba
    private int colorType = -1;

    // Filter method from the IHDR chunk (read but not checked)
    private int filterMethod = -1;

    // Interlace method from the IHDR chunk; any non-zero value is
    // treated as interlaced
    private int interlaceMethod = -1;

    /**
     * Current pass index, shared with writePixels, writeRowPixels and the row writers, which look
     * up PASS_X_START and PASS_X_STEP through it; it must be set before any pixel is written.
     */
    private int pass;
    /**
     * Holds RGB triples from PLTE, then RGBA quadruples once tRNS has been merged in. hasTrns
     * tells createColorModel which layout it holds.
     */
    private byte[] palette;
    private boolean hasTrns;
    /**
     * Copied from the output image on the first IDAT; writeRowPixels and the row writers use width
     * as the row stride in pixels.
     */
    private int width = -1;
    private int height = -1;
    /**
     * Each IDAT decode creates one cache: the int cache for 24 and 32-bit color models, the byte
     * cache for all others. decode drains it, closes it and deletes it.
     */
    private ByteRowCache byteSink;
    private IntRowCache intSink;
    private ColorModel colorModel;
    /**
     * Flag set by pause and cleared by resume; decode's row-copy loops poll it.
     */
    private ArrayUtil pauseControl = new ArrayUtil(DocumentSettings.supportsEditing());
    
    /**
     * Reads only the first chunk, which readHeader expects to be IHDR, and describes the image
     * from the parsed color type and bit depth. No pixel data is read here. The source must be
     * positioned at that chunk's length field.
     */
    public PageImage loadImage(Object _inLock, ActivationListener _progressMonitor,
            DocumentSource _inputStream, long _length, String _fileName) throws Exception {
        PageImage outputImage = new PageImage();
        readChunk(_inputStream, outputImage, _inLock, null, _progressMonitor,
                _fileName);
        outputImage.sourceLength = _length;
        outputImage.setPageCount(1);
        String format;
        // The reported sizes match the color model built later: 16-bit gray reports 8 bits because
        // only the high byte is kept, gray+alpha and palette report 8, RGB 24 and RGBA 32. An
        // unknown color type leaves these fields unset.
        switch (colorType) {
        case 0:
            if (bitDepth == 16) {
                outputImage.bitsPerPixel = 8;
            } else {
                outputImage.bitsPerPixel = bitDepth;
            }
            outputImage.bitDepth = 1;
            outputImage.samplesPerPixel = 1;
            format = "PNG (grayscale)";
            outputImage.formatName = format;
            break;
        case 2:
            outputImage.bitsPerPixel = 24;
            outputImage.bitDepth = 8;
            outputImage.samplesPerPixel = 3;
            format = "PNG (rgb)";
            outputImage.formatName = format;
            break;
        case 3:
            outputImage.bitsPerPixel = 8;
            outputImage.bitDepth = 8;
            outputImage.samplesPerPixel = 1;
            format = "PNG (color palette)";
            outputImage.formatName = format;
            break;
        case 4:
            outputImage.bitsPerPixel = 8;
            outputImage.bitDepth = 8;
            outputImage.samplesPerPixel = 1;
            format = "PNG (gray-alpha)";
            outputImage.formatName = format;
            break;
        case 6:
            outputImage.bitsPerPixel = 32;
            outputImage.bitDepth = 8;
            outputImage.samplesPerPixel = 4;
            outputImage.hasAlpha = true;
            format = "PNG (rgba)";
            outputImage.formatName = format;
            break;
        }
        if (outputImage != null) {
            outputImage.mimeType = "image/png";
            outputImage.formatRecognized = true;
        }
        return outputImage;
    }
    
    /**
     * Builds a table of 2 to the power of the model's pixel size entries, each holding the color
     * model's RGB for that index with alpha forced to full; a 4-bit gray model, for example, gives
     * 16 entries. Returns null until a color model exists. The arguments are not used.
     */
    public int[] getPalette(DocumentSource _inputStream, PageImage _outputImage,
            String _fileName) {
        int[] palette = null;
        if (colorModel != null) {
            palette = new int[(int) Math
                    .pow(2, colorModel.getPixelSize())];
            for (int i = 0; i < palette.length; i++) {
                palette[i] = 0xff000000 | colorModel.getRGB(i);
            }
        }
        return palette;
    }
    
    /**
     * Needs loadImage to have run on this instance first. Reads chunks until IEND, and the first
     * IDAT inflates all pixels into a cache. It then configures the image source and copies every
     * cached row into it.
     */
    public void decode(FilterContext _doc, FileStreamAdapter _inProtocolData) throws Exception {
        try {
            // headerEnd already includes IHDR's CRC, so the stream lands on the next chunk's
            // length field.
            _doc.source.seek(headerEnd);
            done = false;
            while (done != true) {
                readChunk(_doc.source, _doc.image, _doc,
                        _inProtocolData, _doc.listener, _doc.fileName);
            }
            // Image source mode by pixel size: 1 for 1-bit, 3 for 2 to 16 bits, and 4 for 24 and
            // 32-bit color. Any other size leaves the source unconfigured.
            switch (colorModel.getPixelSize()) {
            case 1:
                _doc.imageSource.configure(1, false);
                break;
            case 2:
            case 4:
            case 8:
            case 16:
                _doc.imageSource.configure(3, false);
                break;
            case 24:
            case 32:
                _doc.imageSource.configure(4, false);
            }
            
            // A palette is sent only for 2 to 23 bits per pixel, which also keeps getPalette from
            // allocating a table of 2 to the 24th entries for true color.
            if (_doc.image.bitsPerPixel < 24 && _doc.image.bitsPerPixel > 1) {
                _doc.imageSource.setPalette(
                        getPalette(_doc.source, _doc.image, _doc.fileName),
                        _doc.image);
            }
            int offset = 0;
            if (byteSink != null) {
                // 1-bit images are handed over as run lengths per row; tempImg has two slots
                // beyond the row length for computeRunLengths' output.
                if (_doc.image.bitsPerPixel == 1) {
                    int extractLength = byteSink.getRowLength();
                    byte[] temp = new byte[extractLength];
                    short[] tempImg = new short[extractLength + 2];
                    int tempImgPointer = 0;
                    if (DocumentFlags.getBoolOptionValue(
                            _doc.fileName, 
                            DocumentFlags.BITONAL_MODE)) {
                        for (int row = 0; row < _doc.image.getHeight(); row++) {
                            // Pausing ends the loop by pushing row past the last row, so the
                            // remaining rows are not sent, but the cache is still deleted below.
                            if (pauseControl.get()) {
                                row = _doc.image.getHeight();
                                continue;
                            }
                            byteSink.read(offset,
                                    extractLength, temp);
                            tempImgPointer = AppUtil
                                    .computeRunLengths(extractLength, temp, tempImg);
                            _doc.imageSource.addRunRow(tempImg,
                                    tempImgPointer);
                            // offset moves forward one cache row for each image row, starting from
                            // zero.
                            offset += extractLength;
                        }
                    } else {
                        for (int row = 0; row < _doc.image.getHeight(); row++) {
                            if (pauseControl.get()) {
                                row = _doc.image.getHeight();
                                continue;
                            }
                            byteSink.read(offset,
                                    extractLength, temp);
                            tempImgPointer = AppUtil
                                    .computeRunLengths(extractLength, temp, tempImg);
                            _doc.imageSource.addRunRow(tempImg,
                                    tempImgPointer);
                            offset += extractLength;
                        }
                    }
                } else {
                    // The other byte images, such as palette indices or 8-bit gray, are copied row
                    // by row as raw bytes.
                    int extractLength = byteSink.getRowLength();
                    byte[] temp = new byte[extractLength];
                    offset = 0;
                    for (int row = 0; row < _doc.image.getHeight(); row++) {
                        if (pauseControl.get()) {
                            row = _doc.image.getHeight();
                            continue;
                        }
                        byteSink.read(offset, extractLength, temp);
                        _doc.imageSource.writeBytes(temp, extractLength, row + 1,
                                row + 2, true);
                        offset += extractLength;
                    }
                }
                // The drained cache is closed and deleted, and the field is cleared so the error
                // path below does not release it a second time.
                byteSink.close();
                byteSink.delete();
                byteSink = null;
            } else if (intSink != null) {
                if (DocumentFlags.getBoolOptionValue(_doc.fileName, DocumentFlags.TRUE_COLOR_MODE)) {
                    _doc.imageSource.setTrueColor(true);
                }
                int extractLength = intSink.getRowLength();
                int[] temp = new int[extractLength];
                for (int row = 0; row < _doc.image.getHeight(); row++) {
                    if (pauseControl.get()) {
                        row = _doc.image.getHeight();
                        continue;
                    }
                    intSink.read(offset, extractLength, temp);
                    _doc.imageSource.writePixels(temp, extractLength, row + 1,
                            row + 2, true);
                    offset += extractLength;
                }
                intSink.close();
                intSink.delete();
                intSink = null;
            }
            _doc.imageSource.finish();
        } catch (Exception e) {
            e.printStackTrace();
            if (byteSink != null) {
                byteSink.close();
                byteSink.delete();
                byteSink = null;
            }
            if (intSink != null) {
                intSink.close();
                intSink.delete();
                intSink = null;
            }
            throw e;
        }
        return;
    }

    /**
     * Clears only the color model; the header fields, palette and IDAT flags keep their values.
     */
    public void reset() {
        colorModel = null;
    }

    public final void pause() throws Exception {
        pauseControl.set(true);
    }

    public final void resume() throws Exception {
        pauseControl.set(false);
    }

    /**
     * Reads one chunk. If needChunkHeader is set, it first reads the length and type. It then
     * hands the body to the matching reader, which must consume exactly chunkLength bytes. Finally
     * it reads the four CRC bytes so the stream ends on the next chunk header. Unknown types are
     * skipped whole.
     */
    private void readChunk(DocumentSource _inputStream, PageImage _outputImage,
            Object _inLock, InputStream _inProtocolData,
            ActivationListener _progressMonitor, String _fileName) throws Exception {
        if (needChunkHeader) {
            chunkLength = _inputStream.readInt();
            chunkType = _inputStream.readInt();
            needChunkHeader = false;
        }
        switch (chunkType) {
        case 1229209940: // IDAT
            readImageData(_inputStream, _outputImage, _inLock,
                    _inProtocolData, _progressMonitor, _fileName);
            break;
        case 1229472850: // IHDR
            readHeader(_inputStream, _outputImage);
            break;
        case 1347179589: // PLTE
            readPalette(_inputStream);
            break;
        case 1951551059: // tRNS
            readTransparency(_inputStream);
            break;
        case 1229278788: // IEND
            setEnd();
            break;
        case 1732332865: // gAMA
            readChunkFlag(_inputStream, _outputImage);
            break;          
        default:
            _inputStream.skip(chunkLength);
            break;
        }
        // CRC
        _inputStream.readInt();
        needChunkHeader = true;
    }

    /**
     * Only records that a gAMA chunk is present; its value is skipped.
     */
    private void readChunkFlag(DocumentSource _inputStream,
            PageImage _outputImage) throws Exception {
        _outputImage.gammaFlag = 1;
        _inputStream.skip(chunkLength);       
    }
    
    /**
     * The 13 IHDR bytes are width (4), height (4) and five single bytes: bit depth, color type,
     * compression, filter and interlace. Width and height go to the output image, where the first
     * IDAT picks them up.
     */
    private void readHeader(DocumentSource _inputStream,
            PageImage _outputImage) throws Exception {
        if (headerEnd > 0) {
            throw new Exception("Extraneous IHDR chunk encountered.");
        }
        if (chunkLength != 13) {
            throw new Exception("IHDR chunk length wrong: " + chunkLength);
        }
        int imageWidth = _inputStream.readInt();
        int imageHeight = _inputStream.readInt();
        if (imageWidth <= 0 || imageHeight <= 0) {
            throw new Exception("IHDR image size wrong: " + imageWidth + "x"
                    + imageHeight);
        }
        _outputImage.setWidth(imageWidth);
        _outputImage.setHeight(imageHeight);

        bitDepth = _inputStream.readUnsignedByte();
        if (bitDepth != 1 && bitDepth != 2 && bitDepth != 4 && bitDepth != 8
                && bitDepth != 16) {
            throw new Exception("IHDR bit depth wrong: " + bitDepth);
        }
        colorType = _inputStream.readUnsignedByte();
        compressionMethod = _inputStream.readUnsignedByte();

        filterMethod = _inputStream.readUnsignedByte();
        interlaceMethod = _inputStream.readUnsignedByte();
        // Adding 4 steps over the CRC that readChunk reads next, so headerEnd is where the
        // following chunk starts.
        headerEnd = _inputStream.getPosition() + 4;
    }

    private void setEnd() throws Exception {
        done = true;
    }

    /**
     * The palette is kept only for palette images. Its length must be a positive multiple of 3 up
     * to 768, that is 1 to 256 RGB entries. For other color types the chunk is skipped.
     */
    private void readPalette(DocumentSource _inputStream) throws Exception {
        if (colorType == 3) {
            if (chunkLength <= 0 || chunkLength % 3 != 0
                    || chunkLength > 256 * 3) {
                throw new Exception("PLTE chunk length wrong: " + chunkLength);
            }
            palette = new byte[chunkLength];
            _inputStream.readFully(palette);
        } else {
            _inputStream.skip(chunkLength);
        }
    }

    /**
     * For palette images, merges the tRNS alpha bytes into the palette, giving each entry one
     * alpha byte. Entries beyond the chunk's length become opaque (255), and surplus bytes are
     * skipped. PLTE must come first. For other color types the chunk is skipped.
     */
    private void readTransparency(DocumentSource _inputStream) throws Exception {
        switch (colorType) {
        case 3:
            if (palette == null) {
                throw new Exception("tRNS chunk encountered before pLTE");
            }
            int trans = palette.length;            
            hasTrns = true;
            // temp holds one alpha byte per palette entry, that is the palette length divided by
            // 3.
            byte[] temp = new byte[trans / 3];
            if (chunkLength < 0) {
                throw new Exception("tRNS chunk length wrong: " + chunkLength);
            }
            int alphaCount = Math.min(chunkLength, temp.length);
            _inputStream.read(temp, 0, alphaCount);
            if (chunkLength > alphaCount) {
                _inputStream.skip(chunkLength - alphaCount);
            }
            for (int i = alphaCount; i < temp.length; i++) {
                temp[i] = (byte) 255;
            }
            // Interleave the RGB palette with the alpha values into RGBA entries
            byte[] palette2 = new byte[trans + temp.length];
            // The merge fills from the end. With two entries and one alpha value a0, temp is {a0,
            // 255} and palette2 becomes r0 g0 b0 a0 r1 g1 b1 255, written from index 7 down to 0.
            int pos = palette2.length;
            int entry = temp.length;
            while (pos > 0) {
                palette2[--pos] = temp[--entry];
                palette2[--pos] = palette[--trans];
                palette2[--pos] = palette[--trans];
                palette2[--pos] = palette[--trans];
            }
            palette = palette2;
            break;
        default:
            _inputStream.skip(chunkLength);
            break;
        }
    }

    /**
     * Builds the model from the color type and bit depth. Its pixel size decides the cache type in
     * decodeImageData and the source mode in decode. Gray models use one mask for red, green and
     * blue. maxVal is 2 to the bitDepth minus 1, for example 15 for 4 bits, but 255 for 16 bits
     * because only the high byte of each sample is stored.
     */
    private void createColorModel() throws IOException, Exception {
        int maxVal = (bitDepth == 16) ? 255 : (1 << bitDepth) - 1;

        switch (colorType) {
        // Gray/alpha
        case 4:
            // Gray+alpha stores only its gray byte, so it gets an 8-bit gray model.
            colorModel = new DirectColorModel(8, maxVal, maxVal,
                    maxVal);
            break;
        // Gray
        case 0:
            colorModel = (bitDepth == 16) ? new DirectColorModel(8, maxVal,
                    maxVal, maxVal) : new DirectColorModel(bitDepth, maxVal,
                    maxVal, maxVal);
            break;
        // True color (RGB)
        case 2:
            colorModel = new DirectColorModel(24, 0xff << 16, 0xff << 8, 0xff);
            break;
        // True color (RGBA)
        case 6:
            colorModel = new DirectColorModel(32, 0xff << 16, 0xff << 8, 0xff,
                    0xff << 24);
            break;
        // Palettized        
        case 3:
            if (palette == null) {
                throw new Exception("No palette located");
            }
            // After tRNS is merged, the palette holds 4 bytes per entry and IndexColorModel reads
            // it with alpha; otherwise it holds 3.
            if (hasTrns) {
                colorModel = new IndexColorModel(8, palette.length / 4,
                        palette, 0, true);
            } else {
                colorModel = new IndexColorModel(8, palette.length / 3,
                        palette, 0, false);
            }
            break;
        default:
            throw new Exception("Image has unknown color type " + colorType);
        }
    }

    private void readImageData(DocumentSource _inputStream, 
            PageImage _outputImage, Object _inLock,
            InputStream _inProtocolData, ActivationListener _progressMonitor,
            String _fileName) throws Exception {
        // This setup runs only for the first IDAT, guarded by idatStarted.
        if (!idatStarted) {
            if (height != -1 && width != -1) {
                throw new Exception("IDAT before IHDR");
            }
            width = _outputImage.getWidth();
            height = _outputImage.getHeight();

            createColorModel();

            if (interlaceMethod != 0) {
                interlaced = true;
            }

            idatStarted = true;
        }
        decodeImageData(_inputStream, _outputImage, _inLock,
                _inProtocolData, _progressMonitor, _fileName);
    }

    /**
     * Inflates the IDAT data, which IdatStreamEnumeration supplies through a SequenceInputStream
     * built with this decoder, and decodes every scanline into a row cache. Each row is a filter
     * byte followed by bytesPerRow filtered bytes. unfilterRow restores the row against the
     * previous row of the same pass, and writePixels stores it. DECODE_BUSY is set for the file
     * meanwhile.
     */
    private void decodeImageData(DocumentSource _inputStream,
            PageImage _outputImage, Object _inLock,
            InputStream _inProtocolData, ActivationListener _progressMonitor,
            String _fileName) throws Exception {
        SequenceInputStream sis = new SequenceInputStream(new IdatStreamEnumeration(
                this, _inProtocolData));
        
        Inflater inflater = new Inflater();
        DataInputStream inputStream = new DataInputStream(
                new InflaterInputStream(sis, inflater));
        
        try {
            // Progress event whose value is the percentage of rows decoded, sent at most about
            // once a second.
            Event event = new Event(this, 4, "0");
        
            double workToDo = 0, workDone = 0;
            int rowOffset = 0, raw = 0;
            DocumentFlags.setBoolOption(_fileName, DocumentFlags.DECODE_BUSY, true);
            // The sink chosen here fixes the cache layout that writePixels and decode use: int
            // rows for 24 and 32-bit models, byte rows for everything else.
            switch (colorModel.getPixelSize()) {
            // Gray
            case 1:
            case 2:
            case 4:
                byteSink = new ByteRowCache(width, height, _fileName);
                break;
            case 8:
            case 16:
                byteSink = new ByteRowCache(width, height, _fileName);
                break;
            // Color
            case 24:
            case 32:
                intSink = new IntRowCache(width, height, _fileName);
                break;
            default:
                byteSink = new ByteRowCache(width, height, _fileName);
                break;
            }
        
            // raw is bits per pixel, the channel count times the bit depth; for example, 48 for
            // 16-bit RGB.
            switch(colorType) {
            case 2:
                raw = 3 * bitDepth;
                break;
            case 3:
            case 0:
                raw = bitDepth;
                break;
            case 4:
                raw = 2 * bitDepth;
                break;
            case 6:
                raw = 4 * bitDepth;
                break;
            }
            // Bytes per whole pixel, rounded up and never below 1. It is how far back the Sub,
            // Average and Paeth filters look: raw 48 gives 6, raw 2 gives 1.
            int bytesPerPixel = (raw + 7) >> 3;

            int passes = interlaced ? 8 : 1;

            // Sums (height - start) / step over the passes for progress; a non-interlaced image of
            // height 10 gives 10. This loop also moves pass, which the next loop resets.
            for (int x = pass = (interlaced ? 1 : 0); x < passes; pass++) {
                workToDo += (double) ((height - PASS_Y_START[x]) / PASS_Y_STEP[x]);
                x++;
            }

            // Runs pass 0 alone for non-interlaced images (the loop breaks after it), or passes 1
            // to 7 when interlaced.
            for (pass = (interlaced ? 1 : 0); pass < 8; pass++) {
                int yStep = PASS_Y_STEP[pass];
                int xStep = PASS_X_STEP[pass];
                // Pixels in a row of this pass, ceil((width - start) / step). For width 10 in pass
                // 2 (start 4, step 8): (10 - 4 + 7) / 8 = 1.
                int pixelsPerRow = ((_outputImage.getWidth() - PASS_X_START[pass]
                        + xStep - 1) / xStep);
                // Pixels times bytesPerPixel. The row writers use it as their loop bound, so it
                // counts samples for multi-byte pixels and pixels for sub-byte depths.
                int pixelsPerRowTamp = pixelsPerRow * bytesPerPixel;
                // Packed bytes per row, rounded up; for example, 5 pixels at 2 bits give (10 + 7)
                // >> 3 = 2.
                int bytesPerRow = ((pixelsPerRow * raw + 7) >> 3);
                // A pass with no rows or no columns in a small image has no data in the stream and
                // is skipped; width 3, for example, gives 0 pixels per row in pass 2.
                if (_outputImage.getHeight() <= PASS_Y_START[pass]
                        || bytesPerRow == 0) {
                    continue;
                }
                int y = PASS_Y_START[pass];
                byte[] rawRow = new byte[bytesPerRow];
                int[] row = new int[bytesPerRow];
                // null marks the first row of the pass, which the filters treat as having a row of
                // zeros above it.
                int[] prevRow = null;
                long lastUpdate = System.currentTimeMillis(), currentUpdate = 0;
                int[] lastRow = new int[bytesPerRow];
                while (y < _outputImage.getHeight()) {
                    // readFully throws if fewer than bytesPerRow bytes remain in the inflated
                    // data.
                    int filter = inputStream.read();
                    inputStream.readFully(rawRow);
                    if (!unfilterRow(rawRow, row, prevRow, filter, bytesPerPixel)) {
                        throw new Exception("Unknown filter type: " + filter);
                    }
                    writePixels(row, pixelsPerRowTamp, PASS_X_START[pass], y,
                            bitDepth);
                    workDone++;
                    currentUpdate = System.currentTimeMillis(); 
                    if (_progressMonitor != null
                            && ((currentUpdate - lastUpdate) > 1000)) {
                        lastUpdate = System.currentTimeMillis();
                        event.setValue(String
                                .valueOf(((int) ((workDone / workToDo) * 100))));
                        _progressMonitor.onActivate(event);
                    }                
                    // The two buffers swap roles: the row just decoded becomes prevRow and the
                    // older buffer is overwritten next, so no array is allocated per row.
                    prevRow = row;
                    row = lastRow;
                    lastRow = prevRow;                
                    y += yStep;
                }
                if (!interlaced) {
                    break;
                }
            }
            // read and discard any remaining data
            while (inputStream.read() != -1){
            }
        } finally {
            // Releases the inflater's native resources whether decoding succeeded or failed.
            inflater.end();
            DocumentFlags.setBoolOption(_fileName, DocumentFlags.DECODE_BUSY, false);
        }
    }

    /**
     * Reverses the PNG filter of one scanline into _compInt. _bpp is the byte distance to the left
     * neighbor, and _lastRow is the unfiltered row above, with null meaning zeros. Java bytes are
     * signed, so each sum is masked to 0..255, giving the modulo-256 arithmetic PNG filters need.
     * Returns false for a filter type outside 0 to 4.
     */
    private boolean unfilterRow(byte[] _compRaw, int[] _compInt,
            int[] _lastRow, int _filterType, int _bpp) {
        int v1, v2, v3, predictor;
        int length = _compInt.length;
        switch (_filterType) {
        // None
        case 0:
            for (int x = 0; x < length; x++) {
                _compInt[x] = 0xff & _compRaw[x];
            }
            break;
        // Sub
        case 1:
            // Bytes with no left neighbor keep their raw value.
            for (int x = 0; x < _bpp; x++) {
                _compInt[x] = 0xff & _compRaw[x];
            }
            for (int x = _bpp; x < length; x++) {
                _compInt[x] = 0xff & (_compRaw[x] + _compInt[x - _bpp]);
            }
            break;
        // Up
        case 2:
            // Without a previous row the byte above counts as zero, so bytes keep their raw value.
            if (_lastRow != null) {
                for (int x = 0; x < length; x++) {
                    _compInt[x] = 0xff & (_lastRow[x] + _compRaw[x]);
                }
            } else {
                for (int x = 0; x < length; x++) {
                    _compInt[x] = 0xff & _compRaw[x];
                }
            }
            break;
        // Average
        case 3:
            // Average adds floor((left + up) / 2); bytes with no left neighbor use up / 2.
            if (_lastRow != null) {
                for (int x = 0; x < _bpp; x++) {
                    _compInt[x] = 0xff & ((_lastRow[x] >> 1) + _compRaw[x]);
                }
                for (int x = _bpp; x < length; x++) {
                    _compInt[x] = 0xff & (((_lastRow[x] + _compInt[x - _bpp]) >> 1) 
                            + _compRaw[x]);
                }
            } else {
                for (int x = 0; x < _bpp; x++) {
                    _compInt[x] = 0xff & _compRaw[x];
                }
                for (int x = _bpp; x < length; x++) {
                    _compInt[x] = 0xff & ((_compInt[x - _bpp] >> 1) + _compRaw[x]);
                }
            }
            break;
        // Paeth
        case 4:
            if (_lastRow != null) {
                // For the first _bpp bytes, left and upper-left are zero, so the Paeth predictor
                // reduces to the byte above.
                for (int x = 0; x < _bpp; x++) {
                    _compInt[x] = 0xff & (_lastRow[x] + _compRaw[x]);
                }
                for (int x = _bpp; x < length; x++) {
                    v1 = _compInt[x - _bpp];
                    v2 = _lastRow[x];
                    v3 = _lastRow[x - _bpp];
                    // Example: left 10, up 20, upper-left 15 give estimate 15 and distances 5, 5
                    // and 0, so upper-left wins. Ties go to left, then to up.
                    int estimate = v1 + v2 - v3;
                    int distance1 = estimate > v1 ? estimate - v1 : v1 - estimate;
                    int distance2 = estimate > v2 ? estimate - v2 : v2 - estimate;
                    int distance3 = estimate > v3 ? estimate - v3 : v3 - estimate;
                    if (distance1 <= distance2 && distance1 <= distance3) {
                        predictor = v1;
                    } else if (distance2 <= distance3) {
                        predictor = v2;
                    } else {
                        predictor = v3;
                    }
                    _compInt[x] = 0xff & (predictor + _compRaw[x]);
                }
            } else {
                // Without a row above, up and upper-left are zero, so Paeth predicts from the left
                // byte alone, as Sub does.
                for (int x = 0; x < _bpp; x++) {
                    _compInt[x] = 0xff & _compRaw[x];
                }
                for (int x = _bpp; x < length; x++) {
                    _compInt[x] = 0xff & (_compInt[x - _bpp] + _compRaw[x]);
                }
            }
            break;
        default:
            return false;
        }
        return true;
    }

    /**
     * Stores one unfiltered row. Passes starting at column 0 with step 1 (pass 0 and Adam7 pass 7)
     * cover a full row, which is converted in one go and written at row _yPrg times the cache row
     * length. Other passes go to writeRowPixels, which places pixels one at a time.
     */
    private void writePixels(int[] _pixels, int _pixelsLength,
            int _xPrg, int _yPrg, int _bitDepth) throws Exception {
        if (PASS_X_START[pass] == 0 && PASS_X_STEP[pass] == 1) {
            int width = this.width;
            switch (colorType) {
            // Gray/alpha
            case 4:
                byte[] rgba = new byte[width];
                if (_bitDepth == 16) {
                    // Walks back from the end of the row, taking the high gray byte of each 4-byte
                    // pixel and dropping alpha. At 8 bits with width 3, pixel 2's gray byte is at
                    // index 4.
                    for (int x = _pixels.length, w = width; --w >= 0;) {
                        rgba[w] = (byte) (_pixels[(x -= 4)]);
                    }
                    putBytes(rgba, _yPrg * byteSink.getRowLength());
                } else {
                    for (int x = _pixels.length, w = width; --w >= 0;) {
                        rgba[w] = (byte) (_pixels[(x -= 2)]);
                    }
                    putBytes(rgba, _yPrg * byteSink.getRowLength());
                }
                break;
            // Gray
            case 0:
                if (_bitDepth == 16) {
                    rgba = new byte[width];
                    for (int x = _pixels.length, w = width; --w >= 0;) {
                        rgba[w] = (byte) (_pixels[(x -= 2)]);
                    }
                    putBytes(rgba, _yPrg * byteSink.getRowLength());
                } else {
                    // Packed gray rows are stored as they are at 8 bits; lower depths are passed
                    // to SampleUnpacker together with a width-sized array.
                    byte[] data = new byte[_pixels.length];
                    for (int x = data.length; --x >= 0;) {
                        data[x] = (byte) _pixels[x];
                    }
                    if (_bitDepth == 8) {
                        putBytes(data, _yPrg * byteSink.getRowLength());
                    } else {
                        byte[] rgb = new byte[width];
                        SampleUnpacker.unpack(_bitDepth, data, rgb,
                                rgb.length);
                        putBytes(rgb, _yPrg * byteSink.getRowLength());
                    }
                }
                break;
            // Palettized
            case 3: {
                byte[] data = new byte[_pixels.length];
                for (int x = data.length; --x >= 0;) {
                    data[x] = (byte) _pixels[x];
                }
                if (_bitDepth == 8) {
                    putBytes(data, _yPrg * byteSink.getRowLength());
                } else {
                    byte[] indices = new byte[width];
                    SampleUnpacker.unpack(_bitDepth, data, indices,
                            indices.length);
                    putBytes(indices, _yPrg * byteSink.getRowLength());
                }
                break;
            }
            // True color (RGB)
            case 2:
                // RGB is packed as 0xRRGGBB. At 16 bits, the high byte of each sample is taken
                // from offsets 0, 2 and 4 of the 6-byte pixel.
                int[] rgb = new int[width];
                if (_bitDepth == 8) {
                    for (int x = _pixels.length, w = width; --w >= 0;) {
                        x -= 3;
                        rgb[w] = _pixels[x + 2] | (_pixels[x + 1] << 8)
                                | (_pixels[x] << 16);
                    }
                    putRgbInts(rgb, _yPrg * intSink.getRowLength());
                } else {
                    for (int x = _pixels.length, w = width; --w >= 0;) {
                        x -= 6;
                        rgb[w] = _pixels[x + 4] | (_pixels[x + 2] << 8)
                                | (_pixels[x] << 16);
                    }
                    putRgbInts(rgb, _yPrg * intSink.getRowLength());
                }
                break;
            // True color (RGBA)
            case 6:
                // RGBA is packed as 0xAARRGGBB, with alpha in the top byte.
                if (_bitDepth == 8) {
                    int[] rgbaInt = new int[width];
                    for (int x = _pixels.length, w = width; --w >= 0;) {
                        x -= 4;
                        rgbaInt[w] = (_pixels[x + 3] << 24) | _pixels[x + 2]
                                | (_pixels[x + 1] << 8) | (_pixels[x] << 16);
                    }
                    putInts(rgbaInt, _yPrg * intSink.getRowLength());
                }
                else {
                    int[] rgbaInt = new int[width];
                    for (int x = _pixels.length, w = width; --w >= 0;) {
                        x -= 8;
                        rgbaInt[w] = (_pixels[x + 6] << 24) | _pixels[x + 4]
                                | (_pixels[x + 2] << 8) | (_pixels[x] << 16);
                    }
                    putInts(rgbaInt, _yPrg * intSink.getRowLength());
                }
                break;
            }
        } else {
            writeRowPixels(_pixels, _pixelsLength, _xPrg, _yPrg,
                    _bitDepth);
        }
    }

    private void putBytes(byte[] _image, int _offset) {
        byteSink.write(_image, _offset);
    }

    private void putByte(byte _rgba, int _offset) {
        byteSink.write(_rgba, _offset);
    }

    /**
     * With no int cache, writes the low byte into the byte cache. Otherwise it ORs the value into
     * the int already at that offset. writeRowPixels uses it for RGBA pixels.
     */
    private void putGray(int _gray, int _offset) {
        if (intSink == null) {
            putByte((byte) _gray, _offset);
        } else {
            int original = intSink.get(_offset);
            int grey = original | _gray;
            intSink.set(grey, _offset);
        }
    }

    /**
     * Reads the cache range at the offset, ORs each new value into it and writes it back, so a row
     * write merges with what the cache already holds instead of replacing it.
     */
    private void putInts(int[] _rgb, int _offset) {
        int[] flippedRgb = intSink.getRange(_offset, _rgb.length);

        for (int i = 0; i < _rgb.length; i++) {
            flippedRgb[i] = flippedRgb[i] | _rgb[i];
        }
        intSink.write(flippedRgb, _offset);
    }
    
    /**
     * Like putGray, but also sets alpha to 0xff, since RGB pixels carry no alpha of their own.
     */
    private void putRgb(int rgb, int _offset) {
        if (intSink == null) {
            putByte((byte) rgb, _offset);
        } else {
            int original = intSink.get(_offset);
            int rgb2 = original | rgb | 0xff000000;
            intSink.set(rgb2, _offset);
        }
    }

    /**
     * The whole-row counterpart of putRgb: merges by OR and forces full alpha on every pixel.
     */
    private void putRgbInts(int[] rgb, int _offset) {
        int[] flippedRgb = intSink.getRange(_offset, rgb.length);

        for (int i = 0; i < rgb.length; i++) {
            flippedRgb[i] = flippedRgb[i] | rgb[i] | 0xff000000;
        }
        intSink.write(flippedRgb, _offset);
    }

    /**
     * Scatters one interlaced row. Pixel n goes to column _xPrg + n * step of the current pass, at
     * cache offset column + _yPrg * width. RGB and RGBA samples are packed here; palette and gray
     * rows go to their own writers.
     */
    private void writeRowPixels(int[] _pixels, int _pixelsLength,
            int _xPrg, int _yPrg, int _bitDepth) throws Exception {
        int sample;
        int offset = 0;
        int x = _xPrg;
        int count = _pixelsLength;
        // Pixel offset of the row start; for example, row 4 of a 10-wide image starts at 40.
        int y = _yPrg * width;
        switch (colorType) {
        // True color (RGB)
        case 2:
            int distance = PASS_X_STEP[pass];
            if (_bitDepth == 8) {
                for (offset = 0; offset < count;) {
                    sample = ((_pixels[offset++] << 16) | (_pixels[offset++] 
                            << 8) | (_pixels[offset++]));
                    putRgb(sample, x + y);
                    x += distance;
                }
            } else {
                // 16-bit samples: only the high byte of each is used
                for (offset = 0; offset < count;) {
                    sample = ((_pixels[offset] << 16));
                    offset += 2;
                    sample |= (_pixels[offset] << 8);
                    offset += 2;
                    sample |= _pixels[offset];
                    offset += 2;
                    putRgb(sample, x + y);
                    x += distance;
                }
            }
            break;
        // True color (RGBA)
        case 6:
            distance = PASS_X_STEP[pass];
            if (_bitDepth == 8) {
                for (offset = 0; offset < count;) {
                    int r = (_pixels[offset++] << 16);
                    int g = (_pixels[offset++] << 8);
                    int b = (_pixels[offset++]);
                    int a = (_pixels[offset++] << 24);
                    sample = (r | g | b | a);
                    putGray(sample, x + y);
                    x += distance;
                }
            } else {
                // For 16-bit RGBA, the high bytes sit at offsets 0, 2 and 4, with alpha at 6,
                // stepping 8 per pixel.
                for (offset = 0; offset < count;) {
                    sample = (_pixels[offset] << 16);
                    offset += 2;
                    sample |= (_pixels[offset] << 8);
                    offset += 2;
                    sample |= (_pixels[offset]);
                    offset += 2;
                    sample |= (_pixels[offset] << 24);
                    offset += 2;
                    putGray(sample, x + y);
                    x += distance;
                }
            }
            break;
        // Indexed image
        case 3:
            writeIndexedRow(_pixels, _pixelsLength, _xPrg, _yPrg);
            break;
        // Gray
        case 0:
        case 4:
            writeGrayRow(_pixels, _pixelsLength, _xPrg, _yPrg,
                    _bitDepth);
            break;
        }
    }

    /**
     * Unpacks palette indices most significant bits first and stores one index per byte at column
     * _xPrg + n * step. offsetRemaining is the shift of the current pixel; once it reaches 0, the
     * next source byte is loaded. At 1 bit, the byte 10110000 yields 1, 0, 1, 1, 0 for the first
     * five pixels.
     */
    private void writeIndexedRow(int[] _pixels, int _pixelsLength,
            int _xPrg, int _yPrg) throws Exception {
        int offsetRemaining = 0;
        int sample = _pixels[0];
        int distance = PASS_X_STEP[pass];
        int y = _yPrg * width;
        switch (bitDepth) {
        case 1:
            for (int x = _xPrg, count = 0; count < _pixelsLength; count++) {
                if (offsetRemaining != 0) {
                    --offsetRemaining;
                } else {
                    offsetRemaining = 7;
                    sample = _pixels[count >> 3];
                }
                int temp = (sample >> offsetRemaining) & 1;
                putByte((byte) temp, x + y);
                x += distance;
            }
            break;
        // At 2 bits the shifts run 6, 4, 2, 0 before a new byte is loaded; l >> 2 selects the byte
        // that holds pixel l.
        case 2:
            for (int x = _xPrg, l = 0; l < _pixelsLength; l++) {
                if (offsetRemaining != 0) {
                    offsetRemaining -= 2;
                } else {
                    offsetRemaining = 6;
                    sample = _pixels[l >> 2];
                }
                int temp = (sample >> offsetRemaining) & 3;
                putByte((byte) temp, x + y);
                x += distance;
            }
            break;
        // At 4 bits the high nibble comes first, then the low one.
        case 4:
            for (int x = _xPrg, count = 0; count < _pixelsLength; count++) {
                if (offsetRemaining != 0) {
                    offsetRemaining = 0;
                } else {
                    offsetRemaining = 4;
                    sample = _pixels[count >> 1];
                }
                int temp = (sample >> offsetRemaining) & 15;
                putByte((byte) temp, x + y);
                x += distance;
            }
            break;
        case 8:
            for (int l = 0, x = _xPrg; l < _pixelsLength; l++) {
                putByte((byte) _pixels[l], x + y);
                x += distance;
            }
            break;
        }
    }

    /**
     * Unpacks gray the same way writeIndexedRow unpacks indices. Gray+alpha keeps only the gray
     * byte of each pixel, and 16-bit samples keep their high byte. _pixelsLength counts samples
     * for these multi-byte layouts, so the loops step over whole pixels.
     */
    private void writeGrayRow(int[] _pixels, int _pixelsLength,
            int _xPrg, int _yPrg, int _bitDepth) throws Exception {
        int sample = _pixels[0];
        int distance = PASS_X_STEP[pass];
        int shift = 0, temp = 0;
        switch (colorType) {
        // Gray+alpha
        case 4:
            if (_bitDepth == 8) {
                // Two bytes per pixel: offset advances by 2 and picks the gray byte.
                for (int x = _xPrg, offset = temp; 
                     offset < _pixelsLength; offset++, offset++) {
                    putByte((byte) _pixels[offset], x + (_yPrg * width));
                    x += distance;
                }
            } else {
                // Four bytes per pixel: offset advances by 4 and picks the high gray byte.
                for (int x = _xPrg, offset = temp; 
                     offset < _pixelsLength; offset += 2, offset += 2) {
                    putByte((byte) _pixels[offset], x + (_yPrg * width));
                    x += distance;
                }
            }
            break;
        case 0:
            switch (_bitDepth) {
            case 1:
                for (int x = _xPrg, offset = temp; offset < _pixelsLength; 
                     offset++) {
                    if (shift != 0) {
                        --shift;
                    } else {
                        shift = 7;
                        sample = _pixels[offset >> 3];
                    }
                    temp = (sample >> shift) & 1;
                    putByte((byte) temp, x + (_yPrg * width));
                    x += distance;
                }
                break;
            case 2:
                for (int x = _xPrg, offset = temp; 
                     offset < _pixelsLength; offset++) {
                    if (shift != 0) {
                        shift -= 2;
                    } else {
                        shift = 6;
                        sample = _pixels[offset >> 2];
                    }
                    temp = (sample >> shift) & 3;
                    putByte((byte) temp, x + (_yPrg * width));
                    x += distance;
                }
                break;
            case 4:
                for (int x = _xPrg, offset = temp; 
                     offset < _pixelsLength; offset++) {
                    if (shift != 0) {
                        shift = 0;
                    } else {
                        shift = 4;
                        sample = _pixels[offset >> 1];
                    }
                    temp = (sample >> shift) & 15;
                    putByte((byte) temp, x + (_yPrg * width));
                    x += distance;
                }
                break;
            case 8:
                for (int x = _xPrg, offset = temp; 
                     offset < _pixelsLength; offset++) {
                    putByte((byte) _pixels[offset], x + (_yPrg * width));
                    x += distance;
                }
                break;
            // Two bytes per pixel; only the high byte is stored.
            case 16:
                for (int x = _xPrg, l = temp; 
                     l < _pixelsLength; l = l + 2) {
                    putByte((byte) _pixels[l], (_yPrg * width) + x);
                    x += distance;
                }
                break;
            }
            break;
        }
    }
    
    /**
     * With false, the next readChunk reads no header and dispatches on the stored type and length.
     */
    public final void setNeedChunkHeader(boolean _needChunkHeader) {
        needChunkHeader = _needChunkHeader;
    }

    /**
     * The header accessors share the state that readChunk uses; decodeImageData passes this
     * decoder to IdatStreamEnumeration.
     */
    public final int getChunkLength() {
        return chunkLength;
    }

    /**
     * When needChunkHeader is false, the value set here decides how many bytes the next chunk
     * reader consumes.
     */
    public final void setChunkLength(int _chunkLength) {
        chunkLength = _chunkLength;
    }

    /**
     * When no header is read, the type set here chooses which reader readChunk calls.
     */
    public final void setChunkType(int _chunkType) {
        chunkType = _chunkType;
    }

    public final int getChunkType() {
        return chunkType;
    }
}
