package ji.filter.jpeg2k.tile;

import java.awt.Rectangle;

/**
 * A tile of a JPEG 2000 image: the region of the image, in pixels, that a decode reads.
 */
public class TileInfo extends Rectangle {
}
