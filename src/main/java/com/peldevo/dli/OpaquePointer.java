package com.peldevo.dli;

/**
 * A handle to an object of the native PDF library: the bytes hold its native pointer and are
 * only passed back to the library.
 */
public class OpaquePointer {
    protected byte[] pointer;

    public OpaquePointer(byte[] pointer) {
        this.pointer = pointer;
    }
}
