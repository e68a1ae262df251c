// created for app.net.ReferenceResolver; owner: SERVER
package app.net;

/**
 * What a loader knows of a document it fetched: its file name and content type (null when not
 * known), and the network totals of the requests made for it.
 */
public class DocumentInfo {

    public String fileName;
    public String contentType;
    public long duration;
    public long bytesReceived;
    public long bytesSent;
    public int requests;
    /** When the document and all its parts were fetched; 0 before. */
    public long completed;

    public DocumentInfo(String fileName, String contentType) {
        this.fileName = fileName;
        this.contentType = contentType;
    }

    /** Adds the totals of the requests of another part. */
    public void merge(DocumentInfo other) {
        if (other == null) return;
        duration += other.duration;
        bytesReceived += other.bytesReceived;
        bytesSent += other.bytesSent;
        requests += other.requests;
    }

    /** Marks the document as fetched with all its parts. */
    public void complete() {
        completed = System.currentTimeMillis();
    }
}
