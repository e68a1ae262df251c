package ji.font;

/**
 * A drawn glyph: one byte a pixel, 0 for the background and non-zero for ink (1, or the ink's
 * strength up to 255 when smoothed), either as rows (bitmap) or row after row (pixels).
 */
public class GlyphEntry
{
    /** The rows of a glyph. */
    public static class Bitmap
    {
        private final byte[][] rows;

        Bitmap(byte[][] rows)
        {
            this.rows = rows;
        }

        public byte[] getRow(int y)
        {
            return rows[y];
        }
    }

    public Bitmap bitmap = null;
    public byte[] pixels = null;
    public int width;
    public int height;

    public GlyphEntry(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
