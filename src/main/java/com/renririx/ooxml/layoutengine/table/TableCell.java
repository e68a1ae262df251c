/*
 * Models one table cell by its vertical span startPos to endPos, its left x and horizontal extent,
 * a shading color and a list of border entries. createFillShape and createBorderLines clip a
 * requested vertical range to the cell, with -1 at either end meaning the cell's own edge, and
 * return nothing when the two ranges do not overlap. endPos starts at -1, so setEndPos must be
 * called before shapes are built. TableGrid calls both methods and shifts the returned shapes onto
 * a page.
 */
package com.renririx.ooxml.layoutengine.table;

import com.renririx.ooxml.color.ColorUtil;
import com.renririx.ooxml.fixedmodel.basicshapes.FillShape;
import com.renririx.ooxml.fixedmodel.basicshapes.LineShape;
import com.renririx.ooxml.flowmodel.ParagraphStyle;
import com.renririx.ooxml.flowmodel.PropertyList;
import com.renririx.ooxml.flowmodel.TextStyle;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 *
 * A single cell in a table
  */
public class TableCell implements Comparable {

	/**
	 * Property entries of the cell style; createBorderLines reads its border list and cellPadding
	 * reads numbered float values from it.
	 */
	private PropertyList cell;
	/**
	 * Taken from the style name; "auto" is replaced by a fixed color string at construction.
	 */
	private String shadingColor;
	private float startPos;
	private float endPos;
	/**
	 * Holds the constructor's endPos argument, while the endPos field starts at -1.
	 */
	private float offset;
	private float extent;
	private float x;
	private int index ;
	
	/**
	 * Style width (0 when -1) plus half of padding entry 2; TableGrid uses it as the extent of a
	 * split cell.
	 */
	private float paddingLeft = -1;
	
	private float paddingTop = -1;
	
	public TableCell(ParagraphStyle cell, float startPos, float endPos, float x, float extent, int index) {
		super();

		
		this.cell = cell.getEntries();
		this.shadingColor = cell.getName();
		if (this.shadingColor != null) {
			if (this.shadingColor.equals("auto")) {
				this.shadingColor = "D9D9D9";
			}
		}
		this.startPos = startPos;
		this.endPos = -1;
		this.offset = endPos;
		this.x = x;
		this.extent = extent;
				
		this.index = index;
		this.paddingLeft = cell.getWidth();
		if (this.paddingLeft == -1) {
			this.paddingLeft = 0;
		}
		this.paddingLeft += cellPadding(2) / 2;
		
		this.paddingTop = cell.getHeight();
		if (this.paddingTop == -1) {
			this.paddingTop = 0;
		}
		this.paddingTop += cellPadding(3) / 2;
		
	}
	/**
	 * A stored -1 means absent and yields 0.
	 */
	private float cellPadding(int what) {
		
		float result = 0;
		float defaultValue = 0;
				
		float val2 = cell.getFloatValue(what);
					
		if (val2 != -1) {
			result = val2;
		}
		else {
			result = defaultValue;
		}
				
		return result;
	}

	/**
	 * Returns 0 only for the same object and 1 otherwise, so sorted collections never treat two
	 * distinct cells as duplicates.
	 */
	public int compareTo(Object obj) {
		
		if (this == obj) {
			return 0;
		}
		else {
			return 1;
		}
	}
	
	/**
	 * creates a fill shape for a shaded cell, clipped to the given range
	 */
	public FillShape createFillShape(float startPos, float endPos) {
		if (this.shadingColor != null && !this.shadingColor.equals("auto")) {
		
			/*
			 * x, startPos				x + extent, startPos
			 *   ------------------------
			 *   |												|
			 *   |												|
			 *   |												|
			 *   |
			 *   |
			 *   ------------------------
			 * x, endPos				x + extent, endPos
			 */
			if (startPos == -1) { 
				startPos = this.startPos;
			}
			if (endPos == -1) {
				endPos = this.endPos;
			}
			
			// check if we can clear out
			if (endPos <= this.startPos) {
				// do nothing
				return null;
			}
			// A request that ends at or before the cell start, or starts at or after its end,
			// yields no fill.
			if (this.endPos <= startPos) {
				return null;
			}
			 
			// trim excess
			if (startPos < this.startPos) {
				startPos = this.startPos;
			}
			if (this.endPos < endPos) {
				endPos = this.endPos;
			}
			
			// Height of the clipped range, e.g. cell 100 to 300 with a request of 250 to 400 gives
			// 250 to 300, so 50.
			float height =  endPos - startPos;

			Color color = ColorUtil.parseColor(this.shadingColor);
			
			Rectangle2D.Float bounds = new Rectangle2D.Float(this.x, startPos, this.extent, height);
			FillShape fill = new FillShape(bounds, color);
			
			return fill; 
		}
		
		return null;
	}

	/**
	 * creates border lines for the cell, clipped to the given range
	 *  x, startPos        		       x + extent, startPos
	 *    ----------------------------				 ---------
	 *		   |													|
	 *		   |													|
	 * x, endPos				   x + extent, endPos
	 */
	public ArrayList createBorderLines(float startPos, float endPos) {
		
		ArrayList lines = new ArrayList();
		
		// Without an entries list the result is empty.
		if (cell.getEntries() == null) {
			return lines;
		}
		
		// the range as requested, before it is clamped to the cell
		float requestedStart = startPos;
		// The unclamped range decides whether the real top and bottom edges lie inside the
		// request; a cell continued from an earlier range gets no top line.
		float requestedEnd = endPos;
		
		if (startPos == -1) { 
			startPos = this.startPos;
		}
		if (endPos == -1) {
			endPos = this.endPos;
		}
		
		// check if we can clear out
		if (endPos <= this.startPos) {
			// do nothing
			return lines;
		}
		if (this.endPos <= startPos) {
			return lines;
		}
		 
		// trim excess
		if (startPos < this.startPos) {
			startPos = this.startPos;
		}
		if (this.endPos < endPos) {
			endPos = this.endPos;
		}
		
		Color color = Color.BLACK;
		LineShape line = null; 
		
		// Each TextStyle with positive spacing draws lines: spacing is the line width, the font
		// name gives the color and size is passed through; font id 2 is the top edge, 3 bottom, 0
		// left, 1 right, 5 top and bottom, 6 left and right.
		for (int i = 0; i < cell.getEntries().size(); i++) {
			
			TextStyle style = (TextStyle) cell.getEntries().get(i);
			line = null;
			
			if (style.getSpacing() > 0) {
				color = ColorUtil.parseColor(style.getFontName());
						
				// Top edge only when the request starts at or above the cell start, which includes
				// -1.
				if (style.getFontId() == 2 && requestedStart <= this.startPos) {
					line = new LineShape(null, color, new Point2D.Float(this.x, this.startPos), new Point2D.Float(this.x + extent, this.startPos), style.getSpacing(), style.getSize());
				}
				else if (style.getFontId() == 3 && (requestedEnd == -1 || this.endPos <= requestedEnd)) {
					// Bottom edge only when the request is open-ended or reaches the cell's end.
					line = new LineShape(null, color, new Point2D.Float(this.x, this.endPos), new Point2D.Float(this.x + extent, this.endPos), style.getSpacing(), style.getSize());
				}
				else if (style.getFontId() == 0) {
					// Side lines span only the clamped range, so a partial request draws partial
					// sides.
					line = new LineShape(null, color, new Point2D.Float(this.x, startPos), new Point2D.Float(this.x, endPos), style.getSpacing(), style.getSize());
				}
				else if (style.getFontId() == 1) {
					line = new LineShape(null, color, new Point2D.Float(this.x + extent, startPos), new Point2D.Float(this.x + extent, endPos), style.getSpacing(), style.getSize());
				}
				else if (style.getFontId() == 5) {
					if (requestedStart <= this.startPos) {
						line = new LineShape(null, color, new Point2D.Float(this.x, this.startPos), new Point2D.Float(this.x + extent, this.startPos), style.getSpacing(), style.getSize());
						lines.add(line);
					}
					if (requestedEnd == -1 || this.endPos <= requestedEnd) {
						line = new LineShape(null, color, new Point2D.Float(this.x, endPos), new Point2D.Float(this.x + extent, endPos), style.getSpacing(), style.getSize());
						lines.add(line);
					}
					// Its lines were already added, so the shared add below is skipped.
					continue;
				}
				else if (style.getFontId() == 6) {
					lines.add(new LineShape(null, color, new Point2D.Float(this.x, startPos), new Point2D.Float(this.x, endPos), style.getSpacing(), style.getSize()));
					line = new LineShape(null, color, new Point2D.Float(this.x + extent, startPos), new Point2D.Float(this.x + extent, endPos), style.getSpacing(), style.getSize());
					lines.add(line);
					continue;
				}
				if (line != null) {
					lines.add(line);
				}
			}
		}
		
		return lines;
		
	}

	public float getStartPos() {
		return startPos;
	}
	public float getOffset() {
		return offset;
	}
	public float getEndPos() {
		return this.endPos;
	}
	/**
	 * Must be called before fills or borders are built, since endPos starts at -1.
	 */
	public void setEndPos(float endPos) {
		this.endPos = endPos;
	}
	public float getPaddingLeft() {
		return paddingLeft;
	}
	
}
