package ji.filter.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.text.Document;

import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.DocumentPanel;
import app.filter.email.RtfToHtmlConverter;
import app.io.DocumentSource;
import html.filter.FilterContext;
import html.filter.FilterFactory;
import html.filter.ImageFilter;
import app.image.ImageSource;
import app.image.PageImage;
import lorvarix.filter.email.msg.MsgMessage;

/** Outlook .msg files (compound files of MAPI property streams) through the filter framework. */
class MsgFilterTest {

    @TempDir
    File dir;

    private final DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "msg-test", false, false);

    @AfterEach
    void close() {
        panel.releaseResources();
    }

    private static void string(DirectoryEntry root, String tag, String value) throws Exception {
        root.createDocument("__substg1.0_" + tag + "001F", new ByteArrayInputStream(value.getBytes("UTF-16LE")));
    }

    /** A message with subject, sender and a plain body, or an RTF body stored uncompressed. */
    private File msg(String name, String rtf) throws Exception {
        POIFSFileSystem fs = new POIFSFileSystem();
        DirectoryEntry root = fs.getRoot();
        root.setStorageClsid(new ClassID("{00020D0B-0000-0000-C000-000000000046}"));
        string(root, "0037", "Lunch on Friday");
        string(root, "0C1A", "Carol Sender");
        string(root, "0C1F", "carol@example.com");
        if (rtf == null) {
            string(root, "1000", "Hi Dave,\nlet us meet at noon.");
        } else {
            byte[] raw = rtf.getBytes("US-ASCII");
            ByteBuffer b = ByteBuffer.allocate(16 + raw.length).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(raw.length + 12).putInt(raw.length).putInt(0x414C454D).putInt(0).put(raw);
            root.createDocument("__substg1.0_10090102", new ByteArrayInputStream(b.array()));
        }
        File f = new File(dir, name);
        try (OutputStream o = new FileOutputStream(f)) {
            fs.writeFilesystem(o);
        }
        fs.close();
        return f;
    }

    /** The framework picks MsgFilter; the page shows the header table and the body. */
    @Test
    void messageShowsSubjectSenderAndBody() throws Exception {
        File f = msg("lunch.msg", null);
        DocumentSource ds = new DocumentSource(f.getPath(), false, true, 0, false, "msg-test");
        try {
            ImageFilter filter = FilterFactory.selectFilter(ds, f.getPath(), null, panel, true, null, panel, "msg-test");
            assertTrue(filter instanceof MsgFilter, String.valueOf(filter));
            FilterContext fc = new FilterContext(ds, f.getPath(), panel, panel, "msg-test");
            PageImage header = FilterFactory.readHeader(filter, fc);
            assertEquals(1, header.getPageCount());
            fc.setImage(header);
            fc.imageSource = new ImageSource(header.getWidth(), header.getHeight());
            filter.prepareDecode(fc);
            BufferedImage img = fc.imageSource.getImage();
            int grey = 0, dark = 0;
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    int p = img.getRGB(x, y) & 0xFFFFFF;
                    if (p == 0xD2D2D2) grey++;
                    if ((p & 0xFF) < 100) dark++;
                }
            }
            assertTrue(grey > 10000, "header table");
            assertTrue(dark > 200, "text");
        } finally {
            ds.close();
        }
        MsgMessage m = new MsgMessage(new DocumentSource(f.getPath(), false, true, 0, false, "msg-test"), "msg-test");
        assertEquals("0B0D0200-0000-0000-C000-000000000046", m.getClassId());
        assertEquals("Lunch on Friday", m.resolveLocation("Subject"));
        assertEquals("Carol Sender <carol@example.com>", m.resolveLocation("FROM"));
    }

    /** An RTF body is converted to HTML with its text and styles. */
    @Test
    void rtfBody() throws Exception {
        File f = msg("rtf.msg", "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\f0 Hello from {\\b bold} text.\\par Second paragraph.\\par}");
        MsgMessage m = new MsgMessage(new DocumentSource(f.getPath(), false, true, 0, false, "msg-test"), "msg-test");
        m.handleEvent(null, null);
        assertEquals("RTF", m.getSender());
        Document doc = new RtfToHtmlConverter(m, panel).convert(m.openContent());
        String text = doc.getText(0, doc.getLength());
        assertTrue(text.contains("Hello from bold text."), text);
        assertTrue(text.contains("Second paragraph."), text);
    }

    /** An attached message (a storage of its own) is written out as a .msg file that opens. */
    @Test
    void attachedMessage() throws Exception {
        File f = new File(dir, "outer.msg");
        POIFSFileSystem fs = new POIFSFileSystem();
        DirectoryEntry inner = fs.getRoot().createDirectory("__attach_version1.0_#00000000").createDirectory("__substg1.0_3701000D");
        inner.setStorageClsid(new ClassID("{00020D0B-0000-0000-C000-000000000046}"));
        string(inner, "0037", "Inner subject");
        try (OutputStream o = new FileOutputStream(f)) {
            fs.writeFilesystem(o);
        }
        MsgMessage m = new MsgMessage(new DocumentSource(f.getPath(), false, true, 0, false, "msg-test"), "msg-test");
        m.handleEvent(null, null);
        app.document.AttachmentInfo a = m.getAttachments(true)[0];
        assertEquals("application/vnd.ms-outlook", a.mimeType);
        File g = new File(dir, a.fileName);
        try (OutputStream o = new FileOutputStream(g)) {
            m.writeAttachment(a, o);
        }
        assertEquals("Inner subject", new MsgMessage(new DocumentSource(g.getPath(), false, true, 0, false, "msg-test"), "msg-test").resolveLocation("Subject"));
    }
}
