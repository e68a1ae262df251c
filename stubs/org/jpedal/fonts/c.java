package org.jpedal.fonts;

/**
 * Stand-in for the PDF library's font state (see org.jpedal.h). b() resets it before text is
 * extracted; PDFBox keeps no such state between extractions, so there is nothing to reset.
 */
public class c {
    public static void b() {
    }
}
