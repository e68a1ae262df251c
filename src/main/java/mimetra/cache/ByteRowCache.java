package mimetra.cache;

/**
 * Holds the decoded rows of an image as one byte per pixel, addressed by offset from the first
 * pixel (row * getRowLength() + column).
 */
public class ByteRowCache {

    private int rowLength;
    private byte[] data;

    public ByteRowCache(int width, int height, String fileName) {
        rowLength = width;
        data = new byte[width * height];
    }

    public int getRowLength() {
        return rowLength;
    }

    public void write(byte[] values, int offset) {
        System.arraycopy(values, 0, data, offset, Math.min(values.length, data.length - offset));
    }

    public void write(byte value, int offset) {
        data[offset] = value;
    }

    public void read(int offset, int length, byte[] values) {
        System.arraycopy(data, offset, values, 0, length);
    }

    /** Ends writing; the rows stay readable until delete. */
    public void close() {
    }

    public void delete() {
        data = null;
    }
}
