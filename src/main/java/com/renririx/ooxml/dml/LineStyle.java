/*
 * Turns a DrawingML line element into drawing settings: cap, width in points, compound type,
 * visibility, a solid fill color or theme color name, join type with miter limit, and a dash
 * array. The constructor calls parse, which reads attributes first and child elements after. Width
 * must be set before parseDash runs, because custom and dot dashes are scaled by it. parseJoin and
 * parseColor also write fields (miterLimit, schemeColor) besides returning values. Fields keep
 * their defaults or earlier values when an attribute is absent, except joinType and dashArray,
 * which each non-null parse recomputes.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.color.ColorUtil;
import com.renririx.xml.XmlElement;
import java.awt.Color;

public class LineStyle {

    private static final String DML_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/main";

    private String capType = "sq";
    private String joinType = "round";
    private float miterLimit = 1.0f;
    private boolean visible = true;

    private Color color = null;
    /**
     * Theme color name taken from a schemeClr fill; stays empty for other fill kinds.
     */
    private String schemeColor = "";
    /**
     * Null when no dash pattern applies; otherwise dash and gap lengths in turn, as built by
     * parseDash.
     */
    private float[] dashArray;
    private float width = 0.0f;
    private String compoundType = "sng";

    public LineStyle(XmlElement xmlElement) {
        parse(xmlElement);
    }

    /**
     * Returns false and changes nothing for a null element, else true. A noFill child wins over
     * solidFill: the line is marked invisible and no color is read.
     */
    public boolean parse(XmlElement xmlElement) {
        if (xmlElement == null) {
            return false;
        }

        if (xmlElement.hasAttribute(null, "cap")) {
            capType = xmlElement.getAttribute(null, "cap", false);
        }

        // w is in EMUs, 12700 per point; the int is stored first and the float division then keeps
        // fractions, so w="19050" becomes 1.5.
        if (xmlElement.hasAttribute(null, "w")) {
            width = xmlElement.getIntAttribute(null, "w", 0);
            width /= 12700;
        }

        if (xmlElement.hasAttribute(null, "cmpd")) {
            compoundType = xmlElement.getAttribute(null, "cmpd", false);
        }

        if (xmlElement.getChild(DML_NAMESPACE, "noFill") != null) {
            visible = false;
        } else {
            XmlElement solidFillNode = xmlElement.getChild(DML_NAMESPACE, "solidFill");
            if (solidFillNode != null) {
                color = parseColor(solidFillNode);
            }
        }
        joinType = parseJoin(xmlElement);
        dashArray = parseDash(xmlElement);
        return true;
    }

    /**
     * Checks bevel, then miter, and falls back to round when neither child exists. Only the miter
     * case touches miterLimit: lim="800000" gives 8.0, and a miter without lim keeps the previous
     * limit.
     */
    public String parseJoin(XmlElement xmlElement) {
        if (xmlElement == null) {
            return null;
        }

        if (xmlElement.getChild(DML_NAMESPACE, "bevel") != null) {
            return "bevel";
        } else {
            XmlElement miterElement = xmlElement.getChild(DML_NAMESPACE, "miter");
            if (miterElement != null) {
                if (miterElement.hasAttribute(null, "lim")) {
                    miterLimit = miterElement.getIntAttribute(null, "lim", 0) / 100000f;
                }
                return "miter";
            } else {
                return "round";
            }
        }
    }

    /**
     * A custDash child with a stop array takes priority, and the preset is then never looked at.
     * Returns null for a null element, when neither child is present, or for a preset name not
     * listed below, such as solid.
     */
    public float[] parseDash(XmlElement xmlElement) {
        Color color = null;
        XmlElement colorNode = null;
        float[] dash = null;
        String presetValue = "";

        if (xmlElement == null) {
            return null;
        }

        XmlElement custDashNode;
        custDashNode = xmlElement.getChild(DML_NAMESPACE, "custDash");
        if (custDashNode != null) {
            XmlElement[] dashStopArray = custDashNode.getChildren(DML_NAMESPACE, "ds");
            if (dashStopArray != null) {
                dash = new float[dashStopArray.length * 2];
                // each dash stop fills a dash and a space entry
                for (int i = 0; i < dash.length; i += 2) {
                    // d and sp are in thousandths of a percent of the line width: with width 2,
                    // d="300000" gives 6.0 and sp="100000" gives 2.0. A width of 0 makes every
                    // entry 0.
                    dash[i] = dashStopArray[i / 2].getIntAttribute(null, "d", 0) / 100000f * width;
                    dash[i + 1] = dashStopArray[i / 2].getIntAttribute(null, "sp", 0) / 100000f * width;
                }
                return dash;
            }
        }

        XmlElement prstDashNode = xmlElement.getChild(DML_NAMESPACE, "prstDash");
        if ((prstDashNode != null) && (prstDashNode.hasAttribute(null, "val"))) {
            presetValue = prstDashNode.getAttribute(null, "val", true);
            if (presetValue.equals("dash")) {
                // The fixed presets are absolute lengths that ignore the width; only dot is
                // scaled, giving the width on and twice the width off.
                dash = new float[]{10, 5};
            } else if (presetValue.equals("dashDot")) {
                dash = new float[]{18, 13, 5, 13};
            } else if (presetValue.equals("dot")) {
                dash = new float[]{width, width * 2};
            } else if (presetValue.equals("lgDash")) {
                dash = new float[]{40, 15};
            } else if (presetValue.equals("lgDashDot")) {
                dash = new float[]{40, 15, 5, 15};
            } else if (presetValue.equals("lgDashDotDot")) {
                dash = new float[]{40, 15, 5, 15, 5, 15};
            }
        }
        return dash;
    }

    /**
     * Looks under the fill element for prstClr, schemeClr, scrgbClr, then srgbClr, and uses the
     * first one present. A schemeClr with val only records its name in schemeColor and returns
     * null, so parse stores a null color. When none of the four children is present, the result is
     * opaque white.
     */
    public Color parseColor(XmlElement xmlElement) {
        String presetValue = null;
        Color color = null;

        XmlElement tempNode;
        if ((tempNode = xmlElement.getChild(DML_NAMESPACE, "prstClr")) != null) {
            if (tempNode.hasAttribute(null, "val")) {
                color = ColorUtil.parseColor(tempNode.getAttribute(null, "val", false));
            }
        } else if ((tempNode = xmlElement.getChild(DML_NAMESPACE, "schemeClr")) != null) {
            if (tempNode.hasAttribute(null, "val")) {
                schemeColor = tempNode.getAttribute(null, "val", false);
                return null;
            }
        } else if ((tempNode = xmlElement.getChild(DML_NAMESPACE, "scrgbClr")) != null) {
            int r = 0, g = 0, b = 0;

            if (tempNode.hasAttribute(null, "r")) {
                r = tempNode.getIntAttribute(null, "r", 0);
            }
            if (tempNode.hasAttribute(null, "g")) {
                g = tempNode.getIntAttribute(null, "g", 0);
            }
            if (tempNode.hasAttribute(null, "b")) {
                b = tempNode.getIntAttribute(null, "b", 0);
            }

            // scrgbClr channels run 0 to 100000; integer math maps 100000 to 255 and 50000 to 127
            // (12750000 / 100000, truncated).
            color = new Color(r * 255 / 100000, g * 255 / 100000, b * 255 / 100000);
        } else if ((tempNode = xmlElement.getChild(DML_NAMESPACE, "srgbClr")) != null) {
            if (tempNode.hasAttribute(null, "val")) {
                color = ColorUtil.parseColor(tempNode.getAttribute(null, "val", false));
            }
        } else {
            return new Color(255, 255, 255);
        }

        int redColor = color.getRed();
        int greenColor = color.getGreen();
        int blueColor = color.getBlue();
        int alphaColor = color.getAlpha();

        XmlElement redNode, greenNode, blueNode, alphaNode;

        // red, green, blue and alpha children of the chosen color element replace that channel
        // outright on the same 0 to 100000 scale, so alpha val="50000" yields 127 whatever the
        // base color had.
        redNode = tempNode.getChild(DML_NAMESPACE, "red");
        if (redNode != null) {
            redColor = redNode.getIntAttribute(null, "val", 0) * 255 / 100000;
        }

        greenNode = tempNode.getChild(DML_NAMESPACE, "green");
        if (greenNode != null) {
            greenColor = greenNode.getIntAttribute(null, "val", 0) * 255 / 100000;
        }

        blueNode = tempNode.getChild(DML_NAMESPACE, "blue");
        if (blueNode != null) {
            blueColor = blueNode.getIntAttribute(null, "val", 0) * 255 / 100000;
        }

        alphaNode = tempNode.getChild(DML_NAMESPACE, "alpha");
        if (alphaNode != null) {
            alphaColor = alphaNode.getIntAttribute(null, "val", 0) * 255 / 100000;
        }

        color = new Color(redColor, greenColor, blueColor, alphaColor);

        return color;
    }

    public String getCapType() {
        return capType;
    }

    public Color getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public String getJoinType() {
        return joinType;
    }

    public float getMiterLimit() {
        return miterLimit;
    }

    public float[] getDashArray() {
        return dashArray;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getSchemeColor() {
        return schemeColor;
    }
}
