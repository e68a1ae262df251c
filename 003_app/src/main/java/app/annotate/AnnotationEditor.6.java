package app.annotate;

import java.awt.Graphics;
import app.awt.LongPoint;
import app.awt.LongRectangle;
import app.document.DocumentFlags;

public class AnnotationEditor {
    private int rotation2;
    private int viewHeight;
    private String documentKey = null;

    // Maps three corners of the rectangle through applyClipOffset, shifting them by the
    // combination of view rotation and annotation rotation/orientation, and rebuilds the bounds.
    protected final LongRectangle rotatedBounds(LongRectangle r, Graphics g, Annotation a) {
        LongRectangle rot = new LongRectangle();

        LongPoint p1 = null;
        LongPoint p2 = null;
        LongPoint p3 = null;

        // noRotation chooses between the branches below and the plain mapping at the end. Any
        // branch that clears it must assign all three points, because p1, p2 and p3 are read
        // unconditionally once the plain mapping is skipped. The viewHeight tests only match 0 to
        // 3, and inner branches without an else assign nothing for other values. Under rotation2 0
        // and 90, an annotation rotation other than 90, 180 or 270 leaves noRotation true and
        // takes the plain mapping.
        boolean noRotation = true;
        // Rotated placement needs all three: the ROTATE_FLAG on documentKey, annotation type 7 and
        // a nonzero rotation. If any is missing, the plain three-corner mapping at the end is
        // used.
        if (DocumentFlags.hasFlag(documentKey, DocumentFlags.ROTATE_FLAG) && (a.getType() == 7) && (a.getRotation() != 0)) {
            // Exact matches on 0, 90, 180 and 270 with no default. Any other rotation2 leaves
            // noRotation true.
            switch (rotation2) {
                case 0:
                    if (a.getRotation() == 90) {
                        switch (a.getOrientation()) {
                            case 0:
                            case 2:
                                // Orientations 0 and 2 keep the same size but move the span
                                // sideways by one width. With x = 100 and width 20, viewHeight 0
                                // or 2 gives p1.x 80 and p2.x 100, while 1 or 3 gives 120 and 140.
                                if ((viewHeight == 0) || (viewHeight == 2)) {
                                    p1 = applyClipOffset(r.x - r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height, g);
                                } else if ((viewHeight == 1) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x + r.width, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width + r.width, r.y + r.height, g);
                                }
                                break;

                            // Covers every orientation except 0 and 2. Both viewHeight groups
                            // produce the unshifted corners.
                            default:
                                if ((viewHeight == 0) || (viewHeight == 2)) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                } else if ((viewHeight == 1) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                }
                                break;
                        }

                        noRotation = false;
                    } else if (a.getRotation() == 180) {
                        switch (a.getOrientation()) {
                            case 0:
                                // Each viewHeight picks one diagonal neighbour of r. For r = (100,
                                // 50, 20, 10), p1's input is (80,40) for 0, (120,40) for 1,
                                // (80,60) for 2 and (120,60) for 3.
                                if (viewHeight == 0) {
                                    p1 = applyClipOffset(r.x - r.width, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x, r.y, g);
                                } else if (viewHeight == 1) {
                                    p1 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width + r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x + r.width + r.width, r.y, g);
                                } else if (viewHeight == 2) {
                                    p1 = applyClipOffset(r.x - r.width, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height + r.height, g);
                                } else if (viewHeight == 3) {
                                    p1 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width + r.width, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x + r.width + r.width, r.y + r.height + r.height, g);
                                }
                                break;

                            case 1:
                                // x stays put. viewHeight 0 and 1 move the span up by one height,
                                // and 2 and 3 move it down by one height.
                                if (viewHeight == 0) {
                                    p1 = applyClipOffset(r.x, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y, g);
                                } else if (viewHeight == 1) {
                                    p1 = applyClipOffset(r.x, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y, g);
                                } else if (viewHeight == 2) {
                                    p1 = applyClipOffset(r.x, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y + r.height + r.height, g);
                                } else if (viewHeight == 3) {
                                    p1 = applyClipOffset(r.x, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y + r.height + r.height, g);
                                }
                                break;

                            case 2:
                            case 3:
                                // Same corners as the plain mapping, but noRotation is still
                                // cleared below.
                                p1 = applyClipOffset(r.x, r.y, g);
                                p2 = applyClipOffset(r.x + r.width, r.y, g);
                                p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                break;
                        }

                        noRotation = false;
                    } else if (a.getRotation() == 270) {
                        switch (a.getOrientation()) {
                            case 0:
                                // Orientations 0 and 1 are identical here. viewHeight 2 or 3 moves
                                // the span down by one height, and 0 or 1 moves it up.
                                if ((viewHeight == 2) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                    // r.height * 2L equals the r.height + r.height used elsewhere.
                                    // The 2L literal keeps the product in long arithmetic.
                                    p3 = applyClipOffset(r.x + r.width, r.y + r.height * 2L, g);
                                } else if ((viewHeight == 0) || (viewHeight == 1)) {
                                    p1 = applyClipOffset(r.x, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y, g);
                                }
                                break;

                            case 1:
                                if ((viewHeight == 2) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y + r.height * 2L, g);
                                } else if ((viewHeight == 0) || (viewHeight == 1)) {
                                    p1 = applyClipOffset(r.x, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y, g);
                                }
                                break;

                            case 2:
                            case 3:
                                p1 = applyClipOffset(r.x, r.y, g);
                                p2 = applyClipOffset(r.x + r.width, r.y, g);
                                // p3 steps upward to y - height. The height taken from p2 to p3 is
                                // still r.height because of the abs below.
                                p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                break;
                        }

                        noRotation = false;
                    }
                    break;

                case 90:
                    if (a.getRotation() == 90) {
                        switch (a.getOrientation()) {
                            case 0:
                            case 2:
                                // p2 and p3 sit one width to the left of p1, so rot.x stays at
                                // p1's x rather than the smaller one. viewHeight 0 or 2 moves the
                                // span up by one height, and 1 or 3 moves it down.
                                if ((viewHeight == 0) || (viewHeight == 2)) {
                                    p1 = applyClipOffset(r.x, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x - r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x - r.width, r.y, g);
                                } else if ((viewHeight == 1) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x - r.width, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x - r.width, r.y + r.height + r.height, g);
                                }
                                break;

                            case 1:
                            case 3:
                                // Both viewHeight groups give the same points.
                                if ((viewHeight == 0) || (viewHeight == 2)) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x - r.width, r.y, g);
                                    p3 = applyClipOffset(r.x - r.width, r.y + r.height, g);
                                } else if ((viewHeight == 1) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x - r.width, r.y, g);
                                    p3 = applyClipOffset(r.x - r.width, r.y + r.height, g);
                                }
                                break;
                        }

                        noRotation = false;
                    } else if (a.getRotation() == 180) {
                        switch (a.getOrientation()) {
                            case 0:
                                // The diagonal neighbours are arranged differently from rotation2
                                // 0: viewHeight 0 is up-right, 1 down-right, 2 up-left and 3
                                // down-left. For r = (100, 50, 20, 10), p1's input is (120,40),
                                // (120,60), (80,40) and (80,60) respectively.
                                if (viewHeight == 0) {
                                    p1 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width + r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x + r.width + r.width, r.y, g);
                                } else if (viewHeight == 1) {
                                    p1 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width + r.width, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x + r.width + r.width, r.y + r.height + r.height, g);
                                } else if (viewHeight == 2) {
                                    p1 = applyClipOffset(r.x - r.width, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x, r.y, g);
                                } else if (viewHeight == 3) {
                                    p1 = applyClipOffset(r.x - r.width, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height + r.height, g);
                                }
                                break;

                            case 1:
                                // p1 keeps r.y. In viewHeight 1 and 2, p3 goes up to y - height
                                // instead of down, so the abs in the height is what keeps it
                                // positive.
                                if (viewHeight == 0) {
                                    p1 = applyClipOffset(r.x + r.width, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width + r.width, r.y + r.height, g);
                                } else if (viewHeight == 1) {
                                    p1 = applyClipOffset(r.x + r.width, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width + r.width, r.y - r.height, g);
                                } else if (viewHeight == 2) {
                                    p1 = applyClipOffset(r.x - r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y - r.height, g);
                                } else if (viewHeight == 3) {
                                    p1 = applyClipOffset(r.x - r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height, g);
                                }
                                break;

                            case 2:
                            case 3:
                                // Only the direction of p3 changes with viewHeight, and the height
                                // is the same in every case.
                                if (viewHeight == 0) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                } else if (viewHeight == 1) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                } else if (viewHeight == 2) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                } else if (viewHeight == 3) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                }
                                break;
                        }

                        noRotation = false;
                    } else if (a.getRotation() == 270) {
                        // Cleared before the switch. An orientation outside 0 to 3 reaches none of
                        // the cases and leaves the points unassigned.
                        noRotation = false;

                        switch (a.getOrientation()) {
                            case 0:
                                if ((viewHeight == 2) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x - r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height, g);
                                } else {
                                    p1 = applyClipOffset(r.x + r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height, g);
                                }
                                break;

                            case 1:
                                // Same points as orientation 0, selected with explicit viewHeight
                                // tests instead of an else.
                                if ((viewHeight == 0) || (viewHeight == 1)) {
                                    p1 = applyClipOffset(r.x + r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height, g);
                                } else if ((viewHeight == 2) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x - r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height, g);
                                }
                                break;

                            case 2:
                                p1 = applyClipOffset(r.x, r.y, g);
                                p2 = applyClipOffset(r.x + r.width, r.y, g);
                                p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                break;

                            case 3:
                                p1 = applyClipOffset(r.x, r.y, g);
                                p2 = applyClipOffset(r.x + r.width, r.y, g);
                                p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                break;
                        }
                    }

                    break;

                case 180:

                    // No noRotation assignment inside these branches, because it is cleared for
                    // all of rotation2 180 after the if chain.
                    if (a.getRotation() == 90) {
                        switch (a.getOrientation()) {
                            case 0:
                            case 2:
                                if ((viewHeight == 0) || (viewHeight == 2)) {
                                    // p1 is one width right of p2 for viewHeight 0 or 2, and one
                                    // width left of p2 for 1 or 3. The width is r.width either
                                    // way.
                                    p1 = applyClipOffset(r.x + r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height, g);
                                } else if ((viewHeight == 1) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x - r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height, g);
                                }
                                break;

                            case 1:
                            case 3:
                                if ((viewHeight == 0) || (viewHeight == 2)) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x - r.width, r.y, g);
                                    p3 = applyClipOffset(r.x - r.width, r.y + r.height, g);
                                } else if ((viewHeight == 1) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x - r.width, r.y, g);
                                    p3 = applyClipOffset(r.x - r.width, r.y + r.height, g);
                                }
                                break;
                        }
                    } else if (a.getRotation() == 270) {
                        switch (a.getOrientation()) {
                            case 0:
                                // p1.y is y + height but p2.y is y. rot.y comes from p1 while the
                                // height is measured only between p2 and p3.
                                if ((viewHeight == 0) || (viewHeight == 1)) {
                                    p1 = applyClipOffset(r.x, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                } else if ((viewHeight == 2) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y, g);
                                }
                                break;

                            case 1:
                                if ((viewHeight == 2) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    // p3 lies two heights above r.y. From p2 at y - height, the
                                    // distance is one height.
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height * 2L, g);
                                } else if ((viewHeight == 0) || (viewHeight == 1)) {
                                    p1 = applyClipOffset(r.x, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                }
                                break;

                            case 2:
                            case 3:
                                // The two viewHeight groups give identical points.
                                if ((viewHeight == 0) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                } else if ((viewHeight == 1) || (viewHeight == 2)) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                }
                                break;
                        }
                    } else if (a.getRotation() == 0) {
                        p1 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                        p2 = applyClipOffset(r.x, r.y + r.height, g);
                        p3 = applyClipOffset(r.x, r.y, g);
                    } else if (a.getRotation() == 180) {
                        switch (a.getOrientation()) {
                            case 0:
                                if (viewHeight == 0) {
                                    p1 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x, r.y, g);
                                } else if (viewHeight == 1) {
                                    p1 = applyClipOffset(r.x - r.width, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x, r.y, g);
                                } else if (viewHeight == 2) {
                                    p1 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x, r.y, g);
                                } else if (viewHeight == 3) {
                                    p1 = applyClipOffset(r.x - r.width, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x, r.y, g);
                                }
                                break;

                            case 1:
                                // These are two separate ifs, not else-if. The viewHeight groups
                                // do not overlap, so at most one of them assigns.
                                if ((viewHeight == 0) || (viewHeight == 1)) {
                                    p1 = applyClipOffset(r.x, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y, g);
                                }
                                if ((viewHeight == 2) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y, g);
                                }
                                break;

                            case 2:
                                // Orientations 2 and 3 both fall back to the unshifted corners.
                                p1 = applyClipOffset(r.x, r.y, g);
                                p2 = applyClipOffset(r.x + r.width, r.y, g);
                                p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                break;

                            case 3:
                                p1 = applyClipOffset(r.x, r.y, g);
                                p2 = applyClipOffset(r.x + r.width, r.y, g);
                                p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                break;
                        }
                    }

                    // This runs for every rotation value that reaches rotation2 180, including
                    // ones none of the branches above handle. Any such value therefore needs its
                    // own assignment of the points.
                    noRotation = false;

                    break;

                case 270:
                    // Cleared before testing a.getRotation(), so under rotation2 270 every
                    // annotation rotation skips the plain mapping. Each one needs a branch that
                    // sets the points.
                    noRotation = false;

                    if (a.getRotation() == 270) {
                        switch (a.getOrientation()) {
                            case 0:
                                // viewHeight 0 or 1 anchors p1 one width left of r.x. 2 or 3
                                // anchors it one width right, with p2 at x + 2 * width.
                                if ((viewHeight == 0) || (viewHeight == 1)) {
                                    p1 = applyClipOffset(r.x - r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y - r.height, g);
                                } else if ((viewHeight == 2) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x + r.width, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width + r.width, r.y - r.height, g);
                                }
                                break;

                            case 1:
                                if ((viewHeight == 2) || (viewHeight == 3)) {
                                    p1 = applyClipOffset(r.x + r.width, r.y, g);
                                    // r.width * 2L equals the r.width + r.width used in
                                    // orientation 0.
                                    p2 = applyClipOffset(r.x + r.width * 2L, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width * 2L, r.y - r.height, g);
                                } else if ((viewHeight == 0) || (viewHeight == 1)) {
                                    p1 = applyClipOffset(r.x - r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y - r.height, g);
                                }
                                break;

                            case 2:
                            case 3:
                                p1 = applyClipOffset(r.x, r.y, g);
                                p2 = applyClipOffset(r.x + r.width, r.y, g);
                                p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                break;
                        }
                    } else if (a.getRotation() == 180) {
                        switch (a.getOrientation()) {
                            case 0:
                                // As under rotation2 0, each viewHeight picks a diagonal
                                // neighbour, but the vertical direction is swapped. For r = (100,
                                // 50, 20, 10), p1's input is (80,60), (80,40), (120,60) and
                                // (120,40) for viewHeight 0 to 3.
                                if (viewHeight == 0) {
                                    p1 = applyClipOffset(r.x - r.width, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height + r.height, g);
                                } else if (viewHeight == 1) {
                                    p1 = applyClipOffset(r.x - r.width, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x, r.y, g);
                                } else if (viewHeight == 2) {
                                    p1 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width + r.width, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x + r.width + r.width, r.y + r.height + r.height, g);
                                } else if (viewHeight == 3) {
                                    p1 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width + r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x + r.width + r.width, r.y, g);
                                }
                                break;

                            case 1:
                                if (viewHeight == 0) {
                                    // p1 and p2 share r.y and only p3 moves. For viewHeight 0 it
                                    // goes down by one height, and for the others it goes up.
                                    p1 = applyClipOffset(r.x - r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y + r.height, g);
                                } else if (viewHeight == 1) {
                                    p1 = applyClipOffset(r.x - r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y - r.height, g);
                                } else if (viewHeight == 2) {
                                    p1 = applyClipOffset(r.x + r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y - r.height, g);
                                } else if (viewHeight == 3) {
                                    p1 = applyClipOffset(r.x + r.width, r.y, g);
                                    p2 = applyClipOffset(r.x, r.y, g);
                                    p3 = applyClipOffset(r.x, r.y - r.height, g);
                                }
                                break;

                            case 2:
                                // Unlike orientation 3, p2 always steps right here. Only
                                // viewHeight 0 keeps p3 below r.y.
                                if (viewHeight == 0) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                } else if (viewHeight == 1) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                } else if (viewHeight == 2) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                } else if (viewHeight == 3) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                }
                                break;

                            case 3:
                                if (viewHeight == 0) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                } else if (viewHeight == 1) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y, g);
                                    p3 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                } else if (viewHeight == 2) {
                                    // For viewHeight 2 and 3, p2 and p3 step left of r.x. rot.x
                                    // then stays at p1's x, the right end of the span.
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x - r.width, r.y, g);
                                    p3 = applyClipOffset(r.x - r.width, r.y - r.height, g);
                                } else if (viewHeight == 3) {
                                    p1 = applyClipOffset(r.x, r.y, g);
                                    p2 = applyClipOffset(r.x - r.width, r.y, g);
                                    p3 = applyClipOffset(r.x - r.width, r.y - r.height, g);
                                }
                                break;
                        }
                    } else if (a.getRotation() == 0) {
                        p1 = applyClipOffset(r.x, r.y + r.height, g);
                        p2 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                        p3 = applyClipOffset(r.x, r.y, g);
                    } else if (a.getRotation() == 90) {
                        switch (a.getOrientation()) {
                            case 0:
                            case 2:
                                // p3 reuses r.x rather than x + width, which has no effect because
                                // p3.x is never read. The height from p2 to p3 is one r.height in
                                // both groups.
                                if ((viewHeight == 0) || (viewHeight == 2)) {
                                    p1 = applyClipOffset(r.x, r.y + r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                    p3 = applyClipOffset(r.x, r.y, g);
                                } else if ((viewHeight == 1) || (viewHeight == 3)) {
                                    // Moves the span up by one height. p3 sits at y - 2 * height,
                                    // so the height from p2 is still r.height.
                                    p1 = applyClipOffset(r.x, r.y - r.height, g);
                                    p2 = applyClipOffset(r.x + r.width, r.y - r.height, g);
                                    p3 = applyClipOffset(r.x, r.y - r.height - r.height, g);
                                }
                                break;

                            case 1:
                            case 3:
                                p1 = applyClipOffset(r.x, r.y, g);
                                p2 = applyClipOffset(r.x + r.width, r.y, g);
                                p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
                                break;
                        }
                    }

                    break;
            }
        }

        // Unrotated corners: top-left, top-right and bottom-right of r, in r's own coordinates
        // before applyClipOffset.
        if (noRotation) {
            p1 = applyClipOffset(r.x, r.y, g);
            p2 = applyClipOffset(r.x + r.width, r.y, g);
            p3 = applyClipOffset(r.x + r.width, r.y + r.height, g);
        }

        // The origin comes from p1 alone, not from the smallest of the mapped coordinates. So the
        // corner each branch passes as p1 decides where the result is anchored, even when p2 lies
        // on the negative side of it. p3.x is never read.
        rot.x = p1.x;
        rot.y = p1.y;
        // Width is measured from p1 to p2 and height from p2 to p3. abs keeps both nonnegative
        // when a branch steps backwards, such as p2 at x - width. For r = (100, 50, 20, 10) on the
        // plain path, the inputs to applyClipOffset are (100,50), (120,50) and (120,60), whose
        // differences are 20 and 10.
        rot.width = Math.abs(p2.x - p1.x);
        rot.height = Math.abs(p3.y - p2.y);

        return rot;
    }
}
