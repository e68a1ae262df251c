package com.peldevo.dli;

/**
 * Mutable box for a PDWord filled by the library.
 */
public class PDWordHolder {
    public PDWord value;

    public PDWordHolder() {
    }

    public PDWordHolder(PDWord val) {
        value = val;
    }

    public PDWord getValue() {
        return value;
    }
}
