/*
 * Builds a paragraph holding what remains of a source paragraph after its first length characters
 * are skipped, with the source's properties. Characters are counted per content item: text items
 * by string length, types 11 to 14 by their SpecialText text length, and floating items as one.
 * Non-inline items of types 5, 10 and 15 count as one each, and any other item counts as zero.
 * Items are dropped while the count is below length, and everything from the point where the count
 * reaches length is kept.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.flowmodel.ElementStyle2;
import com.renririx.ooxml.flowmodel.Line;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.SpecialText;
import com.renririx.ooxml.layoutengine.text.ElementHelper;

public class SectionTruncator {

    /**
     * An item is dropped whole when the count is still below length before it, even if only part
     * of it lies before the cut. For example, with length 5 and items "abc", "defg" and "hi", the
     * count goes 0, 3, 7, so "abc" and "defg" are dropped and only "hi" is kept. A length of 0 or
     * less keeps every non-null line unchanged.
     */
    public static Paragraph truncate(Paragraph section, int length) {
        Paragraph result = new Paragraph();
        result.setProperties(section.getProperties());
        int count = 0;
        for (int i = 0; i < section.getLines().size(); i++) {
            Line line = (Line) section.getLines().get(i);
            // Null lines and null items are skipped and never counted.
            if (line == null) {
                continue;
            }
            // Once the cut has been reached, later lines are added as the same objects, without
            // copying their items.
            if (length <= count) {
                result.addLine(line);
            } else {
                ElementStyle2 style = line.getFormat();
                // The line in which the cut falls is rebuilt as a new Line with the same format,
                // holding only the items after the cut.
                Line cpy = new Line();
                cpy.setFormat(style);
                for (int j = 0; j < line.getItems().size(); j++) {
                    ContentItem item = (ContentItem) line.getItems().get(j);
                    if (item == null) {
                        continue;
                    }
                    if (length <= count) {
                        cpy.addItem(item);
                    } else {
                        int type = (item.getType());
                        switch (type) {
                            case 1: {
                                if (item.getValue() != null) {
                                    int nT = (((String) item.getValue())).length();
                                    if (nT > 0) {
                                        count += nT;
                                    }
                                }
                            }
                            break;
                            case 11:
                            case 12:
                            case 13:
                            case 14: {
                                int nT = ((SpecialText) item.getValue()).getText().length();
                                if (nT > 0) {
                                    count += nT;
                                }
                            }
                            break;
                            default: {
                                // A floating item counts as one character whatever its type.
                                if (ElementHelper.isFloating(item)) {
                                    count++;
                                } else if (!ElementHelper.isInline(item)) {
                                    // these item types count as one character each
                                    switch (type) {
                                        case 5: {
                                            count++;
                                        }
                                        break;
                                        case 10: {
                                            count++;
                                        }
                                        break;
                                        case 15: {
                                            count++;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } // end n line elements
                // The rebuilt line is added only when the cut was reached within it and it kept at
                // least one item, so lines that were consumed entirely are dropped.
                if (((length <= count))
                        && (0 < cpy.getItems().size())) {
                    result.addLine(cpy);
                }
            } // end less than truncate size?
        } // end n lines
        return result;
    }
}
