package app.util;

/** Posts annotation data to the annotation save URL and reads the reply. */
public class AnnotationHttpConnection {
}
