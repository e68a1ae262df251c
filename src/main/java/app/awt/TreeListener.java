package app.awt;

/**
 * Told of the selection, double click, expansion and collapse of the items of a tree.
 */
public interface TreeListener
{
    void onItemSelected(AnchorState item);

    void onItemDoubleClicked(AnchorState item);

    void onItemExpanding(AnchorState item);

    void onItemExpanded(AnchorState item);

    void onItemCollapsing(AnchorState item);

    void onItemCollapsed(AnchorState item);
}
