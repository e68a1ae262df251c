// created for ji.net.multipart.BufferingSource; owner: DOCVIEW
package app.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import ji.server.response.ServerResponse;

/**
 * The input of a request. When it is given a server response, every byte read is passed on to that
 * response as well.
 */
public class ResponseInputStream extends FilterInputStream {
    private final ServerResponse response;

    public ResponseInputStream(InputStream in, ServerResponse response) {
        super(in);
        this.response = response;
    }

    public int read() throws IOException {
        int b = super.read();
        if (b >= 0 && response != null) {
            response.getOutputStream().write(b);
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0 && response != null) {
            response.getOutputStream().write(b, off, n);
        }
        return n;
    }
}
