/*
 * Mutable box whose public value field carries one ASAtom, also readable through getValue.
 */
package com.peldevo.dli.support;

public class ASAtomHolder {
    public ASAtom value;

    public ASAtomHolder() {
        /* do nothing */
    }

    public ASAtomHolder(ASAtom val) {
        value = val;
    }

    public ASAtom getValue() {
        return value;
    }
}
