package com.renririx.ooxml.fixedmodel;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.flowmodel.BoundsPair;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * One laid-out page: its page and content rectangles and the elements on it, drawn layer by layer
 * in ascending layer order. A page whose content depends on later pages (page counts, TOC page
 * numbers) is marked finished, so the viewer renders it again once pagination ends.
 */
public class PageContent {
	private int pageNumber;
	private ElementList elementList;
	private BoundsPair content;
	private int order;
	private int index;
	private boolean dirty = false;
	private boolean finished = false;
	private TreeMap elementMap = new TreeMap();
	private ArrayList annotations = new ArrayList();
	private ArrayList links = new ArrayList();
	private ArrayList widgets = new ArrayList();
	private ArrayList textContents = new ArrayList();
	private final HashMap copiedTexts = new HashMap();

	public PageContent(int pageNumber, ElementList elementList) {
		this.pageNumber = pageNumber;
		this.elementList = elementList;
	}

	public PageContent(int pageNumber, ElementList elementList, BoundsPair content) {
		this(pageNumber, elementList);
		this.content = content;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public ElementList getElementList() {
		return elementList;
	}

	/** The page rectangle (start box) and the content rectangle (end box). */
	public BoundsPair getContent() {
		return content;
	}

	public void setContent(BoundsPair content) {
		this.content = content;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/** The number shown for the page when its section restarts or continues numbering. */
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void finish() {
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	/** The layers of the page: layer number to its elements. */
	public TreeMap getElementMap() {
		return elementMap;
	}

	public synchronized void addElement(FixedElement element, int layer) {
		if (element == null)
			return;
		Integer key = new Integer(layer);
		ArrayList list = (ArrayList) elementMap.get(key);
		if (list == null) {
			list = new ArrayList();
			elementMap.put(key, list);
		}
		list.add(element);
		collectText(element);
	}

	public void addElements(ArrayList elements, int layer) {
		for (int i = 0; i < elements.size(); i++)
			addElement((FixedElement) elements.get(i), layer);
	}

	private void collectText(FixedElement element) {
		if (element instanceof TextRun2) {
			TextContent text = ((TextRun2) element).getPage();
			if (text == null)
				return;
			if (text.containsGlyph((TextRun2) element)) {
				if (!textContents.contains(text))
					textContents.add(text);
				return;
			}
			// a copy placed on this page (a header or footer repeated on every page): the text is
			// found at the copies
			TextContent copy = (TextContent) copiedTexts.get(text);
			if (copy == null) {
				copy = new TextContent(text.getText());
				copiedTexts.put(text, copy);
				textContents.add(copy);
			}
			copy.addGlyph((TextRun2) element);
		} else if (element instanceof FrameElement && ((FrameElement) element).getChildren() != null) {
			ArrayList children = ((FrameElement) element).getChildren();
			for (int i = 0; i < children.size(); i++)
				collectText((FixedElement) children.get(i));
		}
	}

	/** The text blocks on the page, for search. */
	public ArrayList getTextContents() {
		return textContents;
	}

	public ArrayList getAnnotations() {
		return annotations;
	}

	public void addAnnotations(ArrayList items) {
		annotations.addAll(items);
	}

	public ArrayList getLinks() {
		return links;
	}

	public void addLinks(ArrayList items) {
		links.addAll(items);
	}

	/** The footnote lines placed on the page. */
	public ArrayList getWidgets() {
		return widgets;
	}

	public void addWidgets(ArrayList items) {
		widgets.addAll(items);
	}

	public void setWidgets(ArrayList widgets) {
		this.widgets = widgets;
	}

	/**
	 * Draws every element, lowest layer first. An element that fails to draw is skipped and raises
	 * flag 4 of the document.
	 */
	public synchronized void render(Graphics2D graphics, ConversionContext context) {
		for (Iterator it = elementMap.values().iterator(); it.hasNext();) {
			ArrayList list = (ArrayList) it.next();
			for (int i = 0; i < list.size(); i++) {
				try {
					((FixedElement) list.get(i)).draw(graphics, context, this);
				} catch (RuntimeException e) {
					if (elementList != null)
						elementList.getResources().setDrawError();
					if (context != null && context.getCache() != null)
						context.getCache().log(1, "Element could not be drawn: " + e);
				}
			}
		}
	}
}
