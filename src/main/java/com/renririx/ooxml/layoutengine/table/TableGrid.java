/*
 * Holds a laid-out table: rows, overall bounds, a completion flag and bands of TableCells with an
 * index-matched bandPositions list of Y values, which getCellsInRange assumes ascending. The query
 * methods pick cells either by a Y range over the bands or by the cells spanning one Y offset, ask
 * each cell for its border lines and fill, and move them vertically so a slice of the table lands
 * at a page position. Borders get z-order 5 and fills 4, placing borders above fills.
 */
package com.renririx.ooxml.layoutengine.table;

import com.renririx.ooxml.fixedmodel.FixedElement;
import com.renririx.ooxml.fixedmodel.basicshapes.LineShape;
import com.renririx.ooxml.layoutengine.LayoutElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * 
 * The physical model of the table per grid produced later in conversion
 */
public class TableGrid extends LayoutElement {
	
	protected ArrayList rows = new ArrayList();
	
	protected Rectangle2D.Float bounds = new Rectangle2D.Float();
	
	/**
	 * ColumnLayouter moves its cursor past an incomplete grid and turns a complete one into a
	 * float rectangle.
	 */
	protected boolean complete = false;

	public TableGrid() {
		super();
		this.kind = 2;
	}
	
	protected ArrayList bands = new ArrayList();

	/**
	 * Y position of each band, index-matched with bands.
	 */
	protected ArrayList bandPositions = new ArrayList();

	public ArrayList getRows() {
		return rows;
	}
	
	/**
	 * borders and fills of the cells in the given range, shifted down by offset
	 */
	public ArrayList getBordersShiftedDown(float startPos, float endPos, float offset) {
		ArrayList result = new ArrayList();
		
		ArrayList cells = getCellsInRange(startPos, endPos);
		
		for (int i = 0; i < cells.size(); i++) {
			TableCell cell = (TableCell) cells.get(i);
			ArrayList borders = cell.createBorderLines(startPos, endPos);
			for (int k = 0; k < borders.size(); k++) {
				FixedElement elem = (FixedElement) borders.get(k);
				((LineShape) elem).setYOffset(offset);
				elem.setZOrder(5);
				result.add(elem);
			}
			FixedElement elem = cell.createFillShape(startPos, endPos);
			
			if (elem != null) {
				Rectangle2D.Float bds = elem.getBounds();
				bds.y += offset;
				elem.setZOrder(4);
				result.add(elem);
			}
		}
		
		return result;
		
	}
	
	public ArrayList getCellsInRange(float startPos, float endPos) {
		
		int startIndex = 0;
		// With no positions endIndex is -1 and no cells come back; -1 for either bound leaves that
		// side open.
		int endIndex =  bandPositions.size() - 1;
		
		// startIndex ends at the last band whose position is not above startPos, endIndex at the
		// first not below endPos, e.g. positions 0, 100, 200, 300 with 150 to 250 select bands 1
		// to 3.
		for (int i = 0; i < bandPositions.size(); i++) {
			float band = ((Float) bandPositions.get(i)).floatValue();
			if (startPos != -1) {
				if (band <= startPos) {
					startIndex = i;
				}
			}
			if (endPos != -1) {
				if (endPos <= band)  {
					endIndex = i;
					break;
				}
			}
		}
		
		ArrayList cells = new ArrayList();
		for (int i = startIndex; i <= endIndex; i++) {
			for (int j = 0; j < ((ArrayList) bands.get(i)).size(); j++) {
				cells.add(((ArrayList) bands.get(i)).get(j));
			}
		}
		
		return cells;
	}
	
	/**
	 * Scans every band; a cell matches when it starts strictly before offset and ends at or after
	 * it, so a cell starting exactly at offset is left out.
	 */
	ArrayList getCellsAt(float offset) {
						
		ArrayList cells = new ArrayList();

		
		for (int i = 0; i < bands.size(); i++) {
			ArrayList band = (ArrayList) bands.get(i);
			for (int k = 0; k < band.size(); k++) {
				TableCell cell = (TableCell) band.get(k);
				float startPos = cell.getStartPos();
				float maxOffset = cell.getEndPos();
				if (startPos < offset && offset <= maxOffset) {
					cells.add(cell);
				}
			}
		}
		
		return cells;
	}
	
	/**
	 * Largest left padding among cells spanning offset, 0 when none.
	 */
	public float getMaxExtentAt(float offset) {
		float result = 0;

		ArrayList cells = getCellsAt(offset);
		for (int i = 0 ; i < cells.size(); i++) {
			TableCell cell = (TableCell) cells.get(i);
			if (result < cell.getPaddingLeft()) {
				result = cell.getPaddingLeft();
			}
		}
		
		return result;
	}
	
	public ArrayList getSplitBorders(float startPos, float pageStartY) {
		ArrayList result = new ArrayList();
		
		// Every cell crossing startPos is drawn from its own start down by this one shared extent.
		float bottomExtent = getMaxExtentAt(startPos);
		ArrayList cells = getCellsAt(startPos);
		for (int i = 0 ; i < cells.size(); i++) {
			TableCell cell = (TableCell) cells.get(i);
			float cellStartPos = cell.getStartPos();
			float cellEndPos = cellStartPos + bottomExtent;
			
			// Moves the cell's start to pageStartY, e.g. start 500 and pageStartY 72 give -428.
			float offset = pageStartY - cellStartPos;
						
			ArrayList borders = cell.createBorderLines(cellStartPos, cellEndPos);
			for (int k = 0; k < borders.size(); k++) {
				FixedElement elem = (FixedElement) borders.get(k);
				((LineShape) elem).setYOffset(offset);
				elem.setZOrder(5);
				result.add(elem);
			}
			FixedElement elem = cell.createFillShape(cellStartPos, cellEndPos);
			
			if (elem != null) {
				Rectangle2D.Float bds = elem.getBounds();
				bds.y += offset;
				elem.setZOrder(4);
				result.add(elem);
			}
		}
		
		return result;
	}
	
	public ArrayList getBordersAtBottom(float offset, float pageOffset, float bottomOffsetHeight) {
		ArrayList result = new ArrayList();
				
		ArrayList cells = getCellsAt(offset);
		for (int i = 0 ; i < cells.size(); i++) {
			TableCell cell = (TableCell) cells.get(i);
			float cellEndPos = cell.getEndPos();
			
			// Shift that puts the cell's end at pageOffset; only the last bottomOffsetHeight of
			// the cell is drawn.
			float pageShift = pageOffset - cellEndPos;
			float cellStartPos = cellEndPos - bottomOffsetHeight;
						
			ArrayList borders = cell.createBorderLines(cellStartPos, cellEndPos);
			for (int k = 0; k < borders.size(); k++) {
				FixedElement elem = (FixedElement) borders.get(k);
				((LineShape) elem).setYOffset(pageShift);
				elem.setZOrder(5);
				result.add(elem);
			}
			FixedElement elem = cell.createFillShape(cellStartPos, cellEndPos);
			
			if (elem != null) {
				Rectangle2D.Float bds = elem.getBounds();
				bds.y += pageShift;
				elem.setZOrder(4);
				result.add(elem);
			}
		}
		
		return result;
	}
	
	public Rectangle2D.Float getBounds() {
		return bounds;
	}


	public boolean isComplete() {
		return complete;
	}
	

}
