package app.annotate;

/** Held by the annotation editor; nothing more of it is used. */
public class AnnotationGroup {
}
