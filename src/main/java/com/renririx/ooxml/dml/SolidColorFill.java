/*
 * Resolves a DrawingML solid-fill element into an AWT Color. parse takes the first color child it
 * finds among prstClr, schemeClr, scrgbClr, srgbClr and hslClr and copies that base color into the
 * channel fields. It then reads the red, green, blue, alpha, shade, tint, lumMod and lumOff
 * modifier children of that child and applies them in that order. A StyleResolver is used only
 * when a luminance change is needed. The constructor runs parse once, and getColor returns the
 * result.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.color.ColorUtil;
import com.renririx.xml.XmlElement;
import java.awt.Color;
import java.util.HashMap;

public class SolidColorFill extends FillBase {
    private static final String DRAWINGML_NS = "http://schemas.openxmlformats.org/drawingml/2006/main";

    private Color color = null;
    private String schemeColorName = "";

    /**
     * Working channels in the 0-255 range, starting as opaque white; they carry values between the
     * base color and the modifiers.
     */
    int red = 255, green = 255, blue = 255, alpha = 255;
    /**
     * Multipliers where 1.0 means no change; lumOff is an additive offset where 0 means none.
     */
    float shade = 1.0f, tint = 1.0f;
    float lumMod = 1.0f, lumOff = 0.0f;

    public SolidColorFill(XmlElement xmlElement, ThemeFontScheme theme, HashMap overrideColors) {
        // Type index 1 is what TableCellProperties tests before casting a fill to this class and
        // reading its color.
        super(1);
        parse(xmlElement, theme, overrideColors);
    }

    public void parse(XmlElement xmlElement, ThemeFontScheme theme, HashMap overrideColors) {
        XmlElement solidFill = null;

        solidFill = xmlElement;
        // A null element returns at once, leaving color null.
        if (solidFill == null)
            return;
        XmlElement prstClr;
        if ((prstClr = solidFill.getChild(DRAWINGML_NS, "prstClr")) != null) {
            // preset color
            if (prstClr.hasAttribute(null, "val"))
                this.color = ColorUtil.parseColor(prstClr.getAttribute(null, "val", false));
        } else if ((prstClr = solidFill.getChild(DRAWINGML_NS, "schemeClr")) != null) {
            // scheme color
            if (prstClr.hasAttribute(null, "val")) {
                schemeColorName = prstClr.getAttribute(null, "val", false);
                // The scheme name can be remapped through overrideColors before the theme lookup;
                // the mapped value must be a String.
                if (overrideColors != null)
                    if (overrideColors.containsKey(schemeColorName))
                        schemeColorName = (String) overrideColors.get(schemeColorName);

                String colorName = null;
                // With no theme, or a null or empty lookup result, color stays as it was. The
                // channels then keep their values, white on a fresh object, and those channels
                // become the final color.
                if (theme != null) {
                    colorName = theme.getFontForScript(schemeColorName);
                    if (colorName != null && colorName.length() > 0)
                        this.color = ColorUtil.parseColor(colorName);
                }
            }
        } else if ((prstClr = solidFill.getChild(DRAWINGML_NS, "scrgbClr")) != null) {
            // scRGB color, components given from 0-100000
            int r_val = 0, b_val = 0, g_val = 0;
            if (prstClr.hasAttribute(null, "r"))
                r_val = prstClr.getIntAttribute(null, "r", 0);
            if (prstClr.hasAttribute(null, "g"))
                g_val = prstClr.getIntAttribute(null, "g", 0);
            if (prstClr.hasAttribute(null, "b"))
                b_val = prstClr.getIntAttribute(null, "b", 0);
            // Integer math truncates: r = 50000 gives 50000 * 255 / 100000 = 127.
            this.color = new Color(r_val * 255 / 100000, g_val * 255 / 100000, b_val * 255 / 100000);

        } else if ((prstClr = solidFill.getChild(DRAWINGML_NS, "srgbClr")) != null) {
            // srgb color

            if (prstClr.hasAttribute(null, "val"))
                this.color = ColorUtil.parseColor(prstClr.getAttribute(null, "val", false));

        } else if ((prstClr = solidFill.getChild(DRAWINGML_NS, "hslClr")) != null) {
            // hsl color

            float h, l, s;
            // Hue is read in 60000ths of a degree (21600000 gives 360). Lum and sat are divided by
            // 1000, so 50000 gives 50.
            h = (float) prstClr.getIntAttribute(null, "hue", 0) / 60000.0f;
            l = (float) prstClr.getIntAttribute(null, "lum", 0) / 1000.0f;
            s = (float) prstClr.getIntAttribute(null, "sat", 0) / 1000.0f;
            this.color = new StyleResolver(h, s, l).toColor();
        } else {
            // default is white
            this.color = new Color(255, 255, 255);

        }

        // prstClr is null only after the default-white branch, so no modifiers are read and color
        // stays white.
        if (prstClr == null)
            return;
        // The base color seeds every channel, including alpha. Modifier children can then replace
        // single channels.
        if (color != null) {

            // set color with defaults
            this.red = color.getRed();
            this.green = color.getGreen();
            this.blue = color.getBlue();
            this.alpha = color.getAlpha();

        }

        // elements under color defined by child red,blue and green
        XmlElement elem = prstClr.getChild(DRAWINGML_NS, "red");
        // get value of red from 0-100000 and map to 0-255
        if (elem != null)
            this.red = elem.getIntAttribute(null, "val", 0) * 255 / 100000;

        elem = prstClr.getChild(DRAWINGML_NS, "green");
        // get value of green from 0-100000 and map to 0-255
        if (elem != null)
            this.green = elem.getIntAttribute(null, "val", 0) * 255 / 100000;

        elem = prstClr.getChild(DRAWINGML_NS, "blue");
        // get value of blue from 0-100000 and map to 0-255
        if (elem != null)
            this.blue = elem.getIntAttribute(null, "val", 0) * 255 / 100000;

        // The variable alpha is reused below for the shade, tint, lumMod and lumOff children.
        XmlElement alpha = prstClr.getChild(DRAWINGML_NS, "alpha");
        // get value of alpha from 0-100000 and map to 0-255
        if (alpha != null)
            this.alpha = alpha.getIntAttribute(null, "val", 0) * 255 / 100000;

        alpha = prstClr.getChild(DRAWINGML_NS, "shade");
        if (alpha != null)
            this.shade = alpha.getFloatAttribute(null, "val", (float) 0) / 100000.0f;

        alpha = prstClr.getChild(DRAWINGML_NS, "tint");
        if (alpha != null)
            this.tint = alpha.getFloatAttribute(null, "val", (float) 0) / 100000.0f;

        alpha = prstClr.getChild(DRAWINGML_NS, "lumMod");
        if (alpha != null)
            this.lumMod = alpha.getFloatAttribute(null, "val", (float) 0) / 100000.0f;

        alpha = prstClr.getChild(DRAWINGML_NS, "lumOff");
        // lumOff is divided by 1000, so val 10000 gives 10.0, which is added to the resolver's
        // luminance.
        if (alpha != null)
            this.lumOff = alpha.getFloatAttribute(null, "val", (float) 0) / 1000.0f;

        // shade scales each channel toward black, and the compound assignment truncates back to
        // int: 200 with shade 0.5 gives 100.
        if (this.shade != 1.0f) {

            this.red *= shade;
            this.blue *= shade;
            this.green *= shade;
        }
        if (this.tint != 1.0f) {

            // tint blends each channel toward 255: red 100 with tint 0.5 gives 50 + 127.5 = 177.5,
            // stored as 177.
            this.red = (int) ((float) red * tint + (float) 255 * (1.0f - tint));
            this.blue = (int) ((float) blue * tint + (float) 255 * (1.0f - tint));
            this.green = (int) ((float) green * tint + (float) 255 * (1.0f - tint));

        }
        StyleResolver resolver = null;
        // Only a lumMod below 1 is applied; values of 1 or more are ignored. lumMod and lumOff
        // share one resolver, so the offset is added after the modulation.
        if (this.lumMod < 1.0f) {
            if (resolver == null)
                resolver = new StyleResolver(new Color(this.red, this.green, this.blue, this.alpha));
            resolver.setLum((this.lumMod * resolver.getLum()));

        }
        if (this.lumOff != 0.0f) {
            if (resolver == null)
                resolver = new StyleResolver(new Color(this.red, this.green, this.blue, this.alpha));
            float l = resolver.getLum();
            resolver.setLum(l + this.lumOff);
        }
        // Without luminance modifiers, the color is built straight from the four channels.
        if (resolver == null)
            this.color = new Color(this.red, this.green, this.blue, this.alpha);
        else {
            this.color = resolver.toColor();
        }
    }

    public Color getColor() {

        return this.color;
    }
}
