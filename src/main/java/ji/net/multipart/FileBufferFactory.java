/*
 * Hands out memory-first spilling buffers whose temp files all go into one directory, creating
 * that directory at construction when it is absent.
 */
package ji.net.multipart;

import java.io.File;

/**
 * A factory for creating temporary file storage for parts.
 */
public class FileBufferFactory extends BufferFactory {
    private File directory;
    
    public FileBufferFactory(File directory, LineListener listener, String name) {
        super(listener, name);
        this.directory = directory;
        if (!directory.exists() && !directory.isDirectory()) {
            // mkdirs also creates missing parents; if it fails, construction aborts with
            // IllegalStateException.
            if (!directory.mkdirs()) {
                throw new IllegalStateException(
                    "Unable use create buffer area in " + directory.getAbsolutePath());
            }
        }
    }
    
    public FileBufferFactory(File directory, String name) {
        this(directory, null, name);
    }

    public PartBuffer createBuffer(Part part) {
        // The part is ignored, and every call gets a new buffer.
        return new SpillingBuffer(false, directory);
    }
}
