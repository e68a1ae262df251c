/*
 * Builds a sized value from a DrawingML element: the height passed in is the starting size, an
 * algn of "r" (any case) sets kind 1, any other value sets kind 0, and a pos attribute replaces
 * the size.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.flowmodel.SizedValue;
import com.renririx.xml.XmlElement;

public class PositionedText extends SizedValue {

    public PositionedText(XmlElement xmlElement,float height) {
        this.size = height ;
        parseAttributes(xmlElement);
    }

    private void parseAttributes(XmlElement styleElem) {
        String algn = "";
        // A null element leaves the constructor's height as the size and kind unset.
        if (styleElem ==  null)
            return; 

        if (styleElem.hasAttribute(null,"algn"))
            algn = styleElem.getAttribute(null,"algn", false);

        if (algn.compareToIgnoreCase("r") == 0)
            this.kind = 1;
        else
            this.kind = 0;
        // pos is in EMUs, 12700 per point: pos 914400 gives 72.0.
        if (styleElem.hasAttribute(null, "pos"))
            size = styleElem.getFloatAttribute(null, "pos", (float) 0.0) / 12700.0f;
    }
}
