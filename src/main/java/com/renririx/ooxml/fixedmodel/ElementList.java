package com.renririx.ooxml.fixedmodel;

import com.renririx.ooxml.StateFlags;

import java.util.ArrayList;

/**
 * The pages of a laid-out document, numbered from 1, and the flags raised while drawing them. The
 * layout thread adds pages while the viewer reads them.
 */
public class ElementList {
	private final ArrayList pages = new ArrayList();
	private final StateFlags resources = new StateFlags();

	public synchronized void add(PageContent page) {
		pages.add(page);
	}

	public synchronized void remove(PageContent page) {
		pages.remove(page);
	}

	/** Page n, counted from 1; null when there is no such page. */
	public synchronized PageContent get(int pageNumber) {
		if (pageNumber < 1 || pageNumber > pages.size())
			return null;
		return (PageContent) pages.get(pageNumber - 1);
	}

	public synchronized int size() {
		return pages.size();
	}

	public synchronized void clear() {
		pages.clear();
	}

	public StateFlags getResources() {
		return resources;
	}
}
