package com.renririx.ooxml.dml;

import com.renririx.opc.OpcPackage;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.xml.XmlElement;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 

 * 
 * Class TableStyles is a collection of table styles which may be referenced in
 * slides or layouts. Styles are loaded
 * lazy (when referenced) and are cached.
 * 
 * 
 * 
 */
public class TableStyles {

	/**
	 * Id of the default style. May be empty (no default table
	 * styles defined).
	 */
	private String defaultStyleId = "";

	/** The style cache. */
	private HashMap styleCache = new HashMap();

	/** The part name. */
	private String partName;

	/** The part source. */
	private OpcPackage partSource;

	/**
	 * Instantiates a new table styles.
	 *
	 * @param partSource the part source
	 * @param partName the part name
	 */
	public TableStyles(OpcPackage partSource, String partName) {
		this.partName = partName;
		this.partSource = partSource;
	}

	/**
	 * Gets the input stream of the xml file.
	 * 
	 *
	 * @return the InputStream
	 */
	private InputStream openStream() {
		// Without a package or part name there is nothing to read, and both load and parseStyle
		// then return early.
		if (partSource == null || null==partName)
			return null;
		InputStream res = partSource.getPartStream(partName);

		return res;
	}

	/**
	 * Loads and parses information, not cached up to now. If an error occurs, no
	 * default style is chosen.
	 *
	 * @param ctx the ctx
	 */
	public void load(PresentationContext ctx) {
		InputStream stream = openStream();
		if (stream == null)
			return;
		XmlElement e = XmlElement.parse(stream);
		// If the stream cannot be opened or parsed, this line is not reached and defaultStyleId
		// stays "".
		if (e != null)
			defaultStyleId = e.getAttribute(null, "def", false);

		try {
			stream.close();
		} catch (IOException e1) {

			// ctx is used only when close fails, but it must be non-null then.
			if (ctx.getOwner()
					.isDebugMode()) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Parses the style with a given id and returns the corresponding TableStyle
	 * object. If an error occurs, null is returned. The parsed style is stored in
	 * cache.
	 *
	 * @param ctx the ctx
	 * @param styleId the style id
	 * @param styleList the style list
	 * @return the table style
	 */
	private TableStyle parseStyle(PresentationContext ctx, String styleId, HashMap styleList) {
		InputStream stream = openStream();
		TableStyle tableStyle = null;
		if (stream == null)
			return tableStyle;

		// The whole part is read and parsed again on every cache miss.
		XmlElement e = XmlElement.parse(stream);
		XmlElement ts[] = e == null ? null : e.getChildren("http://schemas.openxmlformats.org/drawingml/2006/main", "tblStyle");
		if (ts == null)
			ts = new XmlElement[0];
		for (int i = 0; i < ts.length; i++) {
			// The first tblStyle with a matching styleId is used, and later duplicates are
			// ignored.
			if (styleId.equals(ts[i].getAttribute(null, "styleId", false))) {
				tableStyle = new TableStyle(ts[i], ctx, styleList);
				// Only found styles are cached. An unknown id reads the part again on every call.
				styleCache.put(tableStyle.getStyleId(), tableStyle);
				break;
			}
		}

		try {
			stream.close();
		} catch (IOException e1) {

			if (ctx.getOwner()
					.isDebugMode()) {
				e1.printStackTrace();
			}
		}
		return tableStyle;
	}

	/**
	 * Returns a table style with the given id. If not found, null is returned.
	 *
	 * @param styleId the style id
	 * @param ctx the ctx
	 * @param styleList the style list
	 * @return the style
	 */
	public TableStyle getStyle(String styleId, PresentationContext ctx, HashMap styleList) {

		TableStyle tableStyle = null;
		if (styleId == null || styleId.length() == 0)
			return tableStyle;

		// First check cache

		Iterator it = styleCache.values()
				.iterator();

		// The cache is searched by scanning its values, comparing each style's id.
		while (it.hasNext()) {
			TableStyle t = (TableStyle) it.next();
			if (styleId.equals(t.getStyleId()))
				return t;
		}
		// Not found in cache
		tableStyle = parseStyle(ctx, styleId, styleList);
		return tableStyle;
	}
}
