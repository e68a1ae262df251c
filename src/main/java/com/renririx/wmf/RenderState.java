package com.renririx.wmf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Stack;

/**
 * The device context while a metafile is played: window origin and extent mapped onto a page in
 * points with y running upwards, colors and modes, the current position, the selected pen, brush
 * and font, the object table and the stack of saved states.
 */
public class RenderState {

	/** the saved part of the state */
	private static class State implements Cloneable {
		float pageWidth = 1;
		float pageHeight = 1;
		int windowOrgX, windowOrgY;
		int windowExtX = 1, windowExtY = 1;
		Color bkColor = Color.white;
		Color textColor = Color.black;
		int bkMode = 2;
		int polyFillMode = 1;
		int textAlign;
		Point currentPoint = new Point(0, 0);
		BrushObject pen = new BrushObject();
		DocumentContext brush = new DocumentContext();
		FontObject font = new FontObject();

		State copy() {
			try {
				State s = (State) clone();
				s.currentPoint = new Point(currentPoint);
				return s;
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private State state = new State();
	private final Stack saved = new Stack();
	private final ArrayList table = new ArrayList();

	/** the selected brush */
	public DocumentContext brush = state.brush;

	public void setPageWidth(float w) {
		state.pageWidth = w;
	}

	public void setPageHeight(float h) {
		state.pageHeight = h;
	}

	public void setWindowOrgX(int x) {
		state.windowOrgX = x;
	}

	public void setWindowOrgY(int y) {
		state.windowOrgY = y;
	}

	public void setWindowExtX(int x) {
		state.windowExtX = x == 0 ? 1 : x;
	}

	public void setWindowExtY(int y) {
		state.windowExtY = y == 0 ? 1 : y;
	}

	/** @return the page x of a logical x */
	public float mapX(int x) {
		return (x - state.windowOrgX) * state.pageWidth / state.windowExtX;
	}

	/** @return the page y of a logical y, measured upwards from the bottom of the page */
	public float mapY(int y) {
		return state.pageHeight - (y - state.windowOrgY) * state.pageHeight / state.windowExtY;
	}

	public void setBkColor(Color c) {
		state.bkColor = c;
	}

	public Color getBkColor() {
		return state.bkColor;
	}

	public void setTextColor(Color c) {
		state.textColor = c;
	}

	public Color getTextColor() {
		return state.textColor;
	}

	public void setBkMode(int mode) {
		state.bkMode = mode;
	}

	public int getBkMode() {
		return state.bkMode;
	}

	public void setPolyFillMode(int mode) {
		state.polyFillMode = mode;
	}

	public void setTextAlign(int align) {
		state.textAlign = align;
	}

	public int getTextAlign() {
		return state.textAlign;
	}

	public Point getCurrentPoint() {
		return state.currentPoint;
	}

	public void setCurrentPoint(Point p) {
		state.currentPoint = p;
	}

	/** @return the selected pen */
	public BrushObject getPen() {
		return state.pen;
	}

	/** @return the selected brush */
	public DocumentContext getBrush() {
		return state.brush;
	}

	public FontObject getFont() {
		return state.font;
	}

	/** @return whether the selected brush fills */
	public boolean isFilled() {
		return state.brush.getStyle() != 1;
	}

	/** Puts the object into the first free slot of the table. */
	public void addObject(MetafileObject o) {
		int i = table.indexOf(null);
		if (i < 0)
			table.add(o);
		else
			table.set(i, o);
	}

	public void deleteObject(int index) {
		if (index >= 0 && index < table.size())
			table.set(index, null);
	}

	/** Makes the object at index the current pen, brush or font; a pen also sets the color of g. */
	public void selectObject(int index, Graphics2D g) {
		if (index < 0 || index >= table.size())
			return;
		Object o = table.get(index);
		if (o instanceof BrushObject) {
			state.pen = (BrushObject) o;
			g.setColor(state.pen.getColor());
		} else if (o instanceof DocumentContext) {
			state.brush = (DocumentContext) o;
			brush = state.brush;
		} else if (o instanceof FontObject) {
			state.font = (FontObject) o;
		}
	}

	public void saveDC() {
		saved.push(state.copy());
	}

	/** @param n a negative n restores the n-th state saved before the last, a positive one that saved state */
	public void restoreDC(int n) {
		int index = n < 0 ? saved.size() + n : n - 1;
		if (index < 0 || index >= saved.size())
			return;
		state = (State) saved.get(index);
		saved.setSize(index);
		brush = state.brush;
	}
}
