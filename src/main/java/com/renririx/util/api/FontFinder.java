package com.renririx.util.api;

/**
 * The font finder a viewer hands to the renderer; the renderer's font manager uses it through
 * com.renririx.font.api.FontFinder.
 */
public interface FontFinder extends com.renririx.font.api.FontFinder {
}
