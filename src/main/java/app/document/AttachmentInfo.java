package app.document;

/**
 * An attachment of a document (a part of an e-mail message): its index among the parts, content
 * id, the file it was written to, its names and type, and whether it is shown inline.
 */
public class AttachmentInfo {

    public int index;
    public String contentId;
    public String filePath;
    public String name;
    public String fileName;
    public String extension;
    public String mimeType;
    public boolean inline;
    public String logId;
    private boolean skipped = false;

    public AttachmentInfo(int index, String contentId, String filePath, String name, String fileName,
                          String extension, String mimeType, boolean inline, String logId) {
        this.index = index;
        this.contentId = contentId;
        this.filePath = filePath;
        this.name = name;
        this.fileName = fileName;
        this.extension = extension;
        this.mimeType = mimeType;
        this.inline = inline;
        this.logId = logId;
    }

    /** The name shown: the display name, else the file name. */
    public String getName() {
        return name != null ? name : fileName;
    }

    /** True for a part listed as an attachment, false for one shown inline. */
    public boolean isAttached() {
        return !inline;
    }

    public boolean isAttachment() {
        return !inline;
    }

    /** True while the index is still the part's position (not yet set by a reference). */
    public boolean needsIndex() {
        return index >= 0;
    }

    public void setIndex(int i) {
        index = i;
    }

    public void setSkipped(boolean b) {
        skipped = b;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public String toString() {
        return "attachment " + index + " " + getName();
    }
}
