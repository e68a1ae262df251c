package com.peldevo.dli;

/**
 * The four corners of a quadrilateral, in page units.
 */
public class ASFixedQuad {
    public ASFixedPoint tl;
    public ASFixedPoint tr;
    public ASFixedPoint bl;
    public ASFixedPoint br;
}
