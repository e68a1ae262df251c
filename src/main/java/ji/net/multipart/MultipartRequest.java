package ji.net.multipart;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.net.UrlEncoder;
import ji.logging.jiLogger;
import ji.parser.xml.tag.jiMessageNode;

import valritor.logging.jiLogManager;

/**
 * A multipart form posted to a server. getNode sends it and hands the answer to the completion
 * listener; closing the request lets the listener go of the answer.
 */
public class MultipartRequest extends MultipartWriter {
    private String logSource;
    private StringBuffer query = new StringBuffer();
    private int timeout = 0;
    private boolean trace;

    public MultipartRequest(String logSource, URL url, File dir, jiLogger logger,
            CompletionListener response) {
        super(logSource, url, dir, logger, response);
        this.logSource = logSource;
    }

    public void setTrace(boolean trace) {
        this.trace = trace;
    }

    /** A parameter added to the query of the address. */
    public void setParam(String name, String value) throws IOException {
        query.append(query.length() == 0 ? "" : "&").append(UrlEncoder.encode(name, "UTF-8"))
             .append('=').append(UrlEncoder.encode(value, "UTF-8"));
    }

    /** The time, in ms, to wait to connect and for the answer; 0 waits without limit. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Posts the form and reads the answer into the completion listener. Returns null when the
     * server answered, else the error (no connection, an error status, unreadable data).
     */
    public jiMessageNode getNode() {
        String address = String.valueOf(targetUrl);
        try {
            URL url = targetUrl;
            if (query.length() > 0) {
                url = new URL(address + (targetUrl.getQuery() == null ? "?" : "&") + query);
            }
            address = url.toString();
            if (trace) {
                jiLogManager.logText(logSource, "POST " + address);
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            headers.applyTo(connection);
            writeBody(connection.getOutputStream());
            completionHandler.readResponse(connection);
            if (connection.getResponseCode() >= 400) {
                return error(address + ": " + connection.getResponseCode() + " "
                        + connection.getResponseMessage());
            }
            return null;
        } catch (IOException ex) {
            jiLogManager.handleException(logSource, ex);
            return error(address + ": " + ex);
        }
    }

    private static jiMessageNode error(String text) {
        return new jiMessageNode(1755, new String[] { text }, text);
    }
}
