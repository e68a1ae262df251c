package mimetra.png;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * The data of the consecutive IDAT chunks of a PNG as one stream each, read from a stream over
 * the decoder's own source. It starts inside the IDAT chunk whose header the decoder has read.
 * After the last one the source is left at that chunk's CRC, where the decoder goes on.
 */
class IdatStreamEnumeration implements Enumeration {

    private static final int IDAT = 0x49444154;

    private jiPngDecoder decoder;
    private InputStream in;
    private boolean started = false;
    private Boolean more = null;
    private IOException error = null;

    IdatStreamEnumeration(jiPngDecoder decoder, InputStream in) {
        this.decoder = decoder;
        this.in = in;
    }

    public boolean hasMoreElements() {
        if (!started) {
            return true;
        }
        if (more == null) {
            more = Boolean.FALSE;
            try {
                // CRC of the chunk read, then length and type of the next one
                byte[] header = new byte[12];
                int got = 0;
                while (got < 12) {
                    int n = in.read(header, got, 12 - got);
                    if (n < 0) {
                        break;
                    }
                    got += n;
                }
                int length = toInt(header, 4);
                int type = toInt(header, 8);
                if (got == 12 && type == IDAT) {
                    decoder.setChunkLength(length);
                    decoder.setChunkType(type);
                    more = Boolean.TRUE;
                } else {
                    in.skip(-got);
                }
            } catch (IOException ex) {
                error = ex;
                more = Boolean.TRUE;
            }
        }
        return more.booleanValue();
    }

    public Object nextElement() {
        started = true;
        more = null;
        if (error != null) {
            final IOException failure = error;
            return new InputStream() {
                public int read() throws IOException {
                    throw failure;
                }
            };
        }
        return new ChunkData(decoder.getChunkLength());
    }

    private static int toInt(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    /** The data of one chunk; closing it leaves the source open. */
    private class ChunkData extends InputStream {

        private int left;

        ChunkData(int length) {
            left = length;
        }

        public int read() throws IOException {
            if (left <= 0) {
                return -1;
            }
            int b = in.read();
            left = b < 0 ? 0 : left - 1;
            return b;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) {
                return -1;
            }
            int n = in.read(b, off, Math.min(len, left));
            left = n < 0 ? 0 : left - n;
            return n;
        }

        public void close() {
        }
    }
}
