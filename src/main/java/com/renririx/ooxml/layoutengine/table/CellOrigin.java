/*
 * Derives the top-left offset at which a table is placed inside its layout region, from the
 * table's root flow properties. The constructor runs the horizontal pass, shifts the result left
 * by 5 when the properties are not enabled, and then runs the vertical pass. Both offsets are
 * therefore final once construction returns, and the getters only read them. Horizontal placement
 * branches on the enabled flag and on the padding, fit-mode and index codes, and reads the table's
 * total width, so widths must already be computed. Vertical placement depends on the row position
 * passed in.
 */
package com.renririx.ooxml.layoutengine.table;

import com.renririx.ooxml.flowmodel.BoundsPair;
import com.renririx.ooxml.flowmodel.FlowProperties;
import com.renririx.ooxml.flowmodel.TableLayout;

import java.awt.geom.Rectangle2D;

/**
 * Computes the position of a table within its layout region.
 */
public class CellOrigin {
    /**
     * Taken from the pair's end box; supplies the x, y, width and max-x used for placements
     * relative to the region's own position.
     */
    protected Rectangle2D.Float regionBounds;
    /**
     * Taken from the pair's start box; only its width is read, for placements measured from zero.
     */
    protected Rectangle2D.Float regionSize;
    protected FlowProperties cellProps;
    protected TableLayout cell;
    protected BoundsPair region;
    /**
     * -1 is only an initial value; computeHorizontal resets it to 0 before choosing a case.
     */
    protected float xOffset = -1;
    protected float yOffset = -1;
    protected float rowY;

    public CellOrigin(TableLayout cell, float rowY, BoundsPair region) {
        this.cell = cell;
        cellProps = cell.getRoot();
        this.rowY = rowY;
        this.region = region;
        this.regionBounds = region.getEndBox();
        this.regionSize = region.getStartBox();

        computeHorizontal();
        // Applied after computeHorizontal so the shift also hits the case-chosen value: index 5
        // with end-box x 72 and horizontal position 10 gives 82, then 77.
        if (!cell.getRoot().isEnabled()) {
            xOffset -= 5;
        }
        computeVertical();
    }

    public float getXOffset() {
        return xOffset;
    }

    public float getYOffset() {
        return yOffset;
    }

    /**
     * Combinations not matched below leave xOffset at 0; for example, enabled with padding 2 and
     * fit mode 3 gives 0, because fit mode 3 is only honoured when padding is 0.
     */
    private void computeHorizontal() {
        xOffset = 0;
        if (cellProps.isEnabled()) {
            if (cellProps.getPadding() != 0) {
                if (cellProps.getPadding() == 2) {
                    if (cellProps.getFitMode() == 1) {
                        // Right-aligns against the start box width: width 600 and table 400 give
                        // 200.
                        xOffset = regionSize.width - cell.getTotalWidth();
                        return;
                    } else if (cellProps.getFitMode() == 2) {
                        // Right-aligns against the end box's right edge, so the region's x is
                        // included.
                        xOffset = (float) regionBounds.getMaxX() - cell.getTotalWidth();
                        return;
                    }
                }
                if (cellProps.getPadding() == 1) {
                    if (cellProps.getFitMode() == 1) {
                        xOffset = 0;
                        return;
                    } else if (cellProps.getFitMode() == 2) {
                        xOffset = regionBounds.x;
                        return;
                    }
                }
                if (cellProps.getPadding() == 3) {
                    if (cellProps.getFitMode() == 1) {
                        // Centres within the start box width: (600 - 400) / 2 = 100.
                        xOffset = (regionSize.width - cell.getTotalWidth()) / 2;
                        return;
                    } else if (cellProps.getFitMode() == 2) {
                        // Centres inside the end box and adds its x: x 72, width 468 and table 400
                        // give 72 + 34 = 106.
                        xOffset = regionBounds.x +
                                (regionBounds.width - cell.getTotalWidth()) / 2;
                        return;
                    }
                }
            } else {

                // With padding 0 the depth value acts as an indent, measured either from zero or
                // from the end box's x.
                if (cellProps.getFitMode() == 1) {
                    xOffset = cellProps.getDepth();
                    return;
                } else if ((cellProps.getFitMode() == 2) ||
                        (cellProps.getFitMode() == 3)) {
                    xOffset = regionBounds.x + cellProps.getDepth();
                    return;
                }
            }

        } else {
            if (cellProps.getIndex() == -1) {
                // Writes back into the shared flow properties, so later readers of this table see
                // index 5 instead of -1.
                cellProps.setIndex(5);
            }

            // Index 5 places at the horizontal position, 2 centres and 9 right-aligns within the
            // end box; any other index leaves 0.
            if (cellProps.getIndex() == 5) {
                xOffset = regionBounds.x + cellProps.getHorizontalPosition();
            }
            if (cellProps.getIndex() == 2) {
                xOffset = regionBounds.x + (regionBounds.width - cell.getTotalWidth()) / 2;
            }
            if (cellProps.getIndex() == 9) {
                xOffset = regionBounds.x + regionBounds.width - cell.getTotalWidth();
            }
        }
    }

    /**
     * Spacing applies only when the properties are enabled and the spacing is positive. Anchor 3
     * adds it to the row position, 1 uses it as an absolute y, 2 adds it to the end box's y, and
     * any other anchor leaves 0. In every other case the table starts at rowY unchanged.
     */
    private void computeVertical() {
        yOffset = 0;
        FlowProperties props = cell.getRoot();

        if (props.isEnabled() && 0 < props.getSpacing()) {
            if (props.getAnchorMode() == 3) {
                yOffset = rowY + props.getSpacing();
            }
            if (props.getAnchorMode() == 1) {
                yOffset = props.getSpacing();
            }
            if (props.getAnchorMode() == 2) {
                yOffset = regionBounds.y + props.getSpacing();
            }
        } else {
            yOffset = rowY;
        }
    }

}
