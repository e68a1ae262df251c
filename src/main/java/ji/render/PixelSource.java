package ji.render;

/**
 * An image whose pixels can be read a region or a run of rows at a time, which the image
 * writers and printing read directly instead of through an image producer.
 */
public interface PixelSource
{
    int getWidth();

    int getHeight();

    int getBitDepth();

    void open() throws Exception;

    void close() throws Exception;

    void begin() throws Exception;

    void end() throws Exception;

    /** Reads the pixels of the region, three bytes a pixel at 24 bits. */
    void readRegion(int x, int y, int width, int height, byte[] buffer) throws Exception;

    /** Reads the rows as packed RGB values. */
    void readRows(int x, int y, int width, int height, int[] buffer) throws Exception;

    void release();
}
