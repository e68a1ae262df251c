package org.jpedal.external;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Stand-in for the PDF library's image hook (see org.jpedal.h): the renderer asks it to decode an
 * image and to draw the image it decoded.
 */
public interface g {

    /** Decodes the image itself, or returns null to leave it to the renderer. */
    public BufferedImage a(org.jpedal.objects.a xobject, org.jpedal.objects.raw.aa rawData);

    /** Draws the image itself and returns true, or returns false to leave it to the renderer. */
    public boolean a(BufferedImage image, int subtype, AffineTransform at, String key, Graphics2D g2,
                     boolean handlingSMask, org.jpedal.io.m cache, boolean debugImages);
}
