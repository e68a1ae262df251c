package com.renririx.ooxml.filters.office2003.common;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.OffsetEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyTable;
import com.renririx.ooxml.filters.office2003.word.BitFlags32;
import com.renririx.util.TextUtils;
import com.renririx.xml.XmlElement;

import java.awt.Color;

class TextPathProperties {
    PropertyTable table;
    private Color strokeColor = Color.BLACK;
    private Color fillColor = Color.BLACK;
    protected String fontFamily;
    protected int spacing = 20;
    protected String text;
    protected boolean watermark = false;
    protected boolean textPathFlag = false;

    public TextPathProperties() {
    }

    public TextPathProperties(XmlElement textPathShape) {
        XmlElement textPath = textPathShape.getChild("urn:schemas-microsoft-com:vml", "textpath");
        if (textPath != null) {
            this.fontFamily = textPath.getAttribute(null, "style", true);
            if (this.fontFamily.indexOf("font-family:") != -1) {
                String[] style = this.fontFamily.split("\"");
                if (style.length > 1) {
                    this.fontFamily = style[1];
                }
            }
            this.text = textPath.getAttribute(null, "string", true);
        }
        if (textPathShape.getAttribute(null, "id", false).toLowerCase().indexOf("watermark") > -1) {
            this.watermark = true;
        }
    }

    public TextPathProperties(PropertyTable propertyTable) {
        if (null == propertyTable) {
            return;
        }
        this.table = propertyTable;
        if (ShapeAttributeUtil.getPropertyValue(386, this.table) != -1) {
            this.textPathFlag = true;
        }
        if (ShapeAttributeUtil.getPropertyValue(959, this.table) != -1) {
            BitFlags32 groupFlags = new BitFlags32(ShapeAttributeUtil.getPropertyValue(959, this.table));
            if (groupFlags.flagBit6 && groupFlags.flagBit22) {
                this.watermark = true;
            }
        }
        if (ShapeAttributeUtil.getPropertyValue(192, this.table) != -1) {
            String textPathText = TextUtils.bytesToString(((OffsetEntry) this.table.entriesById.get(new Integer(192))).data);
            int textEnd = textPathText.indexOf("\u0000");
            this.text = textEnd >= 0 ? textPathText.substring(0, textEnd) : textPathText;
        }
        if (ShapeAttributeUtil.getPropertyValue(197, this.table) != -1) {
            String fontFamilyText = TextUtils.bytesToString(((OffsetEntry) this.table.entriesById.get(new Integer(197))).data);
            if (fontFamilyText.indexOf("\u0000") > 0) {
                fontFamilyText = fontFamilyText.substring(0, fontFamilyText.indexOf("\u0000"));
            }
            this.fontFamily = fontFamilyText;
        }
        if (ShapeAttributeUtil.getPropertyValue(195, this.table) != -1) {
            this.spacing = ShapeAttributeUtil.getPropertyValue(195, this.table) / 256;
        }
    }

    public String getText() {
        return this.text;
    }

    public String getFontFamily() {
        return this.fontFamily;
    }

    public int getSpacing() {
        return this.spacing;
    }
}
