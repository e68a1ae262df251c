package app.annotate;

/** The annotation model that keeps what it read. */
public class CachedAnnotationModel implements AnnotationSaveListener {
}
