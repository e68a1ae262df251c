package app.annotate;

/** Rules on annotations: type names, properties, permissions, burn and redaction. */
public class AnnotationUtil {
}
