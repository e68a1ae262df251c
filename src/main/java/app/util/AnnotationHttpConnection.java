package app.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import ji.net.cookie.CookieUtil;
import ji.v1event.ActivationListener;

/**
 * Sends the annotations of a document to the server in one HTTP POST (to a servlet or as a form
 * post) and reads the server's reply. A reply of "<ok>" or one starting with "ok" is success;
 * other reply text is the server's error.
 */
public class AnnotationHttpConnection {

    private final URL url;
    private final String key;
    private final String contentType;
    private final int length;
    private final boolean gzipped;
    private HttpURLConnection connection = null;
    private OutputStream out = null;
    private InputStream in = null;

    public AnnotationHttpConnection(URL url, String key, boolean servletReply, String contentType, int length,
                                    Object document, boolean gzipped) {
        this.url = url;
        this.key = key;
        this.contentType = contentType;
        this.length = length;
        this.gzipped = gzipped;
    }

    public URLConnection getConnection() {
        return connection;
    }

    private void post(byte[] data, boolean withCookies) throws IOException {
        connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        if (gzipped) {
            connection.setRequestProperty("Content-Encoding", "gzip");
        }
        if (withCookies) {
            CookieUtil.addCookies(connection, key);
        }
        connection.setFixedLengthStreamingMode(length);
        out = connection.getOutputStream();
        out.write(data, 0, length);
        out.flush();
    }

    /** Posts the data to the annotation servlet. */
    public void send(ActivationListener listener, byte[] data) throws IOException {
        post(data, false);
    }

    /** Posts the data as a plain POST; an authenticated embedded viewer sends its cookies with it. */
    public void sendPost(ActivationListener listener, byte[] data, boolean authenticated, boolean postOption,
                         String encoding, String note, boolean gzipped) throws IOException {
        post(data, authenticated);
    }

    /** The status line when the server answered with an error status; null when it accepted. */
    public String readHeaderResponse() throws IOException {
        int code = connection.getResponseCode();
        return (code >= 200 && code < 300) ? null : connection.getHeaderField(0);
    }

    /** The body of the reply; throws when the server answered with an error status. */
    public String readResponse(int bufferSize) throws IOException {
        in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[Math.max(1, bufferSize)];
        for (int n; (n = in.read(buf)) > 0;) {
            body.write(buf, 0, n);
        }
        return body.toString();
    }

    public void endResponse() throws IOException {
        if (in != null) {
            in.close();
            in = null;
        }
    }

    public void closeStream() throws IOException {
        if (out != null) {
            out.close();
            out = null;
        }
    }

    public void release() throws IOException {
        endResponse();
        closeStream();
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /** The reply without markup and surrounding space; an "<ok>" tag gives "ok". */
    public static String parseReply(String text, String key, boolean trace) {
        if (text == null) {
            return "";
        }
        if (text.toLowerCase().indexOf("<ok") >= 0) {
            return "ok";
        }
        return text.replaceAll("<[^>]*>", "").trim();
    }

    public static boolean isOkReply(String reply) {
        return reply != null && reply.trim().toLowerCase().startsWith("ok");
    }

    /** Posts the file written by the annotation save to the address; true when the server accepts it. */
    public static boolean uploadFile(String address, String path, String key, ActivationListener listener,
                                     Object editor, Object document) throws IOException {
        File f = new File(path);
        byte[] data = new byte[(int) f.length()];
        FileInputStream fin = new FileInputStream(f);
        try {
            int off = 0;
            for (int n; off < data.length && (n = fin.read(data, off, data.length - off)) > 0;) {
                off += n;
            }
        } finally {
            fin.close();
        }
        AnnotationHttpConnection c = new AnnotationHttpConnection(new URL(address), key, true,
            "application/octet-stream", data.length, document, false);
        try {
            c.send(listener, data);
            return c.readHeaderResponse() == null;
        } finally {
            c.release();
        }
    }
}
