package app.image;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Panel;
import java.awt.RenderingHints;
import java.awt.ScrollPane;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupOp;

/**
 * The page view: shows the decoded page of the document panel at a zoom, rotation and flip, in a
 * scrolling pane, or a message when there is no page. The annotation editor draws on it.
 */
public class ImageView2 extends Panel {

    /** Zoom modes: a fixed scale, fit the whole page, fit the width, fit the height. */
    public static final int ZOOM_SCALE = 0;
    public static final int ZOOM_FIT_PAGE = 1;
    public static final int ZOOM_FIT_WIDTH = 2;
    public static final int ZOOM_FIT_HEIGHT = 3;

    private final ScrollPane scroller;
    private final PageCanvas canvas;
    private PageImage page = null;
    private String message = null;
    private int zoomMode = ZOOM_FIT_PAGE;
    private double scale = 1.0;
    private int rotation = 0;       // 0, 90, 180 or 270 degrees clockwise
    private boolean flipped = false;
    private boolean inverted = false;
    private boolean antialias = true;
    /** Brightness, contrast and gamma on a 0..512 scale, 256 leaving the page as it is. */
    private int brightness = 256, contrast = 256, gamma = 256;
    private String statusText = null;
    private String tooltip = null;
    private boolean changed = false;
    private boolean inputEnabled = true;

    private app.document.DocumentPanel document = null;
    private final java.util.Vector commandListeners = new java.util.Vector();
    private boolean dialogOpen = false;
    private boolean repaintNeeded = false;
    private boolean dragging = false;

    public ImageView2() {
        super(new BorderLayout());
        scroller = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
        canvas = new PageCanvas();
        scroller.add(canvas);
        add(scroller, BorderLayout.CENTER);
        setBackground(Color.gray);
    }

    /** Shows a page; null shows nothing. */
    public void setPage(PageImage pi) {
        page = pi;
        message = null;
        relayout();
    }

    public PageImage getPage() {
        return page;
    }

    /** Shows a message instead of a page. */
    public void setMessage(String text) {
        message = text;
        page = null;
        relayout();
    }

    public String getMessage() {
        return message;
    }

    // ---- zoom, rotation, flip

    public void setZoomMode(int mode) {
        zoomMode = mode;
        relayout();
    }

    public int getZoomMode() {
        return zoomMode;
    }

    /** Sets a fixed scale (1.0 is one screen pixel per page pixel). */
    public void setScale(double s) {
        if (s > 0) {
            scale = s;
            zoomMode = ZOOM_SCALE;
            relayout();
        }
    }

    /** The scale the page is shown at. */
    public double getScale() {
        if (page == null || zoomMode == ZOOM_SCALE) return scale;
        Dimension view = getViewSize();
        int w = rotatedWidth(), h = rotatedHeight();
        if (w <= 0 || h <= 0 || view.width <= 0 || view.height <= 0) return scale;
        double sx = (double) view.width / w, sy = (double) view.height / h;
        if (zoomMode == ZOOM_FIT_WIDTH) return sx;
        if (zoomMode == ZOOM_FIT_HEIGHT) return sy;
        return Math.min(sx, sy);
    }

    public void setRotation(int degrees) {
        rotation = ((degrees % 360) + 360) % 360 / 90 * 90;
        relayout();
    }

    public int getRotation() {
        return rotation;
    }

    /** The editor's rotate buttons: the selected annotation is turned a quarter, the page stays. */
    public void rotateLeft() { command("annrotatel"); }

    public void rotateRight() { command("annrotater"); }

    public void setFlipped(boolean b) {
        flipped = b;
        canvas.repaint();
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setInverted(boolean b) {
        inverted = b;
        canvas.repaint();
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setAntialias(boolean b) {
        antialias = b;
        canvas.repaint();
    }

    public boolean isAntialias() {
        return antialias;
    }

    public void setBrightness(int v) { brightness = clamp(v); canvas.repaint(); }
    public int getBrightness() { return brightness; }
    public void setContrast(int v) { contrast = clamp(v); canvas.repaint(); }
    public int getContrast() { return contrast; }
    public void setGamma(int v) { gamma = clamp(v); canvas.repaint(); }
    public int getGamma() { return gamma; }

    private static int clamp(int v) {
        return Math.max(0, Math.min(512, v));
    }

    /** The page with brightness, contrast and gamma applied, or the page itself when all are neutral. */
    private Image adjusted(BufferedImage img) {
        if (brightness == 256 && contrast == 256 && gamma == 256) return img;
        byte[] lut = new byte[256];
        double g = gamma <= 0 ? 8.0 : 256.0 / gamma;
        for (int i = 0; i < 256; i++) {
            double v = Math.pow(i / 255.0, g) * 255.0;
            v = (v - 128) * contrast / 256.0 + 128 + (brightness - 256) / 2.0;
            lut[i] = (byte) Math.max(0, Math.min(255, (int) Math.round(v)));
        }
        BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.getGraphics().drawImage(img, 0, 0, Color.white, null); // transparent parts over the page's white
        return new LookupOp(new ByteLookupTable(0, lut), null).filter(rgb, null);
    }

    private int rotatedWidth() {
        if (page == null) return 0;
        return rotation % 180 == 0 ? page.getWidth() : page.getHeight();
    }

    private int rotatedHeight() {
        if (page == null) return 0;
        return rotation % 180 == 0 ? page.getHeight() : page.getWidth();
    }

    /** The size of the visible area. */
    public Dimension getViewSize() {
        Dimension d = scroller.getViewportSize();
        if (d.width <= 0 || d.height <= 0) d = getSize();
        return d;
    }

    /** The size of the page as shown. */
    public Dimension getDisplaySize() {
        double s = getScale();
        return new Dimension((int) Math.round(rotatedWidth() * s), (int) Math.round(rotatedHeight() * s));
    }

    private void relayout() {
        Dimension d = getDisplaySize();
        if (page == null || zoomMode != ZOOM_SCALE) {
            Dimension v = getViewSize();
            d = new Dimension(Math.max(d.width, v.width), Math.max(d.height, v.height));
            if (page != null && zoomMode == ZOOM_FIT_WIDTH) d.width = v.width;
            if (page != null && zoomMode == ZOOM_FIT_HEIGHT) d.height = v.height;
            if (page != null && zoomMode == ZOOM_FIT_PAGE) d = v;
        }
        canvas.setSize(Math.max(d.width, 1), Math.max(d.height, 1));
        scroller.doLayout();
        canvas.repaint();
    }

    public void doLayout() {
        super.doLayout();
        relayout();
    }

    // ---- state the editor and panel use

    public void setStatusText(String s) { statusText = s; if (document != null && s != null && !s.equals(document.getStatusText())) document.setStatusText(s); }
    public String getStatusText() { return statusText; }
    public void setTooltip(String s) { tooltip = s; }
    public String getTooltip() { return tooltip; }
    public void setChanged(boolean b) { changed = b; }
    public boolean isChanged() { return changed; }
    public void setInputEnabled(boolean b) { inputEnabled = b; canvas.setEnabled(b); }
    public boolean isInputEnabled() { return inputEnabled; }

    // ---- the document panel the view belongs to, and the annotation editor's commands

    public void setDocument(app.document.DocumentPanel panel) { document = panel; }

    public app.document.DocumentPanel getDocument() { return document; }

    /** The options of the instance the view belongs to. */
    public app.util.DocumentSettings getSettings() { return document == null ? null : document.getOptions(); }

    /** Listeners of the editing commands given on the view (the annotation editor). */
    public void addActionListener(java.awt.event.ActionListener l) { commandListeners.addElement(l); }

    public void removeActionListener(java.awt.event.ActionListener l) { commandListeners.removeElement(l); }

    private void command(String name) {
        java.awt.event.ActionEvent e = new java.awt.event.ActionEvent(this, java.awt.event.ActionEvent.ACTION_PERFORMED, name);
        for (int i = 0; i < commandListeners.size(); i++) ((java.awt.event.ActionListener) commandListeners.elementAt(i)).actionPerformed(e);
    }

    public void fixAnnotation() { command("annfix"); }
    public void moveBack() { command("annback"); }
    public void deleteAnnotation() { command("anndelete"); }
    public void increaseArrowHead() { command("annarrowup"); }
    public void decreaseArrowHead() { command("annarrowdown"); }
    public void increaseLineWidth() { command("annlineup"); }
    public void decreaseLineWidth() { command("annlinedown"); }
    public void chooseLineColor() { command("annlinecolor"); }
    public void chooseTextColor() { command("anntextcolor"); }
    public void chooseFillColor() { command("annfillcolor"); }
    public void toggleStrikethrough() { command("annstrikethrough"); }
    public void toggleTransparent() { command("anntransparent"); }
    public void alignLeft() { command("alignmentleft"); }
    public void alignRight() { command("alignmentright"); }
    public void alignCentre() { command("alignmentcentre"); }
    public void editSecurity() { command("annsecurity"); }
    public void editHyperlink() { command("annhyperlink"); }
    public void flipAngle() { command("annflipangle"); }

    /** Click and clipboard events of the view go to the same listeners, as commands named by their class. */
    public void postClickEvent(ji.v1event.ClickEvent e) { command("click"); }
    public void dispatchFilterEvent(ji.v1event.ClipboardEvent e) { command("clipboard"); }

    /** Font names and sizes offered for annotation text. */
    public String[] getFontNames() { return java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(); }
    public String[] getFontSizes() { return new String[] { "8", "9", "10", "11", "12", "14", "16", "18", "20", "24", "28", "36", "48", "72" }; }

    public void redraw(boolean full, boolean wait) { canvas.repaint(); }
    public void showAnnotationFlag(int mode, boolean force) { canvas.repaint(); }
    public void setRepaintNeeded(boolean b) { repaintNeeded = b; if (b) canvas.repaint(); }
    public void setDialogOpen(boolean b) { dialogOpen = b; }
    public void dialogClosed() { dialogOpen = false; }
    public boolean isDialogOpen() { return dialogOpen; }
    public boolean isDragging() { return dragging; }
    public boolean isFullPage() { return zoomMode == ZOOM_FIT_PAGE; }
    public boolean hasPage() { return page != null; }
    public boolean isAnnotating() { return commandListeners.size() > 0; }
    public boolean isReady6() { return document != null && !document.isReadOnly(); }
    public boolean enforcesOwnership() { return document != null && document.isUserAware(); }
    public boolean canEditAllAnnotations() { return document != null && document.canEditAnnotations() && !enforcesOwnership(); }
    public int getAngle() { return rotation; }
    public int getTransformCode() { return flipped ? 1 : 0; }
    public int undoDepth() { return 0; }
    public int getPendingCount() { return 0; }
    public int getModifiers() { return 0; }
    public int getMode() { return zoomMode; }
    public int getCurrentPage() { return document == null ? 0 : document.getPageNumber(); }
    public int getPageCount() { return document == null ? 0 : document.getPageCount(); }
    /** The graphics in page pixels the annotations are painted with (the editor draws its tool bar with it). */
    public Graphics getDrawGraphics() {
        if (annotationGraphics != null) return annotationGraphics.create();
        Graphics2D g = (Graphics2D) canvas.getGraphics();
        if (g != null && page != null) {
            g.translate(getViewOffsetX(), getViewOffsetY());
            g.transform(pageTransform());
        }
        return g;
    }

    /** Offset of the page inside the view (it is centred when smaller than the view). */
    public int getViewOffsetX() { Dimension d = getDisplaySize(); return Math.max((canvas.getSize().width - d.width) / 2, 0); }
    public int getViewOffsetY() { Dimension d = getDisplaySize(); return Math.max((canvas.getSize().height - d.height) / 2, 0); }
    public boolean hasViewOffset() { return getViewOffsetX() != 0 || getViewOffsetY() != 0; }

    /** Screen pixels per inch of the page as shown. */
    public double getResolution() { return page == null || page.dpiX <= 0 ? 96 * getScale() : page.dpiX * getScale(); }

    /** The component the page is drawn on. */
    public Canvas getCanvas() {
        return canvas;
    }

    /** Paints the page into g at the current zoom, rotation and flip, from the origin. */
    public void paintPage(Graphics g) {
        if (page == null || page.source == null) return;
        BufferedImage page0 = page.source.getImage();
        if (page0 == null) return;
        Image img = adjusted(page0);
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            double s = getScale();
            if (antialias && s < 1.0) {
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            }
            int w = page.getWidth(), h = page.getHeight();
            AffineTransform t = new AffineTransform();
            t.scale(s, s);
            switch (rotation) {
                case 90: t.translate(h, 0); t.rotate(Math.PI / 2); break;
                case 180: t.translate(w, h); t.rotate(Math.PI); break;
                case 270: t.translate(0, w); t.rotate(-Math.PI / 2); break;
                default: break;
            }
            if (flipped) {
                t.translate(w, 0);
                t.scale(-1, 1);
            }
            g2.drawImage(img, t, null);
            if (inverted) {
                // black XOR white turns every pixel of the page's area over (the graphics starts at the page's corner)
                g2.setColor(Color.black);
                g2.setXORMode(Color.white);
                Dimension d = getDisplaySize();
                g2.fillRect(0, 0, d.width, d.height);
            }
        } finally {
            g2.dispose();
        }
    }

    // ---- annotations: the view holds those of the document and draws them over the page through
    // the annotation editor; with the mouse it creates, selects, moves and sizes them.

    private app.annotate.AnnotationEditor annotationEditor = null;
    private Graphics2D annotationGraphics = null;   // while the editor paints the annotations
    private app.annotate.AnnotationList annotations = null;
    private app.annotate.Annotation currentAnnotation = null;
    private int newAnnotationType = 0;          // drawn with the next press; 0 selects
    private app.annotate.Annotation drawnAnnotation = null;
    private int dragHandle = -1;                // handle being dragged, 999 moves the whole shape
    private java.awt.Point lastDrag = null;     // in page pixels
    private final AnnotationCommands annotationCommands = new AnnotationCommands();

    /** Hands the view the editor and the annotations of the document. */
    public void setAnnotations(app.annotate.AnnotationEditor editor, app.annotate.AnnotationList list) {
        if (annotationEditor == null) {
            canvas.addMouseListener(annotationCommands);
            canvas.addMouseMotionListener(annotationCommands);
            addActionListener(annotationCommands);
        }
        annotationEditor = editor;
        annotations = list;
        currentAnnotation = null;
        canvas.repaint();
    }

    public app.annotate.AnnotationList getAnnotations() { return annotations; }
    public app.annotate.Annotation getCurrentAnnotation() { return currentAnnotation; }
    public app.annotate.Annotation getSelectedAnnotation() { return currentAnnotation; }

    /** Makes the annotation the selected one (null selects none). */
    public void selectAnnotation(app.annotate.Annotation a, boolean changed, boolean keep) {
        if (currentAnnotation != null && currentAnnotation != a) annotationEditor.setSelected(currentAnnotation, false);
        if (a != null && a != currentAnnotation) a.setToolbarHidden(true);
        currentAnnotation = a;
        if (a != null) annotationEditor.setSelected(a, true);
        canvas.repaint();
    }

    /** The next press draws an annotation of the type; 0 goes back to selecting. */
    public void startAnnotation(int type) {
        newAnnotationType = type;
        selectAnnotation(null, false, false);
    }

    /** Change events of the editor: the view is drawn again and the panel told. */
    public void dispatchEvent(ji.v1event.Event e) {
        canvas.repaint();
        if (document != null) document.onActivate(e);
    }

    /** An annotation changed: what was drawn of it is drawn again. */
    public void remove(app.annotate.Annotation a) { canvas.repaint(); }
    public void notifyAnnotationChanged(app.annotate.Annotation a) { canvas.repaint(); }
    public void setBurnedIn(app.annotate.Annotation a, boolean b) { a.setBurnedIn(b); a.setChanged(true); canvas.repaint(); }
    public app.document.DocumentPanel getViewer() { return document; }
    public Graphics getGraphicsContext() { return canvas.getGraphics(); }
    public void showPage(int page, boolean b, int mode) { if (document != null) document.showPage(page); }
    public void updateMeasurement(long id, int x, int y, app.annotate.Annotation a) { setStatusText(Math.round(a.computeLength()) + ""); }

    /** The text of a note is edited in its text dialog, that of a text annotation in a prompt
     *  (a new one's placeholder space shows as empty, so OK on it leaves the text empty). */
    public void editText(app.annotate.Annotation a, boolean b, int mode) {
        if (a == null) return;
        String key = document == null ? null : document.getInstanceName();
        if (a.getType() == app.annotate.Annotation.NOTE) {
            annotationEditor.showTextDialog(a, key, true, false);
        } else {
            String t = app.graphic.DialogUtil.promptText(ji.res.MessageResources.getMessage(482, key), "", " ".equals(a.getText()) ? "" : a.getText(), false, true, key, 40, (char) 0, false, false, null, false, 0);
            // Cancel leaves a new one's placeholder empty too, as OK on the empty prompt does
            if (t == null && " ".equals(a.getText())) t = "";
            if (t != null) annotationEditor.updateText(a, t, a.getText(), true);
        }
        canvas.repaint();
    }

    public void runAnnotationAction(app.annotate.Annotation a, boolean keep, boolean close) { editText(a, keep, 0); }

    public void applyFont(ji.font.FontSpec spec, boolean bold, boolean italic, boolean underline, boolean strike, boolean transparent) {
        if (currentAnnotation == null) return;
        currentAnnotation.setFont(new Font(spec.family, (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), spec.size));
        currentAnnotation.setUnderline(underline);
        currentAnnotation.setStrikethrough(strike);
        currentAnnotation.setTransparent(transparent);
        currentAnnotation.setChanged(true);
        canvas.repaint();
    }

    /** From page pixels to the canvas, as the page is painted (without the centring offset). */
    private AffineTransform pageTransform() {
        double s = getScale();
        int w = page.getWidth(), h = page.getHeight();
        AffineTransform t = new AffineTransform();
        t.scale(s, s);
        switch (rotation) {
            case 90: t.translate(h, 0); t.rotate(Math.PI / 2); break;
            case 180: t.translate(w, h); t.rotate(Math.PI); break;
            case 270: t.translate(0, w); t.rotate(-Math.PI / 2); break;
            default: break;
        }
        if (flipped) {
            t.translate(w, 0);
            t.scale(-1, 1);
        }
        return t;
    }

    /** The page pixel under a point of the canvas. */
    private java.awt.Point toPage(int x, int y) {
        try {
            java.awt.geom.Point2D p = pageTransform().inverseTransform(new java.awt.geom.Point2D.Double(x - getViewOffsetX(), y - getViewOffsetY()), null);
            return new java.awt.Point((int) Math.round(p.getX()), (int) Math.round(p.getY()));
        } catch (java.awt.geom.NoninvertibleTransformException e) {
            return new java.awt.Point(x, y);
        }
    }

    private java.util.Vector marks = new java.util.Vector();
    private int currentMark = -1;
    private int markPage = 0;

    /** Rectangles (page pixels) marked on the page shown, and on no other, as the search hits; current is drawn stronger. */
    public void setMarks(java.util.Vector rectangles, int current) {
        marks = rectangles == null ? new java.util.Vector() : rectangles;
        currentMark = current;
        markPage = getCurrentPage();
        canvas.repaint();
    }

    private void paintMarks(Graphics g) {
        if (marks.isEmpty() || page == null || markPage != getCurrentPage()) return;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.transform(pageTransform());
        for (int i = 0; i < marks.size(); i++) {
            java.awt.Rectangle r = (java.awt.Rectangle) marks.elementAt(i);
            g2.setColor(i == currentMark ? new Color(255, 128, 0, 120) : new Color(255, 255, 0, 110));
            g2.fillRect(r.x, r.y, r.width, r.height);
        }
        g2.dispose();
    }

    /** Draws the annotations of the page shown, in page pixels scaled as the page. */
    private void paintAnnotations(Graphics g) {
        if (annotationEditor == null || annotations == null || page == null) return;
        if (document != null && !document.isShowAnnotations()) return;
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.transform(pageTransform());
            int n = getCurrentPage();
            app.awt.LongRectangle all = new app.awt.LongRectangle(0, 0, page.getWidth(), page.getHeight());
            annotationEditor.refreshState(1.0, 0, 0, n, page);
            annotationGraphics = g2;
            annotationEditor.paintAnnotations(page, g2, annotations, 1.0, 0, page.getHeight(), true, all, all, 1, false,
                    document, all, new app.awt.DimensionRef(page.getWidth(), page.getHeight()), all, false, false, true,
                    false, 0, 0, n, document, null, false, false, 0, antialias, false);
        } catch (Exception e) {
            valritor.logging.jiLogManager.handleException(document == null ? null : document.getInstanceName(), e);
        } finally {
            annotationGraphics = null;
            annotationEditor.clearDirty();
            g2.dispose();
        }
    }

    private int nextLayer() {
        int n = 0;
        for (int i = 0; i < annotations.size(); i++) n = Math.max(n, ((app.annotate.Annotation) annotations.elementAt(i)).getIndex());
        return n + 1;
    }

    /** The annotation on the page under the point, the topmost first, or null. */
    private app.annotate.Annotation annotationAt(java.awt.Point p) {
        app.annotate.Annotation found = null;
        for (int i = 0; i < annotations.size(); i++) {
            app.annotate.Annotation a = (app.annotate.Annotation) annotations.elementAt(i);
            app.awt.LongRectangle b = a.getBounds();
            if (a.getPage(getCurrentPage()) == getCurrentPage() && a.isVisible() && !a.isDeleted()
                    && new java.awt.Rectangle((int) b.x - 4, (int) b.y - 4, (int) b.width + 8, (int) b.height + 8).contains(p)) {
                found = a;
            }
        }
        return found;
    }

    /** The mouse on the page, and the editing commands given on the view, for the annotations. */
    private class AnnotationCommands extends java.awt.event.MouseAdapter implements java.awt.event.ActionListener {

        public void mousePressed(java.awt.event.MouseEvent e) {
            if (annotations == null || page == null || !inputEnabled) return;
            annotationEditor.markMouseDown(e);
            java.awt.Point p = toPage(e.getX(), e.getY());
            // a press on a button of the selected annotation's tool bar goes to the editor
            if (!annotationEditor.canBurnAnnotation(currentAnnotation, document)) {
                Graphics g = getDrawGraphics();
                try {
                    annotationEditor.handleMousePressed(p.x, p.y, g, document, document);
                } finally {
                    if (g != null) g.dispose();
                }
                return;
            }
            lastDrag = p;
            dragHandle = -1;
            if (newAnnotationType > 0 && document.getBooleanSetting(app.document.DocumentFlags.ANNOTATIONS_ALLOWED)) {
                try {
                    // each new annotation is drawn above the others: its layer is the next index
                    // shapes take the document's line colour; text takes its text colour
                    Color line = newAnnotationType == app.annotate.Annotation.TEXT || newAnnotationType == app.annotate.Annotation.NOTE
                            || newAnnotationType == app.annotate.Annotation.STAMP ? null : document.getColor(app.document.DocumentFlags.DEFAULT_LINE_COLOR);
                    app.annotate.Annotation a = annotationEditor.createAnnotation(page, 0, newAnnotationType, p.x, p.y, line, null, nextLayer(),
                            document, getScale(), "", 0, new ji.font.FontInfo(new Font("SansSerif", Font.PLAIN, 16)), 16, 0,
                            annotations, document, null, null, null, null);
                    if (a != null) {
                        a.setPage(getCurrentPage());
                        annotations.add(a, document);
                        annotationEditor.beginDraw(page, 0, p.x, p.y, a, 0, false, document, document);
                        drawnAnnotation = a;
                        selectAnnotation(a, false, false);
                    }
                } catch (Exception ex) {
                    valritor.logging.jiLogManager.handleException(document.getInstanceName(), ex);
                }
                return;
            }
            if (currentAnnotation != null) {
                int h = annotationEditor.hitTest(p.x, p.y, currentAnnotation);
                if (h >= 0) {
                    if (annotationEditor.canChangeAnnotation(currentAnnotation)) dragHandle = h;
                    // a read-only one keeps its size: a press on a corner only brings up its tool bar
                    else if (h != 999) {
                        currentAnnotation.setToolbarHidden(false);
                        Graphics g = canvas.getGraphics();
                        try {
                            annotationEditor.adjustAnnotation(h, 0, 0, currentAnnotation, rotation, flipped ? 1 : 0, g, page);
                        } finally {
                            if (g != null) g.dispose();
                        }
                    }
                    return;
                }
            }
            app.annotate.Annotation a = annotationAt(p);
            selectAnnotation(a, false, false);
            if (a != null && a.canMove() && annotationEditor.canChangeAnnotation(a)) dragHandle = 999;
        }

        public void mouseDragged(java.awt.event.MouseEvent e) {
            if (annotations == null || page == null || lastDrag == null) return;
            java.awt.Point p = toPage(e.getX(), e.getY());
            if (drawnAnnotation != null) {
                annotationEditor.drawAnnotation(page, p.x, p.y, 0, drawnAnnotation, document, document);
            } else if (currentAnnotation != null && dragHandle == 999) {
                currentAnnotation.shiftBy(p.x - lastDrag.x, p.y - lastDrag.y);
                currentAnnotation.setChanged(true);
                currentAnnotation.setToolbarHidden(true); // laid out where it was: shown again once a handle is dragged
            } else if (currentAnnotation != null && dragHandle >= 0) {
                currentAnnotation.setToolbarHidden(false);
                Graphics g = canvas.getGraphics();
                try {
                    annotationEditor.adjustAnnotation(dragHandle, p.x - lastDrag.x, p.y - lastDrag.y, currentAnnotation, rotation,
                            flipped ? 1 : 0, g, page);
                } finally {
                    if (g != null) g.dispose();
                }
            } else {
                return;
            }
            lastDrag = p;
            canvas.repaint();
        }

        public void mouseMoved(java.awt.event.MouseEvent e) {
            if (annotations == null || page == null || currentAnnotation == null || currentAnnotation.isToolbarHidden()) return;
            java.awt.Point p = toPage(e.getX(), e.getY());
            Graphics g = getDrawGraphics();
            try {
                annotationEditor.handleMouseMoved(p.x, p.y, g, document, document);
            } finally {
                if (g != null) g.dispose();
            }
        }

        public void mouseReleased(java.awt.event.MouseEvent e) {
            annotationEditor.markMouseUp(e);
            if (page != null && !annotationEditor.canBurnAnnotation(currentAnnotation, document)) {
                java.awt.Point p = toPage(e.getX(), e.getY());
                Graphics g = getDrawGraphics();
                try {
                    annotationEditor.handleMouseReleased(canvas, p.x, p.y, g, document, document);
                } finally {
                    if (g != null) g.dispose();
                }
                canvas.repaint();
                return;
            }
            app.annotate.Annotation a = drawnAnnotation;
            drawnAnnotation = null;
            lastDrag = null;
            dragHandle = -1;
            if (a == null) return;
            java.awt.Point p = toPage(e.getX(), e.getY());
            annotationEditor.continueDraw(page, 0, p.x, p.y, a, 0, false, document, document);
            // a text annotation is given its text once its box is drawn
            if (a.getType() == app.annotate.Annotation.TEXT) editText(a, false, 0);
            if (!annotationEditor.finishAnnotation(a, annotations, null)) selectAnnotation(null, false, false);
            else if (document != null) document.confirmChange();
            newAnnotationType = 0;
            canvas.repaint();
        }

        /** The colour chosen in the colour dialog, or null when it is cancelled. */
        private Color chooseColor(Color value, String key) {
            final String[] chosen = new String[1];
            app.graphic.ColorListener l = new app.graphic.ColorListener(key) {
                public void onColorChosen(app.graphic.ColorPicker picker, String color) {
                    if (!picker.isAccepted()) chosen[0] = color;
                }
            };
            app.graphic.ColorPicker picker = new app.graphic.ColorPicker(app.awt.AwtUtil.getParentFrame(ImageView2.this), l,
                    ji.res.MessageResources.getMessage(499, key), ImageView2.this, null, value, false, false, false, false, key);
            picker.setModal(true);
            picker.show();
            return chosen[0] == null ? null : app.util.AppUtil.parseColor(chosen[0]);
        }

        /** The commands of the editor's tool bar on the selected annotation. */
        public void actionPerformed(java.awt.event.ActionEvent e) {
            app.annotate.Annotation a = currentAnnotation;
            String c = e.getActionCommand();
            if (a == null) return;
            String key = document == null ? null : document.getInstanceName();
            if ("anndelete".equals(c)) {
                if (!annotationEditor.canChangeAnnotation(a)) return;
                annotations.remove(a);
                currentAnnotation = null;
                annotationEditor.reset(); // its tool bar's hovered button no longer takes presses
            } else if ("annlinecolor".equals(c) || "anntextcolor".equals(c) || "annfillcolor".equals(c)) {
                Color chosen = chooseColor("annfillcolor".equals(c) ? a.getFillColor() : a.getColor(), key);
                if (chosen == null) return;
                if ("annfillcolor".equals(c)) {
                    a.setFillColor(chosen);
                    a.setFillEnabled(true);
                } else {
                    a.setColor(chosen);
                    // an arrow's head takes its colour too
                    if (a.getType() == app.annotate.Annotation.ARROW) a.setFillColor(chosen);
                }
            } else if ("annlineup".equals(c)) {
                a.setLineWidth(a.getLineWidth() + 1);
            } else if ("annlinedown".equals(c)) {
                a.setLineWidth(Math.max(a.getLineWidth() - 1, 1));
            } else if (c.startsWith("annrotate")) {
                a.setRotation(a.getRotation() + (c.endsWith("l") ? -90 : 90));
            } else if ("annarrowup".equals(c)) {
                a.setArrowSize(a.getArrowSize() + 1);
            } else if ("annarrowdown".equals(c)) {
                a.setArrowSize(a.getArrowSize() - 1);
            } else if ("anntransparent".equals(c)) {
                a.setTransparent(!a.isTransparent());
            } else if ("annstrikethrough".equals(c)) {
                a.setStrikethrough(!a.isStrikethrough());
            } else if (c.startsWith("alignment")) {
                a.setAlign(c.endsWith("left") ? 0 : c.endsWith("centre") ? 1 : 2);
            } else if ("annhyperlink".equals(c)) {
                annotationEditor.showDialog(a, document);
            } else if ("annsecurity".equals(c)) {
                annotationEditor.saveAnnotation(a, null, document, document, key);
                // its password, given at the editor's prompt or set in its dialog, unlocks it
                a.setUnlocked(app.util.AppUtil.isPasswordKnown(a.getSecurityModel().getPassword(), key));
            } else {
                return;
            }
            a.setChanged(true);
            if (document != null) document.confirmChange();
            canvas.repaint();
        }
    }

    private class PageCanvas extends Canvas {
        PageCanvas() {
            setBackground(Color.gray);
        }

        public void update(Graphics g) {
            paint(g);
        }

        public void paint(Graphics g) {
            Dimension size = getSize();
            Image buffer = createImage(Math.max(size.width, 1), Math.max(size.height, 1));
            Graphics bg = buffer == null ? g : buffer.getGraphics();
            bg.setColor(Color.gray);
            bg.fillRect(0, 0, size.width, size.height);
            if (page != null) {
                Dimension d = getDisplaySize();
                int x = Math.max((size.width - d.width) / 2, 0);
                int y = Math.max((size.height - d.height) / 2, 0);
                bg.setColor(Color.white);
                bg.fillRect(x, y, d.width, d.height);
                Graphics pg = bg.create(x, y, d.width, d.height);
                paintPage(pg);
                paintAnnotations(pg);
                paintMarks(pg);
                pg.dispose();
            } else if (message != null) {
                bg.setColor(Color.white);
                bg.setFont(new Font("Dialog", Font.PLAIN, 14));
                FontMetrics fm = bg.getFontMetrics();
                int y = 40;
                String[] lines = message.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    bg.drawString(lines[i], Math.max((size.width - fm.stringWidth(lines[i])) / 2, 10), y);
                    y += fm.getHeight();
                }
            }
            if (buffer != null) {
                bg.dispose();
                g.drawImage(buffer, 0, 0, null);
            }
        }
    }
}
