package com.peldevo.dli;

/**
 * Handle to a native CosObj.
 */
public class CosObj extends OpaquePointer {
    public CosObj(byte[] val) {
        super(val);
    }
}
