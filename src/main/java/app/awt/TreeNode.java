package app.awt;

/** A node of the document tree a NodeView shows. */
public interface TreeNode {
}
