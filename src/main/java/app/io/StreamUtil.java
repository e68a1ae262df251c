/*
 * Stream helpers that copy until end of stream and close while ignoring failures.
 */
package app.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream copy and close helpers. */
public class StreamUtil {

    /**
     * Copies until read returns 0 or -1, returns the byte total and closes neither stream.
     */
    public static long copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
        // A zero or negative bufferSize becomes 1.
        byte[] b = new byte[Math.max(bufferSize, 1)];
        long total = 0;
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
            total += n;
        }
        return total;
    }

    /**
     * A null argument is ignored.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignore) {
            }
        }
    }
}
