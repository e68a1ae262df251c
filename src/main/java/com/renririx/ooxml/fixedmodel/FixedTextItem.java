package com.renririx.ooxml.fixedmodel;

/**
 * Marks the page elements that carry text.
 */
public interface FixedTextItem {
}
