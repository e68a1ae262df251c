package ji.net.multipart;

import java.io.IOException;

/**
 * The base of the part buffers: writing a whole array writes all of it.
 */
public abstract class AbstractPartBuffer implements PartBuffer {
    public void write(byte[] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }
}
