package org.jpedal.io;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Stand-in for the PDF library's image store (see org.jpedal.h): decoded page images kept by
 * name for the renderer.
 */
public class m {

    /** Directory setting for image files; this stand-in keeps its images in memory. */
    public static String g;

    private Hashtable images = new Hashtable();

    /** Stores an image; true when it was stored. */
    public synchronized boolean a(String name, BufferedImage image, boolean useHiResImageForDisplay, boolean saveImage, String imageType) {
        images.put(name, image);
        return true;
    }

    /** The image stored under the name, or null. */
    public synchronized BufferedImage a(String name) {
        return (BufferedImage) images.get(name);
    }
}
