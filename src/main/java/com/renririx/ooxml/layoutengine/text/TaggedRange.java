/*
 * Associates an arbitrary tag object with a start index and an end index, all three set by the
 * constructor.
 */
package com.renririx.ooxml.layoutengine.text;

public class TaggedRange {
    protected int start = -1;
    protected int end = -1;
    protected Object tag = null;

    public TaggedRange(int startIndex, int endIndex, Object data) {
        this.start = startIndex;
        this.end = endIndex;
        this.tag = data;
    }
}
