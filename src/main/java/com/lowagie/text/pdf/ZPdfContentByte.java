package com.lowagie.text.pdf;

import java.awt.Graphics2D;

/**
 * The content of a ZPdfWriter or ZPdfPageStreamer page: its graphics are ZPdfGraphics2D.
 */
public class ZPdfContentByte extends PdfContentByte {

    public ZPdfContentByte(PdfWriter writer) {
        super(writer);
    }

    public Graphics2D createGraphics(float width, float height, FontMapper fontMapper, boolean convertImagesToJPEG, float quality) {
        return new ZPdfGraphics2D(this, width, height, fontMapper, false, convertImagesToJPEG, quality);
    }
}
