/*
 * Holds a VML line's endpoints both as the from/to attribute text and as parsed float coordinates.
 * The element constructor reads the two attributes and parses them through the inherited
 * parseLength. The no-argument constructor and the setters leave the coordinates at their defaults
 * or at whatever the caller sets.
 */
package com.renririx.ooxml.vml;

import com.renririx.xml.XmlElement;
import com.renririx.ooxml.wml.DocumentContext;

public class LineShape extends VmlShape2 {
    private String from="0pt,0pt";
    private String to="10pt,10pt";
    private float fromX=0;
    private float fromY=0;
    private float toX=10;
    private float toY=10;

    /**
     * Only the text changes; fromX and fromY are not re-derived, so callers set them separately.
     */
    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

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

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public LineShape(XmlElement element,DocumentContext context) {
        super(element,context);
        if (element!=null) {
            if (element.hasAttribute(null,"from")) {
                from=element.getAttribute(null,"from",false);
            }
            if (element.hasAttribute(null,"to")) {
                to=element.getAttribute(null,"to",false);
            }
            // Runs even when neither attribute is present, so the default texts are parsed as
            // well.
            parseCoordinates();
        }
    }
    public LineShape() {
    }

    public void setFromX(float fromX) {
        this.fromX = fromX;
    }

    public void setFromY(float fromY) {
        this.fromY = fromY;
    }

    public void setToX(float toX) {
        this.toX = toX;
    }

    public void setToY(float toY) {
        this.toY = toY;
    }

    /**
     * A value without a comma, such as "5pt", sets only the x coordinate and leaves y at its
     * previous value.
     */
    private void parseCoordinates() {
        String[] segs=this.getFrom().split(",");
        fromX=parseLength(segs[0]);
        if (segs.length>1) {
            fromY=parseLength(segs[1]);
        }
        segs=this.getTo().split(",");
        toX=parseLength(segs[0]);
        if (segs.length>1) {
            toY=parseLength(segs[1]);
        }

    }

}
