package app.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import app.document.AttachmentHost;
import app.document.AttachmentInfo;
import app.filter.email.EmailSource;
import app.io.DataSource;
import app.util.MimeUtil;
import ji.v1event.ActivationListener;
import ji.v1event.Event;

import valritor.logging.jiLogManager;

/**
 * Writes the attachments of a message to local files so the viewer can open them (as a document of
 * their own, or as a picture in the message body). Each attachment is written once per loader;
 * its file keeps the attachment's file name in a folder of its own. It also downloads the parts of
 * a document (fonts and images of a partial page) into a cache shared by the loaders, and keeps
 * the totals of the last request.
 */
public class AttachmentLoader {

    /** Sets up the connections a loader opens (request headers, cookies). */
    public interface Listener {
        void customize(URLConnection connection);
    }

    private String logName;

    /** Downloaded files, by URL, shared by all loaders. */
    private static Hashtable cache = new Hashtable();

    /** What the replies told of each URL fetched. */
    private Hashtable infos = new Hashtable();

    /** Told of the progress of downloads while active. */
    private Vector listeners = new Vector();

    private int requestMode = 0;
    private boolean fromCache;
    private long lastDuration;
    private long lastBytesReceived;
    private long lastBytesSent;

    /** The files written, by attachment. */
    private Hashtable written = new Hashtable();

    public AttachmentLoader(String logName) {
        this.logName = logName;
    }

    /**
     * Writes an attachment of a message to a file, sets its filePath and returns the path.
     */
    public String load(String logName, AttachmentInfo attachment, Object target, EmailSource message, boolean temporary)
            throws Exception {
        String key = message.getLogName() + "|" + attachment.index + "|" + attachment.getName();
        String path = (String) written.get(key);
        if (path == null || !new File(path).isFile()) {
            File file = createFile(logName != null ? logName : this.logName, attachment);
            OutputStream out = new FileOutputStream(file);
            try {
                message.writeAttachment(attachment, out);
            } finally {
                out.close();
            }
            if (temporary) file.deleteOnExit();
            path = file.getPath();
            written.put(key, path);
            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) jiLogManager.logText(logName, "Attachment " + attachment + " written to " + path);
        }
        attachment.filePath = path;
        return path;
    }

    /**
     * Writes an attachment of the document a filter holds to a file and returns its path, which
     * the viewer then opens.
     */
    public String resolveAttachment(String logName, AttachmentInfo attachment, Object target, AttachmentHost host,
                                    boolean isText) throws Exception {
        if (attachment.filePath != null && new File(attachment.filePath).isFile()) return attachment.filePath;
        File file = createFile(logName != null ? logName : this.logName, attachment);
        OutputStream out = new FileOutputStream(file);
        try {
            host.writeAttachment(attachment, out);
        } finally {
            out.close();
        }
        file.deleteOnExit();
        attachment.filePath = file.getPath();
        return attachment.filePath;
    }

    /**
     * The local file of a document path, or null when there is none (an attachment reference
     * "doc#attach=1" is then read from its document).
     */
    public String resolve(String path, boolean isText) {
        return (path.indexOf('#') < 0 && new File(path).isFile()) ? path : null;
    }

    /** What is known of a document beyond its path; null, as this loader fetches nothing. */
    public DocumentInfo getInfo(String path, String logName) {
        return null;
    }

    /**
     * True when the server options name the feature: a map holding it as "true", or a list of
     * names separated by commas, semicolons or spaces.
     */
    public static boolean isFeatureEnabled(String logName, Object serverOptions, String feature) {
        if (serverOptions instanceof Map) {
            return "true".equalsIgnoreCase(String.valueOf(((Map) serverOptions).get(feature)));
        }
        if (serverOptions != null) {
            for (StringTokenizer t = new StringTokenizer(serverOptions.toString(), ",; "); t.hasMoreTokens();) {
                if (t.nextToken().equalsIgnoreCase(feature)) return true;
            }
        }
        return false;
    }

    /** The information of a fetched document is marked complete once all its parts are in. */
    public static boolean isCompletionEnabled(String logName) {
        return true;
    }

    public void activate(ActivationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.addElement(listener);
    }

    public void deactivate(ActivationListener listener) {
        listeners.removeElement(listener);
    }

    public void close() {
        listeners.removeAllElements();
        infos.clear();
    }

    public int getRequestMode() {
        return requestMode;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public long getLastDuration() {
        return lastDuration;
    }

    public long getLastBytesReceived() {
        return lastBytesReceived;
    }

    public long getLastBytesSent() {
        return lastBytesSent;
    }

    /** The cached file of a URL, or null. */
    public String getCached(URL url) {
        String path = (String) cache.get(url.toExternalForm());
        return (path != null && new File(path).isFile()) ? path : null;
    }

    public void removeCached(URL url, String logName) {
        String path = (String) cache.remove(url.toExternalForm());
        if (path != null) new File(path).delete();
    }

    /** What the reply of a URL told (file name, content type, totals); for a path, its name and type. */
    public DocumentInfo getDocumentInfo(String url, String logName) {
        DocumentInfo info = (DocumentInfo) infos.get(url);
        if (info == null) {
            String name = MimeUtil.getFileName(url);
            info = new DocumentInfo(name, MimeUtil.typeForFileName(name));
        }
        return info;
    }

    /**
     * Downloads a URL into the cache and returns the file; with useCache a file already cached is
     * returned without a request (isFromCache then tells so). Returns null when the server answers
     * with an error.
     */
    public String download(int type, URL url, boolean post, boolean useCache, String category, String message,
                           int mode, boolean quiet, Object source, Object headers, Object target) throws IOException {
        requestMode = mode;
        lastDuration = 0;
        lastBytesReceived = 0;
        lastBytesSent = 0;
        String cached = useCache ? getCached(url) : null;
        fromCache = cached != null;
        if (fromCache) return cached;
        long start = System.currentTimeMillis();
        URLConnection c = url.openConnection();
        if (c instanceof HttpURLConnection && ((HttpURLConnection) c).getResponseCode() >= 400) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) jiLogManager.logText(logName, "Download failed: " + NetErrorUtil.describe(c, logName));
            return null;
        }
        fire(0);
        File file = new File(DataSource.getInstance(logName).createTempName());
        InputStream in = c.getInputStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
                lastBytesReceived += n;
            }
        } finally {
            out.close();
            in.close();
        }
        file.deleteOnExit();
        lastDuration = System.currentTimeMillis() - start;
        lastBytesSent = url.toExternalForm().length();
        DocumentInfo info = new DocumentInfo(MimeUtil.getFileName(url.getPath()), c.getContentType());
        info.duration = lastDuration;
        info.bytesReceived = lastBytesReceived;
        info.bytesSent = lastBytesSent;
        info.requests = 1;
        infos.put(url.toExternalForm(), info);
        cache.put(url.toExternalForm(), file.getPath());
        fire(100);
        return file.getPath();
    }

    /**
     * Fetches the parts named into the cache, those not cached yet; returns the totals of the
     * requests, or null when none could be fetched. The totals of the last request are those of
     * all of them.
     */
    public DocumentInfo requestBulk(int type, URL bulkUrl, URL[] urls, boolean post, boolean useCache, String category,
                                    String message, int mode, boolean quiet, Object source,
                                    ActivationListener listener, boolean flag, Object headers, boolean flag2) {
        DocumentInfo total = null;
        long duration = 0, received = 0, sent = 0;
        activate(listener);
        try {
            for (int i = 0; i < urls.length; i++) {
                if (urls[i] == null) continue;
                try {
                    if (download(type, urls[i], post, useCache, category, message, mode, quiet, source, headers, null) == null) continue;
                } catch (IOException e) {
                    jiLogManager.handleException(logName, e);
                    continue;
                }
                duration += lastDuration;
                received += lastBytesReceived;
                sent += lastBytesSent;
                if (total == null) total = new DocumentInfo(MimeUtil.getFileName(bulkUrl.getPath()), null);
                if (!fromCache) total.merge((DocumentInfo) infos.get(urls[i].toExternalForm()));
            }
        } finally {
            deactivate(listener);
        }
        lastDuration = duration;
        lastBytesReceived = received;
        lastBytesSent = sent;
        return total;
    }

    private void fire(int percent) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ActivationListener) listeners.elementAt(i)).onActivate(new Event(this, 4, String.valueOf(percent)));
        }
    }

    /** A new file named as the attachment, in a new folder of the temporary directory. */
    private static File createFile(String logName, AttachmentInfo attachment) {
        File dir = new File(DataSource.getInstance(logName).createTempName() + ".d");
        dir.mkdirs();
        dir.deleteOnExit();
        String name = attachment.fileName != null ? attachment.fileName : attachment.getName();
        if (name == null || name.length() == 0) {
            name = "attachment" + (attachment.extension != null ? "." + attachment.extension : "");
        }
        // only the last part of a name sent with a path
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return new File(dir, name);
    }
    /**
     * Reads the answer of a server address into a temporary file and returns the file's path,
     * which the caller reads and deletes (AppUtil.checkPassword). Nothing is posted.
     */
    public String beginFetchText(int requestId, java.net.URL url, boolean post, boolean cached, String data,
                                 Object parent, ji.v1event.ActivationListener listener, Object callback)
        throws Exception {
        URLConnection connection = url.openConnection();
        connection.setUseCaches(cached);
        java.io.InputStream in = connection.getInputStream();
        File file = File.createTempFile("fetch" + requestId + "-", ".txt");
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
        return file.getPath();
    }
}
