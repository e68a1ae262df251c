/*
 * Builds a row group from a w:tr element: its RowProperties become the root, and each w:tc child
 * becomes a TableCell in document order. With a table style, each cell also gets cell, paragraph
 * and run properties that the style collects for a bit field computed from nesting level, column
 * index, row number, last column index and the table's TableProperties.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.FlowGroup;
import com.renririx.xml.XmlElement;

/*
 * Table row built from a w:tr element
 */
public class TableRow extends FlowGroup
{
	/**
	 * Constructor
	 */
	public TableRow( ) {
		super();
	}

	/**
	 * Constructor
	 * @param level
	 * @param rowElement
	 * @param docContext
	 * @param tableStyle
	 * @param tb
	 * @param rowNumber
	 */
	public TableRow(int level, XmlElement rowElement , DocumentContext docContext, TableStyle tableStyle , TableBlock tb, int rowNumber ) {
		super();
		this.level = level;
		// rowElement must be non-null all the same, since getChildren below runs outside this
		// check.
		if( rowElement != null ) {
			super.root = new RowProperties( rowElement , docContext );
		}
		XmlElement[] cells = rowElement.getChildren( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "tc" );
		for( int i = 0 ; i < cells.length ; i++ ) {
			TableCell tc = null;
			if (tableStyle == null) {
				tc = new TableCell( cells[i] , docContext , null, null, null);
			} else {
				int bitField  = 0;
				// The last column index is cells.length - 1, e.g. 2 for a three-cell row;
				// tb.getRoot() must be a TableProperties for the cast to succeed.
				bitField = tableStyle.computeBitField( level , i , rowNumber , cells.length -1, (TableProperties) tb.getRoot());
				CellProperties stylesCellProperties = tableStyle.collectTableProperties(bitField);
				ParagraphProperties stylesParagraphProperties = tableStyle.collectParagraphProperties(bitField);
				RunProperties stylesRunProperties = tableStyle.collectRunProperties(bitField);
				tc = new TableCell( cells[i] , docContext , stylesCellProperties ,stylesParagraphProperties,stylesRunProperties );
			}
			// -1 marks a value the cell does not define; the table's cell margins apply then
			if( tc.getCell().getHeight() == -1.0f ) {
				// Each undefined value takes a different table margin: height the bottom, width
				// the top, top the left and left the right, so default margins give 0, 0, 5 and 5.
				tc.getCell().setHeight(((TableProperties)tb.getRoot()).getCellMarginBottom());
			}
			if( tc.getCell().getWidth() == -1.0f ) {
				tc.getCell().setWidth(((TableProperties)tb.getRoot()).getCellMarginTop());
			}
			if( tc.getCell().getTop() == -1.0f ) {
				tc.getCell().setTop(((TableProperties)tb.getRoot()).getCellMarginLeft());
			}
			if( tc.getCell().getLeft() == -1.0f ) {
				tc.getCell().setLeft(((TableProperties)tb.getRoot()).getCellMarginRight());
			}
			children.add( tc );
		} 
	}
}
