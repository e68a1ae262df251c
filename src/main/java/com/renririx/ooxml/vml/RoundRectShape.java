/*
 * Reads a rounded rectangle's corner arc size from the arcsize attribute as a fraction, keeping
 * 0.2 when the element is null or lacks it; fixed-point, percent and plain decimal forms are
 * accepted.
 */
package com.renririx.ooxml.vml;

import com.renririx.xml.XmlElement;
import com.renririx.ooxml.wml.DocumentContext;

/**
 * A rectangle with rounded corners. Its arc size defaults to 0.2.
 */
public class RoundRectShape extends VmlShape2 {
    private double arcSize=0.2;

    public double getArcSize() {
        return arcSize;
    }

    public RoundRectShape(XmlElement element,DocumentContext context) {
        super(element,context);
        if (element!=null) {
            if (element.hasAttribute(null,"arcsize")) {
                arcSize=parseArcSize(element.getAttribute(null,"arcsize",false));
            }
        }
    }

    public RoundRectShape(double arcSize) {
        this.arcSize=arcSize;
    }

    // Values ending in "f" are fixed-point fractions in units of 1/65536.
    private static double parseArcSize(String value) {
        String str="";
        double size=0;
        // Checks for "f" anywhere but drops only the last character; for example "13107f" gives
        // 13107/65536, about 0.2.
        if (value.indexOf("f")!=-1) {
            size=(Double.parseDouble(value.substring(0,value.length()-1))/65536.0);
        } else if (value.endsWith("%")) {
            // For example "20%" gives 0.2.
            size=Double.parseDouble(value.substring(0,value.length()-1))/100.0;
        } else {
            size=Double.parseDouble(value);
        }
        return size;
    }
}
