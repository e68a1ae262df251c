package com.peldevo.dli;

/**
 * Mutable box for a ASFixedRect filled by the library.
 */
public class ASFixedRectHolder {
    public ASFixedRect value;

    public ASFixedRectHolder() {
    }

    public ASFixedRectHolder(ASFixedRect val) {
        value = val;
    }

    public ASFixedRect getValue() {
        return value;
    }
}
