package com.peldevo.dli;

/**
 * Mutable box for a ASFixedMatrix filled by the library.
 */
public class ASFixedMatrixHolder {
    public ASFixedMatrix value;

    public ASFixedMatrixHolder() {
    }

    public ASFixedMatrixHolder(ASFixedMatrix val) {
        value = val;
    }

    public ASFixedMatrix getValue() {
        return value;
    }
}
