package org.jpedal.objects.raw;

import java.io.InputStream;
import java.util.Arrays;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Stand-in for the PDF library's raw image dictionary (see org.jpedal.h), over a PDFBox image.
 */
public class aa {

    /** Key of the filter list. */
    public static final int FILTER = 1011108731;

    private PDImageXObject image;

    public aa(PDImageXObject image) {
        this.image = image;
    }

    /** The entry for the key: the filter list, or null. */
    public y j(int key) {
        if (key == FILTER) {
            return new y(image.getStream().getFilters());
        }
        return null;
    }

    /** Colour components named in the image's dictionary, or -1 when it names no colour space. */
    public int at() {
        try {
            if (image.getCOSObject().getDictionaryObject(COSName.COLORSPACE) != null) {
                return image.getColorSpace().getNumberOfComponents();
            }
        } catch (Exception ex) {
        }
        return -1;
    }

    /** Colour components as read from the image data. */
    public int ay() {
        try {
            return image.getColorSpace().getNumberOfComponents();
        } catch (Exception ex) {
            return -1;
        }
    }

    /** The image data still coded by its JPEG or JPEG 2000 filter, earlier filters undone. */
    public byte[] aw() {
        try (InputStream in = image.createInputStream(Arrays.asList(y.DCT_NAME, y.JPX_NAME))) {
            return in.readAllBytes();
        } catch (Exception ex) {
            return new byte[0];
        }
    }
}
