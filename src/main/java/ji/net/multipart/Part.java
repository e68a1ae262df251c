package ji.net.multipart;

import java.io.IOException;
import java.io.OutputStream;


/**
 * One part of a multipart form: its headers and the buffer holding its data.
 */
public interface Part {
    byte[] NEWLINE = { '\r', '\n' };
    byte[] DASHES = { '-', '-' };

    HeaderSet getHeaders();

    PartBuffer getBuffer();

    /** A part without headers of its own. */
    boolean isRaw();

    /** The data as UTF-8 text; null when the part has no buffer. */
    String getContent() throws IOException;

    /** Writes the headers, a blank line, the data and a line end. */
    void writeTo(OutputStream stream, String logName) throws IOException;
}
