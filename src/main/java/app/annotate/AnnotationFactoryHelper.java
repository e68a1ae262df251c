package app.annotate;

import app.document.DocumentPanel;

/** The style and label of a new annotation. */
public class AnnotationFactoryHelper {

    /** The style of a new annotation: its type. */
    public static int computeStyle(int type, boolean inherited, boolean filled, Annotation2 defaults, DocumentPanel panel,
            double scale, int layer) {
        return type;
    }

    /** The label of a new annotation: its type name and its number among those of its type. */
    public static String label(int type, int style, AnnotationList list, String documentKey) {
        int n = 1;
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (((Annotation) list.elementAt(i)).getType() == type) {
                    n++;
                }
            }
        }
        return AnnotationUtil.getTypeName(type, documentKey) + " " + n;
    }
}
