/*
 * Holds one part of a multipart form: a header set given at construction and a data buffer set
 * afterwards through setBuffer. The stream parser works this way: it builds the entry from the
 * parsed headers, asks the form's data source for a buffer, and then sets it. writeTo produces the
 * part's wire form: each header as "Name: full value" plus CRLF, a blank line, the buffer's bytes
 * and a closing CRLF. getContent reads the whole buffer back as UTF-8 text.
 */
package ji.net.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;


/**
 * A part of a multipart form, written by a MultipartWriter or read by a MultipartStreamParser.
 */
public class PartEntry implements Part {
    private HeaderSet headers;
    private PartBuffer buffer;

    public PartEntry(HeaderSet headers, String logName) {
        this.headers = headers;
    }

    public void setBuffer(PartBuffer buffer) {
        this.buffer = buffer;
    }

    public HeaderSet getHeaders() {
        return headers;
    }

    public PartBuffer getBuffer() {
        return buffer;
    }

    /**
     * A part whose header set yields no names at all counts as raw; one header of any kind makes
     * it non-raw.
     */
    public boolean isRaw() {
        return !headers.names().hasNext();
    }

    /** The form name: the name parameter of the Content-Disposition. */
    public String getName() {
        Header disposition = headers.get("Content-Disposition");
        // Null when there is no Content-Disposition header or it has no name parameter, e.g.
        // "form-data; name=\"file\"" gives "file".
        return disposition == null ? null : disposition.getParam("name");
    }

    public String getContent() throws IOException {
        if (buffer == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        buffer.writeTo(bytes);
        return new String(bytes.toByteArray(), "UTF-8");
    }

    public void writeTo(OutputStream stream, String logName) throws IOException {
        for (Iterator it = headers.names(); it.hasNext(); ) {
            String name = (String) it.next();
            // Headers come out in the order the set's names iterator gives, each with its full
            // value so parameters are kept.
            stream.write((name + ": " + headers.get(name).getFullValue()).getBytes("UTF-8"));
            stream.write(NEWLINE);
        }
        stream.write(NEWLINE);
        if (buffer != null) {
            buffer.writeTo(stream);
        }
        // The trailing CRLF is written even for a part without a buffer.
        stream.write(NEWLINE);
    }

    public String toString() {
        return headers.getHeader("Content-Disposition") + " (" + buffer + ")";
    }
}
