/*
 * Drives a document panel in a real AWT frame to test its annotations. open() writes a white 400
 * by 500 page image to the per-test folder, loads it and waits for the load to finish. drag()
 * picks a tool command, then sends press, drag and release events to the view's canvas. shows()
 * paints the canvas into an image and searches it for a colour. The tests draw, save, read, post,
 * rotate, resize and protect annotations, and answer() clicks through the modal prompts from a
 * background thread; each open() replaces the shared frame, and close() disposes it after each
 * test.
 */
package app.annotate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import app.awt.LongRectangle;
import app.document.DocumentPanel;
import app.image.ImageView2;

/**
 * Annotations on an open page as the viewer makes them: drawn with the mouse on the page view,
 * saved to a file and read back, sent to a save server, and kept behind their password.
 */
class AnnotationEditorTest {

    /**
     * JUnit gives each test method a fresh folder, so the page image and every annotation file are
     * written from scratch in each test.
     */
    @TempDir
    File dir;

    /**
     * Holds only the window made by the latest open(); tests that build a panel without open()
     * leave it null.
     */
    private Frame frame;

    @AfterEach
    void close() {
        // Null when the test never called open().
        if (frame != null) frame.dispose();
    }

    /** A document panel in a window, showing a white page written to the folder. */
    private DocumentPanel open(String key) throws Exception {
        // The first open() in a test writes the page; later open() calls in the same test find the
        // file and reuse it.
        File png = new File(dir, "page.png");
        if (!png.exists()) {
            // A plain white page, so any red, blue or non-white pixel that shows() or the pixel
            // checks find was painted by an annotation or the toolbar.
            BufferedImage b = new BufferedImage(400, 500, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = b.createGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, 400, 500);
            g.dispose();
            ImageIO.write(b, "png", png);
        }
        // The key is the only argument that changes between tests; every other argument is null or
        // false.
        DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, key, false, false);
        // Disposes the earlier window, so a test that opens three panels has only the last one on
        // screen.
        if (frame != null) frame.dispose();
        frame = new Frame();
        frame.add(panel);
        frame.setSize(500, 600);
        frame.setVisible(true);
        panel.openPage(png.getPath(), 1);
        // Polls every 20 ms for at most 10 seconds until the page is loaded and current; the
        // assertion below then fails on a timeout as well as on a failed load.
        long end = System.currentTimeMillis() + 10000;
        while ((!panel.isPageLoaded() || panel.getCurrentPage() == null) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(panel.isLoadSuccessful());
        // Lays the view out on the event thread before returning, so the canvas size, offsets and
        // scale are set before a test turns page coordinates into view pixels.
        EventQueue.invokeAndWait(() -> panel.getImageView().doLayout());
        return panel;
    }

    /** Draws an annotation of the tool (or, with none, drags as the view is) with a drag on the page view, in view pixels. */
    private static void drag(DocumentPanel panel, String tool, int x1, int y1, int x2, int y2) throws Exception {
        // With a null tool, the current mode stays in effect; for example, after "annselect" a
        // second drag moves or resizes what the first one selected.
        if (tool != null) panel.runCommand(tool, 0, null, null);
        Component c = panel.getImageView().getCanvas();
        EventQueue.invokeAndWait(() -> {
            // All events, and the paint, run in one event-thread task, so no other event can come
            // between the press and the release. Each drag point is x1 + (x2 - x1) * i / 8; from
            // (150,100) to (300,200), i = 4 gives (225,150) and i = 8 gives exactly the end point.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0L, 0, x1, y1, 1, false, MouseEvent.BUTTON1));
            for (int i = 1; i <= 8; i++) {
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0L, InputEvent.BUTTON1_DOWN_MASK,
                        x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8, 0, false, MouseEvent.BUTTON1));
            }
            c.paint(c.getGraphics()); // the view paints during a drag, as on screen
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0L, 0, x2, y2, 1, false, MouseEvent.BUTTON1));
        });
    }

    /**
     * Returns the first annotation of the type in list order, or null; callers dereference the
     * result, so a missing type ends the test with a NullPointerException.
     */
    private static Annotation ofType(AnnotationList list, int type) {
        for (int i = 0; i < list.size(); i++) {
            if (((Annotation) list.elementAt(i)).getType() == type) return (Annotation) list.elementAt(i);
        }
        return null;
    }

    @Test
    void drawnAnnotationsAreSavedAndReadBack() throws Exception {
        DocumentPanel panel = open("ann-draw");
        // Edit mode must be on before the drawing tools take effect.
        panel.runCommand("annedit", 0, null, null);
        drag(panel, "annrectangle", 150, 100, 300, 200);
        // Drawn upward and to the right; its end point is compared after the file is read back.
        drag(panel, "annarrow", 150, 400, 300, 300);
        AnnotationList drawn = panel.getImageView().getAnnotations();
        assertEquals(2, drawn.size());
        LongRectangle rect = ofType(drawn, Annotation.RECTANGLE).getBounds();
        // The drag covered 150 by 100 view pixels; the loose bound of 50 leaves room for the
        // view's scale.
        assertTrue(rect.width > 50 && rect.height > 50, rect.toString());

        File saved = new File(dir, "page.ann");
        // Points the save at a local file; saveAnnotations() reports success with true.
        panel.setAnnotationLocalSave(saved.getPath());
        assertTrue(panel.saveAnnotations());

        // A second panel with another key starts with no annotations, so anything it shows came
        // from the file.
        DocumentPanel fresh = open("ann-read");
        fresh.loadAnnotationFile(saved.getPath());
        fresh.showPage(1);
        // The file's annotations reach the view asynchronously, so this waits up to 10 seconds for
        // both to appear.
        long end = System.currentTimeMillis() + 10000;
        while ((fresh.getImageView().getAnnotations() == null || fresh.getImageView().getAnnotations().size() < 2)
                && System.currentTimeMillis() < end) Thread.sleep(20);
        AnnotationList read = fresh.getImageView().getAnnotations();
        assertEquals(2, read.size());
        // Exact equality: the file must carry the rectangle's bounds and the arrow's end point
        // unchanged.
        assertEquals(rect, ofType(read, Annotation.RECTANGLE).getBounds());
        assertEquals(ofType(drawn, Annotation.ARROW).getEndPoint(), ofType(read, Annotation.ARROW).getEndPoint());

        // the page script's reloadAnnotations reads the file it gave while the page stays shown
        DocumentPanel script = open("ann-reload");
        script.loadAnnotationFile(saved.getPath());
        // Unlike the read above, there is no polling here: both annotations from the file must be
        // on the view as soon as requestSave() returns.
        script.requestSave();
        assertEquals(2, script.getImageView().getAnnotations().size());
    }

    /** True when the page view, drawn into an image, shows a pixel of the colour. */
    private static boolean shows(DocumentPanel panel, Color color) throws Exception {
        // Creating the image throws if the canvas has a zero width or height, so the panel must
        // already be laid out.
        Component c = panel.getImageView().getCanvas();
        BufferedImage b = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> {
            java.awt.Graphics g = b.getGraphics();
            c.paint(g);
            g.dispose();
        });
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // The alpha byte is masked off on both sides; only exact RGB matches count, so
                // blended edge pixels of another shade are ignored.
                if ((b.getRGB(x, y) & 0xffffff) == (color.getRGB() & 0xffffff)) return true;
            }
        }
        return false;
    }

    @Test
    void annotationsGivenByScriptAreDrawnAndTheToolsFitTheirRow() throws Exception {
        // openUrl() takes the definitions as text, one section in brackets per annotation.
        DocumentPanel panel = open("ann-script");
        // neither definition names a layer (INDEX): each is still drawn
        assertTrue(panel.openUrl("[a]\nTYPE=RECTANGLE\nPAGE=1\nX=20\nY=20\nWIDTH=100\nHEIGHT=80\nLINECOLOR=255,0,0\nLINEWIDTH=4\n"
                + "[b]\nTYPE=RECTANGLE\nPAGE=1\nX=200\nY=250\nWIDTH=100\nHEIGHT=80\nLINECOLOR=0,0,255\nLINEWIDTH=4\n"));
        // Color.red is 255,0,0 and Color.blue is 0,0,255, matching the LINECOLOR of the two
        // rectangles.
        assertTrue(shows(panel, Color.red));
        assertTrue(shows(panel, Color.blue));

        // the editor's rotate buttons turn the selected annotation, not the page
        ImageView2 view = panel.getImageView();
        Annotation a = (Annotation) view.getAnnotations().elementAt(0);
        view.selectAnnotation(a, false, false);
        view.rotateLeft();
        // A quarter turn left from 0 gives 270 on the annotation, while the view's own rotation
        // stays at 0.
        assertEquals(270, a.getRotation());
        assertEquals(0, view.getRotation());

        // in a window 1280 wide, the annotation tools are all within their row, none cut off
        frame.setSize(1280, 600);
        // After the resize, the toolbars are laid out again, edit mode brings up the annotation
        // tools, and validate() runs on the event thread so the buttons get their final bounds.
        panel.layoutToolbars(null);
        panel.runCommand("annedit", 0, null, null);
        EventQueue.invokeAndWait(() -> frame.validate());
        Button save = null;
        for (Button b : buttons(panel, new java.util.ArrayList<Button>())) if ("annsave".equals(b.getActionCommand())) save = b;
        assertNotNull(save);
        // The button's bounds are relative to its parent, so a rectangle at the origin with the
        // parent's size contains them only if no edge of the button is cut off.
        assertTrue(new java.awt.Rectangle(save.getParent().getSize()).contains(save.getBounds()), save.getBounds() + " in " + save.getParent().getSize());
    }

    @Test
    void polygonFromAFileKeepsItsPointsWhenPaintedAndOneIsDragged() throws Exception {
        DocumentPanel panel = open("ann-poly");
        // Four points: (100,100), (300,120), (250,300) and (120,250), in page units.
        assertTrue(panel.openUrl("[p]\nTYPE=POLY\nPAGE=1\nPOINTS=100,100,300,120,250,300,120,250\nLINECOLOR=0,0,255\nLINEWIDTH=4\n"));
        ImageView2 view = panel.getImageView();
        Annotation a = (Annotation) view.getAnnotations().elementAt(0);
        String points = a.getPolygon().toString();
        // Paints twice; the points' text must match before and after, so painting must not change
        // the stored polygon.
        shows(panel, Color.blue);
        shows(panel, Color.blue);
        assertEquals(points, a.getPolygon().toString());
        // selected, its second point is dragged right: it moves, the others stay
        int x = view.getViewOffsetX() + (int) Math.round(300 * view.getScale()), y = view.getViewOffsetY() + (int) Math.round(120 * view.getScale());
        // A drag of zero length with the select tool acts as a click that selects the polygon at
        // that point.
        drag(panel, "annselect", x, y, x, y);
        drag(panel, null, x, y, x + 20, y);
        assertEquals(4, a.getPolygon().count());
        // Removes the old x of 300 from the original text and the first x from 310 to 399 from the
        // new text; the rest, meaning the moved point's y and all three other points, must be
        // identical.
        assertEquals(points.replace("(300,", ""), a.getPolygon().toString().replaceFirst("\\(3[1-9]\\d,", ""));
    }

    @Test
    void buttonOfTheSelectedAnnotationsToolbarRunsItsCommand() throws Exception {
        DocumentPanel panel = open("ann-toolbar");
        panel.setReadOnly(true); // as the viewer's start sets it: all the toolbar's buttons are shown
        panel.runCommand("annedit", 0, null, null);
        drag(panel, "annrectangle", 150, 100, 300, 200);
        ImageView2 view = panel.getImageView();
        Annotation a = ofType(view.getAnnotations(), Annotation.RECTANGLE);
        // a handle dragged lays the toolbar out beside the annotation when the page is painted
        Component c = view.getCanvas();
        // Press, drag and release start at (300,200), the corner where the rectangle was drawn,
        // and end 10 pixels further right and down.
        EventQueue.invokeAndWait(() -> {
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0L, 0, 300, 200, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0L, InputEvent.BUTTON1_DOWN_MASK, 310, 210, 0, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0L, 0, 310, 210, 1, false, MouseEvent.BUTTON1));
        });
        shows(panel, Color.red); // paints the page
        AnnotationEditor editor = panel.getAnnotationEditor();
        LongRectangle b = a.getBounds();
        // Scans page points from 40 units left of and 80 units above the bounds through the box,
        // asking the editor whether each one hits its toolbar.
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
        for (int y = (int) b.y - 80; y < b.y + b.height; y++) {
            for (int x = (int) b.x - 40; x < b.x + b.width; x++) {
                // The smallest hit x and smallest hit y give the toolbar's top-left corner.
                if (editor.hitTest(new java.awt.Point(x, y))) { left = Math.min(left, x); top = Math.min(top, y); }
            }
        }
        assertTrue(left < Integer.MAX_VALUE);
        // its buttons flow 18 apart into rows; burn is the third of the third row: a click marks the annotation burnt in
        double s = view.getScale();
        // Adds a 1-unit border, two buttons of 18 and half a button to reach the centre of the
        // third column and third row; with left 100 and top 50, the point is (146,95) in page
        // units before scaling.
        int x = view.getViewOffsetX() + (int) Math.round((left + 1 + 2 * 18 + 9) * s);
        int y = view.getViewOffsetY() + (int) Math.round((top + 1 + 2 * 18 + 8) * s);
        EventQueue.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0L, 0, x, y, 0, false, MouseEvent.NOBUTTON)));
        // Hovering must put a button name ending in "..." in the status bar; the regex requires at
        // least one character before the dots.
        assertTrue(panel.getStatusText().matches(".+\\.\\.\\."), "the status bar names the button: " + panel.getStatusText());
        EventQueue.invokeAndWait(() -> {
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0L, 0, x, y, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0L, 0, x, y, 1, false, MouseEvent.BUTTON1));
        });
        assertTrue(a.isBurnedIn());

        // the thicker-line button, the fourth of the first row, changes the width only: no point moves, no line crosses the box
        String shape = a.getPolygon() + " " + a.getBounds();
        // One column right and two rows up from the burn button gives the fourth button of the
        // first row.
        int w = a.getLineWidth(), x4 = x + (int) Math.round(18 * s), y4 = y - (int) Math.round(2 * 18 * s);
        BufferedImage page = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Hover, click and paint run in one event-thread task, so the captured page already shows
        // the new line width.
        EventQueue.invokeAndWait(() -> {
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0L, 0, x4, y4, 0, false, MouseEvent.NOBUTTON));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0L, 0, x4, y4, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0L, 0, x4, y4, 1, false, MouseEvent.BUTTON1));
            c.paint(page.getGraphics());
        });
        // One click raises the width by exactly 1.
        assertEquals(w + 1, a.getLineWidth());
        assertEquals(shape, a.getPolygon() + " " + a.getBounds());
        // Checks one pixel row three quarters of the way down the box, for example page y 160 for
        // a box at y 100 that is 80 tall; each pixel from 8 units inside either side must stay
        // white.
        int row = view.getViewOffsetY() + (int) Math.round((b.y + b.height * 3 / 4) * s);
        for (long px = b.x + 8; px < b.x + b.width - 8; px++) {
            assertEquals(0xffffff, page.getRGB(view.getViewOffsetX() + (int) Math.round(px * s), row) & 0xffffff, "at " + px);
        }
        // moved, it leaves no toolbar where it was
        EventQueue.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0L, 0, 200, 170, 0, false, MouseEvent.NOBUTTON)));
        // Moving the pointer off the toolbar must reset the status to a bare "...".
        assertEquals("...", panel.getStatusText(), "and clears off the toolbar");
        // No tool is picked, so this 160-pixel drag down moves the selected rectangle.
        drag(panel, null, 200, 170, 200, 330);
        EventQueue.invokeAndWait(() -> c.paint(page.getGraphics()));
        assertTrue(a.getBounds().y > b.y + 50);
        // Where the thicker-line button was, the repainted page must now be white.
        assertEquals(0xffffff, page.getRGB(x4, y4) & 0xffffff);
    }

    @Test
    void cancelOnANewTextsPromptLeavesNoNote() throws Exception {
        DocumentPanel panel = open("ann-cancel");
        panel.runCommand("annedit", 0, null, null);
        // Starts the answering thread before the drag, because the prompt for the new text appears
        // during the drag and, being modal, holds the drag until it is answered; null presses
        // Cancel.
        Thread user = answer((String) null);
        drag(panel, "anntext", 150, 100, 300, 160);
        // Waits at most 15 seconds for the prompt to be answered.
        user.join(15000);
        assertEquals(0, panel.getImageView().getAnnotations().size());
    }

    /**
     * Collects every Button below the container, depth-first in component order, and adds them to
     * the list it was given, which it also returns.
     */
    private static java.util.List<Button> buttons(Container c, java.util.List<Button> found) {
        for (Component k : c.getComponents()) {
            if (k instanceof Button) found.add((Button) k);
            else if (k instanceof Container) buttons((Container) k, found);
        }
        return found;
    }

    @Test
    void annotationsAreSentToTheSaveServer() throws Exception {
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Port 0 lets the system choose a free port; the test reads the chosen port back when it
        // builds the save address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/save", exchange -> {
            InputStream in = exchange.getRequestBody();
            byte[] buf = new byte[4096];
            // Copies the whole request body, then answers with status 200 and a short body.
            for (int n; (n = in.read(buf)) > 0;) received.write(buf, 0, n);
            byte[] ok = "<ok>".getBytes();
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        });
        server.start();
        DocumentPanel panel;
        try {
            panel = open("ann-send");
            panel.runCommand("annedit", 0, null, null);
            drag(panel, "annrectangle", 120, 120, 260, 220);
            panel.setAnnotationSave("http://127.0.0.1:" + server.getAddress().getPort() + "/save", "post");
            assertTrue(panel.saveAnnotations());
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
        // Reads the posted body back, split into lines at CRLF, and checks the drawn rectangle's
        // bounds and colour against what the server received.
        AnnotationList sent = new AnnotationParser("ann-send", 0, null, false, null, null, null)
                .parse(null, null, null, received.toString("UTF-8").split("\r\n"), true, false, false);
        assertEquals(1, sent.size());
        Annotation drawn = (Annotation) panel.getImageView().getAnnotations().elementAt(0);
        assertEquals(drawn.getBounds(), ((Annotation) sent.elementAt(0)).getBounds());
        assertEquals(drawn.getColor(), ((Annotation) sent.elementAt(0)).getColor());
    }

    @Test
    void annotationDeletedAfterASaveLeavesTheOtherOnTheSaveServer() throws Exception {
        // A save server that writes into the test's folder; its stored annotations are read from
        // _save.ann below.
        HttpServer server = annotationserver.AnnotationServer.start(0, dir);
        try {
            DocumentPanel panel = open("ann-delete");
            panel.runCommand("annedit", 0, null, null);
            drag(panel, "annrectangle", 150, 100, 300, 200);
            drag(panel, "annrectangle", 150, 300, 300, 400);
            panel.setAnnotationSave("http://127.0.0.1:" + server.getAddress().getPort() + "/save", "post");
            assertTrue(panel.saveAnnotations());
            // Deletes one of the two saved rectangles, leaving one on the view.
            panel.runCommand("anndelete", 0, null, null);
            assertEquals(1, panel.getImageView().getAnnotations().size());
            assertTrue(panel.saveAnnotations());
            String kept = new String(Files.readAllBytes(new File(dir, "_save.ann").toPath()), "UTF-8");
            Annotation left = (Annotation) panel.getImageView().getAnnotations().elementAt(0);
            // The stored file must begin with the remaining annotation's key section and contain
            // no further "[", so the second save replaced the first one and did not add to it.
            assertTrue(kept.startsWith("[" + left.getKey(null) + "]") && kept.indexOf("[", 1) < 0, kept);
        } finally {
            server.stop(0);
        }
    }

    /** An editor on a page view, as the document panel makes it. */
    private static AnnotationEditor editor(DocumentPanel panel) {
        return panel.getAnnotationEditor();
    }

    @Test
    void textKeepsCommentMarksAndLineBreaksThroughTheFile() throws Exception {
        // No window and no page: a round trip through a file needs the panel only as context.
        DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "ann-text", false, false);
        AnnotationEditor editor = editor(panel);
        Annotation a = AnnotationFactory.getInstance().create("Text 1", Color.blue, Annotation.TEXT, panel);
        // The text holds '#', '//', '=', angle brackets and a line break, all of which must come
        // back unchanged.
        String text = "Total # 12 // see http://host/a?b=c\n<second> line = ok";
        a.setText(text);
        a.setBox(new LongRectangle(10, 20, 200, 50));
        a.setLink("2;http://host/x#y");
        AnnotationList list = new AnnotationList("ann-text");
        list.add(a, panel);
        File f = new File(dir, "text.ann");
        // The final false writes plain text; the gzip test passes true and gets a compressed file.
        editor.saveAnnotations(list, panel, true, f.getPath(), null, "UTF-8", true, null, false);

        // The fifth argument, false, reads the file as plain text.
        AnnotationList read = editor.readAnnotations(f.getPath(), panel, panel, "UTF-8", false, false, false, false);
        Annotation b = (Annotation) read.elementAt(0);
        assertEquals(text, b.getText());
        assertEquals("2;http://host/x#y", b.getLink());
        assertEquals(Color.blue, b.getColor());
        assertEquals(new LongRectangle(10, 20, 200, 50), b.getRectangle());
    }

    @Test
    void gzippedFileIsReadOnlyAsGzip() throws Exception {
        DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "ann-gzip", false, false);
        AnnotationEditor editor = editor(panel);
        Annotation a = AnnotationFactory.getInstance().create("Rectangle 1", Color.red, Annotation.RECTANGLE, panel);
        a.setBox(new LongRectangle(5, 6, 70, 80));
        AnnotationList list = new AnnotationList("ann-gzip");
        list.add(a, panel);
        File f = new File(dir, "zipped.ann");
        editor.saveAnnotations(list, panel, true, f.getPath(), null, "UTF-8", true, null, true);

        byte[] bytes = Files.readAllBytes(f.toPath());
        // Every gzip stream starts with these two bytes.
        assertEquals(0x1f, bytes[0] & 0xff);
        assertEquals(0x8b, bytes[1] & 0xff);
        AnnotationList read = editor.readAnnotations(f.getPath(), panel, panel, "UTF-8", true, false, false, false);
        assertEquals(new LongRectangle(5, 6, 70, 80), ((Annotation) read.elementAt(0)).getRectangle());
        // Read as plain text, the compressed file must give no annotations; either a null or an
        // empty list passes.
        AnnotationList asPlain = editor.readAnnotations(f.getPath(), panel, panel, "UTF-8", false, false, false, false);
        assertTrue(asPlain == null || asPlain.size() == 0);
    }

    @Test
    void arrowKeepsItsFillThroughTheFile() throws Exception {
        DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "ann-fill", false, false);
        AnnotationEditor editor = editor(panel);
        Annotation a = AnnotationFactory.getInstance().create("Arrow 1", Color.green, Annotation.ARROW, panel);
        a.setFillColor(Color.green); // its head takes the line colour, as the colour command gives it
        a.setEndPoint(100, 60);
        AnnotationList list = new AnnotationList("ann-fill");
        list.add(a, panel);
        File f = new File(dir, "arrow.ann"), again = new File(dir, "again.ann");
        editor.saveAnnotations(list, panel, true, f.getPath(), null, "UTF-8", true, null, false);
        AnnotationList read = editor.readAnnotations(f.getPath(), panel, panel, "UTF-8", false, false, false, false);
        editor.saveAnnotations(read, panel, true, again.getPath(), null, "UTF-8", true, null, false);
        // Setting the head's colour still writes FILLED=0, and a file read and then saved again
        // must match the first file byte for byte.
        assertTrue(new String(Files.readAllBytes(f.toPath())).contains("FILLED=0"));
        assertEquals(new String(Files.readAllBytes(f.toPath())), new String(Files.readAllBytes(again.toPath())));
    }

    /** Answers the modal dialogs shown next, one text each: it goes in the field, then the first button is pressed (for null the second, Cancel). */
    private static Thread answer(final String... texts) {
        Thread t = new Thread(() -> {
            Window last = null;
            // One dialog is answered per text; the loop gives up after 6000 polls of 20 ms, about
            // two minutes.
            for (int i = 0, tries = 0; i < texts.length && tries < 6000; tries++) {
                for (Window w : Window.getWindows()) {
                    // Skips the dialog it answered last, which may still be showing while it
                    // closes, so that one dialog is not answered twice.
                    if (w != last && w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal()) {
                        TextField field = find(w, TextField.class);
                        if (field != null) field.setText(texts[i]);
                        // For a non-null text, the first button found is pressed; for null, the
                        // second button, which throws if the dialog has fewer than two.
                        Button ok = texts[i] != null ? find(w, Button.class) : buttons(w, new java.util.ArrayList<Button>()).get(1);
                        // The click is posted to the event thread, because this thread is not the
                        // event thread.
                        EventQueue.invokeLater(() -> ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getActionCommand())));
                        last = w;
                        // Moves to the next text and breaks out, so the next dialog is looked for
                        // on a later poll.
                        i++;
                        break;
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread, leaving the remaining texts unanswered.
                    return;
                }
            }
        });
        t.start();
        return t;
    }

    /**
     * Depth-first search that returns the first component of the type, including components in
     * nested containers, or null.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) return type.cast(k);
            if (k instanceof Container) {
                T found = find((Container) k, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    void protectedAnnotationStaysUntilItsPasswordIsGiven() throws Exception {
        DocumentPanel panel = open("ann-protect");
        panel.runCommand("annedit", 0, null, null);
        drag(panel, "annrectangle", 150, 100, 300, 200);
        ImageView2 view = panel.getImageView();
        Annotation a = ofType(view.getAnnotations(), Annotation.RECTANGLE);
        a.getSecurityModel().setPassword("secret"); // as a file read back gives it
        LongRectangle at = a.getBounds();
        // While the annotation is protected, this move, the corner resize and the delete below
        // must all have no effect.
        drag(panel, "annselect", 200, 150, 240, 180); // moved
        drag(panel, null, 300, 200, 340, 240); // sized by its corner
        view.deleteAnnotation();
        assertEquals(at, a.getBounds());
        assertEquals(1, view.getAnnotations().size());

        // the password is given at the prompt of the security button, then its dialog is confirmed
        Thread user = answer("secret", "secret");
        // Opens the security prompts from the test thread; the answering thread started above
        // gives the password and then confirms the dialog.
        view.editSecurity();
        user.join(15000);
        drag(panel, "annselect", 200, 150, 240, 180);
        // Once the password has been given, the same drag moves the rectangle to the right.
        assertTrue(a.getBounds().x > at.x, a.getBounds().toString());
        view.deleteAnnotation();
        assertEquals(0, view.getAnnotations().size());
    }

    @Test
    void passwordProtectedAnnotationIsRefusedWithAWrongPassword() throws Exception {
        DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "ann-password", false, false);
        AnnotationEditor editor = editor(panel);
        Annotation a = AnnotationFactory.getInstance().create("Rectangle 1", Color.red, Annotation.RECTANGLE, panel);
        a.getSecurityModel().setPassword("secret");
        assertTrue(a.isProtected());

        // the password prompt is answered wrongly, then the refusal message is closed
        Thread user = answer("guess", "");
        assertFalse(editor.saveAnnotation(a, null, panel, panel, "ann-password"));
        user.join(15000);
        // After the refusal, the annotation is not confirmed, no default password is kept, and its
        // own password is still set.
        assertFalse(a.isConfirmed());
        assertNull(a.getSecurityModel().getDefaultPassword());
        assertNotNull(a.getSecurityModel().getPassword());
    }

    @Test
    void noteTextKeepsItsColumnAndBlankLines() throws Exception {
        Annotation a = new Annotation(Annotation.TEXT);
        a.setText("abc\ndef");
        // In "abc\ndef", index 5 lies between 'd' and 'e', in column 1 of the second line; moving
        // up keeps column 1 on the first line, which is index 1.
        a.setInsertIndex(5);
        a.moveUp(false);
        assertEquals(1, a.getCaretPosition());

        java.awt.FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics();
        // With 500 pixels of width nothing wraps, and the blank line between "a" and "b" is kept
        // as an empty string.
        assertEquals(java.util.Arrays.asList("a", "", "b"), AnnotationDrawer.wrap("a\n\nb", fm, 500));
    }
}
