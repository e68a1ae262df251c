package com.peldevo.dli.support;

import com.peldevo.dli.PDWord;

/**
   Holds an array of PDWords
 */
public class PDWordSeqHolder {
    /**
       An array of PDWords
     */
    public PDWord[] value;

    /**
       Creates an empty PDWordSeqHolder
     */
    public PDWordSeqHolder() {
        /** do nothing */
    }

    /**
       Creates a PDWordSeqHolder with the given list of PDWords
     */
    public PDWordSeqHolder(PDWord[] val) {
        // Keeps the array reference itself, so later changes to the array show here.
        value = val;
    }

    /**
       Returns the PDWords inside the holder
     */
    public PDWord[] getValue() {
        // Returns the stored array, or null if none was set.
        return value;
    }
}
