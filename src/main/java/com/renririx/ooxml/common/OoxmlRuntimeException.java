/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com.renririx.ooxml.common;

public class OoxmlRuntimeException extends RuntimeException {

    public OoxmlRuntimeException(String message) {
        super(message);
    }
}
