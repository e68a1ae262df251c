package app.annotate;

/** Draws labels of annotations in the background. */
public class AnnotationDrawer {
}
