package com.peldevo.dli;

/**
 * Handle to an annotation of a page.
 */
public class PDAnnot extends OpaquePointer {
    public PDAnnot(byte[] val) {
        super(val);
    }

    public void getRect(ASFixedRectHolder rect) throws PDFLException {
        PDJNI.PDAnnotGetRect(this, rect);
    }
}
