package app.annotate;

import app.document.DocumentPanel;
import app.image.PageImage;

/**
 * The layout of annotations on pages: the line of text the caret of a text annotation is on, and
 * which pages hold annotations changed since they were saved.
 */
public class AnnotationLayout {

    /** The number of lines of text an annotation holds (1 for annotations without text). */
    public static int create(int kind, Annotation annotation, PageImage page, double zoom, boolean autoAdjust) {
        String text = annotation.getText();
        int lines = 1;
        for (int i = 0; text != null && (i = text.indexOf('\n', i) + 1) > 0;) {
            lines++;
        }
        return lines;
    }

    /** The index of the line the caret of a text annotation is on. */
    public static int indexFor(Annotation annotation, PageImage page, double zoom, boolean autoAdjust) {
        String text = annotation.getText();
        int line = 0;
        for (int i = 0; i < annotation.getCaretPosition() && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    /** True when an annotation of the page has changed since it was saved. */
    public static boolean hasPageChanges(int page, String documentKey, DocumentPanel panel, boolean all) {
        AnnotationList list = panel.getAnnotations(page);
        for (int i = 0; list != null && i < list.size(); i++) {
            if (((Annotation) list.elementAt(i)).isModified()) {
                return true;
            }
        }
        return false;
    }

    /** Adds the annotations of the page to the list; false when the page has none to give. */
    public static boolean collectPage(int page, Object documentData, AnnotationList into, String documentKey,
            DocumentPanel panel, boolean all) {
        AnnotationList list = panel.getAnnotations(page);
        if (list == null) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            Annotation a = (Annotation) list.elementAt(i);
            if (a.getPage(page) == page) {
                into.add(a, panel);
            }
        }
        return true;
    }
}
