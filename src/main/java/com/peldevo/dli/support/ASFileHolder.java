/*
 * Mutable box whose public value field carries one ASFile, also readable through getValue.
 */
package com.peldevo.dli.support;

public class ASFileHolder {
    public ASFile value;

    public ASFileHolder() {
        /* do nothing */
    }

    public ASFileHolder(ASFile val) {
        value = val;
    }

    public ASFile getValue() {
        return value;
    }
}
