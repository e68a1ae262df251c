/*
 * Pairs an integer kind code with an arbitrary object value; the constructor sets both once and
 * afterwards they are only read.
 */
package com.renririx.ooxml.dml;

/**
 *  A value together with its kind.
 */
public class TaggedValue {

    private int kind = 0;
    private Object value = null;


    public TaggedValue( int kind, Object value ) {

        this.kind = kind;
        this.value = value;
    }

    public int getKind() { return kind; }

    public Object getValue() { return value; }
}
