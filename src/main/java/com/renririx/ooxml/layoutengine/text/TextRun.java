/*
 * Holds the text of a type-15 content item together with the AWT font resolved from its style, and
 * lays out a fixed placeholder in that font. The constructor resolves the font immediately; for
 * other item types it returns early and leaves every field null.
 */
package com.renririx.ooxml.layoutengine.text;

import com.renririx.font.FontManager;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.flowmodel.ElementStyle2;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;

/**
 * A measurable span of characters, sharing all formatting properties.
 */
public class TextRun {
    protected String text;
    protected Font font;
    protected ElementStyle2 format;

    public TextRun(ContentItem item, ElementStyle2 format) {
        if (item.getType() != 15) {
            return;
        }
        text = (String) item.getValue();
        this.format = format;
        resolveFont();
    }

    // lays out a fixed placeholder string in the resolved font
    protected TextLayout createLayout() {
        // The rendering context uses an identity transform with antialiasing and fractional
        // metrics enabled.
        AttributedString attributed = new AttributedString("???");
        attributed.addAttribute(TextAttribute.FONT, font);
        return new TextLayout(attributed.getIterator(),
                new FontRenderContext(null, true, true));
    }

    /**
     * A family found for the exact bold and italic combination is used with plain style; otherwise
     * the plain family for the name is resolved and the style is derived from the flags. A font
     * that fails to load falls back to plain serif at the same size.
     */
    private void resolveFont() {
        String name = format.getName();
        int size = format.getSizeMode();
        boolean bold = format.isBold();
        boolean italic = format.isItalic();
        String family = FontManager.findStyledFamily(name, bold, italic);

        if (family != null) {
            bold = false;
            italic = false;
        } else {
            family = FontManager.resolveFamily(name);
        }
        Font baseFont = FontManager.loadFont(family, size);

        if (baseFont == null) {
            baseFont = new Font("serif", Font.PLAIN, size);
        }
        // The added values match Font.BOLD and Font.ITALIC, so bold italic gives 3.
        int style = 0;

        if (bold) {
            style++;
        }
        if (italic) {
            style += 2;
        }
        font = FontManager.deriveStyle(baseFont, style);
    }
}
