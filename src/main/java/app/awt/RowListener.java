package app.awt;

/**
 * Told of clicks on the rows of a row view and of changes to its rows.
 */
public interface RowListener
{
    void onRowClicked(AnchorState row);

    void onRowDoubleClicked(AnchorState row);

    void onRowsChanged(AnchorState updatedRows);
}
