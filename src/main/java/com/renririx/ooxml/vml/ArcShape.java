package com.renririx.ooxml.vml;

import com.renririx.xml.XmlElement;
import com.renririx.ooxml.wml.DocumentContext;

/**
 * An arc whose angles default to 0 and 90 when the attributes are absent.
 */
public class ArcShape extends VmlShape2 {
    private float startAngle=0f;
    private float endAngle=90f;

    /**
     * Returns the end angle.
     * @return The endAngle assigned to the attribute.
     */
    public float getEndAngle() {
        return endAngle;
    }

    /**
     * Returns the start angle.
     * @return The startAngle assigned to the attribute.
     */
    public float getStartAngle() {
        return startAngle;
    }

    public ArcShape(XmlElement element,DocumentContext context) {
        super(element,context);
        if (element!=null) {
            if (element.hasAttribute(null,"startAngle")) {
                // Float.parseFloat throws NumberFormatException on a non-numeric value. The
                // default is then never replaced.
                startAngle=Float.parseFloat(element.getAttribute(null,"startAngle",false));
            }
            if (element.hasAttribute(null,"endAngle")) {
                endAngle=Float.parseFloat(element.getAttribute(null,"endAngle",false));
            }
        }
    }

}
