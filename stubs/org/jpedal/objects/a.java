package org.jpedal.objects;

import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Stand-in for the PDF library's image object (see org.jpedal.h).
 */
public class a {
    public final PDImageXObject image;

    public a(PDImageXObject image) {
        this.image = image;
    }
}
