/*
 * Reads the children of a cell's tcPr element into the fields it inherits from ParagraphStyle.
 * applyProperties walks every child in the WordprocessingML namespace and hands each one to
 * applyProperty. applyProperty matches on the local name and ignores names it does not handle.
 * Later children overwrite fields set by earlier ones. A field whose element or attribute is
 * absent keeps the value it already had, so callers can merge defaults in first and apply tcPr
 * afterwards.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.ParagraphStyle;
import com.renririx.ooxml.flowmodel.PropertyList;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

/**
 * Properties of a table cell, read from its tcPr element.
 */

public class CellProperties extends ParagraphStyle {
    /** A VerticalJustification value; -1 when not given. */
    private int verticalAlignment = -1;

    public void setVerticalAlignment(int value) {
        verticalAlignment = value;
    }

    /**
     * Applies every child of the given properties element
     */

    public void applyProperties(XmlElement rootElement, DocumentContext context) {
        // Passing null as the local name returns the first child in the namespace, whatever its
        // name. The loop then steps through the siblings the same way until none remain.
        XmlElement child = rootElement.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
        while (child != null) {
            applyProperty(child);
            child = child.getNextSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
        }
    }

    /**
     * Applies a single cell property
     */

    public void applyProperty(XmlElement element) {

        if (element == null) {
            return;
        }

        // shd keeps only its fill attribute, stored as text in name; other shading attributes are
        // not read.
        if (element.getLocalName().equals("shd")) {
            if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "fill")) {
                name = element.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "fill", false);
            }
        } else if (element.getLocalName().equals("gridSpan")) {
            if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val")) {
                // The span count goes into kind; a val that cannot be read as an integer gives the
                // default 0.
                kind = element.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", 0);
            }
        } else if (element.getLocalName().equals("vMerge")) {
            if (element.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val")) {
                String value = element.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", false);
                // Only the texts restart and continue change group; any other val text leaves
                // group as it was. A vMerge with no val at all is treated as continue.
                if (value.equals("restart")) {
                    group = ParagraphStyle.KIND_SINGLE;
                }
                if (value.equals("continue")) {
                    group = ParagraphStyle.KIND_MULTI;
                }
            } else {
                group = ParagraphStyle.KIND_MULTI;
            }
        } else if (element.getLocalName().equals("tcBorders")) {
            // Each child of tcBorders, whatever its local name, becomes one BorderSettings in
            // document order. The new list replaces entries entirely rather than adding to earlier
            // borders.
            ArrayList bordersettings = new ArrayList();
            XmlElement child = element.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
            while (child != null) {
                BorderSettings settings = new BorderSettings(child);
                bordersettings.add(settings);
                child = child.getNextSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
            }
            entries = new PropertyList(bordersettings);
        } else if (element.getLocalName().equals("tcMar")) {
            XmlElement element1 = element.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "top");
            if (element1 != null) {
                // w is treated as twentieths of a point and truncated to whole points, so a w of
                // 108 gives 5. The top, bottom, left and right sides land in width, height, top
                // and left respectively, the same pairing TableBlock.applyTableDefaults uses.
                width = element1.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w", 0) / 20;
            }
            element1 = element.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "bottom");
            if (element1 != null) {
                height = element1.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w", 0) / 20;
            }
            element1 = element.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "left");
            if (element1 != null) {
                top = element1.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w", 0) / 20;
            }
            element1 = element.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "right");
            if (element1 != null) {
                left = element1.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w", 0) / 20;
            }
        }
    }
}
