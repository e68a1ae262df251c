package ji.filter.tiff;

/**
 * The TIFF tags whose names the viewer shows, in the order of their name resources (874 onwards).
 */
public class TiffTagIds {

    public static final int[] TAG_IDS = {
        254, 255, 256, 257, 258, 259, 262, 263, 264, 265, 266, 269, 270, 271, 272, 273, 274, 277, 278,
        279, 280, 281, 282, 283, 284, 285, 286, 287, 288, 289, 290, 291, 292, 293, 296, 297, 301, 305,
        306, 315, 316, 317, 318, 319, 320, 321, 322, 323, 324, 325, 333, 334, 336, 337, 338, 339, 340,
        341, 342, 513, 514, 517, 518, 519, 520, 521, 529, 531, 532, 33432
    };
}
