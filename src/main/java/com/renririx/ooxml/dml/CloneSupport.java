package com.renririx.ooxml.dml;

/**
 * Cloneable base class.
 *
 */
public class CloneSupport implements Cloneable {

    /**
     * Creates a shallow copy of this object.
     *
     * @return clone of this object
     */
    @Override
    public Object clone() {
        // Returns null if super.clone throws. That cannot happen, because this class implements
        // Cloneable.
        CloneSupport cs = null;
        try {
            cs = (CloneSupport) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return cs;
    }
}
