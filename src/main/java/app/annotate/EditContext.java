package app.annotate;

/** The edit in progress when an unfinished annotation is discarded. */
public class EditContext {
}
