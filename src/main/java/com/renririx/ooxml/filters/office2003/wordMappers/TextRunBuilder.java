/*
 * Turns a list of Character objects and formatting records into a TextRun holding text and merged
 * run properties. A trailing carriage return and control characters 7, 8, 11 and 12 are dropped.
 * The character properties built from the toggle flags are merged with a combined set made from
 * the named style, the base properties, the document defaults and the table defaults. After the
 * merge, a value of 2 for level or underline flips the inherited value. Missing name and size fall
 * back to "Arial" and size mode 10.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.ToggleFlagRecord;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.wml.RunProperties;
import com.renririx.ooxml.wml.StyleRegistry;
import com.renririx.ooxml.wml.TextRun;

import java.util.ArrayList;

public class TextRunBuilder {
    
    /**
     * chars must be non-empty and hold only Character objects. Reading the last element of an
     * empty list throws IndexOutOfBoundsException.
     */
    public static TextRun buildTextRun(ArrayList chars, RunProperties baseProps, ToggleFlagRecord toggleFlags,
            WordDocumentReader reader) {        
        TextRun textRun = new TextRun();        
        StringBuffer buffer = new StringBuffer();
        
        // Only a final '\r' is trimmed; one in the middle is kept. For example, ['H','i','\r']
        // gives "Hi".
        boolean end = ('\r' == ((Character) chars.get(chars.size() - 1)).charValue());
        
        int trimCount = 0;
        if (end) {
            trimCount = 1;
        }
        
        // skip control characters
        for (int i = 0; i < (chars.size()-trimCount); i++) {
            // For example, ['a',(char)7,'b'] becomes "ab".
            if ((((Character) chars.get(i)).charValue() != (char)8) &&
                (((Character) chars.get(i)).charValue() != (char)7) &&
                (((Character) chars.get(i)).charValue() != (char)12) &&
                (((Character) chars.get(i)).charValue() != (char)11)) {
                buffer.append(chars.get(i));
            }
        }
        // A content item of kind 1 is added only when text remains. A run made only of '\r' still
        // gets its formatting but no text item.
        if (buffer.length() > 0) {
            textRun.addItem(new com.renririx.ooxml.flowmodel.ContentItem(1, buffer.toString()));
        }
        RunProperties charProps = RunPropertiesMapper.buildRunProperties(reader, toggleFlags);
        
        RunProperties combinedProps = new RunProperties();
        
        StyleRegistry styles = reader.getWmlRoot();
        
        String styleName = charProps.getRStyle();
        if (styleName != null) {
            // The named style must exist in the registry, because its result is dereferenced
            // without a null check.
            RunProperties styleProps = styles.getStyle(styleName).getRunProperties();

            if (styleProps != null) {
                combinedProps.mergeFrom(styleProps, true);
            }
        }             
        // apply base props
        if (baseProps != null) {
            // Style properties are merged first with flag true. The base properties, document
            // defaults and table defaults follow in that order with flag false.
            combinedProps.mergeFrom(baseProps, false);
        }

        // apply document defaults
        if ((styles.getDocumentDefaults() != null) && (styles.getDocumentDefaults().getRunProperties() != null)) {
            combinedProps.mergeFrom(styles.getDocumentDefaults().getRunProperties(), false);
        }
        // apply table defaults
        if (styles.getTableDefaults() != null) {
            combinedProps.mergeFrom(styles.getTableDefaults(), false);
        }        
        
        // apply char props
        ((RunProperties) textRun.getFormat()).mergeFrom(charProps, true);
        
        ((RunProperties) textRun.getFormat()).mergeFrom(combinedProps, false);
        
        // vertical align; 2 toggles the inherited value
        if (charProps.getLevel() == 2) {
            if (combinedProps.getLevel() == 1) {
                textRun.getFormat().setLevel(0);
            } else if (combinedProps.getLevel() == 0) {
                textRun.getFormat().setLevel(1);
            } else {
                textRun.getFormat().setLevel(0);
            }
        }
        // underline; 2 toggles the inherited value
        if (charProps.getUnderline() == 2) {
            // Unlike level, only an inherited 1 gives 0. Inherited 0 or any other value gives 1;
            // for example, inherited 3 gives 1.
            if (combinedProps.getUnderline() == 1) {
                textRun.getFormat().setUnderline(0);
            } else if (combinedProps.getUnderline() == 0) {
                textRun.getFormat().setUnderline(1);
            } else {
                textRun.getFormat().setUnderline(1);
            }            
        }
        // "Arial" is used only when no merged source supplied a font name.
        if (textRun.getFormat().getName() == null) {
            textRun.getFormat().setName("Arial");
        }
        
        // A size mode of 0 or below is replaced with 10.
        if (textRun.getFormat().getSizeMode() < 1) {
            textRun.getFormat().setSizeMode(10);
        }
        return textRun;
    }

}
