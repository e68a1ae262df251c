package com.lowagie.text.pdf;

import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.util.HashMap;

/**
 * Creates base fonts as BaseFont.createFont does, but a TrueType font with an Identity encoding
 * becomes a ZTrueTypeFontUnicode, which writes itself through ZPdfPageStreamer. Fonts are made
 * once per name, encoding and embedding.
 */
public class ZBaseFont {

    private static final HashMap fonts = new HashMap();

    public static BaseFont createFont(String name, String encoding, boolean embedded) throws DocumentException, IOException {
        String lower = name.toLowerCase();
        boolean trueType = lower.endsWith(".ttf") || lower.endsWith(".otf") || lower.indexOf(".ttc,") > 0;
        if (!trueType || !encoding.startsWith("Identity-"))
            return BaseFont.createFont(name, encoding, embedded);
        String key = name + "\n" + encoding + "\n" + embedded;
        synchronized (fonts) {
            BaseFont font = (BaseFont) fonts.get(key);
            if (font == null) {
                font = new ZTrueTypeFontUnicode(name, encoding, embedded, null, false);
                fonts.put(key, font);
            }
            return font;
        }
    }
}
