package app.awt;

/**
 * A row view that shows its rows as a tree.
 */
public interface TreeView extends RowView
{
}
