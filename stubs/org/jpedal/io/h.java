package org.jpedal.io;

/**
 * Stand-in for the PDF library's JAI switch (see org.jpedal.h). PDFBox decodes JPEG 2000 images
 * through ImageIO and jai-imageio either way; the setting is only kept.
 */
public class h {

    private static boolean useJai = false;

    public static void a(boolean on) {
        useJai = on;
    }
}
