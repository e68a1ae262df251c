package app.awt;

/** The view of a node tree, told when a node loses a child. */
public interface NodeView {
    void notifyRemoved(app.document.Node parent, app.document.Node child);
}
