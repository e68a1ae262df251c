/*
 * Pairs an integer code, set from the begin argument, with a string value.
 */
package com.renririx.ooxml.layoutengine.text;

public class CodedString {
    protected int code = -1;
    protected String value = null;

    public CodedString(int begin, String text) {
        code = begin;
        value = text;
    }
}
