package app.annotate;

/** The edit in progress when an annotation is discarded. */
public class EditContext {
}
