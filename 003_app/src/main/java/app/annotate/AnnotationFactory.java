package app.annotate;

/** Creates annotations of each type. */
public class AnnotationFactory {
}
