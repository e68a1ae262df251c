/*
 * Serialized page dictionary and contents stream of one page, plus the Integer object numbers its
 * resources reference.
 */
package com.lowagie.text.pdf;

import java.io.Serializable;
import java.util.ArrayList;

public class ZPdfStreamedPage implements Serializable {
    private static final long serialVersionUID = 1L;

    protected ZPdfStreamedObject pageObject;
    protected ZPdfStreamedObject contentsObject;
    /* Integer */
    protected ArrayList resourceNumbers = new ArrayList();

}
