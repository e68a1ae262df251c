package app.filter.email;

import java.io.OutputStream;
import java.util.HashSet;

import app.document.AttachmentInfo;
import app.io.DocumentSource;
import ji.v1event.ActivationListener;

/**
 * A parsed e-mail message (.eml or .msg) as the e-mail filters and message panels read it: its
 * headers, its body as HTML or RTF text and its attachments.
 */
public interface EmailSource {

    /** True when the source holds a message. */
    boolean isValid();

    /** Reads the body and the list of parts; called once before the message is shown. */
    void handleEvent(Object sourceObject, ActivationListener listener) throws Exception;

    /** The body as a new source (HTML, or RTF for an RTF body), or null when there is none. */
    DocumentSource openContent() throws Exception;

    /** The form of the body openContent gave: "Plain text", "HTML" or "RTF". */
    String getSender();

    /** The MIME type of the content openContent gives. */
    String getMimeType();

    /** The character set of the body. */
    String getTitle();

    /** The value of a header (FROM, DATE, TO, CC, BCC, Subject), or null. */
    String resolveLocation(String headerName);

    /** The parts; with visibleOnly only those listed as attachments. */
    AttachmentInfo[] getAttachments(boolean visibleOnly) throws Exception;

    boolean hasAttachments();

    /** Writes the decoded bytes of an attachment. */
    void writeAttachment(AttachmentInfo attachmentInfo, OutputStream target) throws Exception;

    /** Marks the parts the body refers to (by content id or name) as shown in it. */
    void setSkipped(HashSet contentIds);

    /** A file name for the message, e.g. "Report.eml". */
    String getSummary();

    String getLogName();

    void release();
}
