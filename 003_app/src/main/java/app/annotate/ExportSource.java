package app.annotate;

/** Data exported with the annotations, opened as a stream. */
public interface ExportSource {
}
