package com.renririx.ooxml.api;

import java.util.ArrayList;

/**
 * Receives the words of a page found by OfficeRenderer.findWords, with the page rectangles
 * (Rectangle2D.Float, page units) that the word covers.
 */
public interface WordFinder {
	void wordFound(int pageIndex, String word, ArrayList bounds);
}
