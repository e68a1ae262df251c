package com.renririx.wmf;

/**
 * An entry of the object table of a metafile. Objects without a kind of their own (palettes,
 * regions, pattern brushes) only take their slot.
 */
public class MetafileObject {
}
