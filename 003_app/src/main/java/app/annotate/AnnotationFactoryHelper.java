package app.annotate;

/** Style and label rules for new annotations. */
public class AnnotationFactoryHelper {
}
