package com.peldevo.dli;

/**
 * Handle to a native ASPathName.
 */
public class ASPathName extends OpaquePointer {
    public ASPathName(byte[] val) {
        super(val);
    }
}
