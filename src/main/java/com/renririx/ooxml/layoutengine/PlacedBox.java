/*
 * Fixed record of a BoundsPair placed at a position, with a kind code and a width, all set at
 * construction. The constructor takes y before x.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.flowmodel.BoundsPair;

public class PlacedBox {

    private BoundsPair box;
    private float y;
    private float x;
    private int kind;
    private float width;

    public PlacedBox(BoundsPair box, int kind, float y, float x, float width) {
        this.box = box;
        this.y = y;
        this.x = x;
        this.kind = kind;
        this.width = width;
    }

    public BoundsPair getBox() {
        return box;
    }

    public float getY() {
        return y;
    }

    public float getX() {
        return x;
    }

    public float getWidth() {
        return width;
    }

    public int getKind() {
        return kind;
    }
}
