/*
 * Checks the viewer end to end through jiApplet.main, as a user starts it. The helpers write PNG,
 * TIFF and text documents into a temporary folder. start runs the viewer in this JVM, finds its
 * window and waits for the document to load, and close disposes that window. Starts that must end
 * or restart the process go through child. It runs the nested Launcher in a fresh JVM with its own
 * home folder and returns everything that JVM printed.
 */
package viewer.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.DocumentPanel;

/**
 * The standalone viewer and the folder scan, started through jiApplet.main as a user
 * starts them. Starts that end the process (closing the window, the scan) run in a child JVM.
 */
public class StandaloneViewerTest
{
    /**
     * JUnit gives each test a new folder; every document, home folder, log and list below is made
     * inside it.
     */
    @TempDir
    File dir;

    /**
     * Draws the text in black at (40, 100) on a white 300 x 200 one-bit image, which serves as the
     * content of one page.
     */
    static BufferedImage page(String text)
    {
        BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 300, 200);
        g.setColor(Color.black);
        g.drawString(text, 40, 100);
        g.dispose();
        return img;
    }

    static File writeTiff(File f, int pages) throws Exception
    {
        // Takes the first TIFF writer ImageIO offers; next() throws NoSuchElementException if
        // there is none.
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream os = ImageIO.createImageOutputStream(f))
        {
            w.setOutput(os);
            // A write sequence puts every image into the one file; prepareWriteSequence must come
            // before writeToSequence, and endWriteSequence must finish the file before the stream
            // closes. With pages = 2 the file holds "page 1" and "page 2".
            w.prepareWriteSequence(null);
            for (int i = 1; i <= pages; i++)
            {
                w.writeToSequence(new IIOImage(page("page " + i), null, null), null);
            }
            w.endWriteSequence();
        }
        return f;
    }

    static File writePng(File f) throws Exception
    {
        ImageIO.write(page("png"), "png", f);
        return f;
    }

    /** Starts the viewer on the file in this JVM and returns its document panel once it loaded. */
    static DocumentPanel start(File file) throws Exception
    {
        // The res argument resolves "res" against the working directory, so the tests expect to
        // run from the folder that holds it.
        jiApplet.main(new String[] {"res=" + new File("res").getAbsolutePath(), "file=" + file.getPath()});
        MainFrame frame = null;
        // Frames from earlier starts in this JVM may still be listed after dispose; only a visible
        // MainFrame with a document counts, and if several match, the last one listed wins.
        for (Frame f : Frame.getFrames())
        {
            if (f instanceof MainFrame && f.isVisible() && ((MainFrame) f).document != null)
            {
                frame = (MainFrame) f;
            }
        }
        assertNotNull(frame, "main opens the main window");
        DocumentPanel panel = frame.document;
        // Polls for at most 100 x 100 ms, about 10 s; on timeout it still returns the panel, so
        // the caller's assertions report the failure.
        for (int i = 0; i < 100 && !panel.isDocumentLoaded(); i++)
        {
            Thread.sleep(100);
        }
        return panel;
    }

    static void close(DocumentPanel panel)
    {
        // Disposes the window instead of sending a closing event, which the class comment says
        // ends the process; a panel with no window is left alone.
        java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(panel);
        if (w != null)
        {
            w.dispose();
        }
    }

    @Test
    void opensImagesAndTextAsPagesAndReportsMissingFiles() throws Exception
    {
        DocumentPanel png = start(writePng(new File(dir, "one.png")));
        assertTrue(png.isLoadSuccessful());
        assertEquals(1, png.getPageCount());
        assertNotNull(png.getCurrentPage());
        javax.swing.SwingUtilities.getWindowAncestor(png).setSize(640, 450); // half a 1280 x 900 screen: the tool rows wrap
        javax.swing.SwingUtilities.getWindowAncestor(png).validate();
        // The panel's BorderLayout NORTH part holds the tool rows; each row must lie inside the
        // bar and each control inside its row, so wrapping hides nothing.
        java.awt.Container bar = (java.awt.Container) ((java.awt.BorderLayout) png.getLayout()).getLayoutComponent(java.awt.BorderLayout.NORTH);
        for (java.awt.Component row : bar.getComponents())
        {
            assertTrue(new Rectangle(bar.getSize()).contains(row.getBounds()));
            for (java.awt.Component c : ((java.awt.Container) row).getComponents())
            {
                assertTrue(new Rectangle(row.getSize()).contains(c.getBounds()), c + " is in sight");
            }
        }
        close(png);

        DocumentPanel tiff = start(writeTiff(new File(dir, "two.tif"), 2));
        assertTrue(tiff.isLoadSuccessful());
        assertEquals(2, tiff.getPageCount());
        assertEquals(1, tiff.getPageNumber());
        tiff.showPage(2);
        // The page change is awaited rather than assumed; the loop polls up to about 10 s for page
        // 2 to be loaded.
        for (int i = 0; i < 100 && !(tiff.isPageLoaded() && tiff.getPageNumber() == 2); i++)
        {
            Thread.sleep(100);
        }
        assertEquals(2, tiff.getPageNumber());
        assertTrue(tiff.isLoadSuccessful());
        close(tiff);

        StringBuilder lines = new StringBuilder();
        for (int i = 1; i <= 75; i++)
        {
            lines.append("Line ").append(i).append(i == 70 ? " of the text\r\n\f" : " of the text\n");
        }
        File notes = new File(dir, "notes.txt");
        // ISO-8859-1 writes each character as exactly one byte, including the CR and the form
        // feed.
        Files.write(notes.toPath(), lines.toString().getBytes("ISO-8859-1"));
        DocumentPanel text = start(notes);
        assertTrue(text.isLoadSuccessful());
        // 60 lines a page, and a form feed starts a page: 60 + 10 + 5 lines
        assertEquals(3, text.getPageCount());
        close(text);

        DocumentPanel missing = start(new File(dir, "missing.tif"));
        assertFalse(missing.isLoadSuccessful());
        assertTrue(missing.isShowing(), "the window stays open with the viewer's error");
        // The static getVersion text is expected to name the file that failed to open.
        assertTrue(DocumentPanel.getVersion().indexOf("missing.tif") > -1);
        close(missing);
    }

    /** The class path of this test, also when a launcher loads the tests in a class loader of its own. */
    static String classPath()
    {
        // Starts from java.class.path and appends each URL of the test's loader when it is a
        // URLClassLoader, so the child JVM finds Launcher and the viewer classes as well.
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        ClassLoader cl = StandaloneViewerTest.class.getClassLoader();
        if (cl instanceof java.net.URLClassLoader)
        {
            for (java.net.URL u : ((java.net.URLClassLoader) cl).getURLs())
            {
                cp.append(File.pathSeparator).append(new File(u.getPath()).getPath());
            }
        }
        return cp.toString();
    }

    /** Runs the launcher below in a child JVM with the given home folder and returns its output. */
    static List<String> child(File home, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<String>();
        // Uses the java binary of the JDK running the tests.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // Pointing user.home into the temporary folder keeps whatever the viewer saves there
        // inside the test, and lets two children share it.
        cmd.add("-Duser.home=" + home.getPath());
        cmd.add("--add-exports");
        // Exports the sun.awt package of java.desktop to the unnamed module on the child's class
        // path.
        cmd.add("java.desktop/sun.awt=ALL-UNNAMED");
        cmd.add("-cp");
        cmd.add(classPath());
        cmd.add(Launcher.class.getName());
        for (String a : args)
        {
            cmd.add(a);
        }
        // Merging stderr into stdout lets one reader drain everything; reading to the end before
        // waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> out = new ArrayList<String>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream())))
        {
            String line;
            while ((line = r.readLine()) != null)
            {
                out.add(line);
            }
        }
        p.waitFor();
        return out;
    }

    /**
     * Starts jiApplet.main with the arguments after the first. With "bounds" it prints the main
     * window's bounds; with "close" it then closes the window as its close button does.
     */
    public static class Launcher
    {
        public static void main(String[] args) throws Exception
        {
            // args[0] is the mode and the rest go to main unchanged; with no arguments at all the
            // array size is -1 and this line throws.
            String[] mainArgs = new String[args.length - 1];
            System.arraycopy(args, 1, mainArgs, 0, mainArgs.length);
            jiApplet.main(mainArgs);
            for (Frame f : Frame.getFrames())
            {
                if (f instanceof MainFrame)
                {
                    Rectangle b = f.getBounds();
                    // Prints the "BOUNDS x,y,w,h" form the bounds test searches for.
                    System.out.println("BOUNDS " + b.x + "," + b.y + "," + b.width + "," + b.height);
                    if (args[0].equals("close"))
                    {
                        // The X server confirms a move later; wait until the window stays put.
                        Rectangle target = new Rectangle(50, 60, 500, 400);
                        // stable counts successive 200 ms checks that find the window at the
                        // target; any miss resets it and reapplies the bounds. The loop stops
                        // after two checks in a row or 50 tries, about 10 s.
                        for (int i = 0, stable = 0; i < 50 && stable < 2; i++)
                        {
                            stable = target.equals(f.getBounds()) ? stable + 1 : 0;
                            if (stable == 0)
                            {
                                f.setBounds(target);
                            }
                            Thread.sleep(200);
                        }
                        // Dispatching WINDOW_CLOSING runs the window's listeners as a click on its
                        // close button would.
                        f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
                    }
                }
            }
            // Ends the child even while windows or AWT threads are still alive.
            System.exit(0);
        }
    }

    @Test
    void closingTheWindowSavesItsBoundsForTheNextStart() throws Exception
    {
        // Both children share this home folder, so the second start reads what the first close
        // stored.
        File home = new File(dir, "home");
        home.mkdirs();
        String res = "res=" + new File("res").getAbsolutePath();
        String file = "file=" + writePng(new File(dir, "one.png")).getPath();
        // The first child moves the window to 50,60,500,400 and closes it; the second only prints
        // its bounds, which must match.
        child(home, "close", res, file);
        List<String> out = child(home, "bounds", res, file);
        assertTrue(out.contains("BOUNDS 50,60,500,400"), out.toString());
    }

    @Test
    void scanLogsEachFileAndListsTheCorruptOne() throws Exception
    {
        File root = new File(dir, "root");
        new File(root, "sub").mkdirs();
        writePng(new File(root, "one.png"));
        writeTiff(new File(root, "sub/two.tif"), 2);
        // The bytes start like a TIFF header but continue as text, so this is the file the scan
        // must fail on.
        Files.write(new File(root, "bad.tif").toPath(), "II*\0 not a tiff".getBytes());
        File log = new File(dir, "scan.log");
        File list = new File(dir, "list.txt");
        // In scan mode the results go to the log file and the list file, which the assertions
        // below read.
        List<String> out = child(new File(dir, "home"), "scan", "res=" + new File("res").getAbsolutePath(),
            "listfile=" + list.getPath(), "rootdir=" + root.getPath(), "logfile=" + log.getPath());

        String logText = new String(Files.readAllBytes(log.toPath()));
        assertTrue(logText.indexOf("one.png") > -1 && logText.indexOf("two.tif (2 pages)") > -1, logText);
        assertTrue(logText.indexOf("OK Page 2") > -1, logText);
        // Three files are found, counting the one in sub, and only bad.tif fails.
        assertTrue(logText.indexOf("Total files processed: 3") > -1, logText);
        assertTrue(logText.indexOf("Total files failed: 1") > -1, logText);
        List<String> failures = Files.readAllLines(list.toPath());
        assertEquals(1, failures.size(), failures.toString());
        // Each line of the list starts with a failure number and the file path in angle brackets.
        assertTrue(failures.get(0).startsWith("1: <" + new File(root, "bad.tif").getPath() + ">"), failures.get(0));
    }
}
