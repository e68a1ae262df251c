package app.annotate;

/** The annotation model that reads and saves through the document panel. */
public class DefaultAnnotationModel implements AnnotationSaveListener {
}
