/*
 * Declares a scrollable view of rows that callers fill and empty row by row, ask for a row's
 * bounds, scroll to a row, and observe through row listeners. Layout can be suspended and resumed
 * around a batch of changes.
 */
package app.awt;

import java.awt.Rectangle;

import app.io.DataSource;

/**
 * A scrollable view of rows of items (the document tree).
 */
public interface RowView extends ScrollContent
{
    void addRow(AnchorState row);

    void addRow(AnchorState row, AnchorState followRow);

    void removeRow(AnchorState row);

    void clear();

    void dispose();

    int getRows();

    Rectangle getRowBounds(int row);

    void makeVisible(int row);

    void onRowClicked(AnchorState row);

    void addRowListener(RowListener listener);

    void setToggleClickCount(int count);

    void setDataSource(DataSource dataSource);

    void suspendLayout();

    void resumeLayout();

    void repaint();
}
