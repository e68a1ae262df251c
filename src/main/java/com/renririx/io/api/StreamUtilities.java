package com.renririx.io.api;

/**
 * The page store a viewer hands to a renderer along with the document stream.
 */
public interface StreamUtilities {
}
