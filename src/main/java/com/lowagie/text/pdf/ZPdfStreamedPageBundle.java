/*
 * One page plus the ZPdfStreamedObjectList entries that must be emitted with it.
 */
package com.lowagie.text.pdf;

import java.io.Serializable;
import java.util.ArrayList;

public class ZPdfStreamedPageBundle implements Serializable {
    private static final long serialVersionUID = 1L;

    protected ZPdfStreamedPage page; 
    protected ArrayList objects = new ArrayList();


}
