package org.jpedal.exception;

/**
 * Stand-in for the PDF library's exception (see org.jpedal.h).
 */
public class a extends Exception {
    public a(String message) {
        super(message);
    }
}
