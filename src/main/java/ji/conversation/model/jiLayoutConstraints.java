/*
 * Holds the settings of a style as the attributes of a layoutConstraints node.
 */
package ji.conversation.model;

import java.util.Iterator;

import ji.conversation.StyleConstraints;
import ji.parser.xml.XmlNode;

/** The settings of a style, held as attributes. */
public class jiLayoutConstraints extends XmlNode implements StyleConstraints {
	public jiLayoutConstraints() {
		super("layoutConstraints");
	}

	/**
	 * The keys come from the attribute map's key set, so each key written by put appears once.
	 */
	public Iterator getKeys() {
		return getAttributes().keySet().iterator();
	}

	public void put(String key, String value) {
		setAttribute(key, value);
	}
}
