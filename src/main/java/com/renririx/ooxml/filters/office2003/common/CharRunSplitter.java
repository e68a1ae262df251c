/*
 * Splits a list of Character objects into runs at a fixed set of separator codes, with each
 * separator forming its own one-element run, and also reports separator positions.
 * findSeparatorIndices and isSeparator test the same twelve codes, so changing the set means
 * editing both switches.
 */
package com.renririx.ooxml.filters.office2003.common;

import java.util.ArrayList;

public class CharRunSplitter {
    /**
     * Returns the Integer positions of separator characters in ascending order; an empty list
     * gives an empty result. Every element must be a non-null Character, because unboxing for the
     * switch throws on null.
     */
    public static ArrayList findSeparatorIndices(ArrayList textChars) {
        final ArrayList indices = new ArrayList();
        for (int i = 0; i < textChars.size(); i++) {
            switch (((Character) textChars.get(i))) {
                case 4:
                case 7:
                case 9:
                case 11:
                case 12:
                case 14:
                case 19:
                case 20:
                case 21:
                case 30:
                case 31:
                case 160:
                    indices.add(new Integer(i));
            }
        }
        return indices;
    }

    /**
     * For chars [a, b, 9, c] the result is [[a, b], [9], [c]]. Consecutive separators give
     * consecutive one-element runs, and no empty run is ever added.
     */
    public static ArrayList splitOnSeparators(ArrayList textChars) {
        ArrayList splitList = new ArrayList();
        ArrayList run = new ArrayList();
        int i = 0;
        while (i < textChars.size()) {
            if (isSeparator((Character) textChars.get(i))) {
                if (run.size() > 0) {
                    splitList.add(run);
                }
                // A fresh list is needed after each add because splitList keeps the added run by
                // reference.
                run = new ArrayList();
                run.add(textChars.get(i));
                splitList.add(run);
                run = new ArrayList();
                i++;
            } else {
                run.add(textChars.get(i));
                i++;
            }
        }
        // Flushes the trailing non-separator run; empty input yields an empty list.
        if (run.size() > 0) {
            splitList.add(run);
        }
        return splitList;
    }

    /**
     * A null argument throws NullPointerException from charValue.
     */
    public static boolean isSeparator(Character aChar) {
        switch (aChar.charValue()) {
            case 4:
            case 7:
            case 9:
            case 11:
            case 12:
            case 14:
            case 19:
            case 20:
            case 21:
            case 30:
            case 31:
            case 160:
                return true;
            default:
                return false;
        }
    }
}
