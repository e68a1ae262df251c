package app.annotate;

/** A helper that works on annotations in the background. */
public class AnnotationHelper {
}
