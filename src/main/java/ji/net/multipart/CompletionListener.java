package ji.net.multipart;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import app.http.HttpHeaders;
import ji.logging.jiLogger;

import valritor.logging.jiLogManager;

/**
 * Receives the answer to a MultipartRequest: its headers and, when the server answers with a
 * multipart form, the form as a MultipartResponse whose parts keep their data in the directory
 * given. It lets go of the form when the request is closed.
 */
public class CompletionListener {
    private String logSource;
    private File directory;
    private jiLogger logger;
    private boolean trace;
    private HttpHeaders responseHeaders;
    private MultipartResponse response;

    public CompletionListener(String logSource, File directory, jiLogger logger) {
        this.logSource = logSource;
        this.directory = directory;
        this.logger = logger;
    }

    public void setTrace(boolean trace) {
        this.trace = trace;
    }

    /** Reads the headers and the body of the answer of a connection. */
    void readResponse(HttpURLConnection connection) throws IOException {
        responseHeaders = new HttpHeaders(connection);
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream()
                                                                : connection.getInputStream();
        if (in == null) {
            return;
        }
        try {
            String type = responseHeaders.getContentType();
            String boundary = responseHeaders.getHeaderParam("Content-Type", "boundary");
            if (trace) {
                jiLogManager.logText(logSource, "Response " + connection.getResponseCode() + ", " + type);
            }
            if (type != null && type.toLowerCase().startsWith("multipart/") && boundary != null) {
                response = new MultipartResponse(logSource, new FileBufferFactory(directory, logSource), logger, null);
                new MultipartStreamParser(response).parse(in, boundary);
            }
        } finally {
            in.close();
        }
    }

    /** A header of the answer; null before there is one. */
    public String getHeader(String name) {
        return responseHeaders == null ? null : responseHeaders.getHeader(name);
    }

    /** The form the server answered with; null when the answer was no multipart form. */
    public MultipartResponse getResponse() {
        return response;
    }

    public void onComplete() {
        if (response != null) {
            response.close();
        }
    }
}
