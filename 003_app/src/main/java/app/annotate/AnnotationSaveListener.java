package app.annotate;

/** The annotation model: where annotations are read from and saved to. */
public interface AnnotationSaveListener {
}
