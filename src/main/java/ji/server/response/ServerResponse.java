package ji.server.response;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The answer a server gives to a request, written while the request is still being read.
 */
public interface ServerResponse {
    /** Sends the status and headers; after this only the body may be written. */
    void commit() throws IOException;

    /** Records the operation the server carried out for the request. */
    void markServiced(String operation) throws IOException;

    OutputStream getOutputStream() throws IOException;
}
