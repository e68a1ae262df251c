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
        } else if ("magnify".equals(command)) {
            panel.setMagnifier(!panel.isMagnifier());
            setMagnifier(panel, panel.isMagnifier());
        } else if ("zoominmag".equals(command) || "zoomoutmag".equals(command)) {
            app.awt.Magnifier m = (app.awt.Magnifier) magnifiers.get(panel);
            if (m != null) {
                m.setFactor(m.getFactor() + ("zoominmag".equals(command) ? 1 : -1));
                panel.setMagFactor(m.getFactor());
            }
        } else if ("thumbs".equals(command) || "thumbsleft".equals(command) || "thumbsright".equals(command)) {
            // a tree shown at either side gives way to the one asked for
            if (trees.containsKey(panel)) toggleTree(panel);
            toggleTree(panel, "thumbsright".equals(command) ? java.awt.BorderLayout.EAST : java.awt.BorderLayout.WEST);
        } else if ("page".equals(command)) {
            if (trees.containsKey(panel)) toggleTree(panel);
        } else if ("open".equals(command)) {
            FileDialog fd = new FileDialog(frameOf(panel), "", FileDialog.LOAD);
            fd.setVisible(true);
            if (fd.getFile() != null) panel.openPage(new File(fd.getDirectory(), fd.getFile()).getPath(), 1);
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
            HttpURLConnection c = null;
            OutputStream out = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
                if (spec.isCompressed()) c.setRequestProperty("Content-Encoding", "gzip");
                out = c.getOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
                out.close();
                int code = c.getResponseCode();
                jiLogManager.logText(name, "Burn request to " + url + ": " + code);
                return code < 400;
            } finally {
                if (c != null) c.disconnect();
                try {
                    if (out != null) out.close();
                } finally {
                    in.close();
                }
            }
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
        String doc = new File(String.valueOf(panel.getDocumentName())).getName();
        if (dflt == null) dflt = doc.toLowerCase().matches(".*\\.tiff?") ? doc : doc + ".tif";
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
                if (img.getColorModel().hasAlpha()) {
                    // saved as shown: transparent parts over the page's white
                    BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
                    rgb.getGraphics().drawImage(img, 0, 0, java.awt.Color.white, null);
                    img = rgb;
                }
                enc.addPage(img, pi, isColour(img) ? TiffEncoder.JPEG : TiffEncoder.LZW, 0.85f, panel, null);
            }
            enc.close();
            enc = null;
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

    private static final java.util.Hashtable magnifiers = new java.util.Hashtable();

    /** Shows or removes the magnifier lens of the panel's view, at the panel's magnifier factor. */
    public static void setMagnifier(DocumentPanel panel, boolean on) {
        app.awt.Magnifier m = (app.awt.Magnifier) magnifiers.remove(panel);
        if (m != null) m.dispose();
        if (on) {
            installKeys(panel);
            magnifiers.put(panel, new app.awt.Magnifier(panel.getImageView().getCanvas(), panel.getMagFactor()));
        }
    }

    private static final java.util.Hashtable trees = new java.util.Hashtable();

    /** Scrolls the panel's page tree, when it is shown, to the row of page n (row 0 is the document). */
    public static void showThumbnail(DocumentPanel panel, int n) {
        java.awt.Container holder = (java.awt.Container) trees.get(panel);
        if (holder != null) ((app.awt.ScrollView) holder.getComponent(0)).makeVisible(n);
    }

    /**
     * Shows or hides the document tree at the left of the panel: the document with its pages; a
     * click on a page opens it. The tree is the scroll view's (app.awt.ScrollView), which makes one
     * only for a document that is not unrestricted.
     */
    public static void toggleTree(final DocumentPanel panel) { toggleTree(panel, java.awt.BorderLayout.WEST); }

    /** The same, with the tree at a side of the panel (a BorderLayout position). */
    public static void toggleTree(final DocumentPanel panel, String side) {
        java.awt.Container old = (java.awt.Container) trees.remove(panel);
        if (old != null) {
            ((app.awt.ScrollView) old.getComponent(0)).setVisible(false);
            panel.remove(old);
            panel.validate();
            return;
        }
        final app.awt.ScrollView tree = new app.awt.ScrollView(panel, panel.getInstanceName(), true);
        if (!tree.isSwingMode()) {
            jiLogManager.logText(panel.getInstanceName(), "No document tree for this document");
            return;
        }
        app.awt.AnchorState root = new app.awt.AnchorState(String.valueOf(panel.getDocumentName()), null);
        tree.addRow(root);
        for (int i = 1; i <= panel.getPageCount(); i++) {
            app.awt.AnchorState page = new app.awt.AnchorState(panel.getPageLabel(i, null), null);
            page.setUserObject(new Integer(i));
            tree.addRow(page);
        }
        tree.addRowListener(new app.awt.RowListener() {
            public void onRowClicked(app.awt.AnchorState row) {
                if (row.getUserObject() instanceof Integer) panel.showPage(((Integer) row.getUserObject()).intValue());
            }
            public void onRowDoubleClicked(app.awt.AnchorState row) { }
            public void onRowsChanged(app.awt.AnchorState rows) { }
        });
        java.awt.Panel holder = new java.awt.Panel(null) {
            public java.awt.Dimension getPreferredSize() { return new java.awt.Dimension(160, 100); }
            public void doLayout() { tree.setBounds(0, 0, getWidth(), getHeight()); }
        };
        holder.add(tree);
        // showing the tree starts its selection worker
        tree.setVisible(true);
        trees.put(panel, holder);
        panel.add(holder, side);
        panel.validate();
    }

    private static final java.util.Hashtable searches = new java.util.Hashtable();

    /** The search of the panel: its search panel (made on first use) and the search behind it. */
    public static synchronized ji.filter.search.DocumentSearch getSearch(DocumentPanel panel) {
        ji.filter.search.DocumentSearch s = (ji.filter.search.DocumentSearch) searches.get(panel);
        if (s == null) searches.put(panel, s = new ji.filter.search.DocumentSearch(panel, new app.awt.SearchPanel(panel.getInstanceName(), panel)));
        return s;
    }

    /** Adds the panel's search panel to a tool bar row. */
    public static void addSearchPanel(DocumentPanel panel, java.awt.Container row) {
        final app.awt.SearchPanel sp = getSearch(panel).getSearchPanel();
        java.awt.Panel holder = new java.awt.Panel(null) {
            public java.awt.Dimension getPreferredSize() { return new java.awt.Dimension(220, sp.getPreferredSize().height); }
            public void doLayout() { sp.setBounds(0, 0, getWidth(), getHeight()); }
        };
        holder.add(sp);
        row.add(holder);
    }

    /** Joins the panel's view to the popup menu (right mouse button). */
    public static void install(final DocumentPanel panel) {
        final java.awt.Component canvas = panel.getImageView().getCanvas();
        canvas.addMouseListener(new java.awt.event.MouseAdapter() {
            private ji.v1base.ViewerPopupMenu menu = null;
            private java.awt.Point from = null;

            public void mousePressed(java.awt.event.MouseEvent e) { from = panel.isZoomAreaSet() ? e.getPoint() : null; }

            public void mouseReleased(java.awt.event.MouseEvent e) {
                if (from != null && e.getButton() == java.awt.event.MouseEvent.BUTTON1) zoomArea(panel, from, e.getPoint());
                if (!e.isPopupTrigger() && e.getButton() != java.awt.event.MouseEvent.BUTTON3) return;
                if (menu != null) canvas.remove(menu);
                menu = new ji.v1base.ViewerPopupMenu("", panel.getInstanceName(), panel, panel, 1);
                canvas.add(menu);
                menu.initialize();
                menu.show(canvas, e.getX(), e.getY());
            }
        });
    }

    /** The area zoom tool: the area dragged on the view (canvas pixels) fills it (zoomArea); the tool then ends. */
    static void zoomArea(DocumentPanel panel, java.awt.Point a, java.awt.Point b) {
        app.image.ImageView2 view = panel.getImageView();
        double s = view.getScale();
        int x = view.getViewOffsetX(), y = view.getViewOffsetY();
        panel.showRegion((int) ((a.x - x) / s), (int) ((a.y - y) / s), (int) ((b.x - x) / s), (int) ((b.y - y) / s), view.isFlipped(), panel.getRotation());
        double f = view.getScale() / s;
        ((java.awt.ScrollPane) view.getCanvas().getParent()).setScrollPosition((int) ((Math.min(a.x, b.x) - x) * f), (int) ((Math.min(a.y, b.y) - y) * f));
        panel.setZoomAction(false);
    }

    private static final java.util.Hashtable keyed = new java.util.Hashtable();

    /**
     * Joins the panel to the viewer's key handler for the magnifier's zoom keys (ZoomShortcuts),
     * once, when its magnifier is first shown.
     */
    static void installKeys(final DocumentPanel panel) {
        if (keyed.put(panel, Boolean.TRUE) != null) return;
        final app.document.ZoomShortcuts zoomKeys = new app.document.ZoomShortcuts(new app.document.KeyConfig.ActionKeyMap(), panel.getOptions());
        AppUtil.installKeyListener(panel.getInstanceName(), panel.getImageView().getCanvas());
        AppUtil.registerListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent e) {
                if (!panel.isShowing()) return;
                String action = zoomKeys.findZoomAction(panel, e.getKeyCode(), e.getModifiers());
                if (action != null) run(panel, action);
            }
        });
    }

    static Frame frameOf(java.awt.Component c) {
        while (c != null && !(c instanceof Frame)) c = c.getParent();
        return c != null ? (Frame) c : new Frame();
    }
}
