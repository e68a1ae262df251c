package com.renririx.util.api;

/**
 * A document renderer that a converter may be handed.
 */
public interface Renderer {
}
