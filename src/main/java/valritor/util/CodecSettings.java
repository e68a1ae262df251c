package valritor.util;

/**
 * Receives the sizes from a StreamCodec header: crc holds its compressedSize field, size its
 * originalSize field.
 */
public class CodecSettings {
    public int crc = 0;
    public int size = 0;
}
