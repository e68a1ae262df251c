package app.annotate;

/** Reads annotations from their text form. */
public class AnnotationParser {
}
