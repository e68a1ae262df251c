/*
 * Source bytes are read ahead into a window, and read tests each search string against the
 * window's head. On a match, the matched bytes are dropped and the replacement becomes pending.
 * Pending bytes are handed out one at a time before the window is looked at again, so replacement
 * text is never searched itself. The fill, read and available methods share the window bounds, the
 * pending array and the eof flag.
 */
package app.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that replaces each occurrence of the search strings by their replacements while it is
 * read. Strings are compared byte for byte in ISO-8859-1; the first search string that matches at
 * a position wins.
 */
public class ReplacingInputStream extends FilterInputStream {

    private final byte[][] search;
    private final byte[][] replace;
    private final int longest;
    private final byte[] window;    // bytes read ahead from the stream
    private int windowStart = 0, windowEnd = 0;
    private byte[] pending = null;  // replacement still to be handed out
    private int pendingPos = 0;
    private boolean eof = false;

    public ReplacingInputStream(InputStream in, String[] searchStrings, String[] replacements) {
        super(in);
        int n = searchStrings == null ? 0 : searchStrings.length;
        search = new byte[n][];
        replace = new byte[n][];
        // Starting at 1 keeps longest positive with no search strings or only empty ones, so fill
        // still reads ahead.
        int max = 1;
        for (int i = 0; i < n; i++) {
            search[i] = bytes(searchStrings[i]);
            // A missing or null replacement becomes empty, so its matches are simply deleted.
            replace[i] = bytes(replacements != null && i < replacements.length ? replacements[i] : "");
            max = Math.max(max, search[i].length);
        }
        longest = max;
        // After compaction fewer than longest bytes are left, so twice longest always leaves room
        // to read longest more; for example, longest 3 still gives a 4096-byte window.
        window = new byte[Math.max(longest * 2, 4096)];
    }

    private static byte[] bytes(String s) {
        if (s == null) return new byte[0];
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) s.charAt(i);
        return b;
    }

    /** Keeps at least longest bytes ahead in the window, unless the stream has ended. */
    private void fill() throws IOException {
        if (windowEnd - windowStart >= longest || eof) return;
        // Compaction moves the unread bytes to the front so the reads below append after them.
        System.arraycopy(window, windowStart, window, 0, windowEnd - windowStart);
        windowEnd -= windowStart;
        windowStart = 0;
        while (windowEnd - windowStart < longest && !eof) {
            int n = in.read(window, windowEnd, window.length - windowEnd);
            if (n < 0) eof = true;
            else windowEnd += n;
        }
    }

    public int read() throws IOException {
        if (pending != null) {
            // Pending bytes come first, so a replacement is handed out whole before any new match
            // is tried.
            int b = pending[pendingPos++] & 0xFF;
            if (pendingPos >= pending.length) pending = null;
            return b;
        }
        fill();
        if (windowStart >= windowEnd) return -1;
        for (int i = 0; i < search.length; i++) {
            byte[] s = search[i];
            // Empty search strings are skipped; a string longer than the bytes left cannot match
            // near the end of the stream.
            if (s.length == 0 || s.length > windowEnd - windowStart) continue;
            int k = 0;
            while (k < s.length && window[windowStart + k] == s[k]) k++;
            if (k == s.length) {
                windowStart += s.length;
                // With nothing to hand out, the recursive read goes straight on to the bytes after
                // the match.
                if (replace[i].length == 0) return read();
                pending = replace[i];
                pendingPos = 0;
                return read();
            }
        }
        // With no match here, only one byte is emitted, so a match starting at the next byte is
        // still found.
        return window[windowStart++] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            int c = read();
            if (c < 0) break;
            b[off + n++] = (byte) c;
        }
        // -1 is returned only when len is positive and nothing was read; len 0 returns 0.
        return n == 0 && len > 0 ? -1 : n;
    }

    public int available() throws IOException {
        // This is an estimate: window bytes may still be shortened or lengthened by replacement.
        return (pending == null ? 0 : pending.length - pendingPos) + (windowEnd - windowStart);
    }

    public boolean markSupported() {
        // Marking the source could not restore the window and pending state, so mark is refused.
        return false;
    }
}
