package com.peldevo.dli;

/**
 * Mutable box for a short filled by the library.
 */
public class ShortHolder {
    public short value;

    public ShortHolder() {
    }

    public ShortHolder(short val) {
        value = val;
    }

    public short getValue() {
        return value;
    }
}
