package app.annotate;

/** The security handler of annotations, loaded for a document. */
public class AnchorState {
}
