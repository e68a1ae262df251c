package app.document;

/** A builder of custom tool bar buttons (PanelBuilder adds their entries to a document panel). */
public interface ButtonSpec {
}
