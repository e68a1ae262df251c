/*
 * Writes a four-page TIFF, which ViewerCommandsTest also uses, and opens it in a DocumentPanel. It
 * tests printing through DocumentPrinter with the jiP86.printFile property set to a file in the
 * temp directory. It also tests that cancelling the print range dialog prints nothing, and how
 * parseRange checks the ranges it is given.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.document.DocumentPanel;
import app.graphic.PrintRangeDialog;

/** Printing pages through the print adapter, and the page range the print range dialog answers. */
public class DocumentPrinterTest {

    @TempDir
    File dir;

    /** A four-page TIFF whose pages carry a black band of 10 x page rows. */
    public static File tiff(File dir) throws Exception {
        File f = new File(dir, "four.tif");
        // The first TIFF writer that ImageIO offers.
        ImageWriter w = (ImageWriter) ImageIO.getImageWritersByFormatName("tiff").next();
        ImageOutputStream out = ImageIO.createImageOutputStream(f);
        w.setOutput(out);
        // Writing as a sequence makes each writeToSequence a separate page.
        w.prepareWriteSequence(null);
        for (int n = 1; n <= 4; n++) {
            BufferedImage b = new BufferedImage(200, 260, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = b.createGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, 200, 260);
            g.setColor(Color.black);
            // The band height grows with the page number: rows 0..9 on page 1 and rows 0..39 on
            // page 4. This lets a reader tell the pages apart.
            g.fillRect(0, 0, 200, 10 * n);
            g.dispose();
            w.writeToSequence(new IIOImage(b, null, null), null);
        }
        // The sequence is ended before the stream closes, so that the last page is complete.
        w.endWriteSequence();
        out.close();
        w.dispose();
        return f;
    }

    /**
     * Polls for up to 10 seconds until the document and its first page have loaded, then fails if
     * the load did not succeed.
     */
    static DocumentPanel open(File f, String name) throws Exception {
        DocumentPanel panel = new DocumentPanel(false, null, null, null, null, null, null, name, false, false);
        panel.openPage(f.getPath(), 1);
        long end = System.currentTimeMillis() + 10000;
        while (!(panel.isDocumentLoaded() && panel.isPageLoaded()) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue(panel.isLoadSuccessful(), "opened");
        return panel;
    }

    @Test
    void printsPagesTwoAndThreeToThePrintFile() throws Exception {
        // with no printer on the machine the print device prints to a PostScript file
        Assumptions.assumeTrue(PrinterJob.lookupPrintServices().length == 0);
        File ps = new File(dir, "printed.ps");
        // The property is set before the panel opens, and cleared in finally so later tests do not
        // print to this file.
        System.setProperty("jiP86.printFile", ps.getPath());
        DocumentPanel panel = open(tiff(dir), "print-test");
        try {
            assertTrue(DocumentPrinter.print(panel, DocumentPrinter.pages(2, 3), 0));
            String text = new String(Files.readAllBytes(ps.toPath()), "ISO-8859-1");
            // The -1 limit keeps trailing empty parts, so n "%%Page:" markers always split into n
            // + 1 parts. For example, two pages give 3 parts, and 3 - 1 = 2.
            int pages = text.split("%%Page:", -1).length - 1;
            assertEquals(2, pages, "two pages printed");
        } finally {
            System.clearProperty("jiP86.printFile");
            panel.releaseResources();
        }
    }

    @Test
    void theRangeDialogsCancelButtonPrintsNothing() throws Exception {
        File ps = new File(dir, "cancelled.ps");
        System.setProperty("jiP86.printFile", ps.getPath());
        DocumentPanel panel = open(tiff(dir), "cancel-test");
        // A watcher polls for up to 10 seconds (500 x 20 ms) for a showing PrintRangeDialog. It
        // then calls Cancel's first action listener on the event thread, passing a null event.
        new Thread(() -> {
            for (int i = 0; i < 500; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof PrintRangeDialog && w.isShowing()) {
                        Button cancel = (Button) ((Container) w.getComponent(1)).getComponent(1);
                        EventQueue.invokeLater(() -> cancel.getActionListeners()[0].actionPerformed(null));
                        return;
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
        try {
            DocumentPrinter.printRange(panel);
            // Waits for the print thread named after the panel to end, so the file check below
            // does not run while printing could still create it.
            for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("Print-cancel-test")) t.join();
            assertFalse(ps.exists(), "nothing printed");
        } finally {
            System.clearProperty("jiP86.printFile");
            panel.releaseResources();
        }
    }

    @Test
    void pageRangeOutsideTheDocumentIsRefused() {
        // Any range outside pages 1..4, running backwards or with a part that is not a number
        // gives null.
        assertNull(DocumentPrinter.parseRange("0-4", 4), "page 0");
        assertNull(DocumentPrinter.parseRange("3-2", 4), "backwards");
        assertNull(DocumentPrinter.parseRange("2-5", 4), "past the last page");
        assertNull(DocumentPrinter.parseRange("x-2", 4), "no number");
        assertArrayEquals(new int[] {2, 3}, DocumentPrinter.parseRange("2-3", 4));
        // Spaces around the numbers are accepted, and with no end page the range is just page 4.
        assertArrayEquals(new int[] {4, 4}, DocumentPrinter.parseRange(" 4 - ", 4), "an empty end is the start");
    }
}
