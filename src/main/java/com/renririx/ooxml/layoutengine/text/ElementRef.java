/*
 * Holds one layout element with the position and height it was recorded at; the constructor
 * overwrites the -1 and null defaults.
 */
package com.renririx.ooxml.layoutengine.text;

import com.renririx.ooxml.layoutengine.LayoutItem;

public class ElementRef {
    public int index = -1;
    public LayoutItem element = null;
    public float height = -1f;

    public ElementRef(int position, LayoutItem box, float height) {
        this.index = position;
        this.element = box;
        this.height = height;
    }
}
