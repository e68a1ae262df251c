/*
 * Builds a table model from a tbl element. tblPr becomes the root TableProperties and names the
 * table style, tblGrid gives one PointLength per column, and each tr becomes a TableRow. The style
 * is passed to every row; its table-level points are then merged into the root before mirrorStyles
 * runs. applyTableDefaults is a separate pass that fills cell margins still marked -1 from the
 * table's cell margins.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.CellItem;
import com.renririx.ooxml.flowmodel.FlowGroup;
import com.renririx.ooxml.flowmodel.TableLayout;
import com.renririx.xml.XmlElement;

public class TableBlock extends TableLayout {

    public TableBlock() {
        super();
    }

    /**
     * Construct a table using the specified root xml element and context
     *
     * @param rootelement XML element
     * @param ctx         document context
     */

    public TableBlock(XmlElement rootelement, DocumentContext ctx) {
        super();
        TableStyle tstyle = null;
        XmlElement tblelement = rootelement.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tblPr");
        if (tblelement != null) {
            root = new TableProperties(tblelement, ctx);
            String styleid = ((TableProperties) root).getStyleName();
            // If the lookup yields null, the rows are built without a style and no style points
            // are merged.
            if (styleid != null) {
                tstyle = ctx.getMainDocumentPart().getTableStyle(styleid);
            }
        }

        XmlElement gridelement = rootelement.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tblGrid");

        if (gridelement != null) {
            XmlElement[] rows = gridelement.getChildren("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "gridCol");
            for (int i = 0; i < rows.length; i++) {
                PointLength length = new PointLength(rows[i], ctx);
                this.columns.add(length);
            }
        }

        XmlElement[] rows = rootelement.getChildren("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tr");
        for (int i = 0; i < rows.length; i++) {
            // Each row gets its index, the table and the index of the last row: for three rows,
            // indices 0, 1 and 2, each with 2.
            TableRow trow = new TableRow(i, rows[i], ctx, tstyle, this, rows.length - 1);
            this.rows.add(trow);
        }

        // tstyle can only be non-null when tblPr exists, so root has been assigned above by this
        // point.
        if ((tstyle != null) && (tstyle.getDefinition() != null) && (tstyle.getDefinition().getTableProperties() != null)) {
            root.getPoints().mergeAll(tstyle.getDefinition().getTableProperties().getPoints(), false);
        }
        mirrorStyles();
    }

    public void applyTableDefaults() {
        for (int i = 0; i < rows.size(); i++) {
            FlowGroup group = (FlowGroup) rows.get(i);
            for (int k = 0; k < group.getChildren().size(); k++) {
                CellItem item = (CellItem) group.getChildren().get(k);

                // A value of -1 is read here as unset. The pairing of height with bottom, width
                // with top, top with left and left with right matches how CellProperties stores
                // the tcMar sides.
                if (item.getCell().getHeight() == -1) {
                    item.getCell().setHeight(((TableProperties) getRoot()).getCellMarginBottom());
                }

                if (item.getCell().getWidth() == -1) {
                    item.getCell().setWidth(((TableProperties) getRoot()).getCellMarginTop());
                }

                if (item.getCell().getTop() == -1) {
                    item.getCell().setTop(((TableProperties) getRoot()).getCellMarginLeft());
                }

                if (item.getCell().getLeft() == -1) {
                    item.getCell().setLeft(((TableProperties) getRoot()).getCellMarginRight());
                }
            }
        }
    }
}
