package com.peldevo.dli;

/**
 * Mutable box for a ASFixedQuad filled by the library.
 */
public class ASFixedQuadHolder {
    public ASFixedQuad value;

    public ASFixedQuadHolder() {
    }

    public ASFixedQuadHolder(ASFixedQuad val) {
        value = val;
    }

    public ASFixedQuad getValue() {
        return value;
    }
}
