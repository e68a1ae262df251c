package com.renririx.ooxml.wml;

import com.renririx.ooxml.common.ListNumbering;
import com.renririx.ooxml.common.ValueMap;
import com.renririx.ooxml.filters.office2003.word.ListDefinitionList;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.filters.office2003.wordMappers.ListTableMapper;
import com.renririx.ooxml.flowmodel.Annotation;
import com.renririx.ooxml.flowmodel.ElementStyle;
import com.renririx.opc.OpcPackage;
import com.renririx.xml.XmlElement;

import java.util.HashMap;

/**
 * The numbering part of a document: the numbering instances (w:num) by id, each bound to its
 * abstract definition, with the counters of its levels.
 */
public class NumberingTable {
	private static final String NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
	private final HashMap lists = new HashMap();

	public NumberingTable() {
	}

	/** Reads the numbering part; a missing part gives no lists. */
	public NumberingTable(OpcPackage pkg, String partName, DocumentContext context) {
		XmlElement root = partName == null ? null : XmlElement.parse(pkg.getPartStream(partName));
		if (root == null)
			return;
		HashMap abstracts = new HashMap();
		XmlElement[] items = root.getChildren(NS, "abstractNum");
		for (int i = 0; i < items.length; i++) {
			AbstractNumbering abstractNumbering = new AbstractNumbering(items[i], context);
			abstracts.put(abstractNumbering.getId(), abstractNumbering);
		}
		items = root.getChildren(NS, "num");
		for (int i = 0; i < items.length; i++) {
			String abstractId = null;
			XmlElement abstractRef = items[i].getChild(NS, "abstractNumId");
			if (abstractRef != null)
				abstractId = abstractRef.getAttribute(NS, "val", true);
			AbstractNumbering abstractNumbering = (AbstractNumbering) abstracts.get(abstractId);
			if (abstractNumbering == null)
				continue;
			NumberingOverride list = new NumberingOverride(items[i], abstracts);
			ValueMap levels = new ValueMap();
			levels.setEntries(new HashMap(abstractNumbering.getLevels()));
			list.setLevels(levels);
			lists.put(items[i].getAttribute(NS, "numId", true), list);
		}
	}

	/** The lists of a Word binary document: its list definitions and list overrides. */
	public NumberingTable(ListDefinitionList definitions, java.util.ArrayList overrides, WordDocumentReader reader) {
		ListTableMapper.map(definitions, overrides, reader, lists);
	}

	/** The paragraph properties of a list level, or null. */
	public ElementStyle getListNumber(String numId, int level) {
		ListNumbering list = (ListNumbering) lists.get(numId);
		return list == null ? null : list.getLevelProps(level);
	}

	/** The marker of the next paragraph at a list level, counting it when advance is set; or null. */
	public Annotation getListItem(String numId, int level, boolean advance) {
		ListNumbering list = (ListNumbering) lists.get(numId);
		if (list == null || level < 0 || level > 9)
			return null;
		return list.buildLevelInfo(level, advance);
	}
}
