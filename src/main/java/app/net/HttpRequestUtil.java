/*
 * Static helpers that set request headers on an outgoing URLConnection and send a URL-encoded form
 * body. applyRequestHeaders adds the client version, an optional gzip Content-Encoding, an
 * optional content type, then cookies and the client codebase. writeFormParams flattens a
 * multi-valued answer map into key/value rows and passes them to writeFormBody, which sets the
 * POST headers, connects and writes the bytes. Any header must be set before writeFormBody runs,
 * because it calls connect.
 */
package app.net;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;

import ji.net.cookie.CookieUtil;
import ji.res.ResourceUtil;
import app.util.AnswerMap;
import app.util.AppUtil;

import valritor.logging.jiLogManager;

public class HttpRequestUtil {

    public static final void setClientVersion(URLConnection connection, String logKey) {
        String version = ResourceUtil.getClientVersion(logKey, AppUtil.getVersion());
        if (jiLogManager.isTraceNet()) {
            jiLogManager.logText(logKey, System.currentTimeMillis() + "> Net: Setting " + "X-Client-Version" + ": " + version);
        }

        connection.setRequestProperty("X-Client-Version", version);
    }

    public static final void setTextXmlHeaders(URLConnection connection, String logKey) {
        applyRequestHeaders(connection, false, "text/xml", logKey);
    }

    /**
     * The gzip flag only adds the Content-Encoding header; the caller must compress the body
     * itself. If AppUtil.isEmpty reports contentType empty, no Content-Type header is set.
     */
    public static final void applyRequestHeaders(URLConnection connection, boolean gzip, String contentType, String logKey) {
        setClientVersion(connection, logKey);
        if (gzip) {
            connection.setRequestProperty("Content-Encoding", "gzip");
        }

        if (!AppUtil.isEmpty(contentType)) {
            connection.setRequestProperty("Content-Type", contentType);
        }

        CookieUtil.addCookies(connection, logKey);
        CookieUtil.addCookieHeaders(connection, logKey);
        AppUtil.setClientCodebase(connection, logKey);
    }

    public static final void writeFormParams(HttpURLConnection connection, AnswerMap answers, String logKey) throws IOException {
        int keyCount = answers.size();
        // Rows are sized by countAll, while the loop fills one row per value, so countAll must
        // equal the total number of values: a→{x,y} and b→{z} fill exactly 3 rows.
        String[][] params = new String[answers.countAll()][2];
        int index = 0;
        Iterator iterator = answers.keySet().iterator();

        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            String[] values = answers.getAnswers(key);

            for(int i = 0; i < values.length; ++i) {
                // A null value becomes an empty string, because URLEncoder.encode would throw on
                // null.
                if (values[i] == null) {
                    values[i] = "";
                }

                params[index][0] = key;
                params[index][1] = values[i];
                ++index;
            }
        }

        writeFormBody(connection, params, logKey);
    }

    public static final void writeFormBody(HttpURLConnection connection, String[][] params, String logKey) throws IOException {
        BufferedOutputStream stream = null;

        try {
            StringBuffer buffer = new StringBuffer();
            byte[] body = null;
            if (params != null) {
                for(int i = 0; i < params.length; ++i) {
                    // Only values are encoded, not keys: rows {"q","a b"} and {"n","1"} give
                    // "q=a+b&n=1", with no trailing '&'.
                    buffer.append(params[i][0]).append("=").append(URLEncoder.encode(params[i][1], "UTF-8"));
                    if (i + 1 != params.length) {
                        buffer.append("&");
                    }
                }

                // The bytes use the platform default charset, and Content-Length below counts
                // these bytes, not the characters.
                body = buffer.toString().getBytes();
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", "" + body.length);
            } else {
                // With null params the request method is left unchanged and nothing is written. An
                // empty array still takes the branch above and sends a POST with Content-Length 0.
                connection.setRequestProperty("Content-Length", "0");
            }

            // Connecting only after all headers are set is required, since request properties
            // cannot be changed once connected.
            connection.connect();
            if (body != null) {
                stream = new BufferedOutputStream(connection.getOutputStream());
                stream.write(body);
            }
        } finally {
            // The flush and close run even if write throws. A failure of either is logged, not rethrown.
            if (stream != null) {
                try {
                    stream.flush();
                } catch (Exception e) {
                    jiLogManager.handleException(logKey, e);
                }

                try {
                    stream.close();
                } catch (Exception e) {
                    jiLogManager.handleException(logKey, e);
                }
            }

        }

    }
}
