/*
 * Reads a .msg compound file for the email filter. The constructor loads the whole source into
 * memory and reads the header properties. handleEvent then picks one body and builds the
 * attachment list, and openContent, getAttachments and writeAttachment serve those results.
 * Property streams are found by building their names from a tag and a type, under the root or
 * under an attachment storage. Until handleEvent has run, openContent and getAttachments return
 * null.
 */
package lorvarix.filter.email.msg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.poi.hmef.CompressedRTF;
import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.EntryUtils;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import com.renririx.structuredstorage.reader.StorageReader;
import com.renririx.structuredstorage.reader.StreamReader;

import app.document.AttachmentInfo;
import app.document.DocumentFlags;
import app.filter.email.EmailSource;
import app.filter.email.MailConstants;
import app.io.DataSource;
import app.io.DocumentSource;
import app.util.AppUtil;
import app.util.MimeUtil;
import app.util.UrlFragments;
import ji.v1event.ActivationListener;

import valritor.logging.jiLogManager;

/**
 * An Outlook message (.msg): a compound file whose MAPI properties are streams named
 * "__substg1.0_TTTTYYYY" (property tag and type), with fixed-size properties such as the send time
 * in "__properties_version1.0", and one storage "__attach_version1.0_#N" per attachment. The body
 * is the HTML, RTF or plain text property, in the order MailConstants.parseHeaderOrder gives.
 */
public class MsgMessage implements EmailSource {

    /**
     * Stream-name prefixes. A property stream name is this prefix plus four hex digits of tag and
     * four of type; an attachment storage name is the attach prefix plus its number.
     */
    private static final String STRING_PREFIX = "__substg1.0_";
    private static final String ATTACH_PREFIX = "__attach_version1.0_#";
    /**
     * MAPI property type codes, the last four hex digits of a stream name.
     */
    private static final int PT_UNICODE = 0x001F;
    private static final int PT_STRING8 = 0x001E;
    private static final int PT_BINARY = 0x0102;
    private static final int PT_SYSTIME = 0x0040;

    /**
     * MAPI property tags, the first four hex digits of a stream name.
     */
    private static final int PR_SUBJECT = 0x0037;
    private static final int PR_CLIENT_SUBMIT_TIME = 0x0039;
    private static final int PR_DISPLAY_BCC = 0x0E02;
    private static final int PR_DISPLAY_CC = 0x0E03;
    private static final int PR_DISPLAY_TO = 0x0E04;
    private static final int PR_MESSAGE_DELIVERY_TIME = 0x0E06;
    private static final int PR_SENDER_NAME = 0x0C1A;
    private static final int PR_SENDER_EMAIL_ADDRESS = 0x0C1F;
    private static final int PR_SENDER_SMTP_ADDRESS = 0x5D01;
    private static final int PR_SENT_REPRESENTING_NAME = 0x0042;
    private static final int PR_BODY = 0x1000;
    private static final int PR_RTF_COMPRESSED = 0x1009;
    private static final int PR_HTML = 0x1013;
    private static final int PR_ATTACH_DATA = 0x3701;
    private static final int PR_ATTACH_FILENAME = 0x3704;
    private static final int PR_ATTACH_LONG_FILENAME = 0x3707;
    private static final int PR_ATTACH_MIME_TAG = 0x370E;
    private static final int PR_ATTACH_CONTENT_ID = 0x3712;
    private static final int PR_DISPLAY_NAME = 0x3001;
    /** The storage of an attached message (PR_ATTACH_DATA as an object). */
    private static final String EMBEDDED_MESSAGE = "__substg1.0_3701000D";

    private String logName;
    private String classId;
    private StorageReader storage;
    private DirectoryEntry root;
    private String subject;
    private String from;
    private String to;
    private String cc;
    private String bcc;
    /**
     * The send time formatted as a mail header date in GMT, or null when neither time property is
     * present.
     */
    private String date;
    private byte[] body;
    /**
     * Null until handleEvent runs, which sets it to "HTML", "RTF", "Plain text", or "" when no
     * body was found. A non-null value makes later handleEvent calls return at once.
     */
    private String bodyFormat;
    /**
     * Charset of the body bytes. It stays UTF-8 for string HTML and for plain text, which are
     * encoded that way.
     */
    private String charset = "UTF-8";
    /**
     * Top-level attachment storage paths, each with a trailing backslash so it can prefix a stream
     * name. Index i here matches attachments[i], and writeAttachment relies on that.
     */
    private Vector attachmentPaths = new Vector();
    private AttachmentInfo[] attachments;
    /**
     * Temporary file that holds the body. It is created on the first openContent call and deleted
     * by release.
     */
    private String tempFile;

    /** Reads the message's properties; throws when the source is not a compound file. */
    public MsgMessage(DocumentSource source, String logName) throws Exception {
        this.logName = logName;
        // The whole source is copied into memory and the source is rewound, so its position is
        // left at 0 for other readers.
        source.seek(0);
        byte[] data = new byte[(int) source.getLength()];
        source.readFully(data);
        source.seek(0);
        storage = new StorageReader(new ByteArrayInputStream(data)) {
            {
                root = fileSystem.getRoot();
            }
        };
        classId = formatClassId(root.getStorageClsid());
        subject = readString("", PR_SUBJECT);
        to = readString("", PR_DISPLAY_TO);
        cc = readString("", PR_DISPLAY_CC);
        bcc = readString("", PR_DISPLAY_BCC);
        String name = readString("", PR_SENDER_NAME);
        // Falls back from the sender name to the sent-representing name, and from the SMTP address
        // to the plain sender address.
        if (name == null) name = readString("", PR_SENT_REPRESENTING_NAME);
        String address = readString("", PR_SENDER_SMTP_ADDRESS);
        if (address == null) address = readString("", PR_SENDER_EMAIL_ADDRESS);
        from = (name != null && address != null && !name.equals(address)) ? name + " <" + address + ">"
               : (name != null ? name : address);
        Date sent = readTime(PR_CLIENT_SUBMIT_TIME);
        if (sent == null) sent = readTime(PR_MESSAGE_DELIVERY_TIME);
        if (sent != null) {
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            date = f.format(sent);
        }
        // Keeps only attachment storages directly under the root. indexOf('\\', 1) < 0 rejects
        // deeper paths, and substring(1) drops the leading backslash.
        for (Iterator it = storage.getEntryPaths().iterator(); it.hasNext();) {
            String path = (String) it.next();
            if (path.startsWith("\\" + ATTACH_PREFIX) && path.indexOf('\\', 1) < 0) {
                attachmentPaths.addElement(path.substring(1) + "\\");
            }
        }
    }

    /** The class id of the root storage, its bytes as stored, e.g. 0B0D0200-0000-0000-C000-000000000046. */
    private static String formatClassId(ClassID id) {
        byte[] b = new byte[16];
        if (id != null) id.write(b, 0);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < 16; i++) {
            // Dashes before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 hex grouping. Each byte is
            // written as two upper-case hex digits.
            if (i == 4 || i == 6 || i == 8 || i == 10) s.append('-');
            s.append(Character.toUpperCase(Character.forDigit((b[i] >> 4) & 15, 16)));
            s.append(Character.toUpperCase(Character.forDigit(b[i] & 15, 16)));
        }
        return s.toString();
    }

    public String getClassId() {
        return classId;
    }

    private static String streamName(String storagePath, int tag, int type) {
        // OR-ing with 0x10000 and dropping the first digit pads to four hex digits. Tag 0x37 with
        // type 0x1F gives "0037001F" after upper-casing.
        String t = Integer.toHexString(0x10000 | tag).substring(1) + Integer.toHexString(0x10000 | type).substring(1);
        return storagePath + STRING_PREFIX + t.toUpperCase();
    }

    private byte[] readBytes(String storagePath, int tag, int type) {
        String name = streamName(storagePath, tag, type);
        // Returns null when the stream is absent, which lets callers try another type or fall
        // back.
        if (!storage.hasStream(name)) return null;
        StreamReader r = storage.openStream(name);
        byte[] b = new byte[(int) r.getLength()];
        r.read(b, 0, b.length);
        return b;
    }

    /** A string property, Unicode or 8-bit; null when the message has none. */
    private String readString(String storagePath, int tag) throws Exception {
        // The Unicode form is tried first, then the 8-bit form decoded as windows-1252.
        byte[] b = readBytes(storagePath, tag, PT_UNICODE);
        if (b != null) return trimNul(new String(b, "UTF-16LE"));
        b = readBytes(storagePath, tag, PT_STRING8);
        if (b != null) return trimNul(new String(b, "windows-1252"));
        return null;
    }

    private static String trimNul(String s) {
        // Cuts the string at its first NUL, dropping any terminator and everything after it.
        int i = s.indexOf('\0');
        return i < 0 ? s : s.substring(0, i);
    }

    /** A time property of the fixed-size property stream (FILETIME, 100 ns from 1601). */
    private Date readTime(int tag) {
        String name = "__properties_version1.0";
        if (!storage.hasStream(name)) return null;
        StreamReader r = storage.openStream(name);
        byte[] b = new byte[(int) r.getLength()];
        r.read(b, 0, b.length);
        // Skips the first 32 bytes, then walks 16-byte entries. Each entry has a little-endian
        // type in bytes 0–1, the tag in bytes 2–3 and the value in bytes 8–15.
        for (int off = 32; off + 16 <= b.length; off += 16) {
            int type = (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
            int id = (b[off + 2] & 0xFF) | (b[off + 3] & 0xFF) << 8;
            if (id == tag && type == PT_SYSTIME) {
                long v = 0;
                // Assembles the 8-byte little-endian value, taking the most significant byte
                // first.
                for (int i = 7; i >= 0; i--) v = (v << 8) | (b[off + 8 + i] & 0xFF);
                // Divides by 10000 to turn 100 ns units into milliseconds, then subtracts the
                // milliseconds from 1601 to 1970. A value of 116444736000000000 becomes 0, which
                // is 1 January 1970.
                return new Date(v / 10000L - 11644473600000L);
            }
        }
        return null;
    }

    public boolean isValid() {
        return true;
    }

    /** Picks the body in the configured order of HTML, RTF and plain text, and lists the attachments. */
    public void handleEvent(Object sourceObject, ActivationListener listener) throws Exception {
        // Runs only once; every path below leaves bodyFormat non-null.
        if (bodyFormat != null) return;
        byte[] html = readBytes("", PR_HTML, PT_BINARY);
        // The string HTML property is read only when there is no binary HTML.
        String htmlText = html == null ? readString("", PR_HTML) : null;
        byte[] rtf = readBytes("", PR_RTF_COMPRESSED, PT_BINARY);
        String plain = readString("", PR_BODY);
        if (rtf != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Compressed RTF is expanded here, so both the "\fromhtml" test and the RTF body use
            // the decompressed text.
            new CompressedRTF().decompress(new ByteArrayInputStream(rtf), out);
            rtf = out.toByteArray();
        }
        String[] order = MailConstants.parseHeaderOrder(logName);
        // The first kind in the configured order whose body is present wins. With the order "rtf,
        // html" and both present, RTF is chosen. Unknown kinds match nothing.
        for (int i = 0; i < order.length && bodyFormat == null; i++) {
            String kind = order[i].trim();
            // "rtfhtml" takes the HTML only when the RTF carries the "\fromhtml" marker.
            boolean fromHtml = rtf != null && new String(rtf, "ISO-8859-1").indexOf("\\fromhtml") >= 0;
            if ((kind.equals("html") || (kind.equals("rtfhtml") && fromHtml)) && (html != null || htmlText != null)) {
                if (html != null) {
                    body = html;
                    charset = htmlCharset(html);
                } else {
                    body = htmlText.getBytes("UTF-8");
                }
                bodyFormat = "HTML";
            } else if (kind.equals("rtf") && rtf != null) {
                body = rtf;
                charset = "ISO-8859-1";
                bodyFormat = "RTF";
            } else if (kind.equals("plain") && plain != null) {
                // Plain text is escaped and wrapped in a pre block, so it is served as HTML.
                body = ("<html><body><pre>" + AppUtil.escapeHtml(plain) + "</pre></body></html>").getBytes("UTF-8");
                bodyFormat = "Plain text";
            }
        }
        // With no matching kind, body stays null and openContent returns null.
        if (bodyFormat == null) bodyFormat = "";
        // The location given to every attachment: logName with the document id parameter set to
        // ".".
        String path = UrlFragments.setParam(logName, DocumentFlags.DOCUMENT_ID.getKey(), ".");
        attachments = new AttachmentInfo[attachmentPaths.size()];
        for (int i = 0; i < attachments.length; i++) {
            String a = (String) attachmentPaths.elementAt(i);
            String fileName = readString(a, PR_ATTACH_LONG_FILENAME);
            // Prefers the long file name over the short one.
            if (fileName == null) fileName = readString(a, PR_ATTACH_FILENAME);
            String display = readString(a, PR_DISPLAY_NAME);
            String contentId = readString(a, PR_ATTACH_CONTENT_ID);
            String mimeType = readString(a, PR_ATTACH_MIME_TAG);
            // An attached message with no file name is named after its display name, or "message",
            // plus ".msg".
            if (fileName == null && isEmbeddedMessage(a)) {
                fileName = (display != null ? display : "message") + ".msg";
                mimeType = "application/vnd.ms-outlook";
            }
            // Without a MIME tag, the type is guessed from the file name.
            if (mimeType == null && fileName != null) mimeType = MimeUtil.typeForFileName(fileName);
            // The attachment's index is i, and its shown name falls back to the file name when
            // there is no display name.
            attachments[i] = new AttachmentInfo(i, contentId, path, display != null ? display : fileName, fileName,
                                                MimeUtil.extensionFor(mimeType), mimeType, false, logName);
        }
    }

    /** The charset a meta tag of the HTML names, else windows-1252. */
    private static String htmlCharset(byte[] html) throws Exception {
        // Only the first 2048 bytes are searched. ISO-8859-1 maps each byte to one char, so
        // offsets are kept.
        String head = new String(html, 0, Math.min(html.length, 2048), "ISO-8859-1").toLowerCase(Locale.ENGLISH);
        int i = head.indexOf("charset=");
        if (i >= 0) {
            int j = i + 8;
            while (j < head.length() && (head.charAt(j) == '"' || head.charAt(j) == '\'')) j++;
            int k = j;
            while (k < head.length() && "\"'; >/".indexOf(head.charAt(k)) < 0) k++;
            if (k > j) return head.substring(j, k);
        }
        return "windows-1252";
    }

    public DocumentSource openContent() throws Exception {
        if (body == null) return null;
        // The temp file is created once and reused. Each call writes the body into it again and
        // rewinds.
        if (tempFile == null) tempFile = DataSource.createTempFile(logName).getPath();
        DocumentSource ds = new DocumentSource(tempFile, true, false, 64, true, logName);
        ds.write(body, 0, body.length);
        ds.flush();
        ds.seek(0);
        return ds;
    }

    public String getSender() {
        // Returns the body format chosen by handleEvent.
        return bodyFormat;
    }

    public String getMimeType() {
        // Only an RTF body is reported as text/rtf. Plain text was wrapped in HTML, so it goes
        // with HTML.
        return "RTF".equals(bodyFormat) ? "text/rtf" : "text/html";
    }

    public String getTitle() {
        // Returns the charset of the body bytes.
        return charset;
    }

    public String resolveLocation(String headerName) {
        // Header names are matched ignoring case; any other name gives null.
        if ("FROM".equalsIgnoreCase(headerName)) return from;
        if ("TO".equalsIgnoreCase(headerName)) return to;
        if ("CC".equalsIgnoreCase(headerName)) return cc;
        if ("BCC".equalsIgnoreCase(headerName)) return bcc;
        if ("DATE".equalsIgnoreCase(headerName)) return date;
        if ("Subject".equalsIgnoreCase(headerName)) return subject;
        return null;
    }

    public AttachmentInfo[] getAttachments(boolean visibleOnly) throws Exception {
        // Null until handleEvent has built the list, and again after release.
        if (attachments == null) return null;
        Vector v = new Vector();
        for (int i = 0; i < attachments.length; i++) {
            // With visibleOnly, attachments marked skipped are left out. The returned array is
            // new, but it holds the same AttachmentInfo objects.
            if (!visibleOnly || !attachments[i].isSkipped()) v.addElement(attachments[i]);
        }
        AttachmentInfo[] r = new AttachmentInfo[v.size()];
        v.copyInto(r);
        return r;
    }

    public boolean hasAttachments() {
        try {
            // Only attachments that are not skipped count. A failure is logged and reported as no
            // attachments.
            AttachmentInfo[] a = getAttachments(true);
            return a != null && a.length > 0;
        } catch (Exception e) {
            jiLogManager.handleException(logName, e);
            return false;
        }
    }

    /** The entry's place in the list (its index may have been renumbered) gives the storage. */
    public void writeAttachment(AttachmentInfo attachmentInfo, OutputStream target) throws Exception {
        // The position is found with equals through the list, not by the attachment's index, and
        // it selects the matching storage path.
        int position = (attachments == null) ? -1 : java.util.Arrays.asList(attachments).indexOf(attachmentInfo);
        if (position < 0) {
            throw new IllegalArgumentException("Invalid attachmentInfo:  " + attachmentInfo);
        }
        String a = (String) attachmentPaths.elementAt(position);
        byte[] data = readBytes(a, PR_ATTACH_DATA, PT_BINARY);
        // Binary data is written as is. With neither data nor an embedded message, nothing is
        // written before the flush.
        if (data != null) target.write(data);
        else if (isEmbeddedMessage(a)) {
            // an attached message is a storage of its own: written out as a .msg file
            DirectoryEntry message = (DirectoryEntry) ((DirectoryEntry) root.getEntry(a.substring(0, a.length() - 1))).getEntry(EMBEDDED_MESSAGE);
            POIFSFileSystem copy = new POIFSFileSystem();
            // The copy keeps the embedded storage's class id, so its new root matches the attached
            // message.
            copy.getRoot().setStorageClsid(message.getStorageClsid());
            EntryUtils.copyNodes(message, copy.getRoot());
            copy.writeFilesystem(target);
            copy.close();
        }
        target.flush();
    }

    private boolean isEmbeddedMessage(String attachmentPath) {
        // Entry paths begin with a backslash, so one is added in front of the stored relative
        // path.
        return storage.getEntryPaths().contains("\\" + attachmentPath + EMBEDDED_MESSAGE);
    }

    /** Parts shown in the body (by content id or name) are not listed as attachments. */
    public void setSkipped(HashSet contentIds) {
        if (attachments == null || contentIds == null) return;
        for (int i = 0; i < attachments.length; i++) {
            // Matches either the content id or the name. A match marks the attachment skipped; no
            // call here clears the mark.
            if ((attachments[i].contentId != null && contentIds.contains(attachments[i].contentId))
                || contentIds.contains(attachments[i].getName())) {
                attachments[i].setSkipped(true);
            }
        }
    }

    public String getSummary() {
        // Falls back to "no subject" when there is no subject property.
        return (subject == null ? "no subject" : subject) + ".msg";
    }

    public String getLogName() {
        return logName;
    }

    public void release() {
        // Dropping the list makes getAttachments return null and writeAttachment throw until
        // handleEvent could rebuild it. It cannot, because bodyFormat stays set.
        attachments = null;
        if (tempFile != null) DocumentSource.delete(tempFile, logName);
        tempFile = null;
    }
}
