package ji.net.multipart;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ji.logging.jiLogger;

/**
 * Reads a multipart body (RFC 2046: parts between "--boundary" lines, each with its headers, a
 * blank line and its data) into the parts of a form. The data of each part goes into a buffer
 * of the form's data source.
 */
public class MultipartStreamParser {
    private MultipartWriter target;
    private jiLogger logger;

    public MultipartStreamParser(MultipartWriter target) {
        this.target = target;
        this.logger = target.logger;
    }

    /** Adds the parts of the body to the form; a body that ends before its last boundary fails. */
    public void parse(InputStream input, String boundary) throws IOException {
        InputStream in = new BufferedInputStream(input);
        String first = "--" + boundary;
        // the text before the first boundary line is not part of the form
        String line;
        do {
            line = readLine(in);
            if (line == null) {
                throw new IOException("No boundary " + first + " in the multipart data");
            }
        } while (!line.trim().equals(first) && !line.trim().equals(first + "--"));
        boolean last = line.trim().equals(first + "--");
        byte[] delimiter = ("\r\n" + first).getBytes("ISO-8859-1");
        while (!last) {
            HeaderList headers = new HeaderList(logger);
            String previous = null;
            while ((line = readLine(in)) != null && line.length() > 0) {
                if (previous != null && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                    previous = previous + " " + line.trim(); // a folded header line
                } else {
                    addHeader(headers, previous);
                    previous = line;
                }
            }
            if (line == null) {
                throw new IOException("The multipart data ends in the headers of a part");
            }
            addHeader(headers, previous);
            PartEntry part = new PartEntry(headers, target.logName);
            PartBuffer buffer = target.dataSource.createBuffer(part, null);
            part.setBuffer(buffer);
            readData(in, delimiter, buffer);
            target.parts.add(part);
            // after the delimiter: "--" ends the body, else the rest of the line is skipped
            line = readLine(in);
            last = line == null || line.startsWith("--");
        }
    }

    private void addHeader(HeaderList headers, String line) {
        if (line != null) {
            SimpleHeader header = new SimpleHeader(line, logger);
            if (header.isValid()) {
                headers.add(header);
            }
        }
    }

    /** Copies the data up to the delimiter into the buffer. */
    private static void readData(InputStream in, byte[] delimiter, PartBuffer buffer) throws IOException {
        byte[] out = new byte[8192];
        int count = 0;
        int matched = 0;
        int b;
        while (matched < delimiter.length) {
            b = in.read();
            if (b < 0) {
                throw new IOException("The multipart data ends before its closing boundary");
            }
            if (b == (delimiter[matched] & 0xFF)) {
                matched++;
                continue;
            }
            // the bytes matched so far were data; only the delimiter's first byte can start it again
            for (int i = 0; i < matched; i++) {
                if (count == out.length) {
                    buffer.write(out, 0, count);
                    count = 0;
                }
                out[count++] = delimiter[i];
            }
            matched = (b == (delimiter[0] & 0xFF)) ? 1 : 0;
            if (matched == 0) {
                if (count == out.length) {
                    buffer.write(out, 0, count);
                    count = 0;
                }
                out[count++] = (byte) b;
            }
        }
        buffer.write(out, 0, count);
        buffer.flush();
    }

    /** A line without its line end (CRLF or LF); null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            line.write(b);
        }
        if (b < 0 && line.size() == 0) {
            return null;
        }
        byte[] bytes = line.toByteArray();
        int n = bytes.length;
        if (n > 0 && bytes[n - 1] == '\r') {
            n--;
        }
        return new String(bytes, 0, n, "UTF-8");
    }
}
