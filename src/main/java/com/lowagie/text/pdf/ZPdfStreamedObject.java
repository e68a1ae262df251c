/*
 * Holds one serialized indirect object: its object number and the bytes written for it,
 * serializable so bundles can travel as Java objects.
 */
package com.lowagie.text.pdf;

import java.io.Serializable;

public class ZPdfStreamedObject implements Serializable {
    private static final long serialVersionUID = 1L;
    protected int objectNumber;
    protected byte[] bytes; 
    public ZPdfStreamedObject() {
    }
    public ZPdfStreamedObject(int objectNumber, byte[] bytes) {
        super();
        this.objectNumber = objectNumber;
        this.bytes = bytes;
    }
    
    
}
