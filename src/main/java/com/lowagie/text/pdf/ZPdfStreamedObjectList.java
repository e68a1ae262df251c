/*
 * Bytes of one keyed object, stored first in objects, followed by the loose objects written before
 * it.
 */
package com.lowagie.text.pdf;

import java.io.Serializable;
import java.util.ArrayList;

public class ZPdfStreamedObjectList implements Serializable {
    private static final long serialVersionUID = 1L;
    protected int objectNumber;
    protected ArrayList objects = new ArrayList(); 

}
