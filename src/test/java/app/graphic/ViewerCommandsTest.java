/*
 * Shows a DocumentPanel in an AWT Frame with the four-page TIFF from DocumentPrinterTest.tiff. It
 * drives the panel through ViewerCommands and runCommand, then inspects its layout, child
 * components and state. find walks the component tree, and shown polls the open windows.
 * Asynchronous steps are awaited by polling with 10-second deadlines. The save tests run
 * SaveAllDialog and FileDialog from the test thread while the dialog runs on a separate thread.
 */
package app.graphic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.awt.AnchorState;
import app.awt.ScrollView;
import app.document.DocumentPanel;
import app.document.KeyConfig;
import app.document.ZoomShortcuts;
import app.util.DocumentPrinterTest;

/** The view tools of the tool bar: the document tree, the magnifier, rotation and area zoom. */
class ViewerCommandsTest {

    @TempDir
    File dir;

    /**
     * JUnit makes a new instance for each test, so each test gets its own panel and frame, and
     * close releases them afterwards.
     */
    private final DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, "commands-test", false, false);
    private final Frame frame = new Frame();

    @AfterEach
    void close() {
        panel.releaseResources();
        frame.dispose();
    }

    /**
     * A depth-first search in component order that returns the first component of the given type,
     * looking inside nested containers; it returns null if there is none.
     */
    static Component find(Container c, Class type) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component k = c.getComponent(i);
            if (type.isInstance(k)) return k;
            if (k instanceof Container) {
                Component f = find((Container) k, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Shows the panel in the frame with a four-page TIFF open on page 1. */
    private void showTiff() throws Exception {
        frame.add(panel);
        frame.setSize(600, 500);
        frame.setVisible(true);
        panel.openPage(DocumentPrinterTest.tiff(dir).getPath(), 1);
        // Waits until both the document and its first page report loaded, or until 10 seconds
        // pass.
        long end = System.currentTimeMillis() + 10000;
        while (!(panel.isDocumentLoaded() && panel.isPageLoaded()) && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    @Test
    void documentTreeListsThePagesAndAClickOpensOne() throws Exception {
        // the standalone start opens documents read-only, for which the scroll view makes its tree
        panel.setReadOnly(true);
        showTiff();

        // "thumbs" puts the scroll view holding the tree on the panel's west side, which is where
        // the lines below look for it.
        assertTrue(ViewerCommands.run(panel, "thumbs"));
        Component west = ((BorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.WEST);
        ScrollView tree = (ScrollView) find((Container) west, ScrollView.class);
        JTree jtree = (JTree) find(tree, JTree.class);
        // Row 0 is the document, so row 3 is its third page.
        assertEquals(5, tree.getRows(), "the document and its four pages");
        AnchorState third = (AnchorState) ((DefaultMutableTreeNode) jtree.getPathForRow(3).getLastPathComponent()).getUserObject();
        // The click loads the page in the background, so the page number is polled rather than
        // read at once.
        tree.onRowClicked(third);
        long end = System.currentTimeMillis() + 10000;
        while (panel.getPageNumber() != 3 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(3, panel.getPageNumber());
    }

    @Test
    void toolBarTurnsThePageOverZoomsToADraggedAreaAndShowsTheTreeAtTheRight() throws Exception {
        panel.setReadOnly(true);
        showTiff();

        // One "rotv" turns the page 180 degrees; the angle after the second one is not checked.
        panel.runCommand("rotv", 0, null, null);
        assertEquals(180, panel.getRotation());
        panel.runCommand("rotv", 0, null, null);

        panel.runCommand("zoomarea", 0, null, null);
        Component canvas = panel.getImageView().getCanvas();
        double before = panel.getScale();
        // Pressing at (100, 100) and releasing at (150, 130) drags out the 50 x 30 area named in
        // the assertion message.
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 100, 1, false, MouseEvent.BUTTON1));
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, 150, 130, 1, false, MouseEvent.BUTTON1));
        assertTrue(panel.getScale() > before * 5, "the 50 x 30 area fills the view");
        assertFalse(panel.isZoomAreaSet(), "the tool ends with the zoom");

        assertTrue(ViewerCommands.run(panel, "thumbs"));
        // "thumbsright" after "thumbs" moves the tree from west to east.
        assertTrue(ViewerCommands.run(panel, "thumbsright"));
        BorderLayout layout = (BorderLayout) panel.getLayout();
        assertTrue(find((Container) layout.getLayoutComponent(BorderLayout.EAST), ScrollView.class) != null);
        assertNull(layout.getLayoutComponent(BorderLayout.WEST), "the tree moves from the left");
        // "page" removes the tree from the east side as well.
        ViewerCommands.run(panel, "page");
        assertNull(layout.getLayoutComponent(BorderLayout.EAST), "the page view hides the tree");
    }

    @Test
    void magnifierZoomKeysChangeItsFactor() {
        ViewerCommands.run(panel, "magnify");
        assertTrue(panel.isMagnifier());
        // One step in gives factor 3. The two steps out below end at 2 rather than 1, which is the
        // lower limit.
        ViewerCommands.run(panel, "zoominmag");
        assertEquals(3, panel.getMagFactor());
        ViewerCommands.run(panel, "zoomoutmag");
        ViewerCommands.run(panel, "zoomoutmag");
        assertEquals(2, panel.getMagFactor(), "never below 2");
        ViewerCommands.run(panel, "magnify");
    }

    @Test
    void magnifierZoomKeysWorkInTheReadOnlyStandaloneViewerUnlessShortcutsAreOff() {
        panel.setReadOnly(true);
        ViewerCommands.run(panel, "magnify");
        // The shortcuts are built from an empty key map and the panel's options. VK_ADD with no
        // modifiers maps to "zoominmag" while the magnifier is on, and to nothing once keyboard
        // shortcuts are turned off.
        ZoomShortcuts keys = new ZoomShortcuts(new KeyConfig.ActionKeyMap(), panel.getOptions());
        assertEquals("zoominmag", keys.findZoomAction(panel, KeyEvent.VK_ADD, 0));
        panel.setKeyboardShortcuts(false);
        assertNull(keys.findZoomAction(panel, KeyEvent.VK_ADD, 0));
        ViewerCommands.run(panel, "magnify");
    }

    @Test
    void saveOffersATiffItsOwnNameAndWritesTheRangeChosen() throws Exception {
        showTiff();
        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // Standard error is captured while saveAll starts on its own thread, so any exception
        // trace printed before the dialog appears fails the test. It is restored as soon as the
        // dialog shows.
        System.setErr(new PrintStream(trace, true));
        new Thread(() -> ViewerCommands.saveAll(panel)).start();
        SaveAllDialog d = (SaveAllDialog) shown(SaveAllDialog.class);
        System.setErr(err);
        assertFalse(trace.toString().contains("Exception"), trace.toString());
        Container p = (Container) find(d, java.awt.Panel.class);
        for (Component k : p.getComponents()) if (k instanceof Checkbox) ((Checkbox) k).setState(true); // the range option, added last
        ((TextField) find(p, TextField.class)).setText("2");
        Button ok = (Button) find(p, Button.class);
        // Pressing OK leads to a FileDialog for the output file.
        ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ""));
        FileDialog fd = (FileDialog) shown(FileDialog.class);
        // The suggested name is read before the test replaces it, and it should be the TIFF's own
        // name.
        String offered = fd.getFile();
        fd.setDirectory(dir.getPath());
        fd.setFile("out.tif");
        // Hiding the file dialog lets the save go on, with the directory and file set above.
        fd.setVisible(false);
        assertEquals("four.tif", offered);
        File out = new File(dir, "out.tif");
        // The save is done once the status text shows the output path.
        long end = System.currentTimeMillis() + 10000;
        while (!panel.getStatusText().equals(out.getPath()) && System.currentTimeMillis() < end) Thread.sleep(20);
        javax.imageio.stream.ImageInputStream in = ImageIO.createImageInputStream(out);
        javax.imageio.ImageReader r = ImageIO.getImageReaders(in).next();
        r.setInput(in);
        // Passing true makes the reader count every image in the file.
        assertEquals(3, r.getNumImages(true), "pages 2 to 4");
        // Page n's black band covers rows 0 to 10n - 1. Row 15 is white on page 1 but black on
        // page 2, so a black pixel there proves the first image is page 2.
        assertEquals(0, r.read(0).getRGB(5, 15) & 0xffffff, "the first is page 2");
    }

    /**
     * Checks every 20 ms, for up to 10 seconds, for a showing window of the type; it returns null
     * if none appears.
     */
    static Window shown(Class type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) return w;
            Thread.sleep(20);
        }
        return null;
    }

    /** OK in the save all dialog confirms it, Cancel does not. */
    @Test
    void saveAllDialogIsConfirmedByOkAndNotByCancel() throws Exception {
        // Round 0 presses OK and round 1 presses Cancel, each on a new dialog.
        for (int b = 0; b < 2; b++) {
            SaveAllDialog d = new SaveAllDialog(frame, new ColorListener("commands-test"), "doc", 2, null, "commands-test");
            // show runs on its own thread so the test can go on pressing buttons while the dialog
            // is up.
            new Thread(d::show).start();
            assertTrue(shown(SaveAllDialog.class) == d);
            Button button = (Button) ((Container) find(d, java.awt.Panel.class)).getComponent(b); // OK, then Cancel
            button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, ""));
            assertEquals(b == 0, d.isConfirmed(), button.getLabel());
            // Each round releases its dialog before the next one is made.
            d.releaseResources();
        }
    }

    /** Closing the save all dialog's window after choosing an option cancels it, as Cancel does. */
    @Test
    void saveAllDialogClosedByItsWindowIsNotConfirmed() throws Exception {
        ColorListener l = new ColorListener("commands-test");
        SaveAllDialog d = new SaveAllDialog(frame, l, "doc", 2, null, "commands-test");
        new Thread(d::show).start();
        assertTrue(shown(SaveAllDialog.class) == d);
        Checkbox all = (Checkbox) find(d, Checkbox.class);
        // Selects the first checkbox through an item event, then closes the window through a
        // WINDOW_CLOSING event.
        all.dispatchEvent(new java.awt.event.ItemEvent(all, java.awt.event.ItemEvent.ITEM_STATE_CHANGED, all, java.awt.event.ItemEvent.SELECTED));
        d.dispatchEvent(new java.awt.event.WindowEvent(d, java.awt.event.WindowEvent.WINDOW_CLOSING));
        assertFalse(d.isConfirmed());
        // The listener passed to the dialog gets no result when the dialog is closed this way.
        assertNull(l.getResult(), "no pages to save");
        d.releaseResources();
    }
}
