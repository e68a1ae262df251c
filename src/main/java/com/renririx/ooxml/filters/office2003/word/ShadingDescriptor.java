/*
 * Decodes shading from a 10-byte or 2-byte form and turns it into a color. The 10-byte form gives
 * foreground and background RGB plus a kind value, and the 2-byte form packs pattern, color index
 * and kind into one short. Any other length throws.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.ColorValue;
import com.renririx.util.ByteUtils;
import java.awt.Color;

public class ShadingDescriptor {
    public long foreRgb;
    public long patternCode;
    public long backRgb;
    public long colorIndex;
    public int shadingKind;
    public ColorValue foreColor = null;
    public ColorValue backColor = null;
    int byteLength = 0;

    public ShadingDescriptor() {
        this.clearFields();
    }

    public ShadingDescriptor(byte[] rgb) {
        byteLength = rgb.length;
        if (rgb.length == 10) {
            foreRgb = 0;
            // Each byte is made unsigned and packed with byte 0 as the high byte: 0x12, 0x34 and
            // 0x56 give 0x123456.
            foreRgb = foreRgb + (rgb[2] < 0 ? 256 + rgb[2] : rgb[2]);
            foreRgb = foreRgb + ((rgb[1] < 0 ? 256 + rgb[1] : rgb[1]) << 8);
            foreRgb = foreRgb + ((rgb[0] < 0 ? 256 + rgb[0] : rgb[0]) << 16);
            foreColor = new ColorValue(rgb[0], rgb[1], rgb[2]);

            backRgb = 0;
            backRgb = backRgb + (rgb[6] < 0 ? 256 + rgb[6] : rgb[6]);
            backRgb = backRgb + ((rgb[5] < 0 ? 256 + rgb[5] : rgb[5]) << 8);
            backRgb = backRgb + ((rgb[4] < 0 ? 256 + rgb[4] : rgb[4]) << 16);
            backColor = new ColorValue(rgb[4], rgb[5], rgb[6]);
            shadingKind = ByteUtils.readChar(rgb, 8);
        } else if (rgb.length == 2) {
            // The shifts work on the short widened to int, so a negative short yields negative
            // fields.
            short shd = ByteUtils.readShort(rgb, 0);
            patternCode = shd << 11 >> 11;
            colorIndex = shd << 2 >> 7;
            shadingKind = shd >> 10;
        } else {
            throw new WordParseException("Cannot parse the struct SHD, the length of the struct doesn't match");
        }
    }

    private void clearFields() {
        backRgb = 0;
        foreRgb = 0;
        colorIndex = 0;
        patternCode = 0;
        shadingKind = 0;
    }

    /**
     * A non-zero background RGB wins; otherwise the color index is taken modulo 16. With both zero
     * there is no color, and colorIndex 18 gives indexed color 2.
     */
    public Color toColor() {
        if (backRgb == 0 && colorIndex == 0) {
            return null;
        } else if (backRgb != 0) {
            return (new ColorValue((int) backRgb, 1)).toColor();
        } else {
            return WordValueConverter.indexedColor((int) colorIndex % 16);
        }
    }
}
