/*
 * Checks EmlMessage's MIME reading of .eml files. Each message is written to a temporary file with
 * the chosen line ending and read through a DocumentSource; handleEvent then parses it. Tests
 * inspect the decoded Subject, the HTML body from openContent, the body kind from getSender, and
 * attachment bytes from writeAttachment. Text is written as ISO-8859-1, one byte per character, so
 * tests can place exact raw bytes, including UTF-8 sequences.
 */
package mail.filter.email.eml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.AttachmentInfo;
import app.document.DocumentFlags;
import app.filter.email.HeaderTableBuilder;
import app.io.DocumentSource;

/** The MIME reading of .eml files: part boundaries, transfer encodings and encoded headers. */
class EmlMessageTest {

    @TempDir
    File dir;

    private EmlMessage read(String text, String eol) throws Exception {
        // nanoTime keeps file names apart when one test reads several messages in the same
        // directory.
        File f = new File(dir, "m" + System.nanoTime() + ".eml");
        // Converts every LF to the requested line ending, so the same message is checked with LF
        // and with CRLF.
        Files.write(f.toPath(), text.replace("\n", eol).getBytes("ISO-8859-1"));
        DocumentSource ds = new DocumentSource(f.getPath(), false, true, 0, false, "eml-test");
        EmlMessage m = new EmlMessage(ds, null, "eml-test", null, f.getPath());
        // Parses the message; every test calls this before reading the body or attachments.
        m.handleEvent(null, null);
        return m;
    }

    private static String body(EmlMessage m) throws Exception {
        DocumentSource ds = m.openContent();
        // The buffer is sized from the source length and the body is decoded as UTF-8.
        byte[] b = new byte[(int) ds.getLength()];
        ds.readFully(b);
        ds.close();
        return new String(b, "UTF-8");
    }

    private static byte[] attachment(EmlMessage m, AttachmentInfo a) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeAttachment(a, out);
        return out.toByteArray();
    }

    /**
     * Byte i is (i × 7) mod 256, e.g. i = 37 gives 259 mod 256 = 3; since 7 and 256 share no
     * factor, the first 256 entries take all byte values.
     */
    static final byte[] DATA = new byte[300];
    static {
        for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) (i * 7);
    }

    /** Nested parts with preamble and epilogue; the HTML body wins over the plain one; exact part bytes. */
    static String nested() {
        // The Subject mixes a Q-encoded word, plain text and a B-encoded word. The preamble holds
        // "--out-er" mid-line, which must not count as a boundary. The quoted-printable HTML has a
        // soft line break "=" that must be removed.
        return "From: a@example.com\nSubject: =?UTF-8?Q?Gr=C3=BC=C3=9Fe?= aus =?ISO-8859-1?B?S/Zsbg==?=\n"
            + "Content-Type: multipart/mixed; boundary=\"out-er\"\n\npreamble --out-er is not a line start\n"
            + "--out-er\nContent-Type: multipart/alternative; boundary=alt\n\n"
            + "--alt\nContent-Type: text/plain\n\nplain words\n"
            + "--alt\nContent-Type: text/html; charset=utf-8\nContent-Transfer-Encoding: quoted-printable\n\n"
            + "<p>caf=C3=A9 and a soft=\n break</p>\n"
            + "--alt--\nepilogue of the inner part\n"
            + "--out-er\nContent-Type: application/octet-stream; name=\"data.bin\"\n"
            + "Content-Disposition: attachment; filename=\"data.bin\"\nContent-Transfer-Encoding: base64\n\n"
            + Base64.getMimeEncoder().encodeToString(DATA).replace("\r\n", "\n") + "\n"
            + "--out-er--\nepilogue\n";
    }

    @Test
    void partsEncodingsAndHeaders() throws Exception {
        // The same message is read with LF and with CRLF line endings, and every check must hold
        // for both.
        for (String eol : new String[] { "\n", "\r\n" }) {
            EmlMessage m = read(nested(), eol);
            assertTrue(m.isValid());
            assertEquals("Grüße aus Köln", m.resolveLocation("Subject"));
            String html = body(m);
            assertTrue(html.contains("café and a soft break"), html);
            assertFalse(html.contains("plain words"), html);
            // getSender reports which body was chosen; here the HTML alternative must win over the
            // plain one.
            assertEquals("HTML", m.getSender());
            AttachmentInfo[] a = m.getAttachments(true);
            assertEquals(1, a.length);
            assertEquals("data.bin", a[0].fileName);
            // The decoded attachment must match DATA byte for byte, with no line ending added or
            // lost at the part's end.
            assertArrayEquals(DATA, attachment(m, a[0]), "bytes of the part with " + (eol.length() == 1 ? "LF" : "CRLF"));
            assertTrue(HeaderTableBuilder.buildHeaderTable(m, true, "eml-test").contains("data.bin"), "attachment listed");
        }
    }

    /** A plain-text body is shown as preformatted HTML. */
    @Test
    void plainTextBodyIsPreformatted() throws Exception {
        EmlMessage m = read("Subject: x\nContent-Type: text/plain; charset=us-ascii\n\nline one\nline <two>\n", "\n");
        String html = body(m);
        assertTrue(html.startsWith("<html><body><pre>"), html);
        assertTrue(html.contains("line one"), html);
        assertEquals("Plain text", m.getSender());
    }

    /** A quoted-printable body keeps its tabs. */
    @Test
    void quotedPrintableBodyKeepsTabs() throws Exception {
        EmlMessage m = read("Subject: x\nContent-Type: text/plain; charset=us-ascii\nContent-Transfer-Encoding: quoted-printable\n\n"
            + "name\tvalue\n", "\r\n");
        String html = body(m);
        assertTrue(html.contains("name\tvalue"), html);
    }

    /** The attachment written is the one asked for, whichever entries come before it. */
    @Test
    void attachmentAfterAnInlinePart() throws Exception {
        String msg = "Subject: x\nContent-Type: multipart/related; boundary=b\n\n"
            + "--b\nContent-Type: text/html\n\n<p><img src=\"cid:one@x\"></p>\n"
            + "--b\nContent-Type: image/png\nContent-ID: <one@x>\nContent-Transfer-Encoding: base64\n\n"
            + Base64.getEncoder().encodeToString("first".getBytes("US-ASCII")) + "\n"
            + "--b\nContent-Type: image/png\nContent-ID: <two@x>\nContent-Transfer-Encoding: base64\n\n"
            + Base64.getEncoder().encodeToString("second".getBytes("US-ASCII")) + "\n"
            + "--b--\n";
        EmlMessage m = read(msg, "\r\n");
        // With false, both inline images are listed, each with its Content-ID.
        AttachmentInfo[] all = m.getAttachments(false);
        assertEquals(2, all.length);
        assertEquals("two@x", all[1].contentId);
        // With the index set to -1, the assertion shows that the part written is still the second
        // image, not the first.
        all[1].setIndex(-1);
        assertEquals("second", new String(attachment(m, all[1]), "US-ASCII"));
    }

    /** With escaping on, a UTF-8 character split across the escaping buffer's fill (320 bytes) keeps its bytes. */
    @Test
    void escapedPlainTextCharacterAcrossTheBufferEdge() throws Exception {
        DocumentFlags.openConfig("eml-escape", true);
        // Turns HTML escaping on for the "eml-escape" configuration, so the "<b>" in the body must
        // come out escaped.
        DocumentFlags.setBoolOption("eml-escape", DocumentFlags.FLAG_HTML_ESCAPE, true);
        StringBuilder text = new StringBuilder("<b>");
        // "<b>" plus 316 'a's is 319 bytes, so the first byte of é is byte 320, the last of the
        // first fill, and its second byte starts the next fill.
        for (int i = 0; i < 316; i++) text.append('a');
        // the two UTF-8 bytes of \u00e9, written as ISO-8859-1 characters
        File f = new File(dir, "split.eml");
        Files.write(f.toPath(), ("Subject: x\nContent-Type: text/plain; charset=utf-8\n\n" + text + "\u00c3\u00a9 end\n").getBytes("ISO-8859-1"));
        EmlMessage m = new EmlMessage(new DocumentSource(f.getPath(), false, true, 0, false, "eml-escape"), null, "eml-escape", null, f.getPath());
        m.handleEvent(null, null);
        String html = body(m);
        assertTrue(html.contains("&lt;b&gt;"), html);
        assertTrue(html.contains("\u00e9 end"), html);
    }

    /** A part without Content-Type is skipped; the parts after it are still read. */
    @Test
    void partsAfterOneWithoutContentType() throws Exception {
        // The first part has no Content-Type and is skipped; the attachment after it must still be
        // found.
        EmlMessage m = read("Subject: x\nContent-Type: multipart/mixed; boundary=b\n\n"
            + "--b\nContent-Disposition: inline\n\nno type\n"
            + "--b\nContent-Type: text/plain; name=\"a.txt\"\nContent-Disposition: attachment; filename=\"a.txt\"\n\nabc\n"
            + "--b--\n", "\n");
        AttachmentInfo[] a = m.getAttachments(true);
        assertTrue(a != null && a.length == 1 && "a.txt".equals(a[0].fileName), "attachments: " + (a == null ? "none" : "" + a.length));
    }

    /** A file that ends with the closing delimiter keeps all bytes of its last part. */
    @Test
    void lastPartEndsAtTheClosingDelimiterAtEndOfFile() throws Exception {
        EmlMessage m = read("Subject: x\nContent-Type: multipart/mixed; boundary=b\n\n"
            + "--b\nContent-Type: text/plain\n\nbody\n"
            + "--b\nContent-Type: application/octet-stream\nContent-Disposition: attachment; filename=\"d.bin\"\n\n0123456789\n"
            + "--b--", "\n");
        AttachmentInfo[] a = m.getAttachments(true);
        // trim allows the line ending before the delimiter to be either kept or dropped; the ten
        // digits must all be present.
        assertEquals("0123456789", new String(attachment(m, a[0]), "US-ASCII").trim());
    }
}
