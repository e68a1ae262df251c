package ji.net.multipart;

import java.io.File;
import java.io.IOException;

/**
 * A source of part buffers that also knows who listens to the lines of the request.
 */
public abstract class BufferFactory implements DataSource {
    protected LineListener listener;
    protected String name;

    public BufferFactory(LineListener listener, String name) {
        this.listener = listener;
        this.name = name;
    }

    /** A buffer for the part where this factory keeps them. */
    public abstract PartBuffer createBuffer(Part part) throws IOException;

    public PartBuffer createBuffer(Part part, File directory) throws IOException {
        return directory == null ? createBuffer(part) : new SpillingBuffer(false, directory);
    }
}
