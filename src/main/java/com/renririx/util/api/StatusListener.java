package com.renririx.util.api;

/**
 * Receives the progress of a document conversion: opening, pagination and rendering of pages.
 */
public interface StatusListener {
	void docOpenStart();

	void docOpenEnd();

	void paginationStart(int pageNumber);

	void paginationEnd(int pageNumber);

	void paginationError(int pageNumber, int errorCode);

	void renderingStart(int pageNumber);

	void renderingEnd(int pageNumber);

	void renderingError(int pageNumber, int errorCode);

	void pageUpdate(int pageNumber);
}
