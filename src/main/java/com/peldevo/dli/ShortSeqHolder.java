package com.peldevo.dli;

/**
 * Mutable box for a short[] filled by the library.
 */
public class ShortSeqHolder {
    public short[] value;

    public ShortSeqHolder() {
    }

    public ShortSeqHolder(short[] val) {
        value = val;
    }

    public short[] getValue() {
        return value;
    }
}
