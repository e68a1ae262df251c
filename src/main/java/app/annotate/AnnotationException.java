package app.annotate;

/** An error while painting annotations that is passed on to the caller rather than logged. */
public class AnnotationException extends Exception {
}
