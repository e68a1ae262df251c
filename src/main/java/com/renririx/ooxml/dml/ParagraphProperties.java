/*
 * Holds paragraph layout read from a DrawingML paragraph properties element, on top of the fields
 * inherited from the flow-model style. parse first merges the list style's entry for the
 * paragraph's level with overwrite on. It then lets the element's own attributes and children
 * replace those values, and ends with parseBullets so bullet handling sees any inherited bullet
 * level. merge copies only set values from another instance, and clone gives the copy its own
 * default run properties and bullet level, which the DrawingML Paragraph relies on when it copies
 * inherited properties. Lengths in EMUs become whole points by integer division by 12700.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.ListLevel;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.xml.XmlElement;
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Paragraph style information.
 *
 */
public class ParagraphProperties extends com.renririx.ooxml.flowmodel.ElementStyle {

    private static final String DML_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/main";

    /**
     * Default tab size in whole points; 0 means unset, which merge treats as absent.
     */
    private int defTabSize = 0;
    /**
     * Starts true, so bullets count as on until buNone or setBulletEnabled(false) clears the flag.
     */
    private boolean bulletEnabled = true;
    private float bulletSizePercent = 0;
    private boolean bulletSizeFollowsText = false;
    private boolean bulletFontFollowsText = false;
    private boolean bulletColorFollowsText = false;
    private RunProperties defaultRunProperties = null;
    private ListLevel bulletProps = null;
    /**
     * Stays -1 unless setHangingIndent is called; parse and merge never change it.
     */
    private int hangingIndent = -1;

    /**
     * Only the level is set; every other field keeps its default until parse or merge runs.
     */
    public ParagraphProperties(int level) {
        levelNumber = level;
    }

    /**
     * Logs and returns when the element is null, leaving every field as it was; with a null
     * context nothing is logged.
     */
    public void parse(XmlElement xmlElement, PresentationContext context, StyleManager listStyle, HashMap tmpMediaMap) {
        String sValue = "";
        Object dml = null;
        Object lvl = null;

        if (xmlElement == null) {
            if (context != null) {
                context.getStream().log(1, "dml.StyleManager parse(XmlElement,Context): xmlElement is null");
            }
            return;
        }

        // lvl is read before the list-style lookup below, since it picks the level to inherit.
        if (xmlElement.hasAttribute(null, "lvl")) {
            levelNumber = xmlElement.getIntAttribute(null, "lvl", 0);
        }

        if (listStyle != null) {
            // The list style is asked for levelNumber + 1, so lvl="0" inherits from its entry 1.
            // Overwrite is on, so those values replace what this object held, and the explicit
            // attributes parsed next replace them in turn.
            merge(listStyle.getLevelProperties(levelNumber + 1), true);
        }

        if (xmlElement.hasAttribute(null, "algn")) {
            sValue = xmlElement.getAttribute(null, "algn", false);
            // Case-insensitive: ctr gives 1, r gives 2, just gives 3, and any other value, l
            // included, gives 0; without algn the merged value stays.
            if (sValue.equalsIgnoreCase("ctr")) {
                justification = 1;
            } else if (sValue.equalsIgnoreCase("r")) {
                justification = 2;
            } else if (sValue.equalsIgnoreCase("just")) {
                justification = 3;
            } else {
                justification = 0;
            }
        }

        if (xmlElement.hasAttribute(null, "defTabSz")) {
            // defTabSz is read before tabLst below, because every tab stop takes it as its
            // default: 914400 EMUs gives 72.
            defTabSize = xmlElement.getIntAttribute(null, "defTabSz", 0) / 12700;
        }

        if (xmlElement.hasAttribute(null, "indent")) {
            // Integer division truncates toward zero: indent="-342900" gives -27 and marL="457200"
            // gives 36.
            firstLineIndent = xmlElement.getIntAttribute(null, "indent", 0) / 12700;
        }
        if (xmlElement.hasAttribute(null, "marL")) {
            leftIndent = xmlElement.getIntAttribute(null, "marL", 0) / 12700;
        }
        // a first line starting left of the page margin resets both indents
        if ((leftIndent + firstLineIndent) < 0) {
            leftIndent = 0;
            firstLineIndent = 0;
        }
        if (xmlElement.hasAttribute(null, "marR")) {
            rightIndent = xmlElement.getIntAttribute(null, "marR", 0) / 12700;
        }

        if (xmlElement.hasAttribute(null, "rtl")) {
            sValue = xmlElement.getAttribute(null, "rtl", false);
            // Only "0" and "false" give 0; "1", "true" or any other text gives 1.
            rightToLeft = (sValue.equals("0") || sValue.equals("false")) ? 0 : 1;
        }

        // When lnSpc is absent, the else branch resets spacing to single (factor 1.0, rule 0,
        // points -1), replacing any line spacing merged from the list style.
        XmlElement lineNode = xmlElement.getChild(DML_NAMESPACE, "lnSpc");
        if (lineNode != null) {
            parseLineSpacing(lineNode);
        } else {
            // setting defaultValues
            lineSpacingFactor = 1.0F;
            lineSpacingRule = 0;
            lineSpacingPoints = -1.0F;
        }

        lineNode = xmlElement.getChild(DML_NAMESPACE, "spcAft");
        if (lineNode != null) {
            // Only the spcPts form yields a value; otherwise parseSpacing returns -1, which is
            // stored as is.
            spaceAfter = parseSpacing(lineNode);
        }

        lineNode = xmlElement.getChild(DML_NAMESPACE, "spcBef");
        if (lineNode != null) {
            lineSpacing = parseSpacing(lineNode);
        }

        lineNode = xmlElement.getChild(DML_NAMESPACE, "tabLst");
        if (lineNode != null) {
            // A non-empty tab list replaces the inherited tabs with a fresh list. An empty tabLst
            // keeps them, creating an empty list only if none existed.
            XmlElement[] posNodeArray = lineNode.getChildren(DML_NAMESPACE, "tab");
            if (columnWidths == null) {
                columnWidths = new ArrayList<PositionedText>();
            }
            if (posNodeArray.length > 0) {
                columnWidths = new ArrayList<PositionedText>();
            }
            for (int i = 0; i < posNodeArray.length; i++) {
                columnWidths.add(new PositionedText(posNodeArray[i], defTabSize));
            }
        }

        lineNode = xmlElement.getChild(DML_NAMESPACE, "defRPr");
        if (lineNode != null) {
            // defRPr is parsed into the existing default run properties, so its attributes are
            // laid over those merged from the list style instead of starting fresh.
            if (defaultRunProperties == null) {
                defaultRunProperties = new RunProperties();
            }
            defaultRunProperties.parseProperties(lineNode, context, tmpMediaMap);
        }

        // Bullets are parsed last, after the merge may have supplied a bullet level that
        // parseBullets then edits.
        parseBullets(xmlElement, context);
    }

    /**
     * spcPts wins over spcPct; with neither child the three spacing fields keep their current
     * values.
     */
    private void parseLineSpacing(XmlElement xmlElement) {
        if (xmlElement == null) {
            return;
        }

        XmlElement pointSpacingNode = xmlElement.getChild(DML_NAMESPACE, "spcPts");
        if (pointSpacingNode != null) {
            // spcPts is in hundredths of a point, so 1800 gives 18. lineSpacingRule 1 marks point mode,
            // and the -1 marks the unused percent field.
            lineSpacingPoints = pointSpacingNode.getIntAttribute(null, "val", 0) / 100;
            lineSpacingRule = 1;
            lineSpacingFactor = -1.0F;
            return;
        }

        XmlElement percentSpacingNode = xmlElement.getChild(DML_NAMESPACE, "spcPct");
        if (percentSpacingNode != null) {
            // spcPct is in thousandths of a percent: val="90000" gives a factor of 0.9.
            lineSpacingFactor = percentSpacingNode.getIntAttribute(null, "val", 0) / 100000.0F;
            lineSpacingRule = 0;
            lineSpacingPoints = -1.0F;
            return;
        }
    }

    /**
     * Returns whole points from spcPts by integer division, so val="600" and val="650" both give
     * 6; every other case returns -1.
     */
    private int parseSpacing(XmlElement xmlElement) {
        if (xmlElement == null) {
            return -1;
        }

        XmlElement pointSpacingNode = xmlElement.getChild(DML_NAMESPACE, "spcPts");
        if (pointSpacingNode != null) {
            return pointSpacingNode.getIntAttribute(null, "val", 0) / 100;
        }

        XmlElement percentSpacingNode = xmlElement.getChild(DML_NAMESPACE, "spcPct");
        if (percentSpacingNode != null) {
            int percentSpacing = percentSpacingNode.getIntAttribute(null, "val", 0) / 1000;
        }
        return -1;
    }

    /**
     * Returns the stored object itself, so runs built by Paragraph share it with this instance.
     */
    public RunProperties getDefaultRunProperties() {
        return defaultRunProperties;
    }

    /**
     * Does nothing when otherProps is null. Each field is copied only when the other holds a set
     * value (nonzero, true or non-null) and either bOverwrite is true or this one is still unset.
     * With bOverwrite false, defTabSize 0 here and 36 there gives 36, while 18 here stays 18. A
     * false bulletEnabled in otherProps is never copied.
     */
    public void merge(ParagraphProperties otherProps, boolean bOverwrite) {
        if (otherProps == null) {
            return;
        }

        super.mergeFrom(otherProps, bOverwrite);

        if ((otherProps.defaultRunProperties != null) && (bOverwrite || (defaultRunProperties == null))) {
            // Fresh objects are filled from the other's, so this instance does not hold the
            // other's RunProperties or ListLevel object itself.
            defaultRunProperties = new RunProperties();
            defaultRunProperties.mergeFrom(otherProps.defaultRunProperties, true);
        }

        if ((otherProps.defTabSize != 0) && (bOverwrite || (defTabSize == 0))) {
            defTabSize = otherProps.defTabSize;
        }

        if ((otherProps.bulletEnabled == true) && (bOverwrite || (bulletEnabled == false))) {
            bulletEnabled = otherProps.bulletEnabled;
        }

        if ((otherProps.bulletSizePercent != 0) && (bOverwrite || (bulletSizePercent == 0))) {
            bulletSizePercent = otherProps.bulletSizePercent;
        }

        if ((otherProps.bulletSizeFollowsText == true) && (bOverwrite || (bulletSizeFollowsText == false))) {
            bulletSizeFollowsText = otherProps.bulletSizeFollowsText;
        }

        if ((otherProps.bulletFontFollowsText == true) && (bOverwrite || (bulletFontFollowsText == false))) {
            bulletFontFollowsText = otherProps.bulletFontFollowsText;
        }

        if ((otherProps.bulletColorFollowsText == true) && (bOverwrite || (bulletColorFollowsText == false))) {
            bulletColorFollowsText = otherProps.bulletColorFollowsText;
        }

        if ((otherProps.bulletProps != null) && (bOverwrite || (bulletProps == null))) {
            bulletProps = new ListLevel();
            bulletProps.mergeFrom(otherProps.bulletProps, bOverwrite);
        }
    }

    /**
     * Logs and returns for a null element. buNone turns bullets off and stops, skipping every
     * other bullet child. If no bullet type (buChar, buAutoNum, buBlip) is present and no bullet
     * level was inherited, the font, color and size children are ignored too; with an inherited
     * level they are applied even without a type child.
     */
    private void parseBullets(XmlElement xmlElement, PresentationContext currentContext) {
        if (xmlElement == null) {
            if (currentContext != null) {
                currentContext.getStream().log(1, "ParagraphProperties readNumberingProperties(XmlElement , Context) xmlelement is null");
            }
            return;
        }

        if (xmlElement.getChild(DML_NAMESPACE, "buNone") != null) {
            setBulletEnabled(false);
            return;
        }
        XmlElement propNode;
        if ((xmlElement.getChild(DML_NAMESPACE, "buChar") == null)
                && (xmlElement.getChild(DML_NAMESPACE, "buAutoNum")) == null
                && (xmlElement.getChild(DML_NAMESPACE, "buBlip")) == null && (bulletProps == null)) {
            return;
        }

        if (bulletProps == null) {
            bulletProps = new ListLevel();
        }

        //get Level
        if (xmlElement.hasAttribute(null, "lvl")) {
            // lvl becomes both the level's start value and its level number; parseAutoNumber
            // builds its pattern from this start.
            bulletProps.setStart(xmlElement.getIntAttribute(null, "lvl", 0));
            bulletProps.getLevelProps().setLevelNumber(bulletProps.getStart());
        }

        //get font family for bullet character
        propNode = xmlElement.getChild(DML_NAMESPACE, "buFont");
        if (propNode != null) {
            if (propNode.hasAttribute(null, "typeface")) {
                String sValue = propNode.getAttribute(null, "typeface", false);
                String family = sValue;

                // Theme placeholders such as +mj-lt are swapped for the presentation's font stored
                // under the matching name and need a non-null context; any other typeface is used
                // as written. The same name then fills name, hint, tooltip and label.
                if (sValue.compareToIgnoreCase("+mj-lt") == 0) {
                    family = currentContext.getPresentation().getFontByName("majorAscii");
                } else if (sValue.compareToIgnoreCase("+mn-lt") == 0) {
                    family = currentContext.getPresentation().getFontByName("minorAscii");
                } else if (sValue.compareToIgnoreCase("+mj-ea") == 0) {
                    family = currentContext.getPresentation().getFontByName("majorEast");
                } else if (sValue.compareToIgnoreCase("+mn-ea") == 0) {
                    family = currentContext.getPresentation().getFontByName("minorEast");
                } else if (sValue.compareToIgnoreCase("+mj-cs") == 0) {
                    family = currentContext.getPresentation().getFontByName("majorComplex");
                } else if (sValue.compareToIgnoreCase("+mn-cs") == 0) {
                    family = currentContext.getPresentation().getFontByName("minorComplex");
                }
                bulletProps.getFontProps().setName(family);
                bulletProps.getFontProps().setHint(family);
                bulletProps.getFontProps().setTooltip(family);
                bulletProps.getFontProps().setLabel(family);
            }

            //follows parent font
        } else if ((propNode = xmlElement.getChild(DML_NAMESPACE, "buFontTx")) != null) {
            // buFontTx only counts when buFont is absent.
            bulletFontFollowsText = true;
        }

        //get fontColor for bullet character
        propNode = xmlElement.getChild(DML_NAMESPACE, "buClr");
        if (propNode != null) {
            // A temporary ShapeProperties is built only to use its color parsing on buClr.
            ShapeProperties shapeProp = new ShapeProperties(currentContext, 1, null, new HashMap());
            Color fontColor = shapeProp.parseColor(propNode);
            bulletProps.getFontProps().setBorderColor(fontColor);
        } //follows parent font color
        else if ((propNode = xmlElement.getChild(DML_NAMESPACE, "buClrTx")) != null) {
            bulletColorFollowsText = true;
        }

        //font size
        propNode = xmlElement.getChild(DML_NAMESPACE, "buSzPts");
        if (propNode != null) {
            // buSzPts is in hundredths of a point: 1200 gives 12, and a missing val gives -1 /
            // 100, which is 0. buSzPts wins over buSzPct, which wins over buSzTx.
            bulletProps.getFontProps().setSizeMode(propNode.getIntAttribute(null, "val", -1) / 100);
        } else if ((propNode = xmlElement.getChild(DML_NAMESPACE, "buSzPct")) != null) {
            // Integer division happens before the float store: val="75500" gives 75.0.
            bulletSizePercent = propNode.getIntAttribute(null, "val", 0) / 1000;
            //follows parent character size
        } else if ((propNode = xmlElement.getChild(DML_NAMESPACE, "buSzTx")) != null) {
            bulletSizeFollowsText = true;
        }

        propNode = xmlElement.getChild(DML_NAMESPACE, "buChar");
        if (propNode != null) {
            // The pattern becomes the bullet character and the label the font name already stored,
            // so after buFont the label is the resolved typeface.
            setBulletEnabled(true);

            if (propNode.hasAttribute(null, "char")) {
                bulletProps.setPattern(propNode.getAttribute(null, "char", false));
                bulletProps.getFontProps().setLabel(bulletProps.getFontProps().getName());
            }
            bulletProps.setFormat(3);
        } else if ((propNode = xmlElement.getChild(DML_NAMESPACE, "buAutoNum")) != null) {
            setBulletEnabled(true);
            // startAt defaults to 1 when absent.
            bulletProps.setRestart(propNode.getIntAttribute(null, "startAt", 1));

            if (!propNode.hasAttribute(null, "type")) {
                // Without a type, bullets stay on but no numbering pattern or format is set here.
                currentContext.getStream().log(1, "ParagraphProperties autonumbering doesn't contain attribute \"type\" ");
            } else {
                String sValue = propNode.getAttribute(null, "type", false);
                parseAutoNumber(sValue, bulletProps);
            }
        } else if ((propNode = xmlElement.getChild(DML_NAMESPACE, "buBlip")) != null) {
            // A picture bullet only switches bullets on; no image data is read here.
            setBulletEnabled(true);
        }
    }

    /**
     * The pattern is "%" followed by start + 1 and a suffix: Period types end in ".", ParenR types
     * in ")" and the Minus types in "-". With start 2 from lvl="2", romanUcParenR gives "%3)" with
     * format 7. Unlisted types get the suffix " NotSupport" and format 1, and a null type changes
     * nothing.
     */
    private void parseAutoNumber(String sValue, ListLevel tmpLevel) {
        if (sValue == null) {
            return;
        }

        if (sValue.equals("arabicPeriod")) {
            tmpLevel.setPattern("%" + (tmpLevel.getStart() + 1) + ".");
            tmpLevel.setFormat(2);
        } else if (sValue.equals("arabicParenR")) {
            tmpLevel.setPattern("%" + (tmpLevel.getStart() + 1) + ")");
            tmpLevel.setFormat(2);
        } else if (sValue.equals("alphaUcPeriod")) {
            tmpLevel.setPattern("%" + (tmpLevel.getStart() + 1) + ".");
            tmpLevel.setFormat(5);
        } else if (sValue.equals("alphaUcParenR")) {
            tmpLevel.setPattern("%" + (tmpLevel.getStart() + 1) + ")");
            tmpLevel.setFormat(5);
        } else if (sValue.equals("alphaLcPeriod")) {
            tmpLevel.setPattern("%" + (tmpLevel.getStart() + 1) + ".");
            tmpLevel.setFormat(4);
        } else if (sValue.equals("alphaLcParenR")) {
            tmpLevel.setPattern("%" + (tmpLevel.getStart() + 1) + ")");
            tmpLevel.setFormat(4);
        } else if (sValue.equals("romanLcPeriod")) {
            tmpLevel.setPattern("%" + (tmpLevel.getStart() + 1) + ".");
            tmpLevel.setFormat(6);
        } else if (sValue.equals("romanLcParenR")) {
            tmpLevel.setPattern("%" + (tmpLevel.getStart() + 1) + ")");
            tmpLevel.setFormat(6);
        } else if (sValue.equals("romanUcPeriod")) {
            tmpLevel.setPattern("%" + (tmpLevel.getStart() + 1) + ".");
            tmpLevel.setFormat(7);
        } else if (sValue.equals("romanUcParenR")) {
            tmpLevel.setPattern("%" + (tmpLevel.getStart() + 1) + ")");
            tmpLevel.setFormat(7);
        } else if (sValue.equals("arabic1Minus")) {
            tmpLevel.setPattern("%" + (tmpLevel.getStart() + 1) + "-");
            tmpLevel.setFormat(11);
        } else if (sValue.equals("arabic2Minus")) {
            tmpLevel.setPattern("%" + (tmpLevel.getStart() + 1) + "-");
            tmpLevel.setFormat(12);
        } else {
            tmpLevel.setPattern("%" + (tmpLevel.getStart() + 1) + " NotSupport");
            tmpLevel.setFormat(1);
        }
    }

    @Override
    public Object clone() {
        // Only defaultRunProperties and bulletProps are copied here, so edits to them do not reach the original.
        // Returns null if cloning throws.
        ParagraphProperties pp = null;
        try {
            pp = (ParagraphProperties) super.clone();
            if (defaultRunProperties != null) {
                pp.defaultRunProperties = new RunProperties();
                pp.defaultRunProperties.mergeFrom(defaultRunProperties, true);
            }
            if (bulletProps != null) {
                pp.bulletProps = new ListLevel();
                pp.bulletProps.mergeFrom(bulletProps, true);
            }
        } catch (Exception exp) {
        }
        return pp;
    }

    public ListLevel getBulletProps() {
        return bulletProps;
    }

    /**
     * Stores the given level without copying it. Passing null, as the DrawingML Paragraph does,
     * drops the bullet level; a later parse only gets one back from the list-style merge or a
     * bullet type child.
     */
    public void setFrame(ListLevel frame) {
        bulletProps = frame;
    }

    public boolean isBulletEnabled() {
        return this.bulletEnabled;
    }

    public void setBulletEnabled(boolean enabled) {
        this.bulletEnabled = enabled;
    }

    public float getBulletSizePercent() {
        return this.bulletSizePercent;
    }

    public boolean isBulletSizeFollowsText() {
        return this.bulletSizeFollowsText;
    }

    public boolean isBulletFontFollowsText() {
        return this.bulletFontFollowsText;
    }

    public boolean isBulletColorFollowsText() {
        return this.bulletColorFollowsText;
    }

    /** The indent that a bullet takes from the first line. */
    public int getHangingIndent() {
        return hangingIndent;
    }

    public void setHangingIndent(int hangingIndent) {
        this.hangingIndent = hangingIndent;
    }
}
