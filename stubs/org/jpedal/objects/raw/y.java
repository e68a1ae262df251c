package org.jpedal.objects.raw;

import java.util.List;

import org.apache.pdfbox.cos.COSName;

/**
 * Stand-in for the PDF library's key list (see org.jpedal.h): walks an image's filters as keys.
 */
public class y {

    static final String DCT_NAME = "DCTDecode";
    static final String JPX_NAME = "JPXDecode";
    public static final int DCT = 1180911742;
    public static final int JPX = 1399277700;

    private List<COSName> filters;
    private int next = 0;

    y(List<COSName> filters) {
        this.filters = filters;
    }

    /** true while keys are left. */
    public boolean a() {
        return next < filters.size();
    }

    /** The current key, moving on to the next one if asked. */
    public int b(boolean advance) {
        String name = filters.get(next).getName();
        if (advance) {
            next++;
        }
        if (name.equals(DCT_NAME) || name.equals("DCT")) {
            return DCT;
        } else if (name.equals(JPX_NAME)) {
            return JPX;
        }
        return name.hashCode();
    }
}
