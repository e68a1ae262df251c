/*
 * Reads table-level settings from a DrawingML tblPr element. Text direction goes into the
 * inherited wrapMode, and six flags record first or last row and column and row or column banding.
 * The tableStyleId text is kept so that Table can look up a TableStyle from the theme.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.flowmodel.FlowProperties;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.xml.XmlElement;

public class TableProperties extends FlowProperties {

    private static final String DRAWINGML_NS = "http://schemas.openxmlformats.org/drawingml/2006/main";

    private String tableStyleId ;
	private boolean firstRow = false ;
	private boolean lastRow = false ;
	private boolean firstCol = false ;
	private boolean lastCol = false ;
	private boolean bandRow = false ;
	private boolean bandCol = false ;
	
    public TableProperties() {
    }

    public TableProperties(XmlElement tblPr, PresentationContext context) {

         parse(tblPr, context);
    }

    public boolean parse(XmlElement tblPr, PresentationContext context) {
        // 1. check valid input
        if (tblPr == null) {
            if (context != null)
                context.getStream().log(1, "dml.TableProperties.java parse(XmlElement ,Context) : XmlElement Is null");
            // With null input, every field keeps its default and parsing reports failure.
            return false ;
        }
        XmlElement elem ;
        // 2. get and set the direction (wrapMode: ltor Vs rtol)
        String rtl = tblPr.getAttribute(null, "rtl", false);
        // rtl of "true" or "1" gives wrapMode 1; an absent or any other value gives 0.
        if (rtl != null && (rtl.equals("true") || rtl.equals("1")))
            super.wrapMode = 1;
        else
            super.wrapMode = 0;
        // Each flag is false when its attribute is absent.
        this.firstRow = tblPr.getBooleanAttribute(null, "firstRow", false);
        this.firstCol = tblPr.getBooleanAttribute(null, "firstCol", false);
        this.lastRow = tblPr.getBooleanAttribute(null, "lastRow", false);
        this.lastCol = tblPr.getBooleanAttribute(null, "lastCol", false);
        this.bandRow = tblPr.getBooleanAttribute(null, "bandRow", false);
        this.bandCol = tblPr.getBooleanAttribute(null, "bandCol", false);
        elem = tblPr.getChild(DRAWINGML_NS, "tableStyleId");
        // Without this child, tableStyleId stays null and Table skips the style lookup.
        if (elem != null)
        	tableStyleId = elem.getText(false);
        return true ;
    }

	public String getTableStyleId() {
		return tableStyleId;
	}

	public boolean isFirstRow() {
		return firstRow;
	}

	public boolean isLastRow() {
		return lastRow;
	}

	public boolean isFirstCol() {
		return firstCol;
	}

	public boolean isLastCol() {
		return lastCol;
	}

	public boolean isBandRow() {
		return bandRow;
	}

	public boolean isBandCol() {
		return bandCol;
	}

   }
