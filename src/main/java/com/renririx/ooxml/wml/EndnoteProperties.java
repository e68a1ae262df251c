package com.renririx.ooxml.wml;

/**
 * Note properties read from w:endnotePr; the same settings as footnotes.
 */
public class EndnoteProperties extends FootnoteProperties {
}
