/*
 * Starts jiApplet inside a real AWT Frame with a hand-made stub and context. Page parameters come
 * from the params map, and System.out is captured into log, so the tests wait on trace lines to
 * learn how far the start got. start() returns only after the trace shows both the licence failure
 * and the end of its teardown. behind() then rebuilds the document panel through private members
 * and takes the licensed path itself, so the script methods, a JSObject page callback and event
 * posts to a local HttpServer can be exercised. stop() restores System.out and releases the
 * applet, frame, server and print property after each test.
 */
package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.io.IoHelper;
import app.io.IoSource;
import netscape.javascript.JSObject;

/**
 * The applet started in a window with page parameters: it reads its parameters, builds the viewer
 * and stops at the licence check (no licence data here), without a message box on the way. Behind
 * the check (the test takes the licensed branch itself), the page script drives the script
 * methods, and the viewer calls the page back and posts its events to a server handler.
 */
class AppletStartTest {

    /**
     * Holds the generated inputs, which also serve as document base and code base, together with
     * the print and save outputs.
     */
    @TempDir
    File dir;

    /**
     * Read by the stub's getParameter. Each test fills it before calling start().
     */
    final Map<String, String> params = new HashMap<String, String>();
    /**
     * Collects everything printed while the applet runs, and waitFor polls it for trace lines.
     */
    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * Kept so that stop() can undo the redirect made in start().
     */
    final PrintStream out = System.out;
    Frame frame;
    jiApplet applet;
    HttpServer server;

    /**
     * Draws a 300 by 200 white page with the text in the given colour. The 300 is the width later
     * expected from savePage.
     */
    static BufferedImage page(String text, Color c) {
        BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 300, 200);
        g.setColor(c);
        g.drawString(text, 20, 40);
        g.dispose();
        return img;
    }

    File png() throws Exception {
        File f = new File(dir, "page.png");
        ImageIO.write(page("png", Color.blue), "png", f);
        return f;
    }

    /**
     * Writes two pages into one file as an image writer sequence, which gives the two-page input
     * behind getNumPages returning 2.
     */
    File tiff() throws Exception {
        File f = new File(dir, "two.tif");
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageOutputStream s = ImageIO.createImageOutputStream(f);
        w.setOutput(s);
        w.prepareWriteSequence(null);
        w.writeToSequence(new IIOImage(page("page 1", Color.red), null, null), null);
        w.writeToSequence(new IIOImage(page("page 2", Color.green), null, null), null);
        w.endWriteSequence();
        s.close();
        return f;
    }

    /**
     * Writes three paragraphs, each holding the phrase once, so searching for one of its words
     * gives three hits, shown as '1 / 3'.
     */
    File docx(String line) throws Exception {
        XWPFDocument d = new XWPFDocument();
        for (int i = 1; i <= 3; i++) d.createParagraph().createRun().setText("Line " + i + " " + line);
        File f = new File(dir, "notes.docx");
        FileOutputStream o = new FileOutputStream(f);
        d.write(o);
        o.close();
        return f;
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds. The final assert checks once more and
     * names what never happened.
     */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean(), what);
    }

    /** Starts the applet in a window as a page does; returns when the start reached the licence check. */
    void start() throws Exception {
        // A test may create the applet earlier to set private fields before the start.
        if (applet == null) applet = new jiApplet();
        final URL base = dir.toURI().toURL();
        final AppletContext context = new AppletContext() {
            public AudioClip getAudioClip(URL u) { return null; }
            public Image getImage(URL u) { return null; }
            public Applet getApplet(String name) { return null; }
            // Only this applet is listed as the page's applet.
            public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.<Applet>singletonList(applet)); }
            public void showDocument(URL u) { }
            public void showDocument(URL u, String target) { }
            public void showStatus(String s) { }
            public void setStream(String key, InputStream s) { }
            public InputStream getStream(String key) { return null; }
            public Iterator<String> getStreamKeys() { return null; }
        };
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return context; }
            public void appletResize(int w, int h) { }
        });
        // Set on each start, so the trace lines the two waits below look for are printed.
        params.put("trace", "true");
        // Redirected before init, so even the earliest trace lines land in log.
        System.setOut(new PrintStream(log, true));
        frame = new Frame("host");
        frame.add(applet);
        frame.setSize(700, 500);
        // The frame is shown before init and start, so the applet already sits in a visible window
        // while it builds its components.
        frame.setVisible(true);
        applet.init();
        applet.start();
        // Both waits are needed. The first marks the licence failure, and the second marks the end
        // of its teardown, so the test continues with a settled applet.
        waitFor("the start reaches the licence check", () -> log.toString().contains("jiStartInit license failure"));
        waitFor("the failed start is torn down", () -> log.toString().contains("set commandLock to null due to failed start"));
    }

    @AfterEach
    void stop() {
        // Restored first, so anything the teardown prints goes to the real console.
        System.setOut(out);
        if (applet != null) {
            applet.stop();
            applet.destroy();
        }
        if (frame != null) frame.dispose();
        if (server != null) server.stop(0);
        // Cleared so one test's print file cannot reach the next test.
        System.clearProperty("jiP86.printFile");
    }

    /**
     * A null target reads a static field, as behind() does for fileStore.
     */
    static Object field(jiApplet a, String name) throws Exception {
        Field f = jiApplet.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(a);
    }

    static void setField(jiApplet a, String name, Object value) throws Exception {
        Field f = jiApplet.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(a, value);
    }

    /**
     * The test's own step behind the licence check: the panel the failed start tore down is built
     * again, and the licensed branch of initializeImage is taken (setReady, openDocument).
     */
    DocumentPanel behind() throws Exception {
        // createDocumentPanel is invoked with a null target, so it is static. It receives the
        // store, mode, configuration, instance id and options, each read from a private field of
        // the started applet.
        Method create = jiApplet.class.getDeclaredMethod("createDocumentPanel", boolean.class, Applet.class, jiApplet.class,
                IoSource.class, String.class, DocumentPanel.class, String.class, String.class, boolean.class);
        create.setAccessible(true);
        IoHelper store = (IoHelper) field(null, "fileStore");
        DocumentPanel panel = (DocumentPanel) create.invoke(null, true, applet.getActualApplet(), applet, store,
                field(applet, "viewerMode"), null, field(applet, "viewerConfig"), applet.getInstanceId(), field(applet, "documentOptions"));
        // If the content pane has no parent, it is emptied and added back in the centre, so the
        // new panel has a place in the applet.
        if (applet.getContentPane().getParent() == null) {
            applet.getContentPane().removeAll();
            applet.add(applet.getContentPane(), BorderLayout.CENTER);
        }
        // document and initPending are set before initializeImage runs. setReady and openDocument
        // then complete the licensed path.
        setField(applet, "document", panel);
        setField(applet, "initPending", Boolean.TRUE);
        applet.initializeImage(true, store, (DocumentFlags) field(applet, "settings"));
        panel.setReady(true);
        Method open = jiApplet.class.getDeclaredMethod("openDocument", boolean.class);
        open.setAccessible(true);
        open.invoke(applet, true);
        applet.validate();
        return panel;
    }

    /**
     * openFile returns before the load ends. The pause gives the new load time to begin before
     * isFinished is polled.
     */
    void open(final DocumentPanel panel, String path, int page) throws Exception {
        applet.openFile(path, page);
        Thread.sleep(200);
        waitFor("loaded " + path, () -> panel.isFinished());
    }

    @Test
    void startReadsParametersAndStopsAtTheLicenceCheck() throws Exception {
        params.put("filename", png().getPath());
        params.put("page1", png().getPath());
        start();
        // Any Dialog that is showing counts as a message box.
        for (Window w : Window.getWindows()) {
            assertFalse(w instanceof Dialog && w.isShowing(), "no message box during the start");
        }
        // document can still be set right after start() returns, so it is polled for up to about
        // ten seconds before the assertion.
        for (int i = 0; i < 200 && field(applet, "document") != null; i++) Thread.sleep(50);
        assertNull(field(applet, "document"), "no document opens without a licence");
        assertEquals(0, applet.getNumPages());
        assertEquals("", applet.getCopyright(), "no licence information before the viewer is ready");
    }

    /** A hyperlink parameter that makes no URL (a Windows path) is passed over: the start goes on to the licence check. */
    @Test
    void startPassesOverAHyperlinkThatIsNoUrl() throws Exception {
        params.put("filename", png().getPath());
        params.put("hyperlink", "c:\\docs\\help.html");
        start();
        // Passing the log as the failure message shows the whole trace when the test fails.
        assertFalse(log.toString().contains("jiStartInit exception"), log.toString());
    }

    /** The page script asks for the page before the start has built the document panel: page 0. */
    @Test
    void pageBeforeTheDocumentPanelExistsIsZero() {
        // The applet here was created fresh and never started.
        assertEquals(0, new jiApplet().getPage());
    }

    @Test
    void scriptMethodsBehindTheLicenceCheck() throws Exception {
        File tif = tiff(), png = png(), notes = docx("the quarterly figures");
        final Vector<String> served = new Vector<String>();
        // Port 0 picks a free port, and the real port goes into serverEventHandler below. The
        // /events handler records each raw query, so form encoding such as '+' for spaces is kept
        // for the comparison.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/events", ex -> {
            served.add(ex.getRequestURI().getRawQuery());
            // The length 2 matches the 'OK' body written next.
            ex.sendResponseHeaders(200, 2);
            OutputStream o = ex.getResponseBody();
            o.write("OK".getBytes());
            o.close();
        });
        server.createContext("/save", ex -> {
            // The posted body is read and dropped, then the 4 bytes '<ok>' are answered.
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, 4);
            OutputStream o = ex.getResponseBody();
            o.write("<ok>".getBytes());
            o.close();
        });
        server.start();
        params.put("filename", png.getPath());
        params.put("javascriptExtensions", "true");
        params.put("annotationJavascriptExtensions", "true");
        params.put("mayscript", "true");
        params.put("eventHandler", "onViewerEvent");
        // Ids 20 and 24 go both to the page handler and to the server, and they are the two event
        // ids the test later waits for.
        params.put("eventInterest", "20,24");
        params.put("serverEventInterest", "20,24");
        params.put("serverEventHandler", "http://localhost:" + server.getAddress().getPort() + "/events?");
        start();
        final Vector<String> pageCalls = new Vector<String>();
        // Registered after start() and before behind(), so it is in place before any document
        // opens. Each call's arguments are recorded as a list string such as '[20, Doc 2 of 2]'.
        JSObject.getWindow(applet).setMember("onViewerEvent", (JSObject.Function) args -> {
            pageCalls.add(Arrays.asList(args).toString());
            return null;
        });
        final DocumentPanel panel = behind();

        // open and close: two inputs, then a file that is not there
        open(panel, tif.getPath(), 1);
        assertEquals(2, applet.getNumPages());
        open(panel, png.getPath(), 1);
        assertEquals(1, applet.getNumPages());
        open(panel, new File(dir, "missing.png").getPath(), 1);
        assertEquals(0, applet.getNumPages());
        assertTrue(panel.getErrorMessage().startsWith("File not found"), panel.getErrorMessage());
        applet.closeDocument();
        assertNull(panel.getCurrentDocument());

        // navigate, zoom, rotate, flip, invert; a page out of range changes nothing
        open(panel, tif.getPath(), 1);
        applet.setPage(2);
        waitFor("page 2", () -> applet.getPage() == 2);
        applet.previousPage();
        waitFor("page 1", () -> applet.getPage() == 1);
        // The TIFF has only two pages, so 99 is out of range. The pause gives any move time to
        // happen before the check that page 1 stays.
        applet.setPage(99);
        Thread.sleep(200);
        assertEquals(1, applet.getPage());
        applet.setZoom(2.0);
        assertEquals(2.0, applet.getZoom(), 0.001);
        applet.zoom100();
        assertEquals(1.0, applet.getZoom(), 0.001);
        // setRotation(90) followed by one clockwise step gives 180, so a step adds 90 degrees.
        applet.setRotation(90);
        applet.rotateClockwise();
        assertEquals(180, applet.getRotation());
        applet.setFlip(1);
        assertEquals(1, applet.getFlip());
        applet.invert();
        assertTrue(applet.isInverted());

        // search: the hits in a Word document, then a word that is not there
        open(panel, notes.getPath(), 1);
        applet.find("quarterly", false, false);
        // Each of the three paragraphs holds 'quarterly' once. The status shows the current hit
        // over the total.
        waitFor("hits counted", () -> "1 / 3".equals(panel.getStatusText()));
        applet.nextFindResult();
        waitFor("second hit", () -> "2 / 3".equals(panel.getStatusText()));
        applet.find("zzzz", false, false);
        // getSearch reads the hit count from the panel's search directly, since the status text is
        // not checked for a word with no hits.
        assertEquals(0, app.graphic.ViewerCommands.getSearch(panel).getHitCount());
        applet.clearFindResults();

        // show and hide the user interface
        applet.setStatusBar(false);
        applet.setFileButtons(false);
        assertFalse(applet.isStatusBar() || applet.isFileButtons());
        // setAllButtons comes first, and the status bar is switched on again by its own setter
        // before both are checked.
        applet.setAllButtons(true);
        applet.setStatusBar(true);
        assertTrue(applet.isStatusBar() && applet.isFileButtons());

        // print (the print device writes PostScript here) and save
        open(panel, tif.getPath(), 1);
        final File ps = new File(dir, "print.ps");
        // The property sends the print output to a file, so the wait can watch that file's size.
        System.setProperty("jiP86.printFile", ps.getPath());
        // Without the dialog, printPage runs with no window waiting for an answer.
        applet.setPrintDialog(false);
        applet.printPage();
        waitFor("page printed", () -> ps.length() > 0);
        final File saved = new File(dir, "saved.tif"), pagePng = new File(dir, "page1.png");
        applet.save(saved.getPath());
        applet.savePage(pagePng.getPath());
        // Both file sizes and isSaveComplete are polled, because the two saves finish on their
        // own.
        waitFor("saved", () -> saved.length() > 0 && pagePng.length() > 0 && applet.isSaveComplete());
        // save writes both pages of the TIFF, while savePage writes only the shown page as an
        // image 300 pixels wide.
        assertEquals(2, countTiffPages(saved));
        assertEquals(300, ImageIO.read(pagePng).getWidth());

        // annotations: the script methods stand behind the annotation licence
        applet.setAnnotateEdit(true);
        // With no annotation licence, adding fails and a read returns the text 'OPTION DISABLED'
        // instead of data.
        assertFalse(applet.addAnnotation("[X]\nTYPE=RECTANGLE"));
        assertEquals("OPTION DISABLED", applet.getAnnotation("X"));

        // events: a page-script callback and a server event, on moving to the next document
        File doc1 = new File(dir, "doc1.prm"), doc2 = new File(dir, "doc2.prm");
        // Each .prm file holds one filename parameter, so the page count (1 for the PNG, 2 for the
        // TIFF) tells which document is shown.
        java.nio.file.Files.write(doc1.toPath(), ("filename=" + png.getPath()).getBytes());
        java.nio.file.Files.write(doc2.toPath(), ("filename=" + tif.getPath()).getBytes());
        // The array is sized, then filled by indices counted from 0, while openDocumentArray and
        // getDocIndex count documents from 1.
        applet.initializeDocumentArray(2);
        applet.setDocumentArray(doc1.getPath(), 0);
        applet.setDocumentArray(doc2.getPath(), 1);
        applet.openDocumentArray(1);
        waitFor("first document", () -> applet.getDocIndex() == 1 && panel.isFinished() && applet.getNumPages() == 1);
        applet.nextDoc();
        waitFor("page script called back", () -> pageCalls.contains("[20, Doc 2 of 2]"));
        // The server receives the description form-encoded, with spaces as '+', while the page
        // callback gets the plain text.
        waitFor("server event received", () -> served.contains("id=20&description=Doc+2+of+2"));
        waitFor("second document shown", () -> applet.getDocIndex() == 2 && applet.getNumPages() == 2);
        applet.nextDoc(); // past the last document: ignored, the last one stays shown
        Thread.sleep(300);
        assertEquals(2, applet.getNumPages());
        // the annotations saved to the server set by script: event 24 reaches the page and the server handler
        applet.setAnnotationSavePost("http://localhost:" + server.getAddress().getPort() + "/save");
        applet.saveAnnotations();
        waitFor("save event called back", () -> pageCalls.contains("[24, annotationsave: ok]"));
        waitFor("save event received", () -> served.contains("id=24&description=annotationsave:+ok"));
    }

    /** The script's setHyperlink with a link that makes no URL (a Windows path) sets nothing and throws nothing. */
    @Test
    void scriptHyperlinkThatIsNoUrlIsPassedOver() throws Exception {
        params.put("filename", png().getPath());
        start();
        behind();
        // The test passes as long as no exception leaves the call.
        applet.setHyperlink("c:\\docs\\help.html", false);
    }

    /** The ids of the buttons on the panel's tool bars. */
    static java.util.List<String> tools(java.awt.Container c) {
        java.util.List<String> ids = new java.util.ArrayList<String>();
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof java.awt.Button) ids.add(((java.awt.Button) k).getActionCommand());
            else if (k instanceof java.awt.Container) ids.addAll(tools((java.awt.Container) k));
        }
        return ids;
    }

    /** Button groups: the pageButtons parameter and the script's group setters take a group's buttons off the tool bar and put them back. */
    @Test
    void buttonGroupsHideAndShowTheirButtons() throws Exception {
        params.put("filename", png().getPath());
        // pageButtons=false hides the page group from the start, so 'nextd' is missing while the
        // buttons of the other groups are present.
        params.put("pageButtons", "false");
        params.put("javascriptExtensions", "true");
        params.put("mayscript", "true");
        start();
        DocumentPanel panel = behind();
        assertFalse(tools(panel).contains("nextd"));
        assertTrue(tools(panel).containsAll(Arrays.asList("open", "zoomin", "invert", "thumbs")), tools(panel).toString());
        applet.setInvertButtons(false);
        applet.setImageButtons(false);
        assertFalse(tools(panel).contains("zoomin"));
        applet.setImageButtons(true);
        // invert was hidden by setInvertButtons alone, so showing the image group again does not
        // bring it back.
        assertTrue(tools(panel).contains("zoomin") && !tools(panel).contains("invert"), "a button hidden on its own stays hidden");
        applet.setTopButtons(false);
        assertTrue(!tools(panel).contains("open") && tools(panel).contains("thumbs"));
        // setAllButtons(true) brings back every group checked here, including the page group that
        // the parameter hid.
        applet.setAllButtons(true);
        assertTrue(tools(panel).containsAll(Arrays.asList("open", "nextd", "thumbs")));
    }

    /**
     * getNumImages(true) lets the reader scan the whole file to count, instead of returning -1
     * when the count is not known up front.
     */
    static int countTiffPages(File f) throws Exception {
        javax.imageio.ImageReader r = ImageIO.getImageReadersByFormatName("tiff").next();
        javax.imageio.stream.ImageInputStream in = ImageIO.createImageInputStream(f);
        r.setInput(in);
        int n = r.getNumImages(true);
        in.close();
        return n;
    }

    /** The script's licence information is the formatter's text for the absent licence. */
    @Test
    void licenceInformationShowsTheAbsentLicence() throws Exception {
        params.put("filename", png().getPath());
        start();
        behind();
        String text = applet.getCopyright();
        // The expected texts come from the same message resources in the applet's locale, so the
        // checks hold in any language.
        String locale = ji.res.MessageResources.getLocale(applet.getInstanceId());
        assertTrue(text.startsWith(ji.res.AppResources.getTitle(applet.getInstanceId()) + " - "), text);
        // An unlicensed copy still gets the owner line, message 61 followed by 'null, null', but
        // neither the licensed header (78) nor the module list (54).
        assertTrue(text.contains("\n" + ji.res.MessageResources.getMessage(61, locale) + "null, null\n"), "the owner line of an unlicensed copy: " + text);
        assertFalse(text.contains(ji.res.MessageResources.getMessage(78, locale)), "no licensed header: " + text);
        assertFalse(text.contains(ji.res.MessageResources.getMessage(54, locale)), "no modules: " + text);
        // A line that is just 'null' would mean a value was printed that the viewer does not have.
        assertFalse(Arrays.asList(text.split("\n")).contains("null"), "no line for a value the viewer does not have: " + text);
        assertNull(applet.getCompany(), "no licence, no company");
    }

    /** With the command queue off the start runs on the caller's thread and no command thread exists: the failed start still ends its teardown. */
    @Test
    void aFailedStartWithoutCommandThreadEndsItsTeardown() throws Exception {
        params.put("filename", png().getPath());
        applet = new jiApplet();
        // Set on the fresh applet before start(), so the start runs on the test's thread with no
        // command thread.
        setField(applet, "commandQueueMode", Boolean.FALSE);
        start();
        assertNull(field(applet, "commandLock"));
        // The trace line shows that the start went on past its failure handling, while commandLock
        // was still cleared.
        assertTrue(log.toString().contains("jiStartInit15"), "the start ran past its failure handling");
    }
}
