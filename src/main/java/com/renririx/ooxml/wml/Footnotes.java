package com.renririx.ooxml.wml;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.flowmodel.BoundsPair;
import com.renririx.ooxml.flowmodel.FlowBox;
import com.renririx.ooxml.flowmodel.ItemList;
import com.renririx.ooxml.layoutengine.ColumnLayout;
import com.renririx.ooxml.layoutengine.ColumnLayouter;
import com.renririx.ooxml.layoutengine.LayoutElement;
import com.renririx.ooxml.layoutengine.PageLayout;
import com.renririx.opc.OpcPackage;
import com.renririx.xml.XmlElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The notes of a notes part (footnotes.xml), their content parsed as body blocks, and the numbers
 * given to the notes in the order they are first referenced.
 */
public class Footnotes {
	protected final HashMap notes = new HashMap();
	protected final HashMap numbers = new HashMap();
	protected int lastNumber = 0;

	public Footnotes() {
	}

	/** Reads the notes of the part; a missing part gives no notes. */
	public Footnotes(OpcPackage pkg, String partName, DocumentContext context) {
		XmlElement root = partName == null ? null : XmlElement.parse(pkg.getPartStream(partName));
		if (root == null)
			return;
		String ns = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
		String saved = context.getComment();
		for (XmlElement note = root.getChild(ns, null); note != null; note = note.getNextSibling(ns, null)) {
			String id = note.getAttribute(ns, "id", true);
			// separator notes carry no text of the document
			if (id == null || note.hasAttribute(ns, "type"))
				continue;
			// the id of the note being read is what its footnoteRef/endnoteRef shows
			context.setComment(id);
			DocumentBodyBuilder body = new DocumentBodyBuilder(note, context, null, null);
			body.processBody();
			notes.put(id, body);
		}
		context.setComment(saved);
	}

	/** Adds notes read elsewhere: their contents (ItemList) by id. */
	public void putNotes(HashMap contents) {
		notes.putAll(contents);
	}

	/** The content of a note: its blocks are getItems(); empty for an unknown id. */
	public ItemList getNote(String id) {
		ItemList note = (ItemList) notes.get(id);
		return note == null ? new ItemList() : note;
	}

	/** The number of the note referenced: the next number at its first reference. */
	public String evaluate(String id, FlowBox section, int pageIndex) {
		String number = (String) numbers.get(id);
		if (number == null)
			number = String.valueOf(++lastNumber);
		return number;
	}

	public void put(String id, String number) {
		if (id != null && number != null)
			numbers.put(id, number);
	}

	/** The number given to the note, or "" before it is referenced. */
	public String lookup(String id) {
		String number = (String) numbers.get(id);
		return number == null ? "" : number;
	}

	/** The lines (LayoutBox) of the note's text laid out across the content width of the page. */
	public ArrayList createElements(String id, BoundsPair page, int pageIndex, ConversionContext context) {
		ArrayList lines = new ArrayList();
		ItemList note = getNote(id);
		if (note.getItems().size() == 0 || page == null)
			return lines;
		Rectangle2D.Float content = page.getEndBox();
		Rectangle2D.Float column = new Rectangle2D.Float(content.x, 0, content.width, content.height);
		PageLayout layout = new ColumnLayouter(note, column, page, 1, pageIndex, content.height, context).layout();
		for (int i = 0; i < layout.getLines().size(); i++) {
			LayoutElement element = (LayoutElement) layout.getLines().get(i);
			if (element.getKind() == 1)
				lines.addAll(((ColumnLayout) element).getSegments());
		}
		return lines;
	}
}
