package com.peldevo.dli;

/**
 * Mutable box for a int filled by the library.
 */
public class IntHolder {
    public int value;

    public IntHolder() {
    }

    public IntHolder(int val) {
        value = val;
    }

    public int getValue() {
        return value;
    }
}
