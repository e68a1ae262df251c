package app.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.graphic.ColorListener;
import app.graphic.DialogUtil;
import app.graphic.PrintRangeDialog;
import app.image.ArgbImage;
import app.image.ImageRotator;
import app.image.PageImage;
import ji.res.MessageResources;

import valritor.logging.jiLogManager;

/**
 * Prints pages of a document panel through the print adapter: a page range asked in the print
 * range dialog, all pages, the page shown, or the pages checked. Each page is decoded, fitted to
 * the printable area at the printer's resolution and drawn by the adapter.
 */
public class DocumentPrinter {

    /** Parses the "from-to" answer of the print range dialog; null when it is no range of 1..pageCount. */
    public static int[] parseRange(String range, int pageCount) {
        if (range == null) return null;
        int dash = range.indexOf('-');
        String from = (dash < 0 ? range : range.substring(0, dash)).trim();
        String to = (dash < 0 ? range : range.substring(dash + 1)).trim();
        if (to.length() == 0) to = from;
        int f = AppUtil.toInt(from, -1), t = AppUtil.toInt(to, -1);
        if (f < 1 || t < f || t > pageCount) return null;
        return new int[] { f, t };
    }

    /**
     * Asks for a page range and prints it; a range outside the document's pages is refused. A
     * cancelled dialog prints nothing.
     */
    public static void printRange(final DocumentPanel panel) {
        final String name = panel.getInstanceName();
        final int count = panel.getPageCount();
        if (count < 1) return;
        ColorListener listener = new ColorListener(name);
        PrintRangeDialog dialog = new PrintRangeDialog(frameOf(panel), listener, MessageResources.getMessage(543, name),
            "", "", MessageResources.getMessage(546, name), "1", String.valueOf(count), null, 4, name);
        dialog.show();
        // a cancelled dialog hands no range on; one left empty is confirmed with no range
        String range = dialog.isConfirmed() ? null : listener.getResult();
        dialog.releaseResources();
        if (range == null) return;
        int[] r = parseRange(range, count);
        if (r == null) {
            jiLogManager.logText(name, "Print range " + range + " refused: the pages are 1-" + count);
            DialogUtil.showError(range + " (1-" + count + ")", panel, name);
            return;
        }
        printPages(panel, pages(r[0], r[1]));
    }

    public static int[] pages(int from, int to) {
        int[] p = new int[Math.max(to - from + 1, 0)];
        for (int i = 0; i < p.length; i++) p[i] = from + i;
        return p;
    }

    /** The pages whose flag is set, 1-based. */
    public static int[] checkedPages(boolean[] checked) {
        int n = 0;
        for (int i = 0; checked != null && i < checked.length; i++) if (checked[i]) n++;
        int[] p = new int[n];
        for (int i = 0, j = 0; j < n; i++) if (checked[i]) p[j++] = i + 1;
        return p;
    }

    /** Prints the pages in the background. */
    public static void printPages(DocumentPanel panel, int[] pages) {
        printPages(panel, pages, 0);
    }

    /** Prints the pages in the background, turned clockwise by the degrees given (a multiple of 90). */
    public static void printPages(final DocumentPanel panel, final int[] pages, final int rotation) {
        if (pages == null || pages.length == 0) return;
        Thread t = new Thread("Print-" + panel.getInstanceName()) {
            public void run() {
                print(panel, pages, rotation);
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * Prints the pages turned clockwise by the degrees given; false when there was no print job
     * or a page failed.
     */
    public static boolean print(DocumentPanel panel, int[] pages, int rotation) {
        String name = panel.getInstanceName();
        String path = panel.getCurrentDocument();
        PrintAdapter adapter = new PrintAdapter();
        try {
            adapter.setEnabled(true);
            adapter.load(panel, path, null);
            String title = panel.getDocumentName();
            if (!adapter.requestPrintJob(title, pages[0], pages[pages.length - 1], false, 1, true, null,
                    panel.getStringSetting(DocumentFlags.PRINTER_NAME), 0, 0, pages.length == 1)) {
                return false;
            }
            if (!adapter.startDoc(title, false)) return false;
            Dimension area = adapter.getPageDimension();
            for (int i = 0; i < pages.length; i++) {
                PageImage pi = panel.decodePage(pages[i]);
                if (pi == null || pi.source == null) {
                    adapter.abortDoc();
                    return false;
                }
                BufferedImage page = fit(rotate(pi.source.getImage(), rotation, panel, name), area);
                adapter.startPage(path, "page", panel);
                adapter.drawImage(panel, page, 0, 0, page.getWidth(), page.getHeight(), page.getWidth(),
                    page.getHeight(), false, false, 0, !panel.isColorPrint(), 24, false);
                adapter.endPage();
            }
            return adapter.endDoc();
        } catch (Exception e) {
            jiLogManager.handleException(name, e);
            adapter.abortDoc();
            return false;
        } finally {
            adapter.releaseResources();
        }
    }

    /**
     * The image turned clockwise by a multiple of 90 degrees through the image rotator, whose
     * angles turn the other way.
     */
    public static BufferedImage rotate(BufferedImage img, int degrees, Component comp, String name) {
        int r = ((degrees % 360) + 360) % 360;
        if (r == 0) return img;
        ArgbImage a = new ArgbImage(img, name);
        if (r == 180) {
            a = ImageRotator.rotateIntImage(90, ImageRotator.rotateIntImage(90, a, comp, name, null, name, null, false),
                comp, name, null, name, null, false);
        } else {
            a = ImageRotator.rotateIntImage(360 - r, a, comp, name, null, name, null, false);
        }
        return a == null ? img : a.toImage();
    }

    /** The page scaled to fit the printable area, keeping its proportions. */
    static BufferedImage fit(BufferedImage img, Dimension area) {
        double s = Math.min((double) area.width / img.getWidth(), (double) area.height / img.getHeight());
        int w = Math.max(1, (int) (img.getWidth() * s)), h = Math.max(1, (int) (img.getHeight() * s));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    static Frame frameOf(Component c) {
        while (c != null && !(c instanceof Frame)) c = c.getParent();
        return c != null ? (Frame) c : new Frame();
    }
}
