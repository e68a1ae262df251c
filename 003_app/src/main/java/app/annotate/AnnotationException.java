package app.annotate;

/** An error in an annotation that is passed on to the caller. */
public class AnnotationException extends Exception {
}
