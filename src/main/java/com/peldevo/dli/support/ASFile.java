/*
 * Represents an ASFile by passing its byte array straight to the OpaquePointer constructor.
 */
package com.peldevo.dli.support;

import com.peldevo.dli.OpaquePointer;

public class ASFile extends OpaquePointer {
    public ASFile(byte[] val) {
        super(val);
    }
}
