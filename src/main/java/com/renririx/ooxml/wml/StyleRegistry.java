package com.renririx.ooxml.wml;

import com.renririx.opc.OpcPackage;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The styles part of a document: the paragraph, character and table styles by id, each merged
 * with the styles it is based on, and the document defaults (w:docDefaults).
 */
public class StyleRegistry {
	private static final String NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

	protected HashMap styles = new HashMap();
	protected HashMap tableStyles = new HashMap();
	protected HashMap basedOn = new HashMap();
	protected PropertyBundle documentDefaults = new PropertyBundle();
	protected StyleDefinition defaultStyle = null;
	protected StyleDefinition defaultParagraphStyle = null;
	protected RunProperties tableDefaults = null;
	private XmlElement root = null;
	private DocumentContext context = null;

	public StyleRegistry() {
	}

	/** Reads the styles part; a missing part leaves only empty defaults. */
	public StyleRegistry(OpcPackage pkg, String partName, DocumentContext context) {
		this.context = context;
		if (partName != null)
			root = XmlElement.parse(pkg.getPartStream(partName));
		loadStyles();
	}

	/** (Re)reads the styles from the part and resolves their inheritance. */
	public void loadStyles() {
		if (root == null)
			return;
		styles.clear();
		tableStyles.clear();
		basedOn.clear();
		XmlElement defaults = root.getChild(NS, "docDefaults");
		if (defaults != null) {
			documentDefaults = new PropertyBundle();
			XmlElement rPrDefault = defaults.getChild(NS, "rPrDefault");
			XmlElement pPrDefault = defaults.getChild(NS, "pPrDefault");
			documentDefaults.parse(rPrDefault, context);
			documentDefaults.parse(pPrDefault, context);
		}
		XmlElement[] items = root.getChildren(NS, "style");
		HashMap elements = new HashMap();
		for (int i = 0; i < items.length; i++) {
			String id = items[i].getAttribute(NS, "styleId", true);
			if (id == null)
				continue;
			elements.put(id, items[i]);
			XmlElement parent = items[i].getChild(NS, "basedOn");
			if (parent != null)
				basedOn.put(id, parent.getAttribute(NS, "val", true));
		}
		for (int i = 0; i < items.length; i++) {
			String id = items[i].getAttribute(NS, "styleId", true);
			if (id == null)
				continue;
			String type = items[i].getAttribute(NS, "type", true);
			boolean isDefault = items[i].getBooleanAttribute(NS, "default", false);
			if ("table".equals(type)) {
				tableStyles.put(id, new TableStyle(items[i], context, (String) basedOn.get(id)));
				if (isDefault) {
					PropertyBundle tableProperties = new PropertyBundle();
					tableProperties.parse(items[i], context);
					tableDefaults = tableProperties.getRunProperties();
				}
				continue;
			}
			// the style's own properties come first, then those of the styles it is based on
			PropertyBundle properties = new PropertyBundle();
			ArrayList chain = getStyleChain(id);
			properties.parse(items[i], context);
			for (int c = 0; c < chain.size(); c++) {
				XmlElement ancestor = (XmlElement) elements.get(chain.get(c));
				PropertyBundle inherited = new PropertyBundle();
				inherited.parse(ancestor, context);
				properties.merge(inherited, false);
			}
			StyleDefinition style = new StyleDefinition(id,
					properties.getParagraphProperties() == null ? new ParagraphProperties() : properties.getParagraphProperties(),
					properties.getRunProperties() == null ? new RunProperties() : properties.getRunProperties(),
					(String) basedOn.get(id));
			styles.put(id, style);
			if (isDefault && "paragraph".equals(type))
				defaultParagraphStyle = style;
			else if (isDefault && "character".equals(type))
				defaultStyle = style;
		}
	}

	/** The paragraph or character style with this id, or null. */
	public StyleDefinition getStyle(String id) {
		return id == null ? null : (StyleDefinition) styles.get(id);
	}

	/** The styles by id. */
	public HashMap getStyles() {
		return styles;
	}

	public TableStyle getTableStyle(String id) {
		return id == null ? null : (TableStyle) tableStyles.get(id);
	}

	/** The ids of the styles that the style is based on, nearest first. */
	public ArrayList getStyleChain(String id) {
		ArrayList chain = new ArrayList();
		String parent = (String) basedOn.get(id);
		while (parent != null && !chain.contains(parent) && !parent.equals(id)) {
			chain.add(parent);
			parent = (String) basedOn.get(parent);
		}
		return chain;
	}

	/** The default character style; an empty one when the document has none. */
	public StyleDefinition getDefaultStyle() {
		if (defaultStyle == null)
			defaultStyle = new StyleDefinition(null, new ParagraphProperties(), new RunProperties(), null);
		return defaultStyle;
	}

	/** The default paragraph style; an empty one when the document has none. */
	public StyleDefinition getDefaultParagraphStyle() {
		if (defaultParagraphStyle == null)
			defaultParagraphStyle = new StyleDefinition(null, new ParagraphProperties(), new RunProperties(), null);
		return defaultParagraphStyle;
	}

	/** The document defaults. */
	public PropertyBundle getDocumentDefaults() {
		return documentDefaults;
	}

	public ParagraphProperties getParagraphDefaults() {
		return documentDefaults.getParagraphProperties();
	}

	public RunProperties getRunDefaults() {
		return documentDefaults.getRunProperties();
	}

	/** The run properties of the default table style, or null. */
	public RunProperties getTableDefaults() {
		return tableDefaults;
	}
}
