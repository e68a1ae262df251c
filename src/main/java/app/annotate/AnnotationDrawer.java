/*
 * Paints text boxes, stamps, notes and labels onto a graphics context, and applies handle drags to
 * a text box's rectangle. draw fills and frames the box, breaks the text into lines with wrap, and
 * places each line by the annotation's alignment. A synchronized counter tracks draw calls in
 * progress for isRendering, and the enabled flag, cleared by dispose, makes later draw calls
 * return at once.
 */
package app.annotate;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

import app.awt.LongRectangle;
import app.awt.PolygonExt;
import app.document.DocumentPanel;
import app.graphic.GraphicsContext;
import app.image.ImageView2;
import app.image.PageImage;
import app.net.AttachmentLoader;
import ji.v1event.ActivationListener;

/**
 * Draws the annotations that hold text (text boxes and stamps) and notes, and moves and sizes
 * text boxes. Text is wrapped to the box, in the annotation's font and colour.
 */
public class AnnotationDrawer {
    private final String documentKey;
    private final ImageView2 view;
    private boolean enabled = true;
    /**
     * Counts draw calls currently running; it goes up on entry and comes back down in a finally
     * block even when drawing throws.
     */
    private int rendering = 0;

    public AnnotationDrawer(String documentKey, String user, boolean flag, ImageView2 view, boolean mailMode) {
        this.documentKey = documentKey;
        this.view = view;
    }

    /** Draws a text box or stamp: its fill, its border when it has one or is selected, and its text. */
    public void draw(PageImage page, GraphicsContext gc, Annotation a, DocumentPanel document, ActivationListener listener,
            AttachmentLoader loader, int pageNumber, AnnotationEditor editor, String key, LongRectangle anchor,
            boolean editMode, int anchorX, double zoom, double rotation, int selectedIndex, long lastTime,
            int renderOption, boolean autoAdjust, boolean state, boolean busy, boolean annotating, boolean allowEdit,
            double zoom2, boolean secondary, int viewRotation, boolean editable) {
        if (!enabled || !gc.canDraw()) {
            return;
        }
        synchronized (this) {
            rendering++;
        }
        try {
            LongRectangle r = a.getRectangle();
            // A box at most 1 by 1 is treated as unsized, so the annotation gets its default size
            // before anything is painted.
            if (r.width <= 1 && r.height <= 1) {
                a.applyDefaultSize();
                r = a.getRectangle();
            }
            if (a.isFilled() && a.getFillColor() != null) {
                gc.setColor(a.getFillColor());
                gc.fillRect((int) r.x, (int) r.y, (int) r.width, (int) r.height);
            }
            if (a.isSelected() || a.isEditing()) {
                gc.setColor(Color.gray);
                gc.drawRect((int) r.x, (int) r.y, (int) r.width, (int) r.height);
            }
            Graphics g = gc.getGraphics();
            Font font = a.getFont();
            g.setFont(font);
            g.setColor(a.getTextColor() == null ? Color.black : a.getTextColor());
            FontMetrics fm = g.getFontMetrics();
            // Text wraps 2 pixels inside each side, and the width never drops below 10, so a
            // narrow box still gets a usable wrap width.
            Vector lines = wrap(a.getText(), fm, (int) Math.max(r.width - 4, 10));
            int y = (int) r.y + 2 + fm.getAscent();
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.elementAt(i);
                int x = (int) r.x + 2;
                // Align 1 centres and 2 right-aligns; any other value keeps the 2-pixel left
                // margin. For a box at x 100 and width 200 with an 80-pixel line, centre gives x
                // 160 and right gives x 218.
                if (a.getAlign() == 1) {
                    x = (int) (r.x + (r.width - fm.stringWidth(line)) / 2);
                } else if (a.getAlign() == 2) {
                    x = (int) (r.x + r.width - 2 - fm.stringWidth(line));
                }
                g.drawString(line, x, y);
                if (a.isUnderline()) {
                    g.drawLine(x, y + 1, x + fm.stringWidth(line), y + 1);
                }
                if (a.isStrikethrough()) {
                    // The strike line sits a third of the ascent above the baseline; the underline
                    // is 1 pixel below it.
                    g.drawLine(x, y - fm.getAscent() / 3, x + fm.stringWidth(line), y - fm.getAscent() / 3);
                }
                y += fm.getHeight();
            }
            if (a.isEditing() && a.isSelected()) {
                // the caret, after the text
                g.drawLine((int) r.x + 2, y - fm.getHeight() + 2, (int) r.x + 2, y - fm.getAscent());
            }
        } finally {
            synchronized (this) {
                rendering--;
            }
        }
    }

    /** The lines of a text broken at line breaks and wrapped to the width. */
    static Vector wrap(String text, FontMetrics fm, int width) {
        // Null or empty text gives no lines at all.
        Vector lines = new Vector();
        if (text == null) {
            return lines;
        }
        // A line break adds an empty line only when it comes at the start or right after another
        // break, so "a\n\nb" yields "a", "", "b" and a trailing break adds nothing.
        boolean afterBreak = true;
        for (StringTokenizer paras = new StringTokenizer(text, "\n", true); paras.hasMoreTokens();) {
            String para = paras.nextToken();
            if (para.equals("\n")) {
                if (afterBreak) {
                    lines.addElement("");
                }
                afterBreak = true;
                continue;
            }
            afterBreak = false;
            StringBuffer line = new StringBuffer();
            // Spaces come back as tokens, so words keep their spacing and a line breaks before any
            // token that would push it past the width. A word wider than the width still goes on a
            // line by itself, because the check needs the line to be non-empty. Each finished line
            // is trimmed.
            for (StringTokenizer words = new StringTokenizer(para, " ", true); words.hasMoreTokens();) {
                String w = words.nextToken();
                if (line.length() > 0 && fm.stringWidth(line + w) > width) {
                    lines.addElement(line.toString().trim());
                    line.setLength(0);
                }
                line.append(w);
            }
            lines.addElement(line.toString().trim());
        }
        return lines;
    }

    /** Draws a note: a small yellow sheet with a folded corner. */
    public void render(GraphicsContext gc, Annotation a, double zoom, PageImage page, DocumentPanel document,
            AnnotationEditor editor, LongRectangle anchor, PolygonExt shape, int buffer, boolean editMode, int rotation) {
        LongRectangle r = a.getRectangle();
        // The sheet is at least 8 by 8 pixels whatever the rectangle says.
        int x = (int) r.x, y = (int) r.y, w = (int) Math.max(r.width, 8), h = (int) Math.max(r.height, 8);
        gc.setColor(new Color(255, 255, 160));
        gc.fillRect(x, y, w, h);
        gc.setColor(a.isSelected() ? Color.blue : Color.darkGray);
        gc.drawRect(x, y, w, h);
        // The fold runs from two thirds of the way along the top edge to a third of the way down
        // the right edge. The three ruled lines below fall at quarter heights, so for h 24 they
        // sit at y+6, y+12 and y+18.
        gc.drawLine(x + w - w / 3, y, x + w, y + h / 3);
        for (int i = 1; i < 4; i++) {
            gc.drawLine(x + 3, y + i * h / 4, x + w - 4, y + i * h / 4);
        }
    }

    /** Draws the label of an annotation in its shape. */
    public void drawLabel(PolygonExt shape, GraphicsContext gc, String text, int style, boolean enhanced,
            LongRectangle anchor, AnnotationEditor editor, Annotation a) {
        if (shape == null || text == null) {
            return;
        }
        java.awt.Rectangle b = shape.getBounds();
        Graphics g = gc.getGraphics();
        g.setColor(Color.black);
        // The label starts 2 pixels in from the left of the shape's bounds, with its baseline one
        // ascent below the top.
        g.drawString(text, b.x + 2, b.y + g.getFontMetrics().getAscent());
    }

    /**
     * Moves a text box (the whole-shape handle, -1 or 999) or moves one of its corners (0 top
     * left, 1 top right, 2 bottom right, 3 bottom left) by dx, dy, within the page w by h.
     */
    public void transform(Annotation a, int handle, int dx, int dy, int rotation, int mirror, int w, int h) {
        // The change is made on a copy, so the annotation is untouched unless the result is
        // accepted below.
        LongRectangle r = new LongRectangle(a.getRectangle());
        switch (handle) {
            // Each corner handle moves its own corner and keeps the opposite one fixed: handle 0
            // with dx 10 and dy 5 turns (0, 0, 100, 50) into (10, 5, 90, 45).
            case 0: r.x += dx; r.y += dy; r.width -= dx; r.height -= dy; break;
            case 1: r.y += dy; r.width += dx; r.height -= dy; break;
            case 2: r.width += dx; r.height += dy; break;
            case 3: r.x += dx; r.width -= dx; r.height += dy; break;
            // Any handle value other than 0 to 3 moves the whole box, clamped inside the page. For
            // x 950, width 100, page width 1000 and dx 20, x becomes min(970, 900) = 900.
            default:
                r.x = Math.max(0, Math.min(r.x + dx, w - r.width));
                r.y = Math.max(0, Math.min(r.y + dy, h - r.height));
        }
        // A drag that would shrink the box to 1 pixel or less, or flip it, is ignored, and the box
        // and start point stay as they were.
        if (r.width > 1 && r.height > 1) {
            a.setBox(r);
            a.setStartPoint(r.x, r.y);
        }
    }

    /**
     * True while at least one draw call has not yet finished.
     */
    public synchronized boolean isRendering(boolean cleanup) {
        return rendering > 0;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public void reset() {
        // Sets the in-progress count back to zero without waiting for running draws.
        rendering = 0;
    }

    public void dispose() {
        // Only draw checks this flag; render and drawLabel still paint after dispose.
        enabled = false;
    }
}
