package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.StyleFlagsRecord;
import com.renririx.ooxml.flowmodel.ElementStyle2;

import java.awt.Color;

/**
 * Shape style represents the entity that style attributes like bold, italic,
 * color etc. and indentation level.
 *
 */
public class ShapeStyle extends ElementStyle2 {
    /**
     * Indentation level, -1 if not set.
     */
    private int index = -1;

    /**
     * Creates a shape style by extracting the attributes from style flags atom.
     * 
     * @param flags
     *            the style flags atom to extract the attributes from.
     * @param context
     *            the instance of presentation context.
     */
    public ShapeStyle(StyleFlagsRecord flags, PresentationContext context) {
        // A flagWord bit says the attribute is present and the matching textStyleValue bit gives
        // its value. When the flag is clear, the inherited field keeps its value, so "unset" and
        // "off" stay distinct.
        if ((flags.flagWord & 0x01) == 0x01) {
            if ((flags.textStyleValue & 0x01) == 0x01) {
                bold = 1;
            } else {
                bold = 0;
            }
        }
        if ((flags.flagWord & 0x02) == 0x02) {
            if ((flags.textStyleValue & 0x02) == 0x02) {
                italic = 1;
            } else {
                italic = 0;
            }
        }
        if ((flags.flagWord & 0x04) == 0x04) {
            if ((flags.textStyleValue & 0x04) == 0x04) {
                strike = 1;
            } else {
                strike = 0;
            }
        }
        // A fontSize of zero is treated as not set, so it never replaces an inherited size.
        if ((flags.hasFontSize() && (flags.fontSize != 0))) {
            sizeMode = flags.fontSize;
        }
        if ((flags.hasColor())) {
            // A negative scheme index means the record carries explicit RGB. Otherwise the color
            // comes from the current scheme, and borderColor stays as it was when there is no
            // scheme.
            if (flags.color.schemeIndex < 0) {
                borderColor = new Color(flags.color.red, flags.color.green,
                        flags.color.blue);
            } else {

                if (context.getColorScheme() != null)
                    borderColor = context.getColorScheme().getColor(
                            flags.color.schemeIndex);
            }
        }
        if (flags.hasFont()) {
            name = context.getFontTable().getFontName(flags.fontStyleValue);
        }
        if (flags.hasBit23()) {
            label = context.getFontTable().getFontName(flags.lineValue);
        }
        // The indent level is always taken from the record, with no presence check.
        index = flags.getIndentLevel();
    }

    public ShapeStyle() {
    }

    /**
     * An index of -1 means unset. The other style's index is copied when it is set and either
     * overwrite is true or ours is still unset.
     */
    public void mergeFrom(ShapeStyle other, boolean overwrite) {
        if (other == null)
            return;
        super.mergeFrom(other, overwrite);
        if (other.index != -1) {
            if (overwrite || index == -1) {
                index = other.index;
            }
        }
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
