/*
 * Checks turns of a 3 x 2 image whose pixels carry the values 1..6 in their low byte, so a turned
 * image reads back as digit rows joined by '/'. ImageRotator turns counter-clockwise and
 * DocumentPrinter.rotate turns clockwise. A segmented quarter turn of a GrayImage is checked as
 * well.
 */
package app.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import app.document.DocumentFlags;
import app.util.DocumentPrinter;

/** Turning page images by quarter turns through the image rotator. */
class ImageRotatorTest {

    /** A 3 x 2 image of the values 1 2 3 / 4 5 6. */
    static BufferedImage image() {
        BufferedImage b = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        // Pixel i goes to column i % 3 and row i / 3 with opaque alpha. For example, i = 4 lands
        // at (1, 1) with value 5.
        for (int i = 0; i < 6; i++) b.setRGB(i % 3, i / 3, 0xff000000 | (i + 1));
        return b;
    }

    static String rows(BufferedImage b) {
        StringBuffer sb = new StringBuffer();
        for (int y = 0; y < b.getHeight(); y++) {
            if (y > 0) sb.append('/');
            // Only the lowest byte is read, which holds the pixel's value of 1..6.
            for (int x = 0; x < b.getWidth(); x++) sb.append(b.getRGB(x, y) & 0xff);
        }
        return sb.toString();
    }

    @Test
    void quarterTurnsMovePixelsAndSwapTheSize() {
        // the rotator's angles turn counter-clockwise
        assertEquals("36/25/14", rows(ImageRotator.rotateIntImage(90, new ArgbImage(image(), "rot"), null, "rot", null, "t", null, false).toImage()));
        assertEquals("41/52/63", rows(ImageRotator.rotateIntImage(270, new ArgbImage(image(), "rot"), null, "rot", null, "t", null, false).toImage()));
    }

    @Test
    void printedPagesTurnClockwiseAsTheView() {
        // The printer's 90 matches the rotator's 270, so the printer turns clockwise.
        assertEquals("41/52/63", rows(DocumentPrinter.rotate(image(), 90, null, "rot")));
        assertEquals("654/321", rows(DocumentPrinter.rotate(image(), 180, null, "rot")));
        assertEquals("36/25/14", rows(DocumentPrinter.rotate(image(), -90, null, "rot")));
        assertEquals("123/456", rows(DocumentPrinter.rotate(image(), 360, null, "rot")));
    }

    @Test
    void aTurnByAnyAngleKeepsEveryRowAndColumn() {
        ArgbImage strip = new ArgbImage(image().getSubimage(0, 0, 3, 1), "rot");
        // A 3 x 1 strip turned 180 degrees reads backwards.
        assertEquals("321", rows(ImageRotator.rotateIntImage(180, strip, null, "rot", new Point(0, 0), true, 0, 0, null, null, "t", null, false).toImage()));
    }

    @Test
    void aSegmentedQuarterTurnKeepsTheGreyPixels() {
        // The option is set under the name "seg" before the image is made under the same name.
        DocumentFlags.openConfig("seg", true);
        DocumentFlags.setBoolOption("seg", DocumentFlags.SEGMENTED_ROTATION, true);
        GrayImage g = new GrayImage(2, 3, null, "seg", false, 0, false);
        // Rows 1 2 3 / 4 5 6 turned by 90 degrees become three rows [3,6] [2,5] [1,4], the same
        // counter-clockwise result as the int image above.
        g.setRow(0, new byte[] { 1, 2, 3 });
        g.setRow(1, new byte[] { 4, 5, 6 });
        GrayImage r = ImageRotator.rotateImage(90, g, null, "seg", new Point(0, 0), true, 0, 0, (byte) 0, null, null, "t", null);
        assertEquals("[3, 6][2, 5][1, 4]", java.util.Arrays.toString(r.getRow(0)) + java.util.Arrays.toString(r.getRow(1)) + java.util.Arrays.toString(r.getRow(2)));
    }
}
