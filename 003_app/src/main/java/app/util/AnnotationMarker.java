package app.util;

public class AnnotationMarker {
}
