/*
 * Lays out the rows of a flow-model table into a TableGrid. The constructor computes column
 * widths, positions the table with CellOrigin and creates one empty band per row; layout() then
 * fills the grid. Each non-multi cell is laid out in its own tall rectangle through CellLayouter
 * and recorded as a TableCell. The column segments it produces are tagged with that cell and given
 * to a SpanMerger, and nested grids are folded into the current row. The next row starts at the
 * lowest cell bottom of the band just filled, and finally the merged spans, bounds and
 * completeness flag are stored.
 */
package com.renririx.ooxml.layoutengine.table;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.BoundsPair;
import com.renririx.ooxml.flowmodel.CellItem;
import com.renririx.ooxml.flowmodel.ElementStyle2;
import com.renririx.ooxml.flowmodel.FlowGroup;
import com.renririx.ooxml.flowmodel.Line;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.ParagraphStyle;
import com.renririx.ooxml.layoutengine.ColumnLayout;
import com.renririx.ooxml.layoutengine.LayoutBox;
import com.renririx.ooxml.layoutengine.LayoutElement;
import com.renririx.ooxml.layoutengine.PageLayout;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class TableLayout {
    protected ConversionContext context;
    /**
     * The flow-model table being laid out; its simple name equals this class's, so the type must
     * be fully qualified.
     */
    protected com.renririx.ooxml.flowmodel.TableLayout table = null;
    /**
     * Filled by layout() and returned as the same instance.
     */
    protected TableGrid result = new TableGrid();
    protected BoundsPair region;

    /**
     * Row position handed to CellOrigin for placing the table's top.
     */
    protected float baseY;
    protected float pageHeight;

    /**
     * Offsets from CellOrigin: tableLeft is the base for every cell's x, and tableTop is the y of
     * the first row.
     */
    protected float tableTop;
    protected float tableLeft;

    public TableLayout(com.renririx.ooxml.flowmodel.TableLayout table, float baseY,
                       BoundsPair region, float pageHeight, ConversionContext context) {
        this.table = table;
        this.baseY = baseY;
        this.region = region;
        this.pageHeight = pageHeight;

        // Must run before CellOrigin, which reads the table's total width for alignment.
        table.computeWidths();
        CellOrigin origin = new CellOrigin(table, baseY, region);
        tableLeft = origin.getXOffset();
        tableTop = origin.getYOffset();

        // One band per row is created up front, so bands.get(rowIndex) in layout() and rowBottom()
        // stays in range while the row count is unchanged.
        for (int i = 0; i < table.getRows().size(); i++) {
            result.bands.add(new ArrayList<TableCell>());
        }
        this.context = context;
    }

    public TableGrid layout() {
        SpanMerger merger = new SpanMerger();
        float y = tableTop;

        for (int rowIndex = 0; rowIndex < table.getRows().size(); rowIndex++) {
            FlowGroup row = (FlowGroup) table.getRows().get(rowIndex);
            // Height floor read from the row's root properties; 0 when the row has none.
            float minBottom = 0;

            if (row.getRoot() != null) {
                minBottom = row.getRoot().getWidth();
            }

            for (int k = 0; k < row.getChildren().size(); k++) {
                CellItem cellItem = (CellItem) row.getChildren().get(k);
                // Runs before the cell is laid out, so lines without a border colour receive one
                // first.
                applyCellBorders(cellItem);

                ParagraphStyle cell = cellItem.getCell();
                // Table-level points are merged into each cell's own entries before layout.
                cell.getEntries().mergeAll(table.getRoot().getPoints(), false);

                // Cells of the multi kind are skipped entirely: they produce no TableCell and do
                // not affect the row bottom.
                if (cell.getGroup() != ParagraphStyle.KIND_MULTI) {
                    Rectangle2D.Float rect = cellRect(cell, y);
                    PageLayout cellLayout = new CellLayouter(cellItem, rect, pageHeight, context).layoutCell();

                    // The page layout's width is taken as the cell's bottom and raised to the row
                    // floor; for example, 30 becomes 40 when the row requires 40.
                    float bottom = cellLayout.getWidth();

                    if (bottom < minBottom) {
                        bottom = minBottom;
                    }

                    // The cell's align value selects the band. Cells with values below 0, or at or
                    // beyond the band count, are laid out but not stored, so they do not affect
                    // rowBottom.
                    int columnIndex = cell.getAlign();
                    TableCell tableCell = new TableCell(cell, y, bottom, (float) rect.getX(), (float) rect.getWidth(), columnIndex);

                    if (-1 < columnIndex && columnIndex < result.bands.size()) {
                        ((ArrayList<TableCell>) result.bands.get(columnIndex)).add(tableCell);
                    }

                    ArrayList items = cellLayout.getLines();

                    for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                        LayoutElement element = (LayoutElement) items.get(itemIndex);

                        // Kind 1 elements are column layouts whose segments are tagged with the
                        // TableCell before merging; kind 2 elements are nested grids; other kinds
                        // are ignored.
                        if (element.getKind() == 1) {
                            ArrayList boxes = ((ColumnLayout) element).getSegments();

                            for (int boxIndex = 0; boxIndex < boxes.size(); boxIndex++) {
                                ((LayoutBox) boxes.get(boxIndex)).setPayload(tableCell);
                            }
                            merger.addBoxes(boxes);
                        } else if (element.getKind() == 2) {
                            TableGrid nested = (TableGrid) element;
                            ArrayList nestedRows = nested.getRows();

                            // Drains the nested grid's rows into the merger from the front,
                            // preserving their order.
                            while (0 < nestedRows.size()) {
                                merger.addBoxes(((BoxSpan) nested.getRows().get(0)).getBoxes());
                                nestedRows.remove(0);
                            }

                            // Every band of the nested grid is appended to the current row's band,
                            // so nested cells count toward this row's bottom.
                            for (int n = 0; n < nested.bands.size(); n++) {
                                ArrayList band = (ArrayList) nested.bands.get(n);
                                ((ArrayList) result.bands.get(rowIndex)).addAll(band);
                            }
                        }
                    }
                }
            }
            // rowBottom() returns -1 for an empty band; the next row then starts at the current y.
            float rowEnd = rowBottom(rowIndex);
            if (rowEnd != -1) {
                y = rowEnd;
            }
            // Recorded after y advances, so each entry is the bottom of its row.
            result.bandPositions.add(new Float(y));

            // Cells still without an end position receive the row bottom.
            for (int n = 0; n < ((ArrayList) result.bands.get(rowIndex)).size(); n++) {
                TableCell tableCell = (TableCell) ((ArrayList) result.bands.get(rowIndex)).get(n);

                if (tableCell.getEndPos() == -1) {
                    tableCell.setEndPos(y);
                }
            }
        }

        // Overlap merging runs once, after all rows, over the boxes gathered from every row and
        // nested grid.
        result.rows = merger.mergeOverlapping();
        // Height spans from the table top to the last row bottom; for example, top 100 and final y
        // 340 give 240.
        result.bounds = new Rectangle2D.Float(tableLeft, tableTop, table.getTotalWidth(), y - tableTop);
        result.complete = table.getRoot().isEnabled();
        return result;
    }

    /**
     * The fixed height sets effectively no vertical limit on the cell rectangle. For wrapped
     * tables x is mirrored across the start box width: width 500, x 100 and cell width 50 give
     * 350.
     */
    private Rectangle2D.Float cellRect(ParagraphStyle cell, float y) {
        float height = 65535f;
        float x = tableLeft + cell.getGap();
        float width = cell.getMargin();

        if (table.getRoot().isWrapped()) {
            x = region.getStartBox().width - x - width;
        }

        return new Rectangle2D.Float(x, y, width, height);
    }

    /**
     * Returns the largest start position plus offset among the band's cells.
     */
    private float rowBottom(int rowIndex) {
        float rowEnd = -1;

        for (int i = 0; i < ((ArrayList) result.bands.get(rowIndex)).size(); i++) {
            TableCell tableCell = (TableCell) ((ArrayList) result.bands.get(rowIndex)).get(i);

            if (tableCell.getStartPos() + tableCell.getOffset() > rowEnd) {
                rowEnd = tableCell.getStartPos() + tableCell.getOffset();
            }
        }
        return rowEnd;
    }

    /**
     * Picks one colour per cell and assigns it to every line format in the cell's paragraph blocks
     * that has no border colour yet. Lines with their own colour, null formats and non-paragraph
     * blocks are left alone, and a null cell style returns without changes.
     */
    private void applyCellBorders(CellItem cellItem) {
        ParagraphStyle cell = cellItem.getCell();

        if (cell == null) {
            return;
        }
        Color color = new Color(0, 0, 0);
        String name = cell.getName();

        if (name != null) {
            // "000000" switches to white; "auto" is rewritten on the cell to "D9D9D9" and keeps
            // black; any other or null name keeps black.
            if (name.equals("000000")) {
                color = new Color(255, 255, 255);
            } else if (name.equals("auto")) {
                cell.setName("D9D9D9");
                color = new Color(0, 0, 0);
            }
        }

        for (int blockIndex = 0; blockIndex < cellItem.getItems().size(); blockIndex++) {
            BlockContent block = (BlockContent) cellItem.getItems().get(blockIndex);

            if (block.getType() == 1) {
                Paragraph paragraph = (Paragraph) block.getContent();

                for (int lineIndex = 0; lineIndex < paragraph.getLines().size(); lineIndex++) {
                    ElementStyle2 style = ((Line) paragraph.getLines().get(lineIndex)).getFormat();

                    if ((style != null) && (style.getBorderColor() == null)) {
                        style.setBorderColor(color);
                    }
                }
            }
        }
    }
}
