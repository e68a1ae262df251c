/*
 * Reads a drawing shape's property table into the values the renderer uses: stroke color, weight
 * and arrow heads, the text frame's fill kind, colors and picture, rotation, insets, wrap mode,
 * anchor, adjust values and geometry. Each property is looked up by numeric id, and a result of -1
 * from getPropertyValue is treated as absent, which keeps the default. Fields left at -1 or null
 * count as unset. mergeFrom relies on that to layer one shape's properties over another's, either
 * filling gaps or overwriting.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.common.PptPictureSource;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeFlagsLow;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.OffsetEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyTable;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeFlagsHigh;
import com.renririx.ooxml.filters.office2003.common.ShapeAttributeUtil;
import com.renririx.ooxml.filters.office2003.common.FillRect;
import com.renririx.ooxml.filters.office2003.common.ShapeTransformReader;
import com.renririx.ooxml.vml.ShapeFill;
import com.renririx.ooxml.vml.VmlStroke;
import com.renririx.util.ByteUtils;

import java.awt.Color;

/**
 * class holds properties of a shape
 */
public class ShapeProperties {

    /**
     * geometry of this shape
     * */
    protected FillRect geometry;

    /**
     * Floored rotation; it is 0 by default, and a negative value read from the table is shifted up
     * by 360.
     */
    protected float rotation = 0;
    /**
     * Insets are -1 when unset and come from properties 129 to 132; mergeFrom fills only unset
     * ones unless told to overwrite.
     */
    protected float leftInset = -1;
    protected float topInset = -1;
    protected float rightInset = -1;
    protected float bottomInset = -1;

    /**
     * -1 when unset; otherwise it holds a value from 0 to 5 copied from property 135.
     */
    protected int anchor = -1;

    /**
     * Holds stroke color, weight and arrow head settings; resetDefaults leaves the weight at -1
     * and the color at null.
     */
    VmlStroke fill = new VmlStroke();

    /**
     * Holds the text frame's fill kind, colors and picture. Its type starts at 7 through
     * resetDefaults and is rewritten by several later steps, and the last one wins.
     */
    ShapeFill textFrame = new ShapeFill();

    /**
     * Eight adjust slots filled from properties 327 to 334; an empty string marks an unset slot.
     */
    String[] adjustValues = {"", "", "", "", "", "", "", ""};
    int adjustCount = 0;

    /**
     * Comma-joined adjust values, or null when none were read.
     */
    String adjustText = null;

    /**
     * -1 when unset; set to 1, 0 or 2 from properties 133 and 191.
     */
    private int wrapType = -1;
    private int textFlags = -1;

    private int defaultSpacing = 20;

    private ShapeFlagsHigh blip = null;

    public float getRotation() {
        return rotation;
    }

    public ShapeFill getTextFrame() {
        return textFrame;
    }

    public VmlStroke getFill() {
        return fill;
    }

    /**
     * Resets all properties to default values
     * */
    private void resetDefaults() {
        fill.setWeight(-1);
        fill.setStrokeColor((Color) null);
        textFrame.setType(7);
    }

    /**
     * Constructor
     * */
    public ShapeProperties() {
        resetDefaults();
    }

    /**
     * @param set the property table to read the shape properties from
     * @param context the instance of presentation context
     */
    public ShapeProperties(PropertyTable set, PresentationContext context) {

        resetDefaults();

        //get blip
        if (ShapeAttributeUtil.getPropertyValue(127, set) != -1) {
            OffsetEntry oEntry = (OffsetEntry) set.entriesById.get(new Integer(127));
            blip =
                    new ShapeFlagsHigh(oEntry.value);
        }

        //adjust values
        for (int i = 0; i < adjustValues.length; i++) {
            // Slot i reads property 327 + i. Each present value is converted by toAdjustValue and
            // counted.
            if (ShapeAttributeUtil.getPropertyValue(327 + i, set) != -1) {
                adjustValues[i] =
                        "" + ByteUtils.toAdjustValue((long) ShapeAttributeUtil.getPropertyValue(327 + i, set));
                adjustCount++;
            }
        }

        if (adjustCount != 0) {
            // Slot 0 always starts the text, even when it is empty, and later slots are appended
            // only when non-empty. Values a, c and f in slots 0, 2 and 5 give a,c,f, while a value
            // b in slot 1 alone gives ,b.
            adjustText = adjustValues[0];
            for (int i = 1; i < 8; i++) {
                if (adjustValues[i] != null && adjustValues[i].length() > 0)
                    adjustText += ("," + adjustValues[i]);
            }
        }

        if (ShapeAttributeUtil.getPropertyValue(4, set) != -1) {
            // The property value is split into bytes: the short at offset 2 is the whole part, and
            // the unsigned short at offset 0 is a fraction of 65536.
            byte[] rot = ByteUtils.toBytes((int) ((OffsetEntry) set.entriesById.get(new Integer(4))).value);
            // For a whole part of -90 and a fraction of 32768 the sum is -89.5, flooring gives
            // -90, and the shift below turns it into 270.
            rotation = (float) Math.floor(ByteUtils.readShort(rot, 2) +
                    ByteUtils.readUnsignedShort(rot, 0) / 65536.0);
            if (rotation < 0) {
                rotation += 360;
            }
        }

        // Properties 464 to 469 set arrow head names on the stroke: 464 and 465 set the start and
        // end style, 466 and 468 the widths, and 467 and 469 the lengths.
        if (ShapeAttributeUtil.getPropertyValue(464, set) != -1) {
            this.fill.setStartArrow(ShapeAttributeUtil.getArrowEndName(ShapeAttributeUtil.getPropertyValue(464, set)));
        }

        if (ShapeAttributeUtil.getPropertyValue(465, set) != -1) {
            this.fill.setEndArrow(ShapeAttributeUtil.getArrowEndName(ShapeAttributeUtil.getPropertyValue(465, set)));
        }

        if (ShapeAttributeUtil.getPropertyValue(466, set) != -1) {
            this.fill.setStartArrowWidth(ShapeAttributeUtil.getArrowWidthName(ShapeAttributeUtil.getPropertyValue(466, set)));
        }

        if (ShapeAttributeUtil.getPropertyValue(468, set) != -1) {
            this.fill.setEndArrowWidth(ShapeAttributeUtil.getArrowWidthName(ShapeAttributeUtil.getPropertyValue(468, set)));
        }

        if (ShapeAttributeUtil.getPropertyValue(467, set) != -1) {
            this.fill.setStartArrowLength(ShapeAttributeUtil.getArrowLengthName(ShapeAttributeUtil.getPropertyValue(467, set)));
        }

        if (ShapeAttributeUtil.getPropertyValue(469, set) != -1) {
            this.fill.setEndArrowLength(ShapeAttributeUtil.getArrowLengthName(ShapeAttributeUtil.getPropertyValue(469, set)));
        }


        //read lock flags
        if (ShapeAttributeUtil.getPropertyValue(447, set) != -1) {
            ShapeFlagsLow flags = new ShapeFlagsLow(ShapeAttributeUtil.getPropertyValue(447, set));

            // Both flags must be true for any fill setting to be read; the non-short-circuit & on
            // two booleans is true only when both are.
            if (flags.flag1048576 & flags.flag16) {

                if (ShapeAttributeUtil.getPropertyValue(385, set) != -1) {
                    int value = ShapeAttributeUtil.getPropertyValue(385, set);
                    ColorValue color = new ColorValue(value, context);
                    textFrame.setColor(color.getColor());

                    // A fill color makes the frame solid (type 0) unless property 384, read next,
                    // names another kind.
                    textFrame.setType(0);
                }

                if (ShapeAttributeUtil.getPropertyValue(387, set) != -1) {
                    int value = ShapeAttributeUtil.getPropertyValue(387, set);
                    ColorValue color = new ColorValue(value, context);
                    textFrame.setColor2(color.getColor());
                }

                if (ShapeAttributeUtil.getPropertyValue(384, set) != -1) {
                    int type;
                    // Kind mapping: 0 stays 0, 1 and 2 become 7, 3 stays 3, 4 to 8 become 4, and
                    // any other value becomes 7.
                    switch (ShapeAttributeUtil.getPropertyValue(384, set)) {
                        //fill solid
                        case 0x00:
                            type = 0;
                            break;

                        case 0x01:
                        case 0x02:
                            type = 7;
                            break;

                        case 0x03:
                            type = 3;
                            break;

                        case 0x04:
                        case 0x05:
                        case 0x06:
                        case 0x07:
                        case 0x08:
                            type = 4;
                            break;

                        default:
                            type = 7;

                    }
                    textFrame.setType(type);
                }
            }
        }

        // Stroke color and weight are read only when property 511 is present.
        if (ShapeAttributeUtil.getPropertyValue(511, set) != -1) {
            new ShapeFlagsLow(ShapeAttributeUtil.getPropertyValue(447, set));


            if (ShapeAttributeUtil.getPropertyValue(448, set) != -1) {
                int value = ShapeAttributeUtil.getPropertyValue(448, set);
                ColorValue color = new ColorValue(value, context);
                fill.setStrokeColor(color.getColor());
            }

            if (ShapeAttributeUtil.getPropertyValue(459, set) != -1) {
                // Integer division truncates, so 19050 gives 1 and anything below 12700 gives 0.
                fill.setWeight(ShapeAttributeUtil.getPropertyValue(459, set) / 12700);
            }

        }

        if (ShapeAttributeUtil.getPropertyValue(129, set) != -1) {
            // Uses the same truncating division as the weight: 91440 gives 7, stored as 7.0.
            leftInset = ShapeAttributeUtil.getPropertyValue(129, set) / 12700;
        }

        if (ShapeAttributeUtil.getPropertyValue(130, set) != -1) {
            topInset = ShapeAttributeUtil.getPropertyValue(130, set) / 12700;
        }

        if (ShapeAttributeUtil.getPropertyValue(131, set) != -1) {
            rightInset = ShapeAttributeUtil.getPropertyValue(131, set) / 12700;
        }

        if (ShapeAttributeUtil.getPropertyValue(132, set) != -1) {
            bottomInset = ShapeAttributeUtil.getPropertyValue(132, set) / 12700;
        }


        if (ShapeAttributeUtil.getPropertyValue(133, set) != -1) {
            int value = ShapeAttributeUtil.getPropertyValue(133, set);

            // Only values 0 and 2 set a wrap type; any other value leaves it unchanged.
            if (value == 0) {
                wrapType = 1;
            }
            if (value == 2) {
                wrapType = 0;
            }
        }

        if (ShapeAttributeUtil.getPropertyValue(191, set) != -1) {
            // This runs after property 133, so bit 0x02 here overrides whatever that property set.
            if ((ShapeAttributeUtil.getPropertyValue(191, set) & 0x02)
                    == 0x02) {
                wrapType = 2;
            }
        }

        if (ShapeAttributeUtil.getPropertyValue(135, set) != -1) {
            // Values 0 to 5 are copied straight to anchor; any other value leaves it at -1.
            switch (ShapeAttributeUtil.getPropertyValue(135, set)) {
                case 0x00:
                    anchor = 0;
                    break;
                case 0x01:
                    anchor = 1;
                    break;
                case 0x02:
                    anchor = 2;
                    break;
                case 0x03:
                    anchor = 3;
                    break;
                case 0x04:
                    anchor = 4;
                    break;
                case 0x05:
                    anchor = 5;
                    break;
            }
        }
        // A geometry read from the table replaces any fill kind set above with its own type.
        this.geometry = ShapeTransformReader.readTransform(set);
        if (geometry != null) textFrame.setType(geometry.getType());


        // Properties 390 and 260 both load a picture into the text frame and force type 3 with
        // rotation on. When both are present, the one from 260 is applied last.
        if (ShapeAttributeUtil.getPropertyValue(390, set) != -1) {
            applyTextLink(ShapeAttributeUtil.getPropertyValue(390, set), context, set);
            textFrame.setType(3);
            textFrame.setRotate(true);
        }
        if (ShapeAttributeUtil.getPropertyValue(260, set) != -1) {
            applyTextLink(ShapeAttributeUtil.getPropertyValue(260, set), context, set);
            textFrame.setType(3);
            textFrame.setRotate(true);
        }

    }

    private void applyTextLink(int id, PresentationContext context, PropertyTable set) {
        // An id below 1 means no picture, so the frame is left untouched.
        if (id - 1 < 0) return;

        PptPictureSource pictureSource = new PptPictureSource(context.getPresentation().pictureLocator, id, context);

        textFrame.setType(3);

        textFrame.setImage(pictureSource);

        if (ShapeAttributeUtil.getPropertyValue(386, set) != -1) {

            // The raw value is divided by 655.35 and truncated, so 65535 gives 100 and 32767 gives
            // 49.
            int val = (int) (ShapeAttributeUtil.getPropertyValue(386, set) / 655.35);

            textFrame.getImage().setSourceIndex(val);
        }
    }

    public void mergeFrom(ShapeProperties other, boolean overwrite) {
        //if there are no props of this
        //or if it has valid values and
        //it should be overwritten
        if (other == null) return;

        // Every field follows one rule: take the other's value only if it is set there, and then
        // only when overwriting or when this one is unset.
        if (other.getTextFrame().getType() != -1) {
            if (overwrite || this.getTextFrame().getType() == -1) {
                // The frame object itself is shared, so later changes made through either
                // ShapeProperties show up in both.
                textFrame = other.getTextFrame();
            }
        }

        if (other.fill != null) {
            // This stroke counts as unset only when it has no color and a weight of exactly 0.
            // When it is taken, the stroke object is shared as well.
            if (overwrite || (fill.getStrokeColor() == null && fill.getWeight() == 0)) {
                fill = other.fill;
            }
        }

        if (other.leftInset != -1) {
            if (overwrite || (leftInset == -1)) {
                leftInset = other.leftInset;
            }
        }

        if (other.topInset != -1) {
            if (overwrite || (topInset == -1)) {
                topInset = other.topInset;
            }
        }

        if (other.rightInset != -1) {
            if (overwrite || (rightInset == -1)) {
                rightInset = other.rightInset;
            }
        }

        if (other.bottomInset != -1) {
            if (overwrite || (bottomInset == -1)) {
                bottomInset = other.bottomInset;
            }
        }

        if (other.anchor != -1) {
            if (overwrite || (anchor == -1)) {
                anchor = other.anchor;
            }
        }

        if (other.rotation != -1) {
            if (overwrite || (rotation == -1)) {
                rotation = other.rotation;
            }
        }

        if (other.adjustText != null && other.adjustText.length() > 0) {
            if (overwrite || (adjustText == null || adjustText.length() == 0)) {
                adjustText = other.adjustText;
            }
        }

        if (other.wrapType != -1) {
            if (overwrite || (wrapType == -1)) {
                wrapType = other.wrapType;
            }
        }

        if (other.textFlags != -1) {
            if (overwrite || (textFlags == -1)) {
                textFlags = other.textFlags;
            }
        }

        if (other.geometry != null) {
            if (overwrite || (geometry == null)) {
                geometry = other.geometry;
            }
        }

    }

    public int getAnchor() {
        return anchor;
    }

    public String getAdjustText() {
        return adjustText;
    }

    public int getWrapType() {
        return wrapType;
    }
}
