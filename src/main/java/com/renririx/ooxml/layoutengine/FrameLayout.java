/*
 * Turns one of three source objects, a drawing (type 2), a VML shape (type 1) or a framed table
 * (type 3), into one shared set of positioning values: a rectangle, base offsets, margins, a wrap
 * mode and four integer codes. The constructor maps each source's strings or integers onto the
 * same code ranges: horizontal reference 1–8, horizontal alignment 1–6, vertical alignment 7–12
 * and vertical reference 1–8. PositionCalculator can therefore place any source without knowing
 * its kind. A value the mapping does not match leaves its code at 0. PositionCalculator reads
 * everything through the getters, and its computed position comes back through setBounds.
 */
package com.renririx.ooxml.layoutengine;

import java.awt.geom.Rectangle2D;
import com.renririx.ooxml.dml.DrawingInfo;
import com.renririx.ooxml.flowmodel.FrameProperties;
import com.renririx.ooxml.vml.VmlShape2;

/**
 * Holds the positioning properties of a drawing, a VML shape or a framed
 * table.
 * 
 * 
 */
public class FrameLayout {

	/**
	 * The left position of the object
	 */
	float left;
	/**
	 * The top position of the object
	 */
	float top;

	/**
	 * The width of the frame; for a drawing with picture data it is already scaled.
	 */
	float width;
	/**
	 * The height of the frame
	 */
	float height;

	/**
	 * The base offset for the left position of the object
	 */
	float horizontalBase;

	/**
	 * The base offset for the top position of the object
	 */
	float verticalBase;

	/**
	 * The z-index of a VML shape
	 */
	float anchorIndex = -1;

	/** Alignment to the frame on the horizontal direction */
	private int horizontalAlign;

	/** Alignment to the frame on the vertical direction */
	private int verticalAlign;

	/**
	 * The Horizontal base to calculate the position of the frame
	 */
	private int horizontalRelative;

	/**
	 * The Vertical base to calculate the position of the frame
	 */
	private int verticalRelative;

	/**
	 * An extra offset
	 */
	private float extraOffset = 0.0f;

	/**
	 * The margin on the left
	 */

	private float marginLeft;
	/** The margin on the right */
	private float marginRight;
	/** The margin on Top */
	private float marginTop;
	/** The margin on bottom */
	private float marginBottom;

	/** The Wrap Direction of the Frame */
	private int wrapMode;
	/**
	 * The page index
	 */
	private int pageNumber;

	/* the bounds of this drawing */
	private Rectangle2D.Float bounds = new Rectangle2D.Float();

	/* the kind of frame */
	private int kind;

	/* 2 for a drawing, 1 for a VML shape, 3 for a framed table */
	private int sourceType;

	/**
	 * Constructor: intialized the holders from a drawing, a VML shape or a
	 * framed table
	 */
	public FrameLayout(Object src, int type, int page, int k) {
		// A type other than 1, 2 or 3 leaves geometry and codes at their defaults; src must be the
		// class matching type, or the cast throws ClassCastException.
		this.sourceType = type;
		this.kind = k;
		this.pageNumber = page;
		if (type == 2) {

			DrawingInfo drawing = (DrawingInfo) src;
			float offset = drawing.getHorizontalOffset();
			horizontalBase = offset;
			marginLeft = drawing.getDistTop();
			marginRight = drawing.getDistBottom();
			marginTop = drawing.getDistLeft();
			marginBottom = drawing.getDistRight();
			wrapMode = drawing.getWrapType();
			int simpleMode = drawing.getSimplePosMode();
			float simplePos = drawing.getSimplePosX();
			// A simple-position mode of 0 takes the anchor offset as left; any other mode takes
			// the simple x, while horizontalBase keeps the offset in both cases.
			if (simpleMode == 0) {
				left = offset;
			} else {
				left = simplePos;
			}
			offset = drawing.getVerticalOffset();
			verticalBase = offset;
			simplePos = drawing.getSimplePosY();
			if (simpleMode == 0) {
				top = offset;
			} else {
				top = simplePos;
			}

			width = drawing.getExtentWidth();
			height = drawing.getExtentHeight();
			// The picture scale is a percentage: an extent width of 200 at scale 50 becomes 200 *
			// 50 / 100 = 100.
			if (drawing.getPictureData() != null) {
				width *= drawing.getPictureData().getScale() / 100f;
				height *= drawing.getPictureData().getScale() / 100f;
			}

			// The relative-from getter must not return null, since equals is called on its result.
			// A string outside this list leaves horizontalRelative at 0, which calculatePosition
			// matches to no reference, so x stays 0 before clamping.
			String indicator = drawing.getHorizontalRelativeFrom();
			if (indicator.equals("margin")) {
				horizontalRelative = 1;
			} else if (indicator.equals("page")) {
				horizontalRelative = 2;
			} else if (indicator.equals("column")) {
				horizontalRelative = 3;
			} else if (indicator.equals("character")) {
				horizontalRelative = 4;
			} else if (indicator.equals("leftMargin")) {
				horizontalRelative = 5;
			} else if (indicator.equals("rightMargin")) {
				horizontalRelative = 6;
			} else if (indicator.equals("insideMargin")) {
				horizontalRelative = 7;
			} else if (indicator.equals("outsideMargin")) {
				horizontalRelative = 8;
			}
			// Code 1 ("none") is the absolute case: calculatePosition then adds horizontalBase to
			// the chosen reference edge instead of aligning within it.
			indicator = drawing.getHorizontalAlign();
			if (indicator.equals("none")) {
				horizontalAlign = 1;
			} else if (indicator.equals("left")) {
				horizontalAlign = 2;
			} else if (indicator.equals("center")) {
				horizontalAlign = 3;
			} else if (indicator.equals("right")) {
				horizontalAlign = 4;
			} else if (indicator.equals("inside")) {
				horizontalAlign = 5;
			} else if (indicator.equals("outside")) {
				horizontalAlign = 6;
			}
			// Vertical codes run from 7 to 12, six above the horizontal ones, so alignOnAxis can
			// tell the axis from the code alone: top 8, center 9, bottom 10, inside 11, outside
			// 12, and "none" 7 for the absolute case.
			indicator = drawing.getVerticalAlign();
			if (indicator.equals("top")) {
				verticalAlign = 8;
			} else if (indicator.equals("bottom")) {
				verticalAlign = 10;
			} else if (indicator.equals("center")) {
				verticalAlign = 9;
			} else if (indicator.equals("inside")) {
				verticalAlign = 11;
			} else if (indicator.equals("outside")) {
				verticalAlign = 12;
			} else if (indicator.equals("none")) {
				verticalAlign = 7;
			}

			// "paragraph" takes 8, which calculatePosition resolves to an offset read from the
			// placed box.
			indicator = drawing.getVerticalRelativeFrom();
			if (indicator.equals("margin")) {
				verticalRelative = 1;
			} else if (indicator.equals("page")) {
				verticalRelative = 2;
			} else if (indicator.equals("line")) {
				verticalRelative = 3;
			} else if (indicator.equals("topMargin")) {
				verticalRelative = 4;
			} else if (indicator.equals("bottomMargin")) {
				verticalRelative = 5;
			} else if (indicator.equals("insideMargin")) {
				verticalRelative = 6;
			} else if (indicator.equals("outsideMargin")) {
				verticalRelative = 7;
			} else if (indicator.equals("paragraph")) {
				verticalRelative = 8;
			}

		} else if (type == 1) { // vml shape
			VmlShape2 shape = (VmlShape2) src;

			// Only VML shapes set the z-index; drawings and framed tables keep -1.
			anchorIndex = shape.getZIndex();

			// The shape's position and its margin offset are summed, so left and horizontalBase
			// hold the same value, as do top and verticalBase.
			left = (float) shape.getLeft() + shape.getMarginLeft();

			this.horizontalBase = (float) shape.getLeft()
					+ shape.getMarginLeft();
			top = (float) shape.getTop() + shape.getMarginTop();

			this.verticalBase = (float) shape.getTop() + shape.getMarginTop();
			width = shape.getWidth();
			height = shape.getHeight();

			this.marginLeft = shape.getWrapDistanceTop();
			marginRight = shape.getWrapDistanceBottom();
			marginTop = shape.getWrapDistanceLeft();
			marginBottom = shape.getWrapDistanceRight();
			wrapMode = shape.getWrapType();

			String indicator = shape.getPositionHorizontalRelative();

			// VML names map onto the drawing codes: "text" shares 3 with "column", and "char"
			// shares 4 with "character".
			if (indicator.equals("margin")) {
				horizontalRelative = 1;
			} else if (indicator.equals("page")) {
				horizontalRelative = 2;
			} else if (indicator.equals("text")) {
				horizontalRelative = 3;
			} else if (indicator.equals("char")) {
				horizontalRelative = 4;
			} else if (indicator.equals("left-margin-area")) {
				horizontalRelative = 5;
			} else if (indicator.equals("right-margin-area")) {
				horizontalRelative = 6;
			} else if (indicator.equals("inner-margin-area")) {
				horizontalRelative = 7;
			} else if (indicator.equals("outer-margin-area")) {
				horizontalRelative = 8;
			}
			// "absolute" yields 1, the same absolute code a drawing's "none" gets.
			indicator = shape.getPositionHorizontal();
			if (indicator.equals("absolute")) {
				horizontalAlign = 1;
			} else if (indicator.equals("left")) {
				horizontalAlign = 2;
			} else if (indicator.equals("center")) {
				horizontalAlign = 3;
			} else if (indicator.equals("right")) {
				horizontalAlign = 4;
			} else if (indicator.equals("inside")) {
				horizontalAlign = 5;
			} else if (indicator.equals("outside")) {
				horizontalAlign = 6;
			}
			// Both the margin-area names and "inside"/"outside" yield 11 and 12; "absolute" yields
			// 7, the absolute vertical case.
			indicator = shape.getPositionVertical();
			if (indicator.equals("top")) {
				verticalAlign = 8;
			} else if (indicator.equals("bottom")) {
				verticalAlign = 10;
			} else if (indicator.equals("center")) {
				verticalAlign = 9;
			} else if (indicator.equals("inner-margin-area")) {
				verticalAlign = 11;
			} else if (indicator.equals("outer-margin-area")) {
				verticalAlign = 12;
			}

			else if (indicator.equals("absolute")) {
				verticalAlign = 7;
			} else if (indicator.equals("inside")) {
				verticalAlign = 11;
			} else if (indicator.equals("outside")) {
				verticalAlign = 12;
			}
			// VML "text" takes 8, the same code a drawing's "paragraph" gets.
			indicator = shape.getPositionVerticalRelative();
			if (indicator.equals("margin")) {
				verticalRelative = 1;
			} else if (indicator.equals("page")) {
				verticalRelative = 2;
			} else if (indicator.equals("line")) {
				verticalRelative = 3;
			} else if (indicator.equals("top-margin-area")) {
				verticalRelative = 4;
			} else if (indicator.equals("bottom-margin-area")) {
				verticalRelative = 5;
			} else if (indicator.equals("inner-margin-area")) {
				verticalRelative = 6;
			} else if (indicator.equals("outer-margin-area")) {
				verticalRelative = 7;
			} else if (indicator.equals("text")) {
				verticalRelative = 8;
			}
		} else if (type == 3) { // table from frameobject
			FrameProperties frame = (FrameProperties) src;

			// The frame's wrap position serves as both the rectangle's origin and the base
			// offsets.
			left = frame.getWrapLeft();

			this.horizontalBase = frame.getWrapLeft();
			top = frame.getWrapTop();

			this.verticalBase = frame.getWrapTop();
			// A wrap top of -1 becomes a base of 0, while top itself stays -1; the horizontal base
			// gets no such reset.
			if (verticalBase == -1) {
				this.verticalBase = 0;
			}

			width = frame.getWidth();
			height = frame.getHeight();

			this.marginLeft = frame.getY();
			marginRight = frame.getY();
			marginTop = frame.getX();
			marginBottom = frame.getX();

			// Frame wrap type 2 becomes wrap mode 3, which applyInsets widens to the full content
			// width, and 1 becomes 2. Any other value keeps 0, the mode in which calculatePosition
			// clamps non-table boxes.
			if (frame.getWrapType() == 2) {
				wrapMode = 3;
			} else if (frame.getWrapType() == 1) {
				wrapMode = 2;
			}
			int reltvMode = frame.getVerticalAlign();

			// -1 takes the same reference code 2 as an explicit 2.
			if (reltvMode == 3) {
				horizontalRelative = 1;
			} else if (reltvMode == 2) {
				horizontalRelative = 2;
			} else if (reltvMode == 1) {
				horizontalRelative = 3;
			} else if (reltvMode == -1) {
				horizontalRelative = 2;
			}

			reltvMode = frame.getAnchorX();

			// Code 6 and -1 both yield 1, the absolute horizontal case; codes 1 to 5 map in order
			// to 2 to 6.
			if (reltvMode == 6) {
				horizontalAlign = 1;
			} else if (reltvMode == 1) {
				horizontalAlign = 2;
			} else if (reltvMode == 2) {
				horizontalAlign = 3;
			} else if (reltvMode == 3) {
				horizontalAlign = 4;
			} else if (reltvMode == 4) {
				horizontalAlign = 5;
			} else if (reltvMode == 5) {
				horizontalAlign = 6;
			}

			else if (reltvMode == -1) {
				horizontalAlign = 1;
			}

			reltvMode = frame.getAnchorY();

			// Frame codes 1, 2 and 3 become top 8, center 9 and bottom 10; 7 and -1 become the
			// absolute vertical code 7.
			if (reltvMode == 1) {
				verticalAlign = 8;
			} else if (reltvMode == 3) {
				verticalAlign = 10;
			} else if (reltvMode == 2) {
				verticalAlign = 9;
			} else if (reltvMode == 7) {
				verticalAlign = 7;
			} else if (reltvMode == 4) {
				verticalAlign = 11;
			} else if (reltvMode == 5) {
				verticalAlign = 12;
			} else if (reltvMode == -1) {
				verticalAlign = 7;
			}

			reltvMode = frame.getHorizontalAlign();

			// Code 1 yields reference 8, and -1 falls back to 2 like an explicit 2.
			if (reltvMode == 3) {
				verticalRelative = 1;
			} else if (reltvMode == 2) {
				verticalRelative = 2;
			} else if (reltvMode == 1) {
				verticalRelative = 8;
			} else if (reltvMode == -1) {
				verticalRelative = 2;
			}

		}
		// Kind 4 overrides whatever vertical alignment the source gave with top (8), for every
		// source type.
		if (kind == 4) {
			verticalAlign = 8;
		}
	}

	/**
	 * Builds a new rectangle on each call from the values set in the constructor, so changing the
	 * result does not move the frame.
	 */
	public Rectangle2D.Float getRectangle() {
		return new Rectangle2D.Float(left, top, width, height);
	}

	/**
	 * Receives the placed rectangle from PositionCalculator.computePosition; it does not change
	 * left, top, width or height.
	 */
	public void setBounds(Rectangle2D.Float bounds) {
		this.bounds = bounds;
	}

	public int getHorizontalAlign() {
		return horizontalAlign;
	}

	public int getVerticalAlign() {
		return verticalAlign;
	}

	public int getHorizontalRelative() {
		return horizontalRelative;
	}

	public int getVerticalRelative() {
		return verticalRelative;
	}

	public float getHorizontalBase() {
		return horizontalBase;
	}

	public float getVerticalBase() {
		return verticalBase;
	}

	public float getMarginLeft() {
		return marginLeft;
	}

	public float getMarginRight() {
		return marginRight;
	}

	public float getMarginBottom() {
		return marginBottom;
	}

	public float getMarginTop() {
		return marginTop;
	}

	public void setExtraOffset(float offset) {
		this.extraOffset = offset;
	}

	public float getExtraOffset() {
		return this.extraOffset;
	}

	/**
	 * 0 when the source gave no recognized wrap; applyInsets treats 3 specially.
	 */
	public int getWrapMode() {
		return wrapMode;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public int getSourceType() {
		return sourceType;
	}

	public float getAnchorIndex() {
		return anchorIndex;
	}

}
