package app.document;

/** A filter whose documents hold attachments (e-mail messages); an attachment is opened through it. */
public interface AttachmentHost {

    /** Writes the decoded bytes of an attachment. */
    void writeAttachment(AttachmentInfo attachment, java.io.OutputStream out) throws Exception;
}
