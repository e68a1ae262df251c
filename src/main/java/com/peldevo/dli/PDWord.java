/*
 * Each call passes this word to PDJNI; the holder arguments receive the quad, string or text the
 * library gives.
 */
package com.peldevo.dli;

/**
 * Handle to a word found on a page.
 */
public class PDWord extends OpaquePointer {
    public PDWord(byte[] val) {
        super(val);
    }

    public short getNumQuads() throws PDFLException {
        return PDJNI.PDWordGetNumQuads(this);
    }

    /**
     * Returns the library's boolean answer and fills quad through its holder.
     */
    public boolean getNthQuad(short index, ASFixedQuadHolder quad) throws PDFLException {
        return PDJNI.PDWordGetNthQuad(this, index, quad);
    }

    public void getString(StringHolder buffer) throws PDFLException {
        PDJNI.PDWordGetString(this, buffer);
    }

    public void getASText(int algorithmVersion, ASTextHolder text) throws PDFLException {
        PDJNI.PDWordGetASText(this, algorithmVersion, text);
    }
}
