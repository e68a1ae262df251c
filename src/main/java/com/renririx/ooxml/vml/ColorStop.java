/*
 * Pairs a Color with a double position, both fixed once by the constructor.
 */
package com.renririx.ooxml.vml;

import java.awt.Color;

public class ColorStop {
    private Color color;
    private double position;

    public ColorStop(double position,Color color) {
        this.position=position;
        this.color=color;
    }
}
