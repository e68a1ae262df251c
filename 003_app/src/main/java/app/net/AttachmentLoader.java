// created for AnnotationEditor callers; owner: SERVER
package app.net;

public class AttachmentLoader {
    /** Adds what a connection needs before it connects (AppUtil.openConnection). */
    public interface Listener {
        void customize(java.net.URLConnection connection);
    }

    /**
     * Reads the answer of a server address into a temporary file and returns the file's path,
     * which the caller reads and deletes (AppUtil.checkPassword). Nothing is posted.
     */
    public String beginFetchText(int requestId, java.net.URL url, boolean post, boolean cached, String data,
                                 Object parent, ji.v1event.ActivationListener listener, Object callback)
        throws Exception {
        java.net.URLConnection connection = url.openConnection();
        connection.setUseCaches(cached);
        java.io.File file = java.io.File.createTempFile("fetch" + requestId + "-", ".txt");
        java.io.InputStream in = connection.getInputStream();
        java.io.OutputStream out = new java.io.FileOutputStream(file);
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
