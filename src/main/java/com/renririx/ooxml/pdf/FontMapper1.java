package com.renririx.ooxml.pdf;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.ZBaseFont;
import com.renririx.font.api.FontFinder;

import java.awt.Font;

/**
 * Maps AWT fonts to PDF base fonts, falling back to the standard Type 1 fonts.
 */
public class FontMapper1 implements FontMapper {
    private final FontFinder fontFinder;

    public FontMapper1(FontFinder fontFinder) {
        this.fontFinder = fontFinder;
    }

    /**
     * @see com.lowagie.text.pdf.FontMapper#awtToPdf(java.awt.Font)
     */
    public BaseFont awtToPdf(Font font) {
        // If the Arial lookup also finds nothing, fontPath stays null.
        String fontPath = fontFinder.getFontPathForJ2DFont(font);
         
        if (fontPath == null){
            fontPath = fontFinder.getFontPath("arial", null);
        }
        
        try {
            BaseFont basefont = null;
           // Identity-H lets any Unicode glyph be encoded, and subsetting embeds only the glyphs
           // actually used.
           basefont = ZBaseFont.createFont(fontPath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
             
            basefont.setSubset(true);
            return basefont;
        } catch(Exception e) {
           return createStandardFont(font); 
        }
        
        
    }

    /**
     * @see com.lowagie.text.pdf.FontMapper#pdfToAwt(com.lowagie.text.pdf.BaseFont, int)
     */
    public Font pdfToAwt(BaseFont font, int size) {
        // Reverse mapping is not supported and always yields null.
        return null;
    }

    /**
     * Names are matched case-insensitively: Courier-like names map to Courier, Serif and
     * TimesRoman to Times, and anything else to Helvetica. For example, bold italic "Serif"
     * becomes Times-BoldItalic. Returns null if creation fails.
     */
    private BaseFont createStandardFont(Font font) {
    	
        BaseFont bf = null;    
        
        String name =  font.getName();
        String style = BaseFont.HELVETICA;
        
        if (    name.equalsIgnoreCase("DialogInput") ||
                name.equalsIgnoreCase("Monospaced") ||
                name.equalsIgnoreCase("Courier"))
        {
            if (font.isItalic()) {
                if (font.isBold()) {
                    style = BaseFont.COURIER_BOLDOBLIQUE;
                } else {
                    style = BaseFont.COURIER_OBLIQUE;
                }
            } else {
                if (font.isBold()) {
                    style = BaseFont.COURIER_BOLD;
                } else {
                    style = BaseFont.COURIER;
                }
            }
        } else     
            
        if (    name.equalsIgnoreCase("Serif") ||
                name.equalsIgnoreCase("TimesRoman"))
        {
            if (font.isItalic()) {
                if (font.isBold()) {
                    style = BaseFont.TIMES_BOLDITALIC;
                } else {
                    style = BaseFont.TIMES_ITALIC;
                }
            } else {
                if (font.isBold()) {
                    style = BaseFont.TIMES_BOLD;
                } else {
                    style = BaseFont.TIMES_ROMAN;
                }
            }
        } else
        {
            if (font.isItalic()) {
                if (font.isBold()) {
                    style = BaseFont.HELVETICA_BOLDOBLIQUE;
                } else {
                    style = BaseFont.HELVETICA_OBLIQUE;
                }
            } else {
                if (font.isBold()) {
                    style = BaseFont.HELVETICA_BOLD;
                } else {
                    style = BaseFont.HELVETICA;
                }
            }
        }
                    
        try {
            // Not embedded, and CP1252 limits the text to Windows-1252 characters.
            bf = BaseFont.createFont( style, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
        } catch(Exception e) {
        }
        
        return bf;
    }

}
