/*
 * Builds one paragraph of a text body from a DrawingML paragraph element: paragraph properties
 * first, then a list of run parts for its r, br and fld children, plus the end-of-paragraph run
 * properties. The package-private constructor copies the inherited properties and drops their
 * bullet level; parsing pPr then merges list-style and explicit values onto that copy. Runs take
 * their defaults from those properties' default run properties and from the parent body's face and
 * color. r and fld runs are scaled by the body's font scale when its autofit value is 1.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.xml.XmlElement;
import java.util.HashMap;

/**
 * Paragraph of text runs read from DrawingML.
 *
 */
public class Paragraph extends com.renririx.ooxml.flowmodel.Paragraph {

    private static final String DML_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/main";

    private TextBody parent = null;
    private RunProperties endRunProperties = null;

    public Paragraph() {
        super();
    }

    /**
     * Cloning keeps edits here from reaching the caller's properties, and setFrame(null) removes
     * the bullet level the clone copied.
     */
    Paragraph(XmlElement xmlElement, PresentationContext context, TextBody parent, ParagraphProperties properties, HashMap mediaContainer) {
        super();
        if (properties != null) {
            this.properties = (ParagraphProperties) properties.clone();
            ((ParagraphProperties) this.properties).setFrame((com.renririx.ooxml.common.ListLevel) null);
        }
        this.parent = parent;
        parseRuns(xmlElement, context, mediaContainer);
    }

    /**
     * Does nothing for a null element. pPr is handled before the loop because the default run
     * properties handed to every run are read from the properties only after it is parsed.
     */
    private void parseRuns(XmlElement xmlElement, PresentationContext context, HashMap mediaContainer) {
        // runs: r, br, fld
        if (xmlElement == null) {
            return;
        }

        XmlElement propNode = xmlElement.getChild(DML_NAMESPACE, "pPr");
        if (propNode != null) {
            // Without inherited properties a level-0 set is created so pPr has something to parse
            // into.
            if (properties == null) {
                properties = new ParagraphProperties(0);
            }
            ((ParagraphProperties) properties).parse(propNode, context, parent.getListStyle(), mediaContainer);
        }

        XmlElement runNode;
        XmlElement[] runNodeArray = xmlElement.getChildren(DML_NAMESPACE, null);
        if (runNodeArray != null) {
            RunProperties props;
            // props is read before the level-0 fallback below, so a paragraph with neither
            // inherited properties nor pPr gives its runs null defaults.
            if (properties == null) {
                props = null;
            } else {
                props = ((ParagraphProperties) properties).getDefaultRunProperties();
            }
            if (properties == null) {
                properties = new ParagraphProperties(0);
            }

            // Children are dispatched by local name, ignoring case; any other child, pPr included,
            // adds nothing here.
            for (int i = 0; i < runNodeArray.length; i++) {
                if (runNodeArray[i].getLocalName().compareToIgnoreCase("endParaRPr") == 0) {  //line format
                    // A later endParaRPr replaces an earlier one; it is scaled like a run but
                    // never added to the run list.
                    endRunProperties = new RunProperties();
                    endRunProperties.parseProperties(runNodeArray[i], context, mediaContainer);
                    if (parent.getBodyProperties().getAutofit() == 1) {
                        endRunProperties.scale(parent.getBodyProperties().getFontScale());
                    }
                }

                if (runNodeArray[i].getLocalName().compareToIgnoreCase("br") == 0) {   //break
                    // A break becomes a run with one content item and the break element's own
                    // properties merged with the defaults, overwrite flag false; unlike r and fld
                    // it is not scaled for autofit.
                    TextRunPart lineElement = new TextRunPart();
                    lineElement.addItem(new ContentItem(10, " "));
                    RunProperties tempRunFormat = new RunProperties();
                    tempRunFormat.parseProperties(runNodeArray[i], context, mediaContainer);
                    tempRunFormat.mergeFrom(props, false);
                    lineElement.setFormat(tempRunFormat);
                    lines.add(lineElement);
                } else if (runNodeArray[i].getLocalName().compareToIgnoreCase("r") == 0) {    //line segment
                    TextRunPart lineElement = new TextRunPart(props, parent.getFace(), parent.getColor());
                    lineElement.parseRun(runNodeArray[i], context, mediaContainer);
                    if (parent.getBodyProperties().getAutofit() == 1) {
                        ((RunProperties) lineElement.getFormat()).scale(parent.getBodyProperties().getFontScale());
                    }
                    lines.add(lineElement);
                } else if (runNodeArray[i].getLocalName().compareToIgnoreCase("fld") == 0) {  //field
                    TextRunPart lineElement = new TextRunPart(props, parent.getFace(), parent.getColor());
                    runNode = null;
                    // A slidenum field, matched without case, gets a fixed page item built from
                    // its rPr. If it has no rPr, the run keeps the constructor's defaults and gets
                    // no item. Other field types are parsed like plain runs.
                    if (runNodeArray[i].getAttribute(null, "type", true).equalsIgnoreCase("slidenum")) {
                        XmlElement runPropNode = runNodeArray[i].getChild(DML_NAMESPACE, "rPr");
                        if (runPropNode != null) {
                            RunProperties tempRunFormat = new RunProperties(runPropNode, context, mediaContainer);
                            tempRunFormat.mergeFrom(props, false);
                            lineElement.setFormat(tempRunFormat);
                            lineElement.addItem(new ContentItem(15, "page"));
                        }
                    } else {
                        lineElement.parseRun(runNodeArray[i], context, mediaContainer);
                    }

                    if (parent.getBodyProperties().getAutofit() == 1) {
                        ((RunProperties) lineElement.getFormat()).scale(parent.getBodyProperties().getFontScale());
                    }
                    lines.add(lineElement);
                }
            }
        }
    }

    public RunProperties getEndRunProperties() {
        return endRunProperties;
    }
}
