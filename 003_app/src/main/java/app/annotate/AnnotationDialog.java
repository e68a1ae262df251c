package app.annotate;

/** The dialog that sets the passwords and permissions of an annotation. */
public class AnnotationDialog {
}
