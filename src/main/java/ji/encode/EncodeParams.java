package ji.encode;

/**
 * Settings of one page handed to a strip writer (JpegImageWriter, LzwImageWriter), which fills in
 * the depths it encodes with and, for 8-bit pages, the colour table of the strips.
 */
public class EncodeParams {

    /** Bits per pixel of the page read (1, 2, 8 or 24). */
    public int bitDepth = 24;

    /** Bits per pixel of the strips written: 24 for RGB, 8 for colour-table indices. */
    public int colorDepth = 24;

    /** The colour table (0xRRGGBB entries) of 8-bit strips; null until a writer sets it. */
    public int[] colorTable = null;
}
