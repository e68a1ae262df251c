package mimetra.cache;

/**
 * Holds the decoded rows of an image as one int (ARGB) per pixel, addressed by offset from the
 * first pixel (row * getRowLength() + column).
 */
public class IntRowCache {

    private int rowLength;
    private int[] data;

    public IntRowCache(int width, int height, String fileName) {
        rowLength = width;
        data = new int[width * height];
    }

    public int getRowLength() {
        return rowLength;
    }

    public int get(int offset) {
        return data[offset];
    }

    public void set(int value, int offset) {
        data[offset] = value;
    }

    /** A copy of length values from the offset. */
    public int[] getRange(int offset, int length) {
        int[] values = new int[length];
        System.arraycopy(data, offset, values, 0, length);
        return values;
    }

    public void write(int[] values, int offset) {
        System.arraycopy(values, 0, data, offset, Math.min(values.length, data.length - offset));
    }

    public void read(int offset, int length, int[] values) {
        System.arraycopy(data, offset, values, 0, length);
    }

    /** Ends writing; the rows stay readable until delete. */
    public void close() {
    }

    public void delete() {
        data = null;
    }
}
