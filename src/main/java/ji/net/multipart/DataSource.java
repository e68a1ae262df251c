package ji.net.multipart;

import java.io.File;
import java.io.IOException;

/**
 * Makes the buffers the parts of a form hold their data in.
 */
public interface DataSource {
    /** A buffer for the part, in the directory given, or where the source keeps them when null. */
    PartBuffer createBuffer(Part part, File directory) throws IOException;
}
