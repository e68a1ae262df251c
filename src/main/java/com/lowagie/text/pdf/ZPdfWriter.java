/*
 * Builds a PdfWriter that writes to the given stream, with both content layers replaced by
 * ZPdfContentByte instances bound to this writer. createWriter creates a PdfDocument, registers it
 * as listener of the Document and attaches this writer to it; unlike createStreamer it leaves the
 * compression flag alone.
 */
package com.lowagie.text.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;

import java.io.OutputStream;
import java.util.HashMap;

public class ZPdfWriter extends PdfWriter{

    protected ZPdfWriter(PdfDocument document, OutputStream os) {
        super(document, os);

        super.pdf = document;
        super.directContent = new ZPdfContentByte(this);
        super.directContentUnder = new ZPdfContentByte(this);
    }
    
    public static ZPdfWriter createWriter(Document document, OutputStream os) throws DocumentException {
        /*
         * grab the document event listener that the user added to their
         * document
         */
        PdfDocument pdfDoc = new PdfDocument();
        document.addDocListener(pdfDoc);

        ZPdfWriter writer = new ZPdfWriter(pdfDoc, os);
        pdfDoc.addWriter(writer);
        return writer;
    }
    
    public HashMap getEntries() {
        return entries;
    }
    
    
    /**
     * Only exposed through getEntries; this class never fills it.
     */
    protected HashMap entries = new HashMap();

}
