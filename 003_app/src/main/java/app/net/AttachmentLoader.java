package app.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Hashtable;

import app.document.AttachmentHost;
import app.document.AttachmentInfo;
import app.filter.email.EmailSource;
import app.io.DataSource;

import valritor.logging.jiLogManager;

/**
 * Writes the attachments of a message to local files so the viewer can open them (as a document of
 * their own, or as a picture in the message body). Each attachment is written once per loader;
 * its file keeps the attachment's file name in a folder of its own.
 */
public class AttachmentLoader {

    /** Sets up the connections a loader opens (request headers, cookies). */
    public interface Listener {
        void customize(URLConnection connection);
    }

    private String logName;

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
            if (jiLogManager.isTrace(30)) jiLogManager.logText(logName, "Attachment " + attachment + " written to " + path);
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
        File file = File.createTempFile("fetch" + requestId + "-", ".txt");
        java.io.InputStream in = connection.getInputStream();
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
