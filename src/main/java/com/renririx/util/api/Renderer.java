package com.renririx.util.api;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A document renderer that a converter may be handed.
 */
public interface Renderer {
	int blockForPage(int page) throws Exception;

	float getPageWidth(int page) throws Exception;

	float getPageHeight(int page) throws Exception;

	int render(Graphics2D g2, int page, float scale, Rectangle rect) throws Exception;
}
