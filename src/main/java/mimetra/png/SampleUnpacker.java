package mimetra.png;

/**
 * Spreads samples of 1, 2 or 4 bits packed in bytes (first sample in the high bits) to one byte
 * each.
 */
class SampleUnpacker {

    static void unpack(int bitDepth, byte[] packed, byte[] samples, int count) {
        int perByte = 8 / bitDepth;
        int mask = (1 << bitDepth) - 1;
        for (int i = 0; i < count; i++) {
            int shift = 8 - bitDepth * (i % perByte + 1);
            samples[i] = (byte) ((packed[i / perByte] >> shift) & mask);
        }
    }
}
