package com.renririx.util.api;

/**
 * Thrown when a picture cannot be decoded.
 */
public class MultiFormatImageDecoderFailedException extends Exception {
}
