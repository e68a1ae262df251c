package org.jpedal.objects;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/**
 * Stand-in for the PDF library's page data (see org.jpedal.h): sizes and rotation of each page,
 * in points, pages numbered from 1. m and k give the crop box as it stands in the file; d, c, e
 * and b give the displayed (rotated) page in the frame the page text uses, whose origin is the
 * top-left corner of the displayed page.
 */
public class f {

    private org.jpedal.h decoder;

    public f(org.jpedal.h decoder) {
        this.decoder = decoder;
    }

    private PDPage page(int page) {
        return decoder.getDocument().getPage(page - 1);
    }

    /** Width of the crop box. */
    public int m(int page) {
        return Math.round(page(page).getCropBox().getWidth());
    }

    /** Height of the crop box. */
    public int k(int page) {
        return Math.round(page(page).getCropBox().getHeight());
    }

    /** Rotation in degrees: 0, 90, 180 or 270. */
    public int n(int page) {
        return ((page(page).getRotation() % 360) + 360) % 360;
    }

    /** Left of the displayed page. */
    public int d(int page) {
        return 0;
    }

    /** Top of the displayed page. */
    public int c(int page) {
        return 0;
    }

    /** Width of the displayed page. */
    public int e(int page) {
        int rotation = n(page);
        return (rotation == 90 || rotation == 270) ? k(page) : m(page);
    }

    /** Height of the displayed page. */
    public int b(int page) {
        int rotation = n(page);
        return (rotation == 90 || rotation == 270) ? m(page) : k(page);
    }
}
