package app.util;

/** Marks the configuration objects a document panel keeps for its annotation tools. */
public interface AnnotationMarker {
}
