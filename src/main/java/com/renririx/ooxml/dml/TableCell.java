/*
 * Builds a table cell from a DrawingML tc element. Its properties come from tcPr, or from
 * defaults, with blanks filled from the master cell properties. The cell's own span and merge
 * attributes are then copied on. Each paragraph in txBody is restyled with the master paragraph
 * and run properties before it is added as an entry. Table later reads the rowSpan and gridSpan
 * set here to merge cells.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.flowmodel.CellItem;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.xml.XmlElement;
import java.util.HashMap;

public class TableCell extends CellItem {

	private static final String DRAWINGML_NS = "http://schemas.openxmlformats.org/drawingml/2006/main";

	/**
	 * Stays null when the cell has no txBody child.
	 */
	private TextBody textBody = null;

	/**
	 * Default Constructor
	 * 
	 */
	public TableCell() {
	}

	public TableCell(final XmlElement tcElem, final PresentationContext context,
			final TableCellProperties tableCellProperty,
			final ParagraphProperties paragraphProperty,
			final RunProperties runProperties,HashMap spColor) {
		parseCell(tcElem, context, tableCellProperty, paragraphProperty,
				runProperties,spColor);

	}

	private boolean parseCell(final XmlElement tcElem,
			final PresentationContext context,
			final TableCellProperties tableCellProperty,
			final ParagraphProperties paragraphProperty,
			final RunProperties runProperties,HashMap spColor) {

		if (tcElem == null) {
			if (context != null)
				context
						.getStream()
						.log(
								1,
								"dml.TableCell.java parse(XmlElement ,Context,TableCellProperties,ParagraphProperties,RunProperties) : XmlElement Is null");

			return false;
		}

		XmlElement tcPr = null;
		tcPr = tcElem.getChild(DRAWINGML_NS, "tcPr");
		if (tcPr != null) {
			this.cell = new TableCellProperties(tcPr, context,spColor);
		} else
			this.cell = new TableCellProperties();
		// merge the master properties
		if (cell != null)
			((TableCellProperties) cell).merge(tableCellProperty, false);
		((TableCellProperties)cell).setVMerge(tcElem.getBooleanAttribute(null, "vMerge", false));
		((TableCellProperties) cell).setRowSpan(tcElem.getIntAttribute(null, "rowSpan", -1));
		((TableCellProperties)cell).setHMerge(tcElem.getBooleanAttribute(null, "hMerge", false));
		((TableCellProperties) cell).setGridSpan(tcElem.getIntAttribute(null, "gridSpan", -1));

		if ((tcElem.getChild(DRAWINGML_NS, "blipFill")) != null) {
		}
		if ((tcElem.getChild(DRAWINGML_NS, "grpFill")) != null) {

		}

		tcPr = tcElem.getChild(DRAWINGML_NS, "txBody");
		if (tcPr != null) {
			// The text body is built from the context's text styles before the paragraphs are
			// read.
			this.textBody = new TextBody(context.getTextStyles(), null, null);
			this.textBody.parse(tcPr, context);
			for (int i = 0; i < textBody.getParagraphs().size(); i++) {
				Paragraph tempParagraph = (Paragraph) this.textBody.getParagraphs().get(i);

				if(tempParagraph == null)
					continue;
				
				ParagraphProperties paragraphProperties;

				// Precedence is set by merge order: a fresh level-0 object, then the master
				// paragraph properties, then the paragraph's own properties with override true.
				// Own values beat master values, and master values beat defaults. Paragraphs
				// without properties get no master merge.
				if(tempParagraph.getProperties() != null)
				{
					 paragraphProperties = (ParagraphProperties) tempParagraph.getProperties();
					
					// create a new property and merge so that its the lowest priority
					tempParagraph.setProperties(new ParagraphProperties(0));
					((ParagraphProperties) tempParagraph.getProperties()).merge(paragraphProperty,true);
					// merge the actual properties so that it overrides previous ones
					((ParagraphProperties) tempParagraph.getProperties()).merge(paragraphProperties,true);
				}
				// Every line is cast to TextRunPart. The master run properties merge with override
				// false, so they fill only run values still unset.
				for(int lines = 0; lines < tempParagraph.getLines().size(); lines++)
				{
					((TextRunPart) tempParagraph.getLines().get(lines)).getFormat().mergeFrom(runProperties,false);
				}
				// Null paragraphs were skipped above and are never added.
				this.addEntry(tempParagraph);
			}
		}
		return true;
	}

}
