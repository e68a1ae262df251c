/*
 * Reads integer properties from a drawing property table and maps small numeric codes to VML
 * attribute names for arrows, dash styles and line styles. getPropertyValue uses -1 as its
 * not-found marker, so callers cannot tell an absent property from one whose stored value narrows
 * to -1.
 */
package com.renririx.ooxml.filters.office2003.common;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.OffsetEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyTable;

public class ShapeAttributeUtil {
    /**
     * Looks up the entry by boxed id in entriesById; a null table, a null map or a missing id all
     * give -1. The cast narrows the stored value to int.
     */
    public static int getPropertyValue(int id, PropertyTable table) {
        if (table == null || table.entriesById == null) {
            return -1;
        }
        OffsetEntry entry = (OffsetEntry) table.entriesById.get(new Integer(id));
        if (entry == null) {
            return -1;
        }
        return (int) entry.value;
    }

    /**
     * Codes 1 and 2 map to medium and wide; every other value, including 0 and negatives, falls
     * back to narrow.
     */
    public static String getArrowWidthName(int value) {
        switch (value) {
            case 1:
                return "medium";
            case 2:
                return "wide";
        }
        return "narrow";
    }

    /**
     * Same scheme as the width mapping, with long for 2 and short as the fallback.
     */
    public static String getArrowLengthName(int value) {
        switch (value) {
            case 1:
                return "medium";
            case 2:
                return "long";
        }
        return "short";
    }

    /**
     * Codes 1 to 5 name arrowhead styles; 0 and any out-of-range code give none.
     */
    public static String getArrowEndName(int value) {
        switch (value) {
            case 1:
                return "block";
            case 2:
                return "classic";
            case 3:
                return "diamond";
            case 4:
                return "oval";
            case 5:
                return "open";
        }
        return "none";
    }

    /**
     * The long is narrowed to int before switching, so only its low 32 bits are matched:
     * 4294967297 matches case 1. Codes outside 0 to 10 return the empty string, not a default
     * style.
     */
    public static String getDashStyleName(long value) {
        String dashName = "";
        switch ((int) value) {
            case 0:
                dashName = "solid";
                break;
            case 1:
                dashName = "shortdash";
                break;
            case 2:
                dashName = "shortdot";
                break;
            case 3:
                dashName = "shortdashdot";
                break;
            case 4:
                dashName = "shortdashdotdot";
                break;
            case 5:
                dashName = "dot";
                break;
            case 6:
                dashName = "dash";
                break;
            case 7:
                dashName = "longdash";
                break;
            case 8:
                dashName = "dashdot";
                break;
            case 9:
                dashName = "longdashdot";
                break;
            case 10:
                dashName = "longdashdotdot";
                break;
        }
        return dashName;
    }

    /**
     * Several codes share an index: 1 and 2 give 1, 5 and 6 give 5, 4 and 7 give 4. Code 8, code 9
     * and any unlisted code give 0.
     */
    public static int getLineStyleIndex(int lineType) {
        switch (lineType) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 1;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 5;
            case 7:
                return 4;
            case 9:
                return 0;
        }
        return 0;
    }
}
