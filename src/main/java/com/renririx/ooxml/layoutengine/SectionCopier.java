/*
 * Builds a new list holding one copied paragraph per input paragraph, in the same order, and
 * ParagraphSplitter may split each text line of a copy into several lines. The copy takes the
 * source's properties and extra data. Lines that are not split are appended as the same Line
 * objects.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.flowmodel.Line;
import com.renririx.ooxml.flowmodel.Paragraph;

import java.util.ArrayList;

/**
 * Copies paragraphs, splitting their text lines at tab and carriage return
 * characters.
 * 
 */
public class SectionCopier {

    public static ArrayList copyAll(ArrayList paragraphs) {
        ArrayList out = new ArrayList();
        // seperate paragraphs into lines or items as needed.
        for (int i = 0; i < paragraphs.size(); i++) {
            Paragraph pp = (Paragraph) paragraphs.get(i);
            out.add(copySection(pp));
        }
        return out;
    }

    private static Paragraph copySection(Paragraph pp) {
        // The copy is a dml Paragraph when the source is one, and a plain Paragraph otherwise.
        Paragraph copy = null;
        // create a shallow copy.
        if (pp instanceof com.renririx.ooxml.dml.Paragraph) {
            copy = new com.renririx.ooxml.dml.Paragraph();
        } else {
            copy = new Paragraph();
        }
        copy.setProperties(pp.getProperties());
        copy.setExtra(pp.getExtra());
        // find break characters among any tab or form characters
        for (int a = 0; a < pp.getLines().size(); a++) {
            Line line = (Line) pp.getLines().get(a);
            // Lines with no items have nothing to split and are appended unchanged.
            if (line.getItems().size() == 0) {
                copy.appendLine(line);
                continue;
            }
            if (((ContentItem) line.getItems().get(0)).getType() == 1) {
                // A line whose only item is an empty string is kept as it is instead of being
                // passed to the splitter.
                if (line.getItems().size() == 1) {
                    String val = (String) ((ContentItem) line.getItems().get(0)).getValue();
                    if (val.equals("")) {
                        copy.appendLine(line);
                        continue;
                    }
                }
                // The split lines replace the original line in the copy, in order.
                ArrayList items = ParagraphSplitter.splitParagraph(line);
                for (int k = 0; k < items.size(); k++) {
                    copy.appendLine((Line) items.get(k));
                }
            } else {
                // Lines whose first item is not text are appended unchanged, even if later items
                // are text.
                copy.appendLine(line);
            }
        }
        return copy;
    }
}
