/*
 * Reads a gradient's angle and scaled flag from an element's ang and scaled attributes; only the
 * angle has a getter.
 */
package com.renririx.ooxml.dml;

import com.renririx.xml.XmlElement;

/**
 * Gradient angle read from the "ang" and "scaled" attributes.
 */
public class GradientAngle implements Cloneable {

    private float angle;

    private boolean scaled;

    public GradientAngle(XmlElement xmlElement) {
        angle = 0;
        scaled = true;
        if (xmlElement.hasAttribute(null, "ang")) {
            // ang is in 60000ths of a degree, so ang="5400000" becomes 90.0; without the attribute
            // the angle stays 0 and scaled stays true.
            angle = xmlElement.getIntAttribute(null, "ang", 0) / 60000f;
        }

        if (xmlElement.hasAttribute(null, "scaled")) {
            scaled = xmlElement.getBooleanAttribute(null, "scaled", true);
        }
    }

    @Override
    public Object clone() {
        GradientAngle ga = null;
        try {
            ga = (GradientAngle) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return ga;
    }

    public float getAngle() {
        return angle;
    }
}
