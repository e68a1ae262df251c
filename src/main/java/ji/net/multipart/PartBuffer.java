package ji.net.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the data of one part, in memory or in a file.
 */
public interface PartBuffer {
    void write(byte[] bytes) throws IOException;

    void write(byte[] bytes, int offset, int length) throws IOException;

    void flush() throws IOException;

    byte[] toBytes() throws IOException;

    void writeTo(OutputStream stream) throws IOException;

    /** A stream over the data; the caller closes it. */
    InputStream openStream() throws IOException;

    long size() throws IOException;

    /** Lets go of the data and any file holding it. */
    void dispose() throws IOException;
}
