/*
 * Each method passes this handle and its arguments to the matching PDJNI call and returns its
 * answer.
 */
package com.peldevo.dli;

/**
 * Handle to an open PDF document.
 */
public class PDDoc extends OpaquePointer {
    public PDDoc(byte[] val) {
        super(val);
    }

    public PDPage acquirePage(int pageIndex) throws PDFLException {
        return PDJNI.PDDocAcquirePage(this, pageIndex);
    }

    public int getNumPages() throws PDFLException {
        return PDJNI.PDDocGetNumPages(this);
    }

    public int permRequest(int credType, int perm, Object credData) throws PDFLException {
        return PDJNI.PDDocPermRequest(this, credType, perm, credData);
    }

    /**
     * Uses only str; the document handle is not passed to the library.
     */
    public String getWordSplitString(String str) throws PDFLException {
        return PDJNI.PDDocWordSplitString(str);
    }

    /**
     * Holders stand for values the library fills in; flags, highLight and highLightData go to
     * PDJNI as given.
     */
    public PDWordFinder createWordFinder(ShortHolder algVersion, StringHolder language, StringHolder script,
                                         short flags, short highLight, Object highLightData) throws PDFLException {
        return PDJNI.PDDocCreateWordFinder(this, algVersion, language, script, flags, highLight, highLightData);
    }

    /**
     * Takes no options, unlike createWordFinder.
     */
    public PDWordFinder createWordFinderEx() throws PDFLException {
        return PDJNI.PDDocCreateWordFinderEx(this);
    }
}
