package app.annotate;

import java.awt.Color;
import java.awt.Rectangle;

import app.awt.LongRectangle;
import app.document.DocumentPanel;

/** Creates annotations: of a style (the style of an annotation is its type), by name, or for a page. */
public class AnnotationFactory {
    private static AnnotationFactory instance = null;

    public static synchronized AnnotationFactory getInstance() {
        if (instance == null) {
            instance = new AnnotationFactory();
        }
        return instance;
    }

    /** An annotation of the style, with its label and line colour. */
    public Annotation create(String label, Color color, int style, DocumentPanel panel) {
        Annotation a = new Annotation(style);
        a.setLabel(label);
        if (color != null) {
            a.setColor(color);
        }
        return a;
    }

    /** A rectangle at the bounds given, with its fill and line colours. */
    public Annotation createRect(Color fill, Color line, int style, DocumentPanel panel, Rectangle bounds) {
        Annotation a = create(null, line, style, panel);
        a.setBox(new LongRectangle(bounds));
        a.setFillColor(fill);
        return a;
    }

    /** A note of a document's own (such as a PDF's) at the bounds, holding its text. */
    public Annotation createAnnotation(int type, DocumentPanel panel, Rectangle bounds, boolean selected, String text, int style) {
        Annotation a = new Annotation(type > 0 ? type : Annotation.NOTE);
        a.setBox(new LongRectangle(bounds));
        a.setStartPoint(bounds.x, bounds.y);
        a.setText(text);
        a.setSelected(selected);
        return a;
    }

    /** An annotation with no type yet, filled in by its data. */
    public Annotation create(DocumentPanel panel) {
        return new Annotation(0);
    }

    /** An annotation of the type named, under that name. */
    public Annotation createNamed(String typeName, DocumentPanel panel) {
        Annotation a = new Annotation(Annotation.typeOf(typeName));
        a.setName(typeName);
        return a;
    }

    /** The ANNOTINFO entry of a page, or of the whole document for page -1. */
    public Annotation createForPage(int page, DocumentPanel panel) {
        Annotation a = new Annotation(Annotation.ANNOTINFO);
        a.setName(page == -1 ? "ANNOTINFO" : "ANNOTINFO" + page);
        if (page != -1) {
            a.setPage(page);
        }
        return a;
    }
}
