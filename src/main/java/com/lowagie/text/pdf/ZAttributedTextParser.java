/*
 * Walks the iterator once from its begin index to its end, run by run, so that getText and the
 * runs line up: the run lengths add up to the text's length and each run covers the next stretch
 * of it. Direction is found once for the whole text.
 */
package com.lowagie.text.pdf;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Splits attributed text into its characters and one ZTextRunAttributes per attribute run. A run
 * without a font or colour attribute leaves font or color null, so the graphics keeps its own.
 */
public class ZAttributedTextParser {

    private final StringBuffer text = new StringBuffer();
    private final ArrayList<ZTextRunAttributes> runs = new ArrayList<ZTextRunAttributes>();
    /**
     * True only for non-empty text whose base direction Bidi finds to be right to left.
     */
    private final boolean rightToLeft;

    public ZAttributedTextParser(AttributedCharacterIterator iterator) {
        int start = iterator.getBeginIndex();
        rightToLeft = iterator.getEndIndex() > start && new Bidi(iterator).isRightToLeft();
        // The Bidi constructor reads through the iterator, so it is put back at the start before
        // the runs are read.
        iterator.setIndex(start);
        while (iterator.getIndex() < iterator.getEndIndex()) {
            int limit = iterator.getRunLimit();
            Map attributes = iterator.getAttributes();
            ZTextRunAttributes run = new ZTextRunAttributes();
            run.font = (Font) attributes.get(TextAttribute.FONT);
            // Without a FONT attribute, a font is built only from those of the five keys the run
            // carries.
            if (run.font == null) {
                HashMap fontAttributes = new HashMap();
                TextAttribute[] keys = { TextAttribute.FAMILY, TextAttribute.SIZE, TextAttribute.WEIGHT, TextAttribute.POSTURE, TextAttribute.WIDTH };
                for (int i = 0; i < keys.length; i++) {
                    if (attributes.get(keys[i]) != null) fontAttributes.put(keys[i], attributes.get(keys[i]));
                }
                if (!fontAttributes.isEmpty()) run.font = new Font(fontAttributes);
            }
            Object color = attributes.get(TextAttribute.FOREGROUND);
            if (color instanceof Color) run.color = (Color) color;
            run.underline = TextAttribute.UNDERLINE_ON.equals(attributes.get(TextAttribute.UNDERLINE));
            run.strikethrough = TextAttribute.STRIKETHROUGH_ON.equals(attributes.get(TextAttribute.STRIKETHROUGH));
            Object rise = attributes.get(TextAttribute.SUPERSCRIPT);
            if (rise instanceof Integer) run.rise = ((Integer) rise).intValue();
            // Taken before the loop below moves the index; for a run "ab" from index 0 with limit
            // 2 it is 2.
            run.length = limit - iterator.getIndex();
            // Stops at the run limit, which is where the next pass of the outer loop starts.
            for (char c = iterator.current(); iterator.getIndex() < limit; c = iterator.next()) {
                text.append(c);
            }
            runs.add(run);
        }
    }

    public String getText() {
        return text.toString();
    }

    /**
     * Gives the list itself, so changes made by a caller show in this parser.
     */
    public ArrayList<ZTextRunAttributes> getRuns() {
        return runs;
    }

    public boolean isRightToLeft() {
        return rightToLeft;
    }
}
