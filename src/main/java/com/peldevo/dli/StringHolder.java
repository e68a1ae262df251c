package com.peldevo.dli;

/**
 * Mutable box for a String filled by the library.
 */
public class StringHolder {
    public String value;

    public StringHolder() {
    }

    public StringHolder(String val) {
        value = val;
    }

    public String getValue() {
        return value;
    }
}
