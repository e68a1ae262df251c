package com.renririx.ooxml.dml;

import com.renririx.ooxml.flowmodel.ParagraphStyle;
import com.renririx.ooxml.flowmodel.TableLayout;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.xml.XmlElement;
import java.util.HashMap;

/**
 * Table layout built from a DrawingML tbl: grid columns first, then table properties and style,
 * then rows.
 */
public class Table extends TableLayout {
	private static final String DRAWINGML_NS = "http://schemas.openxmlformats.org/drawingml/2006/main";

	private TableStyle style = null;	
	private HashMap styleMap ;

	public Table() {
	}

	public Table(final XmlElement xmlElement, final PresentationContext context,HashMap spColor) {
		super();

		parseTable(xmlElement, context,spColor);
		mirrorStyles();

	}

	private boolean parseTable(final XmlElement tblElem,
			final PresentationContext context,HashMap spColor) {

		if (tblElem == null) {
			if (context != null)
				context
						.getStream()
						.log(
								1,
								"dml.Table.java parse(XmlElement ,Context) : XmlElement Is null");

			return false;
		}

		XmlElement tblGrd = null;
		// Store the Table Grid containing ColumnWidths
		tblGrd = tblElem.getChild(DRAWINGML_NS, "tblGrid");
		if (tblGrd != null) {

			XmlElement[] tempChildren = tblGrd.getChildren(
					DRAWINGML_NS, "gridCol");
			for (int i = 0; i < tempChildren.length; i++) {
				ColumnWidth columnWidth = new ColumnWidth(tempChildren[i],context);
				super.columns.add(columnWidth);

			}
		}
		// Store Table Properties
		tblGrd = tblElem.getChild(DRAWINGML_NS, "tblPr");
		TableProperties property;
		if (tblGrd != null) {

			this.root = (property = new TableProperties(tblGrd, context));
			String styleId = property.getTableStyleId();
			if(styleId != null){
				style = context.getTheme().getStyle(styleId,context,spColor);
			}
		}

		// get the tr elements
		XmlElement[] tempRows = tblElem.getChildren(
				DRAWINGML_NS, "tr");
		for (int i = 0; i < tempRows.length; i++) {
			// Each row receives its own index and the last row's index, e.g. 4 rows give 3.
			TableRow tblRow = new TableRow(i, tempRows[i], context,this,tempRows.length-1);
			super.rows.add(tblRow );

		}
		return true;
	}

	/**
	 * 	Resolves grid and row spans of the cells, then computes the widths
	 * 	of the base layout.
	 */ 
	@Override
	public void computeWidths(){
		// Not idempotent. Cells are removed from the row lists while gridSpan stays set, so a
		// second call removes more cells.
		int totalSpannedCells;
		// check for the presence of row and grid span values
		for(int row = 0 ; row < getRows().size() ; row++)
		{
			TableRow tableRow = (TableRow) getRows().get(row);
			totalSpannedCells = 0;

			for(int col = 0 ; col < tableRow.getChildren().size() ; col++)
			{

				TableCell tableCell = (TableCell) tableRow.getChildren().get(col);
				TableCellProperties tableCellProperty = (TableCellProperties) tableCell.getCell();

				// gridSpan and rowSpan are -1 when the tc element does not give them.
				if(tableCellProperty.gridSpan > -1)
				{
					if(tableCellProperty.rowSpan > -1)
					{
						// Row spans are marked before this row's extra cells are removed, while
						// col still matches the unmerged rows below.
						mergeSpannedCell(row , totalSpannedCells , col, tableCellProperty);
					}
					tableCellProperty.setTop(tableCellProperty.gridSpan);
					// remove the extra cells. reduce one as the first cell can be rendered
					for(int cellsToRemove = 0; cellsToRemove < tableCellProperty.gridSpan-1; cellsToRemove++)
					{
						tableRow.getChildren().remove(col + 1);
						// Counts the removed cells so that lookups in the rows below add this
						// offset back to col.
						totalSpannedCells ++;
					}
				}
				else if(tableCellProperty.rowSpan > -1)
				{
					mergeSpannedCell(row, totalSpannedCells , col, tableCellProperty);
				}
			}
		}
		// Spans are resolved first, so the base computation sees the trimmed rows.
		super.computeWidths();
	}
	/**
	 * Marks a row-spanned cell as the start of the span and the cells below it
	 * in the following rows as covered by it.
	 *
	 * @param row The starting row from which to merge
	 * @param diff The difference between the indexes of the cells used due to row spanned and grid spanned cells
	 * @param col The current column of the table cell that is being examined
	 * @param tableCellProperty The Table Cell Property under use
	 */
	private void mergeSpannedCell(int row, int diff, int col, TableCellProperties tableCellProperty){
		// Marks the start cell KIND_SINGLE and the rowSpan-1 cells below it KIND_MULTI, e.g.
		// rowSpan 3 marks the next two rows. Those rows must exist and hold a cell at col+diff, or
		// get throws.
		tableCellProperty.setLeft(ParagraphStyle.KIND_SINGLE);

		for(int temp = 1 ; temp < tableCellProperty.rowSpan; temp++)
		{
			TableRow tempRow = (TableRow) getRows().get(row + temp);
			TableCell tempCell = (TableCell) tempRow.getChildren().get(col + diff);
			tempCell.getCell().setLeft(ParagraphStyle.KIND_MULTI);
		}
	}
	public TableStyle getTableStyle(){
		return this.style;
	}
	public HashMap getStyleMap(){
		return this.styleMap;
	}
}
