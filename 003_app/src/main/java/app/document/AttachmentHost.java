package app.document;

/** A filter whose documents hold attachments (e-mail messages); an attachment is opened through it. */
public interface AttachmentHost {
}
