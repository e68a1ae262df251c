/*
 * getScriptText reads the text out in the given script encoding, and destroy frees it, both
 * through PDJNI.
 */
package com.peldevo.dli;

/**
 * Handle to a native text object.
 */
public class ASText extends OpaquePointer {
    public ASText(byte[] val) {
        super(val);
    }

    public String getScriptText(int encoding) throws PDFLException {
        return PDJNI.ASTextGetScriptText(this, encoding);
    }

    public void destroy() throws PDFLException {
        PDJNI.ASTextDestroy(this);
    }
}
