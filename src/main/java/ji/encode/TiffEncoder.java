/*
 * The constructor writes an 8-byte header with a zero first-directory pointer. Each addPage
 * appends the page's strip bytes and then its directory, and it patches the previous
 * next-directory field to point at that directory, so pages chain in the order they are added.
 * Call close after the last page.
 */
package ji.encode;

import java.awt.Image;
import java.io.IOException;
import java.io.RandomAccessFile;

import app.awt.ItemList;
import app.document.DocumentPanel;
import app.image.PageImage;
import app.io.DataSource;
import app.io.DocumentSource;
import app.jpeg.JpegImageWriter;
import app.lzw.LzwImageWriter;
import ji.v1event.ActivationListener;

/**
 * Writes pages to a multi-page TIFF file (big-endian, one image file directory a page, RGB). The
 * strips of a page are made by the strip writers, LzwImageWriter (compression 5) or
 * JpegImageWriter (compression 7, each strip a whole JPEG stream), into a temporary file of
 * records (width, height, then rows, length and bytes of each strip) that is copied here.
 */
public class TiffEncoder {

    /**
     * Compression codes for addPage and tag 259; addPage uses the JPEG writer only for JPEG and
     * the LZW writer for any other value.
     */
    public static final int LZW = 5, JPEG = 7;

    /** Rows of a strip asked of the strip writers (they cap it at 512 KB of pixels). */
    private static final int STRIP_ROWS = 64;

    private final RandomAccessFile out;
    private final String name;
    /**
     * Offset of the 4-byte field that receives the next directory's offset: first the header's
     * first-IFD field at 4, then the last directory's next-IFD field.
     */
    private long nextIfdPointer = 4;
    private int pageCount = 0;

    public TiffEncoder(String path, String name) throws IOException {
        this.name = name;
        // Deleting first leaves no bytes of an older, longer file past what this encoder writes,
        // since "rw" mode does not truncate.
        new java.io.File(path).delete();
        out = new RandomAccessFile(path, "rw");
        // 0x4D4D ("MM") marks big-endian byte order, which matches RandomAccessFile's writes, and
        // 42 is the TIFF magic number.
        out.writeShort(0x4d4d);
        out.writeShort(42);
        out.writeInt(0);
    }

    public int getPageCount() { return pageCount; }

    /** Adds a page: its image, its header and the compression of its strips (LZW or JPEG). */
    public void addPage(Image image, PageImage header, int compression, float quality, DocumentPanel panel,
                        ActivationListener al) throws Exception {
        String tmp = DataSource.getInstance(name).createTempName();
        DocumentSource strips = new DocumentSource(tmp, true, true, 100 * 1024, false, true, name);
        ItemList sizes = new ItemList(name);
        EncodeParams params = new EncodeParams();
        boolean written = false;
        try {
            if (compression == JPEG) {
                JpegImageWriter.writeImage(image, strips, panel, name, new Float(quality), STRIP_ROWS, al, null, null,
                    sizes, 24, params, header);
            } else {
                LzwImageWriter.writeImage(image, strips, panel, name, STRIP_ROWS, al, null, null, sizes, 24, params,
                    header);
            }
            written = true;
        } finally {
            strips.close();
            // If the writer throws, the temporary file is removed and the exception propagates; on
            // success the file is reopened below for reading.
            if (!written) DocumentSource.delete(tmp, name);
        }
        DocumentSource in = new DocumentSource(tmp, false, true, 100 * 1024, false, true, name);
        try {
            int width = in.readInt(), height = in.readInt();
            // sizes is read as two entries per strip, and its first entry is used as the rows of a
            // strip.
            int count = sizes.size() / 2;
            long[] offsets = new long[count];
            long[] lengths = new long[count];
            // Strip data goes at the end of the file, after any earlier pages and directories.
            out.seek(out.length());
            byte[] buf = new byte[10 * 1024];
            for (int i = 0; i < count; i++) {
                // Each strip record starts with its row count, skipped here, and then its byte
                // length.
                in.readInt();
                int len = in.readInt();
                offsets[i] = out.getFilePointer();
                lengths[i] = len;
                for (int left = len; left > 0;) {
                    int n = in.read(buf, 0, Math.min(buf.length, left));
                    // A read that returns no bytes before len bytes are copied means the temporary
                    // file ended early; throwing keeps the loop from spinning forever.
                    if (n <= 0) throw new IOException("Strip " + (i + 1) + " of the page is short");
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
            // With no strips, the whole height counts as the rows of one strip.
            int rowsPerStrip = count > 0 ? ((Integer) sizes.elementAt(0)).intValue() : height;
            writeDirectory(width, height, compression, rowsPerStrip, offsets, lengths, header);
        } finally {
            in.close();
            DocumentSource.delete(tmp, name);
        }
        pageCount++;
    }

    private void writeDirectory(int width, int height, int compression, int rowsPerStrip, long[] offsets,
                                long[] lengths, PageImage header) throws IOException {
        // TIFF offsets must be even, so a pad byte is added when the length is odd; for example, a
        // length of 1001 is padded to 1002.
        if ((out.length() & 1) != 0) out.write(0);
        long bits = out.length();
        out.seek(bits);
        // Three 8s form the BitsPerSample array for R, G and B; it is written outside the entry
        // because six bytes do not fit the entry's 4-byte value field.
        for (int i = 0; i < 3; i++) out.writeShort(8);
        long stripOffsets = out.getFilePointer();
        for (int i = 0; i < offsets.length; i++) out.writeInt((int) offsets[i]);
        long stripLengths = out.getFilePointer();
        for (int i = 0; i < lengths.length; i++) out.writeInt((int) lengths[i]);
        long resolution = out.getFilePointer();
        // Falls back to 72 dpi across and to the horizontal value down; for example, dpiX 200.4
        // with dpiY 0 writes 200/1 for both.
        int dpiX = header != null && header.dpiX > 0 ? (int) Math.round(header.dpiX) : 72;
        int dpiY = header != null && header.dpiY > 0 ? (int) Math.round(header.dpiY) : dpiX;
        out.writeInt(dpiX);
        out.writeInt(1);
        out.writeInt(dpiY);
        out.writeInt(1);
        long ifd = out.getFilePointer();
        // A single strip's offset and length fit inside the entry itself; with several strips, the
        // entries point at the arrays written above.
        boolean one = offsets.length == 1;
        // Entries must be in ascending tag order. Type 3 is SHORT, 4 is LONG and 5 is RATIONAL.
        // Photometric is 6 (YCbCr) for JPEG and 2 (RGB) otherwise. Tag 284 is chunky planar order,
        // and tag 296 gives the resolution in inches.
        int[][] entries = {
            { 256, 4, 1, width },
            { 257, 4, 1, height },
            { 258, 3, 3, (int) bits },
            { 259, 3, 1, compression },
            { 262, 3, 1, compression == JPEG ? 6 : 2 },
            { 273, 4, offsets.length, one ? (int) offsets[0] : (int) stripOffsets },
            { 277, 3, 1, 3 },
            { 278, 4, 1, rowsPerStrip },
            { 279, 4, lengths.length, one ? (int) lengths[0] : (int) stripLengths },
            { 282, 5, 1, (int) resolution },
            { 283, 5, 1, (int) resolution + 8 },
            { 284, 3, 1, 1 },
            { 296, 3, 1, 2 },
        };
        out.writeShort(entries.length);
        for (int i = 0; i < entries.length; i++) {
            out.writeShort(entries[i][0]);
            out.writeShort(entries[i][1]);
            out.writeInt(entries[i][2]);
            // A single SHORT is left-justified in the 4-byte value field, so two zero bytes follow
            // it.
            if (entries[i][1] == 3 && entries[i][2] == 1) {
                out.writeShort(entries[i][3]);
                out.writeShort(0);
            } else {
                out.writeInt(entries[i][3]);
            }
        }
        // The next-IFD field stays 0, marking the last page, until the following addPage patches
        // it.
        long next = out.getFilePointer();
        out.writeInt(0);
        // The previous pointer is linked only after this directory is fully written.
        out.seek(nextIfdPointer);
        out.writeInt((int) ifd);
        nextIfdPointer = next;
    }

    public void close() throws IOException {
        out.close();
    }
}
