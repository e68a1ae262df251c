package app.annotate;

/** Lays out annotation text. */
public class AnnotationLayout {
}
