package app.graphic;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.annotate.AnnotationXmlStream;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.image.PageImage;
import app.util.AppUtil;
import app.document.ServerEnvironment;
import app.util.DocumentPrinter;
import app.util.UrlQueries;
import ji.encode.TiffEncoder;

import valritor.logging.jiLogManager;

/**
 * The tool bar, menu and key commands of the document panel that open the viewer's dialogs and
 * tools: print (the print range dialog), save (the save all dialog, then a TIFF file).
 */
public class ViewerCommands {

    /** Runs a command of these tools; false when the command is not one of them. */
    public static boolean run(final DocumentPanel panel, final String command) {
        if ("print".equals(command) || "save".equals(command)) {
            // the dialogs wait for their answer, so they are shown from a thread of their own
            Thread t = new Thread("Command-" + command) {
                public void run() {
                    if ("save".equals(command)) saveAll(panel);
                    else if (panel.getPageCount() > 1) DocumentPrinter.printRange(panel);
                    else DocumentPrinter.printPages(panel, new int[] { 1 });
                }
            };
            t.setDaemon(true);
            t.start();
        } else if ("annburn".equals(command)) {
            panel.burnAnnotated(false);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Sends the annotations to the burn server (annotationBurnURL): asks the server what it offers
     * (ServerEnvironment) and, when it answers as a burn server, posts the burnspec (the document
     * and its annotations) to its redaction address. False when nothing was burned.
     */
    public static boolean burn(DocumentPanel panel) {
        String name = panel.getInstanceName();
        try {
            ServerEnvironment env = new ServerEnvironment(panel);
            if (!env.isAvailable()) {
                jiLogManager.logText(name, "No burn server at " + panel.getStringSetting(DocumentFlags.BURN_URL));
                return false;
            }
            String url = panel.getStringSetting(DocumentFlags.BURN_VALUE_PARAM);
            if (url == null) {
                url = UrlQueries.addQueryParam(UrlQueries.addQueryParam(panel.getStringSetting(DocumentFlags.BURN_URL),
                    "op", "redaction"), "burn", "true");
            }
            AnnotationXmlStream spec = new AnnotationXmlStream(panel.getAnnotationData(), panel.getOptions(),
                panel.getSettings(false), name, panel.getCurrentDocument(), null, "xml", "UTF-8");
            InputStream in = spec.openStream();
            if (in == null) return false;
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            if (spec.isCompressed()) c.setRequestProperty("Content-Encoding", "gzip");
            OutputStream out = c.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
            out.close();
            int code = c.getResponseCode();
            jiLogManager.logText(name, "Burn request to " + url + ": " + code);
            c.disconnect();
            return code < 400;
        } catch (Exception e) {
            jiLogManager.handleException(name, e);
            return false;
        }
    }

    /** Asks which pages to save (the save all dialog) and where, then writes them as a TIFF file. */
    public static void saveAll(final DocumentPanel panel) {
        String name = panel.getInstanceName();
        int count = panel.getPageCount();
        if (count < 1) return;
        Frame frame = frameOf(panel);
        ColorListener listener = new ColorListener(name);
        SaveAllDialog dialog = new SaveAllDialog(frame, listener, panel.getDocumentName(), count, panel.getCheckedPages(), name);
        dialog.show();
        final String selection = listener.getResult();
        dialog.releaseResources();
        if (AppUtil.isEmpty(selection)) return;
        FileDialog fd = new FileDialog(frame, panel.getDocumentName(), FileDialog.SAVE);
        String dflt = panel.getStringSetting(DocumentFlags.DEFAULT_SAVE_FILENAME);
        if (dflt == null) dflt = new File(String.valueOf(panel.getDocumentName())).getName() + ".tif";
        fd.setFile(dflt);
        fd.setVisible(true);
        if (fd.getFile() == null) return;
        saveTiff(panel, toPages(selection), new File(fd.getDirectory(), fd.getFile()).getPath());
    }

    /** The pages of a selection of the save all dialog ("1,2,3"). */
    static int[] toPages(String selection) {
        String[] parts = selection.split(",");
        int[] pages = new int[parts.length];
        for (int i = 0; i < parts.length; i++) pages[i] = AppUtil.toInt(parts[i].trim(), 1);
        return pages;
    }

    /**
     * Writes the pages to a TIFF file: colour pages with JPEG strips, the others (black and white,
     * grey) with LZW strips, which keep them exact. False when a page could not be read.
     */
    public static boolean saveTiff(DocumentPanel panel, int[] pages, String path) {
        String name = panel.getInstanceName();
        TiffEncoder enc = null;
        try {
            enc = new TiffEncoder(path, name);
            for (int i = 0; i < pages.length; i++) {
                PageImage pi = panel.decodePage(pages[i]);
                if (pi == null || pi.source == null) return false;
                BufferedImage img = pi.source.getImage();
                enc.addPage(img, pi, isColour(img) ? TiffEncoder.JPEG : TiffEncoder.LZW, 0.85f, panel, null);
            }
            panel.setStatusText(path);
            return true;
        } catch (Exception e) {
            jiLogManager.handleException(name, e);
            return false;
        } finally {
            try {
                if (enc != null) enc.close();
            } catch (Exception e) {
            }
        }
    }

    /** True when some pixel of the image is not grey. */
    static boolean isColour(BufferedImage img) {
        for (int y = 0; y < img.getHeight(); y += 2) {
            for (int x = 0; x < img.getWidth(); x += 2) {
                int p = img.getRGB(x, y);
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                if (r != g || g != b) return true;
            }
        }
        return false;
    }

    /**
     * Menu items for a viewer popup menu from tool bar items: each visible button becomes a plain
     * item (resource 0) whose label is its help message; spacers become separators.
     */
    public static ToolbarItem[] toMenuItems(ToolbarItem[] items) {
        java.util.Vector v = new java.util.Vector();
        for (int i = 0; items != null && i < items.length; i++) {
            ToolbarItem t = items[i];
            if (t == null || t.springy || !(t.isVisible() || t.itemId.startsWith("spacer"))) continue;
            t.separator = t.itemId.startsWith("spacer");
            t.resourceId = 0;
            t.toggle = false;
            t.menuText = t.helpRaised;
            t.defaultState = true;
            t.operModes = new boolean[] { true, true };
            v.addElement(t);
        }
        ToolbarItem[] r = new ToolbarItem[v.size()];
        v.copyInto(r);
        return r;
    }

    /** Joins the panel's view to the popup menu (right mouse button). */
    public static void install(final DocumentPanel panel) {
        final java.awt.Component canvas = panel.getImageView().getCanvas();
        canvas.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent e) {
                if (!e.isPopupTrigger() && e.getButton() != java.awt.event.MouseEvent.BUTTON3) return;
                ji.v1base.ViewerPopupMenu menu = new ji.v1base.ViewerPopupMenu("", panel.getInstanceName(), panel, panel, 1);
                canvas.add(menu);
                menu.initialize();
                menu.show(canvas, e.getX(), e.getY());
            }
        });
    }

    static Frame frameOf(java.awt.Component c) {
        while (c != null && !(c instanceof Frame)) c = c.getParent();
        return c != null ? (Frame) c : new Frame();
    }
}
