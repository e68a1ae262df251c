/*
 * Splits one text line into several lines by running its characters through
 * CharRunSplitter.splitOnSeparators and making each returned run a line of its own. A run that is
 * a single tab becomes a line with a type 5 item, and a run that is a single carriage return
 * becomes a line with a type 10 item. Any other run becomes a line with one type 1 text item. Each
 * new line is a TextRunPart when the input is one and a plain Line otherwise, and all of them get
 * the input line's format. SectionCopier calls splitParagraph for lines that start with a text
 * item.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.dml.TextRunPart;
import com.renririx.ooxml.filters.office2003.common.CharRunSplitter;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.flowmodel.ElementStyle2;
import com.renririx.ooxml.flowmodel.Line;

import java.util.ArrayList;

public class ParagraphSplitter {
    /**
     * breaks the line at its tab and carriage return characters, each of which
     * becomes a line of its own.
     *
     * @param line the input comprised of complex tabbed or break characters.
     * @return the flattened result.
     */
    static ArrayList splitParagraph(Line line) {
        ArrayList out = new ArrayList();
        ElementStyle2 style = line.getFormat();
        char[] chars = null;
        // Only the first item's value is read. The character array is empty when the line has no
        // items, or when that value is null, has a null string form or is empty.
        if (line.getItems().size() != 0 && (null != ((ContentItem) line.getItems().get(0)).getValue()
                && (null != ((ContentItem) line.getItems().get(0)).getValue().toString()
                && (0 != ((ContentItem) line.getItems().get(0)).getValue().toString().length())))) {
            chars = ((ContentItem) line.getItems().get(0)).getValue().toString().toCharArray();
        } else {
            chars = new char[0];
        }
        ArrayList cx = new ArrayList();
        // Each char is boxed as a Character, the element type that splitOnSeparators is given and
        // that joinChars casts back to.
        for (int i = 0; i < chars.length; i++) {
            cx.add(new Character(chars[i]));
        }
        ArrayList items = CharRunSplitter.splitOnSeparators(cx);
        for (int i = 0; i < items.size(); i++) {
            ArrayList cr = (ArrayList) items.get(i);
            // For example, runs of ['a','b'], ['\t'] and ['c'] give three lines: text "ab", a type
            // 5 item and text "c".
            if (cr.size() == 1) {
                char c = ((Character) cr.get(0)).charValue();
                if (c == '\t') {
                    Line outItem = null;
                    if (line instanceof TextRunPart) {
                        outItem = new TextRunPart();
                    } else {
                        outItem = new Line();
                    }
                    outItem.addItem(new ContentItem(5, null));
                    outItem.setFormat(style);
                    out.add(outItem);
                } else if (c == '\r') {
                    Line outItem = null;
                    if (line instanceof TextRunPart) {
                        outItem = new TextRunPart();
                    } else {
                        outItem = new Line();
                    }
                    outItem.addItem(new ContentItem(10, null));
                    outItem.setFormat(style);
                    out.add(outItem);
                } else {
                    // A single character that is neither a tab nor a carriage return is kept as
                    // text through addLine.
                    addLine(line, out, style, items,i);
                }

            } else {
                addLine(line, out, style, items,i);

            }
           
        }
        return out;
    }

    /**
     * Builds one text line from the run at index in items, matching the input line's class and
     * format.
     */
    private static void addLine(Line line, ArrayList out, ElementStyle2 style, ArrayList items,int index) {
                 Line outItem = null;
                    if (line instanceof TextRunPart) {
                        outItem = new TextRunPart();
                    } else {
                        outItem = new Line();
                    }
                    String text = joinChars((ArrayList) items.get(index));
                    outItem.addItem(new ContentItem(1, text));
                    outItem.setFormat(style);
                    out.add(outItem);
    }
    
    /**
     * Every element must be a Character, or the cast throws ClassCastException; an empty list
     * gives an empty string.
     */
    public static String joinChars(ArrayList chars){
        StringBuffer cx = new StringBuffer();
        for (int k = 0; k < chars.size(); k++) {
            Character val = (Character) chars.get(k);
            cx.append("" + val.charValue());
        }
        return cx.toString();
    }
}
