/*
 * Writes a Unicode TrueType or CFF font as a chain of objects: an optional CIDSet stream, the font
 * program, its descriptor, the CIDFontType2 descendant, an optional ToUnicode stream, and finally
 * the base font dictionary under the caller's reference. Each step's reference feeds the next. For
 * a ZPdfPageStreamer every object before the last is only collected as a loose object, so the
 * final writeObjectAt at the font's number files the whole chain as one pending list. Three
 * dictionary builders of the superclass are reached through callSuper.
 */
package com.lowagie.text.pdf;

import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class ZTrueTypeFontUnicode extends TrueTypeFontUnicode {

    ZTrueTypeFontUnicode(String ttFile, String enc, boolean emb, byte ttfAfm[], boolean forceRead) throws DocumentException,
            IOException {
        super(ttFile, enc, emb, ttfAfm, forceRead);
    }

    /** The CIDSet bit of a glyph id, by id modulo 8, high bit first. */
    private static final byte[] rotbits = {(byte)0x80, (byte)0x40, (byte)0x20, (byte)0x10, (byte)0x08, (byte)0x04, (byte)0x02, (byte)0x01};

    // TrueTypeFontUnicode keeps the three dictionaries below private; they are called through reflection.
    private PdfDictionary getCIDFontType2(PdfIndirectReference fontDescriptor, String subsetPrefix, Object[] metrics) {
        return (PdfDictionary) callSuper("getCIDFontType2", new Class[] { PdfIndirectReference.class, String.class, Object[].class },
                new Object[] { fontDescriptor, subsetPrefix, metrics });
    }

    private PdfStream getToUnicode(Object[] metrics) {
        return (PdfStream) callSuper("getToUnicode", new Class[] { Object[].class }, new Object[] { metrics });
    }

    private PdfDictionary getFontBaseType(PdfIndirectReference descendant, String subsetPrefix, PdfIndirectReference toUnicode) {
        return (PdfDictionary) callSuper("getFontBaseType", new Class[] { PdfIndirectReference.class, String.class, PdfIndirectReference.class },
                new Object[] { descendant, subsetPrefix, toUnicode });
    }

    /**
     * Looks the method up on TrueTypeFontUnicode by exact parameter types, so the Class array must
     * match the declared signature. Any failure, including an exception thrown by the invoked
     * method, is rethrown as ExceptionConverter.
     */
    private Object callSuper(String name, Class[] types, Object[] args) {
        try {
            java.lang.reflect.Method method = TrueTypeFontUnicode.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(this, args);
        } catch (Exception e) {
            throw new com.lowagie.text.ExceptionConverter(e);
        }
    }

    /**
     * Writes the font definition to the writer.
     * @param writer the writer for this document
     * @param ref the font indirect reference
     * @param params several parameters that depend on the font type
     * @throws IOException on error
     * @throws DocumentException error in generating the object
     */
    void writeFont(PdfWriter writer, PdfIndirectReference ref, Object[] params) throws DocumentException, IOException {
        HashMap glyphs = (HashMap) params[0];
        // The glyph map is passed to addRangeUni before its values are copied, so the metrics
        // include any entries added there.
        addRangeUni(glyphs, true, subset);
        Object[] metrics = glyphs.values().toArray();
        // Sorted with this font as comparator; the CIDSet code below takes the last entry as the
        // highest glyph id.
        Arrays.sort(metrics, this);
        PdfIndirectReference ind_font = null;
        PdfObject pobj = null;
        PdfIndirectObject obj = null;
        PdfIndirectReference cidset = null;
        // A CIDSet stream is built only for conformance levels 3 and 4.
        if (writer.getPDFXConformance() == 3 || writer.getPDFXConformance() == 4) {
            PdfStream stream;
            if (metrics.length == 0) {
                stream = new PdfStream(new byte[] { (byte) 0x80 });
            } else {
                int top = ((int[]) metrics[metrics.length - 1])[0];
                // One bit per glyph id up to the highest. Example: top id 20 gives 20 / 8 + 1 = 3
                // bytes; glyph 10 sets rotbits[2] in byte 1.
                byte[] bt = new byte[top / 8 + 1];
                for (int k = 0; k < metrics.length; ++k) {
                    int p = ((int[]) metrics[k])[0];
                    bt[p / 8] |= rotbits[p % 8];
                }
                stream = new PdfStream(bt);
                stream.flateCompress(compressionLevel);
            }
            // On a streamer this becomes a loose object carried along by the final writeObjectAt.
            cidset = writer.addToBody(stream).getIndirectReference();
        }
        if (cff) {
            byte[] b = readCffFont();
            // CFF data is subset to the used glyphs when subsetting or when subset ranges are set,
            // using the first font name in the data.
            if (subset || subsetRanges != null) {
                CFFFontSubset cff = new CFFFontSubset(new RandomAccessFileOrArray(b), glyphs);
                b = cff.Process(cff.getNames()[0]);
            }
            pobj = new BaseFont.StreamFont(b, "CIDFontType0C", compressionLevel);
            obj = writer.addToBody(pobj);
            ind_font = obj.getIndirectReference();
        } else {
            byte[] b;
            // The TrueType data is rebuilt from the glyph map when subsetting or when the font
            // starts at a nonzero directory offset; otherwise the whole file is embedded, with its
            // single length recorded.
            if (subset || directoryOffset != 0) {
                TrueTypeFontSubSet sb = new TrueTypeFontSubSet(fileName, new RandomAccessFileOrArray(rf), new HashMap(
                        glyphs), directoryOffset, false, false);
                b = sb.process();
            } else {
                b = getFullFont();
            }
            int lengths[] = new int[] { b.length };
            pobj = new BaseFont.StreamFont(b, lengths, compressionLevel);
            obj = writer.addToBody(pobj);
            ind_font = obj.getIndirectReference();
        }
        String subsetPrefix = "";
        if (subset) {
            subsetPrefix = createSubsetPrefix();
        }
        // ind_font is reused down the chain: descriptor points to the font program, descendant to
        // the descriptor, base dictionary to the descendant.
        PdfDictionary dic = getFontDescriptor(ind_font, subsetPrefix, cidset);
        obj = writer.addToBody(dic);
        ind_font = obj.getIndirectReference();
        pobj = getCIDFontType2(ind_font, subsetPrefix, metrics);
        obj = writer.addToBody(pobj);
        ind_font = obj.getIndirectReference();
        pobj = getToUnicode(metrics);
        PdfIndirectReference toUnicodeRef = null;
        // ToUnicode is optional; when absent, a null reference is passed to the base dictionary.
        if (pobj != null) {
            obj = writer.addToBody(pobj);
            toUnicodeRef = obj.getIndirectReference(); 
        }
        pobj = getFontBaseType(ind_font, subsetPrefix, toUnicodeRef);
        if (writer instanceof ZPdfPageStreamer) {
            ZPdfPageStreamer streamer = (ZPdfPageStreamer) writer;
            // Written under the font's own number, so the base dictionary and every loose object
            // above become one pending list that takeBundle finds by that number.
            streamer.writeObjectAt(pobj, ref.number);
        } else {
            writer.addToBody(pobj, ref);
        }
    }

}
