/*
 * The constructor peeks at up to four leading bytes through mark and reset, wrapping the source in
 * a BufferedInputStream when it cannot mark, and detect classifies them. The stream is then left
 * at its first byte, so getEncoding can be asked at any time. skipMarker reads and drops
 * markLength bytes from wherever the stream stands, so it belongs before any text is read; called
 * later, it would drop content bytes instead.
 */
package app.io;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the byte-order mark at the start of a text stream: getEncoding tells the encoding it
 * names (UNKNOWN without one) and skipMarker moves past it. Until then the stream is at its start.
 */
public class EncodingStream extends FilterInputStream {

    /** The encodings a byte-order mark names. */
    public static final class Encoding {
        public static final Encoding UNKNOWN = new Encoding(null, 0);
        public static final Encoding UTF8 = new Encoding("UTF-8", 3);
        public static final Encoding UTF16BE = new Encoding("UTF-16BE", 2);
        public static final Encoding UTF16LE = new Encoding("UTF-16LE", 2);
        public static final Encoding UTF32BE = new Encoding("UTF-32BE", 4);
        public static final Encoding UTF32LE = new Encoding("UTF-32LE", 4);

        private final String name;
        private final int markLength;

        private Encoding(String name, int markLength) {
            this.name = name;
            this.markLength = markLength;
        }

        /** The charset name. */
        public String getName() {
            return name;
        }

        public String toString() {
            return name == null ? "unknown" : name;
        }
    }

    private final Encoding encoding;

    public EncodingStream(InputStream in) throws IOException {
        super(in.markSupported() ? in : new BufferedInputStream(in));
        // A limit of 4 keeps the reset valid, because the loop below never reads more than four
        // bytes.
        this.in.mark(4);
        byte[] b = new byte[4];
        // n counts the bytes actually read, and the loop ends early on a short stream.
        int n = 0, r;
        while (n < 4 && (r = this.in.read(b, n, 4 - n)) > 0) n += r;
        this.in.reset();
        // detect is given n so that positions past the end become -1 and never match a marker
        // byte. For example, the two-byte stream FF FE has b2 = b3 = -1, fails the UTF-32LE test
        // and is taken as UTF-16LE.
        encoding = detect(b, n);
    }

    static Encoding detect(byte[] b, int n) {
        int b0 = n > 0 ? b[0] & 0xFF : -1, b1 = n > 1 ? b[1] & 0xFF : -1;
        int b2 = n > 2 ? b[2] & 0xFF : -1, b3 = n > 3 ? b[3] & 0xFF : -1;
        if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) return Encoding.UTF8;
        // The UTF-32 tests come before the UTF-16 ones because FF FE 00 00 also begins with the
        // UTF-16LE mark FF FE.
        if (b0 == 0x00 && b1 == 0x00 && b2 == 0xFE && b3 == 0xFF) return Encoding.UTF32BE;
        if (b0 == 0xFF && b1 == 0xFE && b2 == 0x00 && b3 == 0x00) return Encoding.UTF32LE;
        if (b0 == 0xFE && b1 == 0xFF) return Encoding.UTF16BE;
        if (b0 == 0xFF && b1 == 0xFE) return Encoding.UTF16LE;
        return Encoding.UNKNOWN;
    }

    public Encoding getEncoding() {
        return encoding;
    }

    /** Moves past the byte-order mark. */
    public void skipMarker() throws IOException {
        // UNKNOWN has markLength 0, so nothing is consumed; the loop also stops at the end of the
        // stream.
        for (int i = 0; i < encoding.markLength; i++) {
            if (in.read() < 0) break;
        }
    }
}
