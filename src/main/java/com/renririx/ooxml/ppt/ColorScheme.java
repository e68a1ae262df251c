package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.ooxml.filters.office2003.ppt.ColorTableAtom;
import com.renririx.util.ByteUtils;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Color scheme represents an array of colors.
 *
 */
public class ColorScheme {
    /**
     * Array of the colors.
     */
    private Color[] colors = new Color[8];

    /**
     * Creates a color scheme from a color table atom list.
     * 
     * @param records
     *            the color table atom records to create a color scheme from.
     */
    public ColorScheme(ArrayList records) {
        // Every entry starts black, so a null or empty list still yields eight usable colors.
        initColors();
        if (records == null)
            return;
        ColorTableAtom atom = findScheme(records);
        applyScheme(atom);
    }

    /**
     * Returns a color specified with the color index.
     * 
     * @param index
     *            the index of the color to retrieve.
     * 
     * @return color
     */
    public Color getColor(int index) {
        // Indices above 7 give null, which leaves a caller's border color null.
        if (7 < index)
            return null;
        return colors[index];

    }

    /**
     * Sets the current scheme
     * 
     * @param scheme
     *            the specified scheme to apply.
     */
    private void applyScheme(ColorTableAtom scheme) {
        if (scheme == null)
            return;
        colors[0] = toColor(scheme.color1);
        colors[1] = toColor(scheme.color2);
        colors[2] = toColor(scheme.color3);
        colors[3] = toColor(scheme.color4);
        colors[4] = toColor(scheme.color5);
        colors[5] = toColor(scheme.color6);
        colors[6] = toColor(scheme.color7);
        colors[7] = toColor(scheme.color8);
    }

    /**
     * Find a color scheme from the records list that is suitable to the current
     * page.
     * 
     * @param records
     *            the color table atom records list to search.
     * @return ColorTableAtom
     */
    private ColorTableAtom findScheme(ArrayList records) {
        int i;

        // An atom whose instance is 1 is preferred. Every element must be a ColorTableAtom, or the
        // cast fails.
        for (i = 0; i < records.size(); i++) {
            ColorTableAtom atom = (ColorTableAtom) records.get(i);
            if (((ShapeRecord2) atom).instance == 1) {
                // we found it.
                return atom;
            }
        }
        // if not found get the first one.
        for (i = 0; i < records.size(); i++) {
            // This returns on the first pass, so it picks element 0. An empty list falls through
            // to null.
            return (ColorTableAtom) records.get(i);
        }
        return null;
    }

    /**
     * Converts an integer color specification into the Color object.
     * 
     * @param val
     *            the value to convert.
     * @return Color
     */
    private Color toColor(int val) {
        int r = 0;
        int g = 0;
        int b = 0;
        // Bytes 0, 1 and 2 of the converted value become red, green and blue; any further byte is
        // ignored.
        byte[] bytes = ByteUtils.toBytes(val);
        r = bytes[0];
        // Java bytes are signed, so adding 256 maps -128..-1 to 128..255. For example, byte -1
        // becomes 255.
        if (r < 0)
            r = 256 + r;
        g = bytes[1];
        if (g < 0)
            g = 256 + g;
        b = bytes[2];
        if (b < 0)
            b = 256 + b;
        return new Color(r, g, b);
    }

    /**
     * Sets the all colors "black".
     */
    private void initColors() {
        for (int i = 0; i < 8; i++) {
            colors[i] = new Color(0, 0, 0);
        }
    }
}
