package com.peldevo.dli;

/**
 * Mutable box for a ASText filled by the library.
 */
public class ASTextHolder {
    public ASText value;

    public ASTextHolder() {
    }

    public ASTextHolder(ASText val) {
        value = val;
    }

    public ASText getValue() {
        return value;
    }
}
