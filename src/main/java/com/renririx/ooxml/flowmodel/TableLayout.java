package com.renririx.ooxml.flowmodel;

import java.util.ArrayList;

/**
 * TableLayout
 * 
 */
public class TableLayout {
	
	// column widths
	protected ArrayList columns = new ArrayList();
	
	// the table rows
	protected ArrayList rows = new ArrayList();
	
	/**
	 * root must be set before mirrorStyles. It is dereferenced inside the try, so a null only
	 * marks the table failed.
	 */
	protected FlowProperties root = null;
	
	// sum of the column widths, -1 until computed
	protected float totalWidth = -1.0f;
	
	// set once mirrorStyles has run
	protected boolean failed = false;
	
	
	
	/**
	 * getRoot
	 * @return FlowProperties
	 */
	public FlowProperties getRoot() {
		return root;
	}


	/**
	 * setColumns
	 * @param columns
	 */
	public void setColumns(ArrayList columns) {
		this.columns = columns;
	}


	/**
	 * setRoot
	 * @param root
	 */
	public void setRoot(FlowProperties root) {
		this.root = root;
	}


	/**
	 * setRows
	 * @param rows
	 */
	public void setRows(ArrayList rows) {
		this.rows = rows;
	}


	/**
	 * getRows
	 * @return ArrayList
	 */
	public ArrayList getRows() {
		return this.rows;
	}


	/**
	 * getTotalWidth
	 * @return float
	 */
	public float getTotalWidth() {
		
		return this.totalWidth;
	}
	
	
	/**
	 * computeWidths
	 */
	public void computeWidths() {

		
		// -1 marks "not computed". Widths are computed once, so later changes to columns or rows
		// are not picked up.
		if ( this.totalWidth != -1.0f ) {
			return;
		}
		
		// get value list
		int size = columns.size();
		
		this.totalWidth = 0;
		int index = 0;
		
		
		float[]  itemValues = new float[size];
		
		// add values for columns in master column list
		for ( int i = 0; i < columns.size (); i++) {
			// columns must hold Measure objects, or the cast throws.
			itemValues[i] = ((Measure)columns.get (i)).getValue();
			
			// sum of column widths
			this.totalWidth += ((Measure)columns.get (i)).getValue();
		}

		
		
		
		// column offset value from left side of grid: count cell widths
		for ( int i = 0; i < this.rows.size(); i++) {
			
			// marker relative to left border
			float offset = 0.0f;
			
			FlowGroup tableRow = (FlowGroup)this.rows.get(i);
			
			index = 0;
			CellStyle cellStyle = tableRow.getRoot();
			
			// avoid nullpointer for incomplete templates
			if ( cellStyle != null ) {
				// A row may start past column 0 and at a nonzero x offset taken from its root
				// style.
				if ( cellStyle.getStartColumn() != -1) {
					index = cellStyle.getStartColumn();
				}
				
				if ( cellStyle.getOffset () != -1) {
					offset = cellStyle.getOffset();
				}
			}
			
			for ( int j = 0; j < tableRow.getChildren().size (); j++) {
				
				CellItem cellItem = (CellItem)tableRow.getChildren().get(j);

				// offset is the most recent sum of widths
				cellItem.getCell().setGap( offset );
				// and assign cell with absolute start
				cellItem.getCell().setSpan( index );
				
				
				float sumWidth = 0;
				
				// substitute default 1 column width
				int columnSpan = 1;
				
				// The cell's kind is its column span, and -1 means one column.
				if ( cellItem.getCell().getKind () != -1) {
					columnSpan = cellItem.getCell().getKind();
				}
				
				// add column widths for the cell according to col span, moving the column index on
				for ( ; (columnSpan > 0) && (index < itemValues.length); columnSpan--, index++) {
					// The span is clipped at the last column. Example: widths 100, 200, 150 with
					// start index 1 and span 3 sum only 200 + 150 = 350, leaving index at 3.
					sumWidth += itemValues[index];
				}
				
				// span holds the start column, gap the left x and margin the width. Example:
				// widths 100, 200, 150 with cells spanning 1 then 2 give span 0, gap 0, margin
				// 100, then span 1, gap 100, margin 350.
				cellItem.getCell().setMargin( sumWidth );
				
				offset += sumWidth;
				
			}
			
			
		}
		
		
		// alignment computation
		int rowDisplacement = 0;
		
		for ( int i = 0; i < this.rows.size(); i++) {

			FlowGroup tableRow = (FlowGroup)this.rows.get(i);
			
			
			for ( int j = 0; j < tableRow.getChildren().size (); j++) {
				
				CellItem cellItem = (CellItem)tableRow.getChildren().get(j);
				
				// Cells with a group store as align the last row of their vertical run; cells
				// without one store their own row index.
				if ( cellItem.getCell().getGroup() != ParagraphStyle.UNSET) {
				
					// find the relevant vertical range: store as vertical alignment
					rowDisplacement = findSplit( i, cellItem.getCell().getSpan());
					
					cellItem.getCell().setAlign( rowDisplacement );
				}
				else {
					cellItem.getCell().setAlign( i);
				}
			}
		}
		
	}
	

	/**
	 * findSplit
	 * 
	 * Find the index of the last row that applies to a cell definition
	 * 
	 * @param rowStart int
	 * @param index int
	 * @return int
	 */
	private int findSplit(int rowStart, int index) {
		
		int firstType = ParagraphStyle.UNSET;
		
		// Walks down rows at the same start column. A row without such a cell ends the run at the
		// row before it. A later KIND_SINGLE ends it before that row. KIND_MULTI continues and, on
		// the last row, includes it. Example: rows SINGLE, MULTI, MULTI, SINGLE return 2 from row
		// 0.
		for ( int i2 = rowStart; i2 < this.rows.size(); i2++) {
			
			firstType = this.findFirstMatch( i2, index );
			
			if ( firstType == ParagraphStyle.UNSET) {
				if ( (i2 == rowStart ) ) {
					return rowStart;
				}
				else {
					return i2 - 1;
				}
			}
			else if ( firstType == ParagraphStyle.KIND_SINGLE) {
				if ( rowStart < i2) {
					return i2 - 1;
				}
			}
			else if ( firstType == ParagraphStyle.KIND_MULTI) {
				if ( i2 == this.rows.size() - 1) {
					return i2;
				}
				
			}
			
			// keep searching
			
		}
		
		return rowStart;
	}


	/**
	 * findFirstMatch
	 * 
	 * @param rowIndex
	 * @param index
	 * @return the group of the first cell in the row with the given span, else UNSET
	 */
	private int findFirstMatch(int rowIndex, int index) {
		
		
		FlowGroup tableRow = (FlowGroup)this.rows.get(rowIndex );
		
		for ( int j = 0; j < tableRow.getChildren().size (); j++) {
			
			CellItem cellItem = (CellItem)tableRow.getChildren().get(j);

			// Cells are matched by start column only, so a cell covering this column but starting
			// earlier is not found.
			if ( cellItem.getCell().getSpan() == index ) {
				return cellItem.getCell().getGroup();
			}
		}

		// no definition
		return ParagraphStyle.UNSET;
	}
	


	/**
	 * mirrorStyles
	 * 
	 * Swaps the entry ids 0 and 1, and 7 and 8, in all cells. Runs only once.
	 */
	public void mirrorStyles() {
		
		try {
				
			
			// failed is set in finally, so after any call, even a successful one, later calls
			// return at once and the swap is never applied twice.
			if ( this.failed == true ) {
				return;
			}
			
			if ( this.root.isWrapped () == false) {
				
				this.failed = true;
				return;
			}
			
			if ( this.rows.size() == 0) {
				this.failed = true;
				return;
			}
			
			
			
			// iterate on rows
			for ( int i = 0; i < this.rows.size(); i++) {
				
				FlowGroup tableRow = (FlowGroup)this.rows.get(i );
				
				for ( int j = 0; j < tableRow.getChildren().size (); j++) {
					
					CellItem cellItem = (CellItem)tableRow.getChildren().get(j);

					// Entries must be TextStyle objects, or the cast throws and the catch marks
					// the table failed.
					ArrayList entries = cellItem.getCell().getEntries().getEntries();
					
			 
					if ( entries == null) {
						continue;
					}
					
					for ( int k = 0; k < entries.size(); k++) {
						
						TextStyle flowie = (TextStyle)entries.get(k);
						
						// Ids are swapped in place, so a second pass would undo the first.
						if ( flowie.getFontId() == 0) {
							flowie.setFontId( 1);
						}
						else if ( flowie.getFontId() == 1) {
							flowie.setFontId( 0);
						}
						
						else if ( flowie.getFontId() == 7) {
							flowie.setFontId( 8);
						}
						else if ( flowie.getFontId() == 8) {
							flowie.setFontId( 7);
						}

					}
					
					
				}
				
			}
			
		}
		catch ( Exception e) {
			this.failed = true;
		}
		finally {
			this.failed = true;
		}
		
		
		
	}


	/**
	 * findFirstNode
	 * 
	 * Find the first paragraph in flow sequence
	 * 
	 * @return Paragraph
	 */
	public Paragraph findFirstNode () {
		
		
		if ( this.rows.size() == 0) {
			return null;
		}
		
		// the cell row
		FlowGroup row = (FlowGroup)this.rows.get(0);
		
		// Only the first cell of the first row is searched. A nested table without a paragraph
		// falls through to the next item.
		if ( row.getChildren() == null || row.getChildren().size() == 0) {
			return null;
		}
		
		// items in the first cell
		ArrayList itemList = ((CellItem)row.getChildren().get(0)).getItems();
		
		BlockContent blockContent;
		
		for ( int i = 0; i < itemList.size(); i++) {
			
			blockContent = (BlockContent)itemList.get(i);
			
			// 1 paragraph, 2 table
			if ( blockContent.getType() == 1) {
				return (Paragraph)blockContent.getContent();
			}
			else if ( blockContent.getType() == 2) {
				// find in subtable
				TableLayout layout = (TableLayout)blockContent.getContent();
				
				Paragraph pObj = layout.findFirstNode();
				
				if ( pObj != null) {
					return pObj;
				}
			}

		}
		
		
		return null;
	}
	

	
}
