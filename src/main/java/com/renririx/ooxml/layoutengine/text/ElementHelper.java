/*
 * Classifies content items by their type code and by the placement index on their PositionedItem
 * value, and builds fixed-page renderers for them. Type codes 6, 7, 8 and 16 are accepted by both
 * isFloating and isInline, and 9 is accepted only by isInline. getBounds relies on isFloating, and
 * the other helpers cast the value directly.
 */
package com.renririx.ooxml.layoutengine.text;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.flowmodel.BoundsPair;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.flowmodel.PositionedItem;
import com.renririx.ooxml.dmlrenderer.DrawingObjectRenderer;
import com.renririx.ooxml.fixedmodel.FixedElement;
import com.renririx.ooxml.fixedmodel.PageContent;
import com.renririx.ooxml.layoutengine.LayoutItem;
import com.renririx.ooxml.vmlrenderer.VmlShape;

import java.awt.geom.Rectangle2D;

public class ElementHelper {
    /**
     * The type is checked first, so the cast below only happens for the four accepted codes; index
     * 1 marks a floating item.
     */
    public static boolean isFloating(ContentItem item) {
        int kind = item.getType();

        if (kind != 6 && kind != 7 &&
                kind != 8 && kind != 16) {
            return false;
        }

        if (((PositionedItem) item.getValue()).getIndex() == 1) {
            return true;
        }
        return false;
    }


    /**
     * Like isFloating, but also accepts type 9 and requires index 2.
     */
    public static boolean isInline(ContentItem item) {
        int kind = item.getType();

        if (kind != 6 && kind != 7 &&
                kind != 8 && kind != 9 &&
                kind != 16) {
            return false;
        }

        if (((PositionedItem) item.getValue()).getIndex() == 2) {
            return true;
        }
        return false;
    }


    /**
     * Casts without a type check, so the item's value must be a PositionedItem holding a layout
     * item.
     */
    public static LayoutItem getLayoutBox(ContentItem item) {
        return (LayoutItem) ((PositionedItem) item.getValue()).getItem();
    }

    /**
     * Returns null for any item that is not floating. The type test below repeats the four codes
     * isFloating accepts, so a floating item always reaches getBounds on its value.
     */
    public static Rectangle2D.Float getBounds(ContentItem item) {
        if (!isFloating(item)) {
            return null;
        }
        int kind = item.getType();
        Rectangle2D.Float bounds = null;

        if (kind == 6 || kind == 8 ||
                kind == 7 || kind == 16) {
            bounds = ((PositionedItem) item.getValue()).getBounds();
        }
        return bounds;
    }


    /**
     * Type 6 gets a VmlShape with page content wrapping the bounds as both boxes, and type 8 gets
     * a VmlShape with no page content. Types 7 and 16 get a DrawingObjectRenderer with 4 or 7
     * respectively, and any other type returns null.
     */
    public static FixedElement createRenderer(ContentItem item, Rectangle2D.Float bounds,
                                              ConversionContext context) {
        int kind = item.getType();
        FixedElement element = null;

        if (kind == 6) {
            BoundsPair pair = new BoundsPair(bounds, bounds);
            PageContent content = new PageContent(-1, null, pair);
            element = new VmlShape(bounds, ((PositionedItem) item.getValue()).getItem(), context, content);
        } else if (kind == 7) {
            element = new DrawingObjectRenderer(((PositionedItem) item.getValue()).getItem(), 4, bounds);
        }
        if (kind == 8) {
            element = new VmlShape(bounds, ((PositionedItem) item.getValue()).getItem(), context, null);
        }
        if (kind == 16) {
            element = new DrawingObjectRenderer(((PositionedItem) item.getValue()).getItem(), 7, bounds);
        }

        return element;
    }
}
