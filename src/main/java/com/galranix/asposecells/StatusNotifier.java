package com.galranix.asposecells;

import com.renririx.util.api.StatusListener;

import java.util.Vector;

/**
 * Passes the progress of an Excel document to the renderer's status listeners: loading, pages
 * created and ready, and rendering.
 */
public class StatusNotifier {
	private Vector listeners = new Vector();

	public void addStatusListener(StatusListener listener) {
		if (!listeners.contains(listener))
			listeners.addElement(listener);
	}

	private StatusListener[] listeners() {
		synchronized (listeners) {
			StatusListener[] copy = new StatusListener[listeners.size()];
			listeners.copyInto(copy);
			return copy;
		}
	}

	public void documentLoadStarted() {
		StatusListener[] l = listeners();
		for (int i = 0; i < l.length; i++)
			l[i].docOpenStart();
	}

	public void documentLoadFinished() {
		StatusListener[] l = listeners();
		for (int i = 0; i < l.length; i++)
			l[i].docOpenEnd();
	}

	public void pageCreated(int page) {
		StatusListener[] l = listeners();
		for (int i = 0; i < l.length; i++)
			l[i].paginationStart(page);
	}

	/** The page (or sheet, in sheet view) is laid out; it is also the number of pages so far. */
	public void pageReady(int page) {
		StatusListener[] l = listeners();
		for (int i = 0; i < l.length; i++)
			l[i].paginationEnd(page);
	}

	/** An error while loading, after the given number of pages. */
	public void reportError(int errorCode, int page) {
		StatusListener[] l = listeners();
		for (int i = 0; i < l.length; i++)
			l[i].paginationError(page, errorCode);
	}

	public void pageRenderStarted(int page) {
		StatusListener[] l = listeners();
		for (int i = 0; i < l.length; i++)
			l[i].renderingStart(page);
	}

	public void pageRenderFinished(int page) {
		StatusListener[] l = listeners();
		for (int i = 0; i < l.length; i++)
			l[i].renderingEnd(page);
	}

	public void pageRenderErrors(int page, int errorCount) {
		StatusListener[] l = listeners();
		for (int i = 0; i < l.length; i++)
			l[i].renderingError(page, errorCount);
	}

	void release() {
		listeners.removeAllElements();
	}
}
