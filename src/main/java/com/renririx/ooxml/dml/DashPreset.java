/*
 * Holds a dash pattern under a name, returning the stored name and the same array reference it was
 * given.
 */
package com.renririx.ooxml.dml;

public class DashPreset {

    private String name = "";
    private float[] dashes = null;

    public DashPreset(String name, float[] dashes) {
        super();
        this.name = name;
        this.dashes = dashes;
    }

    public String getName() {
        return name;
    }

    public float[] getDashes() {
        return dashes;
    }
}
