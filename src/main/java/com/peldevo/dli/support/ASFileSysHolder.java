/*
 * Mutable box whose public value field carries one ASFileSys, set directly, by constructor or read
 * through getValue.
 */
package com.peldevo.dli.support;

public class ASFileSysHolder {
    public ASFileSys value;

    public ASFileSysHolder() {
        /* do nothing */
    }

    public ASFileSysHolder(ASFileSys val) {
        value = val;
    }

    public ASFileSys getValue() {
        return value;
    }
}
