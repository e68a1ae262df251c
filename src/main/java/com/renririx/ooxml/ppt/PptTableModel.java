/*
 * Converts a grouped drawing container holding a table into a TableLayout for the flow model. The
 * constructor does all the work in order: it takes the frame bounds and any row heights stored in
 * property 928, files child shapes by position as cell rectangles or horizontal and vertical grid
 * lines, and derives column widths, row heights and a row-by-column grid of cells. computeSpans
 * then records horizontal and vertical spans on that grid and adds placeholders for covered cells,
 * and buildTable turns the grid into rows of CellItems with borders, paragraphs and fill colour.
 * getTable returns the result, and isTable tests whether a container should be handled here at
 * all.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.color.ColorUtil;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.*;
import com.renririx.ooxml.filters.office2003.common.ShapeAttributeUtil;
import com.renririx.ooxml.filters.office2003.ppt.PptShapeTypes;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.CellItem;
import com.renririx.ooxml.flowmodel.CellStyle;
import com.renririx.ooxml.flowmodel.FlowGroup;
import com.renririx.ooxml.flowmodel.FlowProperties;
import com.renririx.ooxml.flowmodel.Measure;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.ParagraphStyle;
import com.renririx.ooxml.flowmodel.TableLayout;
import com.renririx.ooxml.flowmodel.TextStyle;
import com.renririx.util.ByteUtils;
import com.renririx.util.datatypes.IntKeyMap;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;

//this class takes 2003 office drawing data and converts it to the OOXML flow model

public class PptTableModel extends PptNode {
    /**
     * Passed to ShapeProperties and TextShape so that border colours, fill colours and cell text
     * resolve against the presentation.
     */
    PresentationContext context;
    ArrayList columns = new ArrayList(); //one Measure per table column
    /**
     * Row heights in the same units as the cell rectangles; entries read from property 928 come
     * first, and heights derived from cell rectangles are appended for the remaining rows, so an
     * index here is a row index in cells.
     */
    private ArrayList rowHeights = new ArrayList();
    /**
     * Grid indexed [row][column]; a null slot means no shape starts there, for example a position
     * covered by a horizontally spanning cell.
     */
    private TextStyleBase[][] cells;
    /**
     * Stays null until buildTable completes, so getTable returns null when the grid has no rows.
     */
    TableLayout table;
    /**
     * Maps each distinct cell left offset to the smallest width seen for a cell at that offset;
     * its key order gives the column indexes.
     */
    IntKeyMap columnWidths = new IntKeyMap();
    /**
     * Vertical grid lines keyed first by top offset, then by left offset; collectBorders scans
     * them to find a cell's left and right borders.
     */
    IntKeyMap verticalLines = new IntKeyMap();
    /**
     * Horizontal grid lines keyed first by top offset (which equals their bottom), then by left
     * offset.
     */
    IntKeyMap horizontalLines = new IntKeyMap();


    public PptTableModel(IndexedShapeContainer c, PresentationContext context) {
        super(2);
        this.context = context;
        // Frame bounds and row-height data are read from the first property list of the container;
        // the cell and line shapes are read later from all of them.
        PropertyListContainer shape = (PropertyListContainer) c.findChildOfClass(PropertyListContainer.class);
        AnchorRecord anchor = (AnchorRecord) shape.findChildOfClass(AnchorRecord.class);
        if(anchor != null) {
            //set table bounds
            float x = anchor.getLeft() * 72 / 576; //master units (576 per inch) to points
            // Example: a top of 1152 master units becomes 1152 * 72 / 576 = 144 points, i.e. two
            // inches.
            float y = anchor.getTop() * 72 / 576;
            float width = (anchor.getRight() - anchor.getLeft()) * 72 / 576;
            float height = (anchor.getBottom() - anchor.getTop()) * 72 / 576;
            setBounds(new Rectangle2D.Float(x, y, width, height));
        }

        for (int i = 0; i < shape.findChildrenOfClass(PropertyTable.class).size(); i++) {
            PropertyTable propTable = (PropertyTable) shape.findChildrenOfClass(PropertyTable.class).get(i);
            if (ShapeAttributeUtil.getPropertyValue(928, propTable) != -1) {
                int ind = ShapeAttributeUtil.getPropertyValue(928, propTable);
                int rowHeight;
                byte[] data = (((OffsetEntry) propTable.entriesById.get(new Integer(928)))).data;
                // Data shorter than the six header bytes cannot hold a row count and entry size,
                // so this table is skipped.
                if (data == null || data.length < 0x06) {
                    continue;
                }
                //parse row-height data
                char numRows = ByteUtils.readChar(data, 0x00);
                char secondVal = ByteUtils.readChar(data, 0x02);
                // Entry stride in bytes; each row height is an int read at the start of its entry,
                // so the data may carry more than four bytes per row.
                char rowSize = ByteUtils.readChar(data, 0x04);
                for (int j = 0; j < numRows; j++) {
                    // Example: with rowSize 4, rows 0, 1 and 2 are read at offsets 6, 10 and 14,
                    // so the data must be at least 18 bytes long to yield all three.
                    long offset = 0x06 + ((long) j * rowSize);
                    // Stops at the first entry whose int would run past the end, keeping the
                    // heights read so far, rather than reading outside the array.
                    if (offset + 4 > data.length) {
                        break;
                    }
                    rowHeight = ByteUtils.readInt(data, (int) offset);
                    rowHeights.add(new Integer(rowHeight));
                }
            }
        }

        ArrayList shapes = new ArrayList();
        Hashtable renderables = new Hashtable();
        IntKeyMap rowsByTop = new IntKeyMap();

        //1. group cell rectangles and grid lines by position
        for (int i = 0; i < c.findChildrenOfClass(PropertyListContainer.class).size(); i++) {
            PropertyListContainer item = (PropertyListContainer) c.findChildrenOfClass(PropertyListContainer.class).get(i);
            RectangleRecord rect = (RectangleRecord) item.findChildOfClass(RectangleRecord.class);
            for (int j = 0; j < item.findChildrenOfClass(ShapeRecord.class).size(); j++) {
                ShapeRecord sr = (ShapeRecord) item.findChildrenOfClass(ShapeRecord.class).get(j);
                // Each ShapeRecord of the item is checked by its type name compared without case;
                // only "rect" and "line" shapes take part in the table.
                if (PptShapeTypes.nameOf((int) sr.typeCode).equalsIgnoreCase("rect")) {
                    // Cells sharing a top offset form one row, and within the row they are keyed
                    // by left offset, which later becomes the column.
                    if (!rowsByTop.containsKey(rect.top)) {
                        rowsByTop.put(rect.top, new IntKeyMap());
                    }
                    ((IntKeyMap) rowsByTop.get(rect.top)).put(rect.left, item);
                } else if (PptShapeTypes.nameOf((int) sr.typeCode).equalsIgnoreCase("line")) {
                    // A line with equal top and bottom is horizontal; any other line is filed as
                    // vertical.
                    if (rect.top == rect.bottom) { //horizontal line
                        if (!horizontalLines.containsKey(rect.top)) {
                            horizontalLines.put(rect.top, new IntKeyMap());
                        }
                        ((IntKeyMap) horizontalLines.get(rect.top)).put(rect.left, item);
                    } else {//Vertical line
                        // Vertical lines are also keyed by top, so collectBorders pairs the top
                        // with the line's height to test whether it covers a cell.
                        if (!verticalLines.containsKey(rect.top)) {
                            verticalLines.put(rect.top, new IntKeyMap());
                        }
                        ((IntKeyMap) verticalLines.get(rect.top)).put(rect.left, item);
                    }

                } else {
                    PptShapeTypes.nameOf((int) sr.typeCode);
                }
            }
        }

        //2. keep the smallest width per column
        for (int i = 0; i < rowsByTop.getValues().size(); i++) {
            IntKeyMap row = (IntKeyMap) rowsByTop.getValues().get(i);
            for (int j = 0; j < row.getKeys().size(); j++) {
                int key = ((Integer) row.getKeys().get(j)).intValue();
                PropertyListContainer s = (PropertyListContainer) row.get(key);
                RectangleRecord rect = (RectangleRecord) s.findChildOfClass(RectangleRecord.class);
                int width = (int) rect.bounds.getWidth();

                // Keeping the minimum means merged cells don't widen a column: a 200-wide cell at
                // left 0 in one row and a 100-wide cell at left 0 in another give that column a
                // width of 100.
                if (!columnWidths.containsKey(key)) {
                    columnWidths.put(key, new Integer(width));
                } else {
                    if (width < ((Integer) columnWidths.get(key)).intValue()) {
                        columnWidths.replace(key, new Integer(width));
                    }
                }
                shapes.add(row.get(key));
            }
        }

        //convert columnWidths to index
        int colIndex = 0;
        Hashtable pos = new Hashtable();
        // The position of each left offset in columnWidths' key list becomes its column index,
        // used below to place each cell in the grid.
        for (int j = 0; j < columnWidths.getKeys().size(); j++) {
            int key = ((Integer) columnWidths.getKeys().get(j)).intValue();
            pos.put(new Integer(key), new Integer(colIndex++));
        }

        //derive heights for cell rows missing from the row-height property (smallest cell height in the row)
        for (int j = rowHeights.size(); j < rowsByTop.size(); j++) {
            IntKeyMap row = (IntKeyMap) rowsByTop.getValues().get(j);
            int rowHeight = Integer.MAX_VALUE;
            for (int k = 0; k < row.size(); k++) {
                PropertyListContainer s = (PropertyListContainer) row.getValues().get(k);
                RectangleRecord rect = (RectangleRecord) s.findChildOfClass(RectangleRecord.class);
                rowHeight = Math.min(rowHeight, (int) rect.bounds.getHeight());
            }
            rowHeights.add(new Integer(rowHeight));
        }

        //organize cell shapes into a 2D array for the table
        cells = new TextStyleBase[rowHeights.size()][columnWidths.size()];
        int currentRow = 0;
        for (int j = 0; j < rowsByTop.size(); j++) {
            IntKeyMap row = (IntKeyMap) rowsByTop.getValues().get(j);

            for (int k = 0; k < row.size(); k++) {
                int key = ((Integer) row.getKeys().get(k)).intValue();
                // Converts the cell's left offset to its column index via pos.
                int column = ((Integer) pos.get(new Integer(key))).intValue();
                TextStyleBase info = new TextStyleBase();
                // Only the drawing data is set here; span counts and merge markers are filled in
                // later by computeSpans.
                info.drawingData = (PropertyListContainer) row.get(key); //carry over important rendering/layout data for this cell
                cells[currentRow][column] = info;
            }

            currentRow++;
        }

        //create column items (width of each column)
        for (int i = 0; i < columnWidths.getValues().size(); i++) {
            // Column i takes the i-th entry of columnWidths' value list, scaled from master units
            // to points below.
            int columnWidth = ((Integer) columnWidths.getValues().get(i)).intValue();

            columnWidth = columnWidth * 72 / 576;

            Measure column = new Measure(columnWidth);
            columns.add(column);
        }

        // Must run before buildTable, which reads the span counts and merge markers and relies on
        // the covered-cell placeholders this adds to the grid.
        computeSpans();

        buildTable(this.context); //array should all be filled now
    }

    private void buildTable(PresentationContext context) {
        if (cells == null) return;
        int rows = cells.length;
        if (rows == 0) return;
        int columns = cells[0].length;
        if (rows == 0) return;

        table = new TableLayout();
        FlowProperties fp = new FlowProperties();
        table.setRoot(fp);

        ArrayList rows2 = new ArrayList(); //create family of row groups
        for (int r = 0; r < rows; r++) {
            ArrayList row = new ArrayList();
            for (int c = 0; c < columns; c++) {
                TextStyleBase item = cells[r][c];
                // Null slots produce no CellItem, so a row's children are not one per grid column;
                // cellAt and cellStart recover grid positions by summing spans.
                if (item != null) {
                    CellItem cell = new CellItem();
                    ParagraphStyle cellProps = new ParagraphStyle();
                    // Each cell starts with four thin default borders, so a cell without drawing
                    // data still has one entry per side.
                    cellProps.setEntries(defaultBorders());
                    cell.setCell(cellProps);
                    PropertyListContainer shape = item.drawingData;
                    if (shape == null) {
                        // Only the covered-cell placeholders made by computeSpans are kept; any
                        // other cell without drawing data is dropped from the row.
                        if (item.styleId == TextStyleBase.TWO) {
                            cellProps.setGroup(item.styleId); //mark vertically merged need-to-be-deleted cell
                            row.add(cell);
                        }
                        continue; //handle blank (merged) cell
                    }

                    if (shape != null) //parse drawing data for border properties
                    {
                        // Replaces the default entries with those for the grid lines found around
                        // this cell's rectangle.
                        cellProps.setEntries(collectBorders(shape));
                    }

                    ArrayList elements = collectParagraphs(shape, context); //create (ParagraphStyle, etc) for each paragraph in cell
                    ArrayList content = new ArrayList();
                    for (int i = 0; i < elements.size(); i++) {
                        ((Paragraph) elements.get(i)).getProperties().setLineSpacing(0);
                        // Each paragraph from the cell's text is wrapped as a block item of kind 1
                        // after its line spacing is set to 0.
                        content.add(new BlockContent(1, elements.get(i)));
                    }
                    cell.setItems(content);
                    // The name carries the cell's hex fill colour (null when none is found), kind
                    // carries the horizontal span count, and group carries the vertical merge
                    // marker.
                    cellProps.setName(getCellColor(shape, context));
                    cellProps.setKind(item.shapeId);
                    cellProps.setGroup(item.styleId);
                    row.add(cell);
                }
            }
            FlowGroup f = new FlowGroup();
            CellStyle cs = new CellStyle();
            // Row height is converted from master units to points, like the columns and bounds.
            cs.setHeight(((Integer) rowHeights.get(r)).intValue() * 72 / 576);
            f.setRoot(cs);
            f.setChildren(row);
            rows2.add(f);
        }
        table.setRows(rows2);
        table.setColumns(this.columns);

        for (int r = 0; r < table.getRows().size(); r++) {
            FlowGroup group = (FlowGroup) table.getRows().get(r);
            for (int c = 0; c < group.getChildren().size(); c++) {
                CellItem cell = (CellItem) group.getChildren().get(c);
                // A cell in the middle of a vertical merge has no span of its own yet; it must
                // take the horizontal span of the cell that starts the merge.
                if (cell.getCell().getGroup() == (ParagraphStyle.KIND_MULTI)) {
                    //find the starting cell on a previous row at the same position, counting preceding spans
                    CellItem i = cell;
                    int j = 1;
                    // Climbs one row per pass at the same grid column, e.g. a child at index 1
                    // after a 2-wide cell starts at grid column 2, so rows r-1, r-2, … are probed
                    // at column 2 until a KIND_SINGLE cell is found.
                    while (i.getCell().getGroup() != ParagraphStyle.KIND_SINGLE) {
                        i = cellAt(r - j, cellStart(r, c));
                        j++;
                    }
                    // Copying the span keeps the covered cell as wide as the cell above, so later
                    // grid columns in this row stay aligned.
                    cell.getCell().setKind(i.getCell().getKind()); //kind=span _number of cells_
                }
            }
        }
    }

    /**
     * Returns the child of the row whose first grid column equals column, or null when that column
     * falls inside a span or past the row's end.
     */
    private CellItem cellAt(int row, int column) {
        int c = 0;
        FlowGroup group = (FlowGroup) table.getRows().get(row);
        for (int i = 0; i < group.getChildren().size(); i++) {
            CellItem cell = (CellItem) group.getChildren().get(i);
            if (c == column) {
                return cell;
            }
            int kind = cell.getCell().getKind();
            // A kind of -1 is counted as one column, while any other kind counts as that many
            // columns.
            c += (kind == -1) ? 1 : kind;
        }
        return null;
    }

    private int cellStart(int row, int column) {
        int c = 0;
        FlowGroup group = (FlowGroup) table.getRows().get(row);
        // Sums the widths of the first column children, turning a child index into the grid column
        // where that child starts.
        for (int i = 0; i < column; i++) {
            CellItem cell = (CellItem) group.getChildren().get(i);
            int kind = cell.getCell().getKind();
            c += (kind == -1) ? 1 : kind;
        }
        return c;
    }

    /**
     * Builds one entry per side, each 1 wide with no colour; the font id holds the side code (0
     * left, 1 right, 2 top, 3 bottom) and spacing holds the width.
     */
    private ArrayList defaultBorders() {
        ArrayList r = new ArrayList();
        int border = 1;		//border width
        TextStyle t = new TextStyle();
        t.setSpacing(border);
        t.setFontId(2); //top
        r.add(t);
        TextStyle u = new TextStyle();
        u.setSpacing(border);
        u.setFontId(3); //bottom
        r.add(u);
        TextStyle v = new TextStyle();
        v.setSpacing(border);
        v.setFontId(0); //left
        r.add(v);
        TextStyle w = new TextStyle();
        w.setSpacing(border);
        w.setFontId(1); //right
        r.add(w);
        return r;
    }

    /**
     * Finds for each side a grid line lying on that edge of the cell and spanning its full length,
     * and emits an entry only for sides where one is found.
     */
    private ArrayList collectBorders(PropertyListContainer shape) {
        ArrayList r = new ArrayList();
        RectangleRecord cellrect = (RectangleRecord) shape.findChildOfClass(RectangleRecord.class);
        PropertyTable cellstyle = (PropertyTable) shape.findChildOfClass(PropertyTable.class);
        //parse cell shape for border info and colors
        PropertyListContainer top = null, bottom = null, left = null, right = null; //grid lines bordering the cell
        for (int i = 0; i < horizontalLines.getKeys().size(); i++) {
            int top_ = ((Integer) horizontalLines.getKeys().get(i)).intValue();
            IntKeyMap lines = (IntKeyMap) horizontalLines.get(top_);
            // A horizontal line is a top-border candidate only when its y equals the cell's top
            // exactly.
            if (top_ == cellrect.top) {		//top
                for (int j = 0; j < lines.getKeys().size(); j++) {
                    int left_ = ((Integer) lines.getKeys().get(j)).intValue();
                    PropertyListContainer item = (PropertyListContainer) lines.get(left_);

                    RectangleRecord rect = (RectangleRecord) item.findChildOfClass(RectangleRecord.class);
                    int width = rect.bounds.width;

                    // Example: a cell from left 100 to right 300 is covered by a line at left 0
                    // with width 400, since 0 ≤ 100 and 400 ≥ 300; when several lines cover it,
                    // the last one scanned wins.
                    if ((left_ <= cellrect.left) &&
                            (left_ + width >= cellrect.right)) {
                        top = item;    //top line to bind with
                    }
                }
            }

            if (top_ == cellrect.bottom) {		//bottom
                for (int j = 0; j < lines.getKeys().size(); j++) {
                    int left_ = ((Integer) lines.getKeys().get(j)).intValue();
                    PropertyListContainer item = (PropertyListContainer) lines.get(left_);

                    RectangleRecord rect = (RectangleRecord) item.findChildOfClass(RectangleRecord.class);
                    int width = rect.bounds.width;

                    if ((left_ <= cellrect.left) &&
                            (left_ + width >= cellrect.right)) {
                        bottom = item;    //bottom line to bind with
                    }
                }
            }
        }


        for (int i = 0; i < verticalLines.getKeys().size(); i++) {
            int top_ = ((Integer) verticalLines.getKeys().get(i)).intValue();
            IntKeyMap lines = (IntKeyMap) verticalLines.get(top_);
            for (int j = 0; j < lines.getKeys().size(); j++) {
                int left_ = ((Integer) lines.getKeys().get(j)).intValue();
                PropertyListContainer item = (PropertyListContainer) lines.get(left_);

                RectangleRecord rect = (RectangleRecord) item.findChildOfClass(RectangleRecord.class);
                int height = rect.bounds.height;

                // A vertical line must sit exactly at the cell's left x and reach from at or above
                // its top to at or below its bottom.
                if (left_ == cellrect.left) { 	//left
                    if ((top_ <= cellrect.top) &&
                            (top_ + height >= cellrect.bottom)) {
                        left = item;
                    }
                }

                // The right border is matched the same way against the cell's right x.
                if (left_ == cellrect.right) { 		//right
                    if ((top_ <= cellrect.top) &&
                            (top_ + height >= cellrect.bottom)) {
                        right = item;
                    }
                }
            }
        }

        // Line weight becomes the border width and the stroke colour is stored as hex in the font
        // name, with the side code in the font id as in defaultBorders.
        if (left != null) {
            ShapeProperties shapeProps = new ShapeProperties((PropertyTable) left.findChildOfClass(PropertyTable.class), context);
            float size = shapeProps.getFill().getWeight();
            Color color = shapeProps.getFill().getStrokeColor();
            TextStyle t = new TextStyle();
            t.setSpacing(size);
            String color2 = ColorUtil.toHex(color);
            t.setFontName(color2);
            t.setFontId(0); //left
            r.add(t);
        }
        if (right != null) {
            ShapeProperties shapeProps = new ShapeProperties((PropertyTable) right.findChildOfClass(PropertyTable.class), context);
            float size = shapeProps.getFill().getWeight();
            Color color = shapeProps.getFill().getStrokeColor();
            TextStyle t = new TextStyle();
            t.setSpacing(size);
            String color2 = ColorUtil.toHex(color);
            t.setFontName(color2);
            t.setFontId(1); //right
            r.add(t);
        }
        if (top != null) {
            ShapeProperties shapeProps = new ShapeProperties((PropertyTable) top.findChildOfClass(PropertyTable.class), context);
            float size = shapeProps.getFill().getWeight();
            Color color = shapeProps.getFill().getStrokeColor();
            TextStyle t = new TextStyle();
            t.setSpacing(size);
            String color2 = ColorUtil.toHex(color);
            t.setFontName(color2);
            t.setFontId(2); //top
            r.add(t);
        }
        if (bottom != null) {
            ShapeProperties shapeProps = new ShapeProperties((PropertyTable) bottom.findChildOfClass(PropertyTable.class), context);
            float size = shapeProps.getFill().getWeight();
            Color color = shapeProps.getFill().getStrokeColor();
            TextStyle t = new TextStyle();
            t.setSpacing(size);
            String color2 = ColorUtil.toHex(color);
            t.setFontName(color2);
            t.setFontId(3); //bottom
            r.add(t);
        }

        return r;
    }

    /**
     * Returns the cell's paragraphs laid out by TextShape, or an empty list when the cell has no
     * text container.
     */
    private ArrayList collectParagraphs(PropertyListContainer shape, PresentationContext context) {
        ArrayList r = new ArrayList();
        if (shape.findChildOfClass(BlobContainer.class) != null) {
            BlobContainer blob = (BlobContainer) shape.findChildOfClass(BlobContainer.class);

            TextShape textShape = new TextShape(blob, context);
            r = textShape.buildLayout();
        }
        return r;
    }

    /**
     * Reads the colour from the text frame properties of the cell's first property table and
     * returns it as hex, or null when there is no table or no colour.
     */
    private String getCellColor(PropertyListContainer shape, PresentationContext context) {
        String hexColor = null;
        if (shape.findChildOfClass(PropertyTable.class) != null) {
            PropertyTable f = (PropertyTable) shape.findChildOfClass(PropertyTable.class);
            ShapeProperties shapeProps = new ShapeProperties(f, context);
            Color color = shapeProps.getTextFrame().getColor();
            if (color != null) {
                String color2 = ColorUtil.toHex(color);
                hexColor = color2;
            }
        }
        return hexColor;
    }

    /**
     * Sets each cell's horizontal span (shapeId) and vertical span (textId) by comparing its
     * rectangle with the column widths and row heights, then marks vertical merges in the grid.
     */
    private void computeSpans() {//compute spans needed
        if (cells == null) return;
        int rows = cells.length;
        if (rows == 0) return;
        int columns = cells[0].length;
        if (rows == 0) return;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                TextStyleBase info = cells[row][column];
                if (info != null) {
                    PropertyListContainer shape = info.drawingData;
                    if (shape != null) {

                        //check if shape spans multiple cells, based on shape size vs. column widths / row heights
                        RectangleRecord rect = (RectangleRecord) shape.findChildOfClass(RectangleRecord.class);

                        if (rect != null) {
                            // A cell wider than its own column's minimum width spans further
                            // columns; the count is found by adding up following column widths.
                            if (rect.bounds.getWidth() > ((Integer) columnWidths.getValues().get(column)).intValue()) {
                                info.shapeId = countSpannedCells(column, (int) rect.bounds.getWidth(), columnWidths.getValues());
                            }
                            // The same test downwards: a cell taller than its row spans further
                            // rows, counted against rowHeights.
                            if (rect.bounds.getHeight() > ((Integer) rowHeights.get(row)).intValue()) {
                                info.textId = countSpannedCells(row, (int) rect.bounds.getHeight(), rowHeights);
                            }
                        }
                    }
                }
            }
        }

        //mark cells covered by vertically spanning cells
        for (int column = 0; column < columns; column++) {
            //for each row:
            for (int row = 0; row < rows; row++) {
                TextStyleBase info = cells[row][column];
                if (info != null) {
                    // Only spans of two or more rows start a merge; the starting cell is marked
                    // ONE and the rows it covers are filled below.
                    if (info.textId >= 2) { //merge down
                        info.styleId = TextStyleBase.ONE; //start of a vertical merge
                        //fill the covered rows below
                        for (int b = info.textId - 1; 0 < b; b--) {
                            row++;
                            if (rows > row) {
                                // Only empty slots get a placeholder marked TWO; a slot that
                                // already holds a cell is left as it is.
                                if (cells[row][column] == null) { //placeholder for covered cell
                                    TextStyleBase k = new TextStyleBase();
                                    k.styleId = TextStyleBase.TWO;
                                    cells[row][column] = k;
                                }
                            } else {
                                // A span that runs past the last row stops at the end of the grid.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts how many consecutive entries from firstCell are needed for their summed sizes to
     * reach spannedWidth; works for column widths and row heights alike.
     */
    private static int countSpannedCells(int firstCell, int spannedWidth, ArrayList columnWidths) {
        int count = 1;
        int w = ((Integer) columnWidths.get(firstCell)).intValue();
        // Running off the end of the list throws, and the catch returns the count reached so far;
        // e.g. sizes [100, 100] from index 1 with span 250 give 1, because the failing read comes
        // before the count increases.
        try {
            while (w < spannedWidth) {
                firstCell++;
                w += ((Integer) columnWidths.get(firstCell)).intValue();
                count++;
            }
        } catch (Exception e) {
        }
        return count;
    }


    /**
     * Null when the grid had no rows and buildTable returned early.
     */
    public TableLayout getTable() {
        return table;
    }

    /**
     * Returns true as soon as any property table of any property list in the container has
     * property 927 with flag 1 set, and false otherwise.
     */
    public static boolean isTable(IndexedShapeContainer c) {
        for (int i = 0; i < c.findChildrenOfClass(PropertyListContainer.class).size(); i++) {
            PropertyListContainer shape = (PropertyListContainer) c.findChildrenOfClass(PropertyListContainer.class).get(i);
            for (int l = 0; l < shape.findChildrenOfClass(PropertyTable.class).size(); l++) {
                PropertyTable f = (PropertyTable) shape.findChildrenOfClass(PropertyTable.class).get(l);

                //check for table shape property
                if (ShapeAttributeUtil.getPropertyValue(927, f) != -1) {
                    if (ByteUtils.isFlagSet(ShapeAttributeUtil.getPropertyValue(927, f), 1)) {//flag 1 marks the shape as part of a table
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
