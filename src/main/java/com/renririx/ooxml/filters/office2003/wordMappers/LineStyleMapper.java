/*
 * Copies a border record's fields onto a TextStyle, each through its own conversion, and leaves
 * the style unchanged when the record is invalid.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.color.ColorUtil;
import com.renririx.ooxml.filters.office2003.word.BorderRecord;
import com.renririx.ooxml.flowmodel.TextStyle;

public class LineStyleMapper {
    public static void applyLine(BorderRecord brc, int color, TextStyle line) {
        if (brc.invalid) // no border
        {
            return;
        }
        line.setSize(ShapeUtils.mapBrushType(brc.colorIndex));
        line.setFontName(ColorUtil.intToString(brc.lineStyle));
        // The cast drops the fraction, so 20 gives 2, while spacing keeps it: a width of 12 gives
        // 1.5.
        line.setColor((int) (brc.borderType / 8f));
        line.setSpacing(brc.width / 8f);
        line.setFontId(color);
    }
}
