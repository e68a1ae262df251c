package app.annotate;

/** Decoders whose pages place annotations by a layout of their own (spreadsheet sheets); nothing more of it is used. */
public interface AnnotationSource {
}
