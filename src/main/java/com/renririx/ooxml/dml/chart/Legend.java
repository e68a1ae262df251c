/*
 * Reads a legend element's legendPos value, lowercases it, and keeps it only if it is one of the
 * four positions that LegendPositionParser accepts; otherwise the position is null.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.xml.XmlElement;

public class Legend {
    private String position;
    
    public Legend(XmlElement legendElem) { // <legend>
        XmlElement legendPos = legendElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "legendPos");
        
        position = legendPos.getAttribute((String) null, "val", true).toString().toLowerCase();
        position = LegendPositionParser.parse(position);
    }
}
