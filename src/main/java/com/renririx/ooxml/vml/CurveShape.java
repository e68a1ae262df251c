/*
 * Reads a VML curve's start, end and two control points from its from, to, control1 and control2
 * attributes into float coordinates. Each attribute is stored as text and then split into an x and
 * a y value. Any attribute left out keeps its default point.
 */
package com.renririx.ooxml.vml;

import com.renririx.xml.XmlElement;
import com.renririx.ooxml.wml.DocumentContext;

public class CurveShape extends VmlShape2 {
    /**
     * Default texts; the float fields below hold the same points, since the defaults are never
     * parsed.
     */
    private String control1Text="10pt,10pt";
    private String control2Text="20pt,0pt";
    private String fromText="0pt,0pt";
    private String toText="30pt,20pt";

    private float fromX;
    private float fromY;
    private float toX=30f;
    private float toY=20f;
    private float control1X=10f;
    private float control1Y=10f;
    private float control2X=20f;
    private float control2Y=0f;
    /**
     * Scratch array reused by each attribute's parse; it keeps the last pair read.
     */
    private String[] points=null;

    public float getFromX() {
        return fromX;
    }

    public float getFromY() {
        return fromY;
    }

    public float getToX() {
        return toX;
    }

    public float getToY() {
        return toY;
    }

    public float getControl1X() {
        return control1X;
    }

    public float getControl1Y() {
        return control1Y;
    }

    public float getControl2X() {
        return control2X;
    }

    public float getControl2Y() {
        return control2Y;
    }

    public CurveShape(XmlElement element,DocumentContext context) {
        super(element,context);
        if (element!=null) {
            if (element.hasAttribute(null,"control1")) {
                control1Text=element.getAttribute(null,"control1",false);
                // Each attribute must hold two comma-separated values; one without a comma fails
                // at points[1], and a non-numeric part makes Float.parseFloat throw.
                points=parsePoints(control1Text);
                control1X=Float.parseFloat(points[0]);
                control1Y=Float.parseFloat(points[1]);
            }
            if (element.hasAttribute(null,"control2")) {
                control2Text=element.getAttribute(null,"control2",false);
                points=parsePoints(control2Text);
                control2X=Float.parseFloat(points[0]);
                control2Y=Float.parseFloat(points[1]);
            }
            if (element.hasAttribute(null,"from")) {
                fromText=element.getAttribute(null,"from",false);
                points=parsePoints(fromText);
                fromX=Float.parseFloat(points[0]);
                fromY=Float.parseFloat(points[1]);
            }
            if (element.hasAttribute(null,"to")) {
                toText=element.getAttribute(null,"to",false);
                points=parsePoints(toText);
                toX=Float.parseFloat(points[0]);
                toY=Float.parseFloat(points[1]);
            }
        }
    }

    /**
     * Drops every "pt" and splits on commas, so "12pt,5.5pt" gives "12" and "5.5"; other unit
     * suffixes stay in place and fail to parse.
     */
    private String[] parsePoints(String text) {
        return text.replaceAll("pt","").split(",");
    }

}
