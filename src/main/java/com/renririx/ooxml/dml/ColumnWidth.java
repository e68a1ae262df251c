/*
 * Builds a Measure from the w attribute using integer division by 12700, so 25400 gives 2 and
 * 12699 gives 0; a null element leaves -1.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.flowmodel.Measure;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.xml.XmlElement;

public class ColumnWidth extends Measure
{

    public ColumnWidth(XmlElement el, PresentationContext ctx) {
    	super(-1.0F);
        if (el != null)
            value = el.getIntAttribute(null, "w", 0) / 12700;
    }
}
