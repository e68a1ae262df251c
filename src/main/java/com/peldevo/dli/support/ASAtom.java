package com.peldevo.dli.support;

import com.peldevo.dli.PDFLException;
import com.peldevo.dli.PDJNI;

/**
The current ASAtom class only provides access to low level functions in the ASAL
(Acrobat Support Access Layer) that are necessary to retrieve Text objects. For 
example there is no way to enumerate existing ASAtoms
 */
public class ASAtom {
    /** Represents a null atom */
    public static final ASAtom NULL = new ASAtom(-1);

    /** Internal ASAtom */
    int atom;

    /** Creates a new ASAtom with the set value */
    public ASAtom(int a) {
        // No range check is made; NULL uses -1.
        atom = a;
    }

    /**
     * Kept for compatibility.
     * @return  always an empty String
     **/

    public String getText() {
        // Always returns the empty string; the text is never looked up here.
        return "";
    }

    /** Returns a String representation of the ASAtom */
    public String toString() {
        try {
            return PDJNI.ASAtomGetString(this);
        }
        catch (PDFLException p) {
            // toString never throws PDFLException; if the native lookup fails it falls back to
            // "Atom " plus the raw number, e.g. "Atom 5".
            return "Atom "+Integer.toString(atom);
        }
    }

    /** Returns the ASAtom whose String representation is the same as the input parameter */
    public static ASAtom fromString(String s) throws PDFLException {
        return PDJNI.ASAtomFromString(s);
    }
}
