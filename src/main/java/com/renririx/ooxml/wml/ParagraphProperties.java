/*
 * Holds paragraph formatting parsed from a w:pPr element on top of ElementStyle's fields, together
 * with the merge used when paragraphs inherit from styles and parents. parseProperties walks the
 * pPr children and passes each one to parseProperty, which converts twentieths of a point to
 * points and maps keywords to integer codes. Later elements overwrite fields set by earlier ones,
 * except for lists, which accumulate. inheritFrom merges through ElementStyle and then carries the
 * style label across.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.ElementStyle;
import com.renririx.xml.XmlElement;
import java.util.ArrayList;

public class ParagraphProperties extends ElementStyle {
	private DocumentContext document = null;
	/**
	 * Mirrors firstLineIndent with the opposite sign: ind parsing and setHangingIndent set both
	 * fields together.
	 */
	private int hangingIndent = -1;
    /**
     * The label is copied only when the source has one and either overwrite is true or this label
     * is null. Example: own label null, source "Heading1", overwrite false gives "Heading1"; own
     * label "Body" stays "Body".
     */
    public void inheritFrom(ParagraphProperties source, boolean overwrite) {
		super.mergeFrom(source, overwrite);
        if (source instanceof ParagraphProperties && (overwrite || super.label == null) && source.label != null) {
                super.label = source.label;
        }
        if (source == null) {
                return;
        }
        if (source.label != null && (overwrite || super.label == null)) {
                super.label = source.label;
        }
	}

    /**
     * A null pPr changes nothing. The document is stored only when it is non-null, so an earlier
     * one is kept otherwise.
     */
    public void parseProperties(XmlElement pPr,  DocumentContext doc) {
			if (pPr == null) return;
			if (doc != null) {
				this.setDocument(doc);
			}

			// Process each child property element
            for (XmlElement child = pPr.getChild(
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", null); child != null; child = child.getNextSibling(
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", null))
            {
                parseProperty(child, doc);
            }
        }

    private void parseProperty(XmlElement child, DocumentContext doc) {
        // The pStyle value becomes label, which Paragraph uses to look up the style definition.
        if (child.getLocalName().equals("pStyle")) {
                        label = child.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", true);
        }
        else if (child.getLocalName().equals("numPr")) {
			// ilvl and numId each set their field only when present, so a numPr without ilvl
			// leaves levelNumber as it was.
			XmlElement ilvl = child.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "ilvl");
			if (ilvl != null) {
                                levelNumber = ilvl.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", -1);
			}
			XmlElement numId = child.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "numId");
			if (numId != null) {
                                numberingId = numId.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", true);
			}
			}
		else if (child.getLocalName().equals("jc")) {
                    // jc codes: left 0, center 1, right 2, both 3. Any other value leaves
                    // justification unchanged.
                    if (child.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val")) {
                        String value = child.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", false);
                        if (value.equals("left")) {
                                        justification = 0;
                                }
                        else if (value.equals("right")) {
                                        justification = 2;
                                }
                        else if (value.equals("center")) {
                                        justification = 1;
                                }
                        else if (value.equals("both")) {
                                        justification = 3;
                        }
                    }
        }
		else if (child.getLocalName().equals("shd")) {
                    if (child.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "fill")) {
                            // A fill of "auto" is stored as "FFFFFF"; any other fill is stored as
                            // written.
                            if (child.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "fill", false).equals("auto")) {
                                shadingColor = "FFFFFF";
                            }
                            else {
                                shadingColor = child.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "fill", false);
                            }
                    }
                }
		else if (child.getLocalName().equals("ind")) {
                    // Values in twentieths of a point become points by integer division, which
                    // truncates: 1440 gives 72, and 30 gives 1.
                    if (child.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "left")) {
                        leftIndent = child.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "left", 0);
                        leftIndent /= 20;
                    }
                    if (child.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","right")) {
                        rightIndent = child.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "right", 0);
                        rightIndent /= 20;
                    }
                    if (child.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","firstLine")) {
                        firstLineIndent = child.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "firstLine", 0);
                        firstLineIndent /= 20;
					// firstLine also sets hangingIndent to its negative. hanging is read
					// afterwards, so it wins when both are present: firstLine 360 and hanging 720
					// give hanging 36 and firstLine -36.
					hangingIndent = -1 * firstLineIndent;
                    }
                    if (child.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","hanging")) {
                        hangingIndent = child.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "hanging", 0);
                        hangingIndent /= 20;
					firstLineIndent = -1 * hangingIndent;
                    }
                }
		else if (child.getLocalName().equals("spacing")) {
                    // An autospacing value of 1 stores the -2.0 marker, and the checks below then
                    // skip the numeric before or after value. A marker left by an earlier spacing
                    // element blocks it too.
                    if (child.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","beforeAutospacing")) {
                        if (child.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "beforeAutospacing", 0) == 1) lineSpacing = -2.0F;
                    }
                    if (child.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","afterAutospacing")) {
                        if (child.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "afterAutospacing", 0) == 1) spaceAfter = -2.0F;
                    }
                    if (lineSpacing != -2.0F) {
                        if (child.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","before")) {
                            // The before value goes into lineSpacing in points: 240 gives 12.0.
                            lineSpacing = child.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "before", 0.0F) / 20.0F;
                        }
                    }
                    if (spaceAfter != -2.0F) {
                        if (child.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","after")) {
                            spaceAfter = child.getFloatAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "after", 0.0F) / 20.0F;
                        }
                    }
                    //line - height
                    if (child.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","line")) {
                        // line is stored raw and converted only by lineRule. Without lineRule it
                        // stays in raw units, and a lineRule without line converts whatever value
                        // was left from earlier.
                        lineSpacingPoints = child.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "line", 0);
                    }
                    if (child.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "lineRule")) {
                        String lineRule = child.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","lineRule", false);
                        // exact and atLeast convert to points (360 gives 18) and set the factor to
                        // -1. auto turns the value into a factor of 240ths (360 gives 1.5) and
                        // sets points to -1. Any other rule leaves the raw value.
                        if (lineRule.equals("exact")) {
                            lineSpacingRule = 1;
                            lineSpacingPoints /= 20.0F;
                            lineSpacingFactor = -1.0F;
                        } else if (lineRule.equals("atLeast")) {
                            lineSpacingRule = 2;
                            lineSpacingPoints /= 20.0F;
                            lineSpacingFactor = -1.0F;
                        } else if (lineRule.equals("auto")) {
                            lineSpacingRule = 0;
                            lineSpacingFactor = lineSpacingPoints / 240.0F;
                            lineSpacingPoints = -1.0F;
                        }
                    }
                }
		else if (child.getLocalName().equals("widowControl")) {
                    // For these on/off elements, a missing val counts as 1.
                    widowControl = child.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", 1);
                }
		else if (child.getLocalName().equals("keepLines")) {
                    keepLines = child.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", 1);
                }
		else if (child.getLocalName().equals("keepNext")) {
                    keepNext = child.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", 1);
                }
		else if (child.getLocalName().equals("pageBreakBefore")) {
                    pageBreakBefore = child.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", 1);
                }
		else if (child.getLocalName().equals("bidi")) {
                    // bidi without val means 1; "0" or "false" gives 0; anything else gives 1.
                    String bid = "0";
                    if (child.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val")) {
                        bid = child.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", false);
                        if (bid.equals("0") || bid.equals("false"))
                            rightToLeft = 0;
                        else
                            rightToLeft = 1;
                    }
                    else
                        rightToLeft = 1;
                }
		else if (child.getLocalName().equals("pBdr")) {
                    // Each border is placed in a side slot by position code (0 left, 1 top, 2
                    // bottom, 3 right) and is also appended to the columnWidths list, which is
                    // created on first use.
                    if (columnWidths == null)
                        columnWidths = new ArrayList<>();

                    for (XmlElement bd = child.getChild(
                            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", null); bd != null; bd = bd.getNextSibling(
                            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", null))
                    {
                        Border border = new Border(bd);
                        if(border.getPosition() == 2)
                            borders.setBottom(border);
                        else if(border.getPosition() == 3)
                            borders.setRight(border);
                        else if(border.getPosition() == 1)
                            borders.setTop(border);
                        else if(border.getPosition() == 0)
                            borders.setLeft(border);
                        columnWidths.add(border);
                    }
                }
		else if (child.getLocalName().equals("tabs")) {
                    // Tab stops are appended, so several tabs elements add up instead of replacing
                    // each other.
                    if (tabStops == null)
                        tabStops = new ArrayList<>();
                    for (XmlElement tab = child.getChild(
                            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", null); tab != null; tab = tab.getNextSibling(
                            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", null))
                    {
                        TabStop ts = new TabStop(tab);
                        tabStops.add(ts);
                    }
                }
		else if (child.getLocalName().equals("sectPr")) {
                    sectionProperties = new SectionProperties(child,doc);
                }
		else if (child.getLocalName().equals("rPr")) {
					// A fresh RunProperties replaces any format from an earlier rPr.
					format = new RunProperties();
                                        ((RunProperties)format).parseProperties(child, doc);
                }
		else if (child.getLocalName().equals("contextualSpacing")) {
                    contextualSpacing = child.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", 1);
                }
		else if (child.getLocalName().equals("framePr")) {
                        frame = new FrameProperties(child,doc);
                }
	}

	/** A hanging indent is a negative first line indent, as the hanging attribute gives it. */
	public void setHangingIndent(int value) {
		hangingIndent = value;
		// Keeps the same sign rule as ind parsing: a value of 36 gives a firstLineIndent of -36.
		firstLineIndent = -1 * hangingIndent;
	}

	/**
	 * Called from parseProperties and from Paragraph.applyStyle.
	 */
	public void setDocument(DocumentContext doc) {
		this.document = doc;
	}
}
