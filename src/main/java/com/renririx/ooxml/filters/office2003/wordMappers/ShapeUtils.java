/*
 * Static conversions from Word binary drawing and paragraph values to the strings and integer
 * codes used on VML and DrawingML shapes. Palette indexes and packed colors become hex strings,
 * shape property lists become position strings held in a FramePosition, and paragraph frame flags
 * become a wrap code that applyFramePosition turns into VML position settings. ShapeMapper pairs
 * readShapePosition with applyPositioning, and wrapMode with applyFramePosition. Each switch has a
 * fallback for unlisted values, mostly 0, null or a fixed string.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.dml.DrawingInfo;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.OffsetEntry;
import com.renririx.ooxml.filters.office2003.word.FormatFlags;
import com.renririx.ooxml.vml.VmlShape;
import com.renririx.ooxml.vml.VmlShape2;
import java.awt.Color;
import java.util.ArrayList;

public class ShapeUtils {
    /**
     * Indexes 0 and 1 both give black; any index past 0xf, or negative, gives null, so callers
     * must handle a missing color. For example 0x9 gives "000080".
     */
    public static String paletteColor(byte colorIndex) {
        switch (colorIndex) {
            case 0x0: // not defined
            case 0x1: // BLACK
                return "000000";
            case 0x2: // BLUE
                return "0000FF";
            case 0x3: // CYAN
                return "00FFFF";
            case 0x4: // GREEN
                return "00FF00";
            case 0x5: // MAGENTA
                return "FF00FF";
            case 0x6: // RED
                return "FF0000";
            case 0x7: // YELLOW
                return "FFFF00";
            case 0x8: // WHITE
                return "FFFFFF";
            case 0x9: // DARKBLUE
                return "000080";
            case 0xa: // DARKCYAN
                return "008080";
            case 0xb: // DARKGREEN
                return "008000";
            case 0xc: // DARKMAGENTA
                return "800080";
            case 0xd: // DARKYELLOW
                return "808000";
            case 0xe: // DARKGRAY
                return "808080";
            case 0xf: // LIGHTGRAY
                return "C0C0C0";
            default:
                return null;
        }
    }


    /**
     * Reads the horizontal and vertical positioning properties of a shape.
     */

    static FramePosition readShapePosition(ArrayList properties) {
        // Each FramePosition field stays null when its property is absent, and a later entry with
        // the same id overwrites an earlier one.
        FramePosition framePosition = new FramePosition();
        for (int i = 0; i < properties.size(); i++) {
            OffsetEntry e = (OffsetEntry) properties.get(i);
            switch (e.propertyId) {
                // Here 1 is "left" and unknown values are "absolute". readHorizontalAlign reads
                // the same property with the same table, but only for 1..3.
                case 0x38f: // horizontal alignment
                    framePosition.horizontalType = horizontalAlign(e.value);
                    break;
                // The horizontal relative value goes through hRelativeTo, whose 3 is "char". The
                // vertical one goes through vRelativeTo, whose 3 is "line". Unknown values fall
                // back to "margin".
                case 0x390: // horizontal relative position
                    framePosition.horizontalValue = hRelativeTo(e.value);
                    break;
                case 0x391: // vertical alignment
                    framePosition.verticalType = verticalAlign(e.value);
                    break;
                case 0x392: // vertical relative position
                    framePosition.verticalValue = vRelativeTo(e.value);
                    break;
            }
        }
        return framePosition;
    }

    /**
     * The long is cast to int, keeping its low 32 bits, so a value of 0x100000003 maps like 3.
     * Negative and out-of-range values give "margin", the same as 0.
     */
    private static String vRelativeTo(long relative) {
        switch ((int) relative) {
            case 0:
                return "margin";
            case 1:
                return "page";
            case 2:
                return "text";
            case 3:
                return "line";
            default:
                return "margin";

        }
    }

    /**
     * Both 0 and any unknown value give "absolute", so the result cannot tell an explicit absolute
     * setting from an unrecognized one.
     */
    private static String verticalAlign(long type) {
        switch ((int) type) {
            case 0:
                return "absolute";
            case 1:
                return "top";
            case 2:
                return "center";
            case 3:
                return "bottom";
            case 4:
                return "inside";
            case 5:
                return "outside";
            default:
                return "absolute";

        }
    }

    private static String hRelativeTo(long relative) {
        switch ((int) relative) {
            case 0:
                return "margin";
            case 1:
                return "page";
            case 2:
                return "text";
            case 3:
                return "char";
            default:
                return "margin";

        }
    }

    /**
     * Mirrors verticalAlign with left and right in place of top and bottom; 4 and 5 give "inside"
     * and "outside" in both.
     */
    private static String horizontalAlign(long type) {
        switch ((int) type) {
            case 0:
                return "absolute";
            case 1:
                return "left";
            case 2:
                return "center";
            case 3:
                return "right";
            case 4:
                return "inside";
            case 5:
                return "outside";
            default:
                return "absolute";

        }
    }


    /**
     * Applies the positions read from the shape properties to the shape.
     *
     * @param shape
     * @param position
     */

    public static void applyPositioning(VmlShape shape, FramePosition position) {
        // Only non-null fields are written, so anchors set earlier on the same shape survive when
        // readShapePosition found no matching property.
        if (null != position.horizontalValue)
            shape.getShape().setPositionHorizontalRelative(position.horizontalValue);
        if (null != position.horizontalType)
            shape.getShape().setPositionHorizontal(position.horizontalType);
        if (null != position.verticalValue)
            shape.getShape().setPositionVerticalRelative(position.verticalValue);
        if (null != position.verticalType)
            shape.getShape().setPositionVertical(position.verticalType);

        if ("absolute".equals(position.horizontalType) && "absolute".equals(position.verticalType))
            ;// write both positions into single frame or use shape paragraph
            // properties
    }

    /**
     * A page break before forces 0. Otherwise indentCode 1..4 is looked up in one of two tables
     * chosen by keepLines, and any other indentCode leaves 0. For example indentCode 3 gives 2
     * with keepLines set and 4 without, while indentCode 2 and 4 give 1 and 3 either way. The
     * result is in 0..5, matching the cases of applyFramePosition.
     */
    public static int wrapMode(FormatFlags papx) {
        int lc = 0;
        if (papx.pageBreakBefore) {
            lc = 0;
        } else {
            if (papx.keepLines) {

                switch (papx.indentCode) {

                    case 1:
                        lc = 0;
                        break;
                    case 2:
                        lc = 1;
                        break;
                    case 3:
                        lc = 2;
                        break;
                    case 4:
                        lc = 3;
                        break;
                }
            } else {
                switch (papx.indentCode) {

                    case 1:
                        lc = 5;
                        break;
                    case 2:
                        lc = 1;
                        break;
                    case 3:
                        lc = 4;
                        break;
                    case 4:
                        lc = 3;
                        break;
                }
            }
        }
        return lc;
    }

    /**
     * Values 1..5 set a wrap type, and 2 and 3 also set behindDoc to 1; 2 and 4 share wrap type 1
     * and differ only in behindDoc. Any other value leaves info unchanged.
     */
    public static void applyLineCap(DrawingInfo info, int flags) {
        switch (flags) {
            case 1:
                info.setWrapType(2);
                break;
            case 2:
                info.setWrapType(1);
                info.setBehindDoc(1);
                break;
            case 3:
                info.setWrapType(5);
                info.setBehindDoc(1);
                break;
            case 4:
                info.setWrapType(1);
                break;
            case 5:
                info.setWrapType(3);

                break;
        }
    }

    /**
     * Code 0 only sets position "static". Codes 1..5 set absolute position with text-relative
     * anchors in both directions and then differ: 1 sets wrap type 2, 2 wrap type 1 with z-index
     * -99999, 3 no wrap type, 4 wrap type 1 with z-index 99999, 5 wrap type 3. Other codes leave
     * the shape unchanged.
     */
    public static void applyFramePosition(VmlShape2 shape2, int position) {
        switch (position) {
            case 0:

                shape2.setPosition("static");// position:static as in HTML

                break;
            case 1:

                shape2.setPositionHorizontalAlt("absolute");
                shape2.setPositionVerticalAlt("absolute");
                shape2.setPosition("absolute");
                shape2.setPositionHorizontalRelative("text");
                shape2.setPositionVerticalRelative("text");
                shape2.setWrapType(2);

                break;
            case 2:

                shape2.setPositionHorizontalAlt("absolute");
                shape2.setPositionVerticalAlt("absolute");
                shape2.setPosition("absolute");
                shape2.setWrapType(1);
                shape2.setZIndex(-99999f);
                shape2.setPositionHorizontalRelative("text");
                shape2.setPositionVerticalRelative("text");
                break;
            case 3:

                shape2.setPositionHorizontalAlt("absolute");
                shape2.setPositionVerticalAlt("absolute");
                shape2.setPosition("absolute");
                shape2.setPositionHorizontalRelative("text");
                shape2.setPositionVerticalRelative("text");
                break;
            case 4:

                shape2.setPositionHorizontalAlt("absolute");
                shape2.setPositionVerticalAlt("absolute");
                shape2.setPositionHorizontalRelative("text");
                shape2.setPositionVerticalRelative("text");
                shape2.setPosition("absolute");
                shape2.setWrapType(1);
                shape2.setZIndex(99999f);
                break;
            case 5:

                shape2.setPositionHorizontalAlt("absolute");
                shape2.setPositionVerticalAlt("absolute");
                shape2.setPosition("absolute");
                shape2.setPositionHorizontalRelative("text");
                shape2.setPositionVerticalRelative("text");
                shape2.setWrapType(3);
                break;
        }

    }

    // returns the color as a hex string in blue, green, red order
    public static String toHexColor(int val) {

        // Color(int) reads red, green and blue from bits 16-23, 8-15 and 0-7 and ignores the top
        // byte, so 0x123456 gives red 0x12, green 0x34, blue 0x56 and the result "563412".
        Color c = new Color(val);
        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();

        String rs = "";
        String gs = "";
        String bs = "";

        // A single hex digit gets a leading zero, so blue 0x5 gives "05"; digits come out
        // lowercase, unlike the uppercase palette strings.
        rs += (Integer.toHexString(r).length() == 1) ? "0" : "";
        rs += Integer.toHexString(r);
        gs += (Integer.toHexString(g).length() == 1) ? "0" : "";
        gs += Integer.toHexString(g);
        bs += (Integer.toHexString(b).length() == 1) ? "0" : "";
        bs += Integer.toHexString(b);

        return bs + gs + rs;
    }

    /**
     * Values -1 and 0 give 3, 6 gives 2, 7 and 22 give 1; 1, 2 and every other value fall through
     * to 0.
     */
    protected static int mapBrushType(byte type) {
        switch (type) {
            case -1:
            case 0:
                return 3;
            case 1:
                return 0;
            case 2:
                return 0;
            case 6:
                return 2;
            case 7:
                return 1;
            case 22:
                return 1;
        }
        return 0;
    }


    /**
     * 0 gives 2, 1 gives 1 and 2 gives 3; any other value keeps 0.
     */
    public static int mapHAlign(int hAlign) {
        int align = 0;
        switch (hAlign) {

            case 0:
                align = 2;
                break;
            case 1:
                align = 1;
                break;

            case 2:
                align = 3;
                break;
        }
        return align;
    }

    /**
     * Values pair up: 0 and 1 give 2, 2 and 3 give 1, and anything else gives 0.
     */
    public static int mapVAlign(int vAlign) {
        int align = 0;
        switch (vAlign) {

            case 0:
                align = 2;
                break;
            case 1:
                align = 2;
                break;
            case 2:
                align = 1;
                break;
            case 3:
                align = 1;
                break;

        }
        return align;
    }

    /**
     * Remaps 0..7 to distinct codes, for example 7 to 10 and 3 to 1; any other byte, including
     * negatives, gives 0.
     */
    public static int mapShapeType(byte shapeType) {
        switch (shapeType) {
            case 0:
                return 5;
            case 1:
                return 2;
            case 2:
                return 9;
            case 3:
                return 1;
            case 4:
                return 3;
            case 5:
                return 7;
            case 6:
                return 6;
            case 7:
                return 10;
            default:
                return 0;

        }
    }

    public static String readHorizontalAlign(ArrayList properties) {
        String align = null;
        // Here 1 is "left", as in horizontalAlign. The result is null if
        // the property is absent or its value is outside 1..3, and the last matching entry wins.
        for (int i = 0; i < properties.size(); i++) {
            OffsetEntry e = (OffsetEntry) properties.get(i);
            switch (e.propertyId) {
                case 0x38f: // horizontal alignment
                    switch ((int) e.value) {
                        case 1:
                            align = "left";
                            break;
                        case 2:
                            align = "center";
                            break;
                        case 3:
                            align = "right";
                            break;
                    }
                    break;
            }
        }
        return align;
    }

    /**
     * Same rules as readHorizontalAlign for the vertical property: 1..3 give top, center and
     * bottom, other values keep the previous result, and null comes back when nothing matches.
     * Unlike verticalAlign, 0 gives null rather than "absolute".
     */
    public static String readVerticalAlign(ArrayList properties) {
        String align = null;
        for (int i = 0; i < properties.size(); i++) {
            OffsetEntry e = (OffsetEntry) properties.get(i);
            switch (e.propertyId) {
                case 0x391: // vertical alignment
                    switch ((int) e.value) {
                        case 1:
                            align = "top";
                            break;
                        case 2:
                            align = "center";
                            break;

                        case 3:
                            align = "bottom";
                            break;
                    }
                    break;
            }
        }
        return align;
    }


}
