package com.peldevo.dli;

/**
 * Called by the library when a document needs authorisation to open.
 */
public interface PDAuthProcEx {
    public boolean authProc(PDDoc doc, Object clientData) throws PDFLException;
}
