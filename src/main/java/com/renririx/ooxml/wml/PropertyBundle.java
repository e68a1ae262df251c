/*
 * Holds the paragraph, run, cell and table property objects of one property container, filling
 * them from child elements and layering another bundle's values onto them. Each holder is created
 * only when it is first needed, so a getter returns null until that kind has been parsed, merged
 * or set. Repeated parse or merge calls add to the same objects rather than replacing them.
 */
package com.renririx.ooxml.wml;

import com.renririx.xml.XmlElement;

public class PropertyBundle {
	private ParagraphProperties paragraphProperties;
	private RunProperties runProperties;
	private CellProperties cellProperties;
	private TableProperties tableProperties;

	public void setTableProperties(TableProperties tableProperties) {
		this.tableProperties = tableProperties;
	} 

	/**
	 * A null element is ignored, and a missing child leaves its holder as it was. Table children
	 * go through parseTableProperties, cell children through applyProperties, and the others
	 * through parseProperties.
	 */
	public void parse(XmlElement propertyElement, DocumentContext document) {
		if (propertyElement == null)
			return;
			
		XmlElement temp = propertyElement.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tblPr");
		if (temp != null) {
			if (tableProperties == null) {
				tableProperties = new TableProperties();
			}
			tableProperties.parseTableProperties(temp, document);
		}
		
        temp = propertyElement.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pPr");
        if (temp != null) {
            if (paragraphProperties == null)
                paragraphProperties = new ParagraphProperties();
            paragraphProperties.parseProperties(temp, document);
        } 

        temp = propertyElement.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rPr"); 
        if (temp != null) {
            if (runProperties == null)
                runProperties = new RunProperties();
            runProperties.parseProperties(temp, document);
        }

        temp = propertyElement.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tcPr");
        if (temp != null) {
            if (cellProperties == null)
                cellProperties = new CellProperties();
            cellProperties.applyProperties(temp, document);
        }
	}

	/**
	 * Only paragraph, run and cell properties are layered in; the argument's table properties are
	 * not read. Paragraph properties use inheritFrom, while run and cell properties use mergeFrom,
	 * and each call receives the hyperlink flag.
	 */
	public void merge(PropertyBundle properties, boolean mergeHyperlinks) {

		if (properties == null)
			return;

		if (properties.getParagraphProperties() != null) {
			if (paragraphProperties == null)
				paragraphProperties = new ParagraphProperties();
			paragraphProperties.inheritFrom(properties.getParagraphProperties(), mergeHyperlinks);
		}

		if (properties.getRunProperties() != null) {
			if (runProperties == null)
				runProperties = new RunProperties();
			runProperties.mergeFrom(properties.getRunProperties(), mergeHyperlinks);
		}

        if (properties.getCellProperties() != null) {
            if (cellProperties == null)
                cellProperties = new CellProperties();
            cellProperties.mergeFrom(properties.getCellProperties(), mergeHyperlinks);
        }

		return;
	}

	public ParagraphProperties getParagraphProperties() {
		return paragraphProperties;
	}

	public RunProperties getRunProperties() {
		return runProperties;
	}

    public CellProperties getCellProperties() {
        return cellProperties;
    }
    
	public TableProperties getTableProperties() {
		return tableProperties;
	}

}
