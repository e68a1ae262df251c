package com.renririx.xml;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A read-only XML element tree, built by a namespace-aware SAX parse. A null namespace matches any
 * namespace, and a null name matches any name. An attribute asked for with a null namespace is
 * matched by its local name or by its qualified name (such as "r:id").
 */
public class XmlElement {
	private static int nextId = 0;

	private final int id;
	private final String namespace;
	private final String localName;
	private final String qualifiedName;
	private final String[] attributes; // uri, local name, qualified name, value; repeated
	private XmlElement parent;
	private final ArrayList nodes = new ArrayList(); // child XmlElements and text Strings, in document order

	private XmlElement(String namespace, String localName, String qualifiedName, Attributes atts) {
		synchronized (XmlElement.class) {
			id = nextId++;
		}
		this.namespace = (namespace == null || namespace.length() == 0) ? null : namespace;
		this.localName = (localName == null || localName.length() == 0) ? stripPrefix(qualifiedName) : localName;
		this.qualifiedName = qualifiedName;
		attributes = new String[atts.getLength() * 4];
		for (int i = 0; i < atts.getLength(); i++) {
			attributes[i * 4] = atts.getURI(i);
			attributes[i * 4 + 1] = (atts.getLocalName(i) == null || atts.getLocalName(i).length() == 0) ? stripPrefix(atts.getQName(i)) : atts.getLocalName(i);
			attributes[i * 4 + 2] = atts.getQName(i);
			attributes[i * 4 + 3] = atts.getValue(i);
		}
	}

	private static String stripPrefix(String name) {
		int colon = name.indexOf(':');
		return colon < 0 ? name : name.substring(colon + 1);
	}

	/**
	 * Parses a whole document and returns its root element, or null when the stream is null or
	 * not well-formed XML.
	 */
	public static XmlElement parse(InputStream stream) {
		if (stream == null)
			return null;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			TreeBuilder builder = new TreeBuilder();
			parser.parse(new InputSource(stream), builder);
			return builder.root;
		} catch (Exception e) {
			return null;
		}
	}

	private static class TreeBuilder extends DefaultHandler {
		XmlElement root;
		XmlElement current;

		public void startElement(String uri, String localName, String qName, Attributes atts) {
			XmlElement element = new XmlElement(uri, localName, qName, atts);
			if (current == null)
				root = element;
			else {
				element.parent = current;
				current.nodes.add(element);
			}
			current = element;
		}

		public void endElement(String uri, String localName, String qName) {
			current = current.parent;
		}

		public void characters(char[] ch, int start, int length) {
			if (current == null)
				return;
			int last = current.nodes.size() - 1;
			// Adjacent character chunks are joined into one text node.
			if (last >= 0 && current.nodes.get(last) instanceof String)
				current.nodes.set(last, (String) current.nodes.get(last) + new String(ch, start, length));
			else
				current.nodes.add(new String(ch, start, length));
		}

		public void ignorableWhitespace(char[] ch, int start, int length) {
			characters(ch, start, length);
		}
	}

	private boolean matches(String ns, String name) {
		if (ns != null && !ns.equals(namespace))
			return false;
		return name == null || name.equals(localName);
	}

	/** A number unique to this element, given in document order. */
	public int getId() {
		return id;
	}

	public String getLocalName() {
		return localName;
	}

	public XmlElement getParent() {
		return parent;
	}

	public boolean hasChildren() {
		return getChild(null, null) != null;
	}

	/** The first child element with the given namespace and name. */
	public XmlElement getChild(String ns, String name) {
		for (int i = 0; i < nodes.size(); i++) {
			Object node = nodes.get(i);
			if (node instanceof XmlElement && ((XmlElement) node).matches(ns, name))
				return (XmlElement) node;
		}
		return null;
	}

	public XmlElement[] getChildren(String ns, String name) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < nodes.size(); i++) {
			Object node = nodes.get(i);
			if (node instanceof XmlElement && ((XmlElement) node).matches(ns, name))
				list.add(node);
		}
		return (XmlElement[]) list.toArray(new XmlElement[list.size()]);
	}

	/** The next element after this one under the same parent with the given namespace and name. */
	public XmlElement getNextSibling(String ns, String name) {
		if (parent == null)
			return null;
		int index = parent.nodes.indexOf(this);
		for (int i = index + 1; i < parent.nodes.size(); i++) {
			Object node = parent.nodes.get(i);
			if (node instanceof XmlElement && ((XmlElement) node).matches(ns, name))
				return (XmlElement) node;
		}
		return null;
	}

	/** All elements below this one, in document order, with the given namespace and name. */
	public XmlElement[] getDescendants(String ns, String name) {
		ArrayList list = new ArrayList();
		collectDescendants(ns, name, list);
		return (XmlElement[]) list.toArray(new XmlElement[list.size()]);
	}

	private void collectDescendants(String ns, String name, ArrayList list) {
		for (int i = 0; i < nodes.size(); i++) {
			Object node = nodes.get(i);
			if (node instanceof XmlElement) {
				XmlElement child = (XmlElement) node;
				if (child.matches(ns, name))
					list.add(child);
				child.collectDescendants(ns, name, list);
			}
		}
	}

	/** The text of this element and all elements below it, trimmed when asked. */
	public String getText(boolean trim) {
		StringBuffer text = new StringBuffer();
		appendText(text);
		return trim ? text.toString().trim() : text.toString();
	}

	private void appendText(StringBuffer text) {
		for (int i = 0; i < nodes.size(); i++) {
			Object node = nodes.get(i);
			if (node instanceof String)
				text.append((String) node);
			else
				((XmlElement) node).appendText(text);
		}
	}

	private int findAttribute(String ns, String name) {
		for (int i = 0; i < attributes.length; i += 4) {
			if (ns == null) {
				if (name.equals(attributes[i + 1]) || name.equals(attributes[i + 2]))
					return i;
			} else if (ns.equals(attributes[i]) && name.equals(attributes[i + 1]))
				return i;
		}
		return -1;
	}

	public boolean hasAttribute(String ns, String name) {
		return findAttribute(ns, name) >= 0;
	}

	/** The attribute's value, trimmed when asked, or null when it is absent. */
	public String getAttribute(String ns, String name, boolean trim) {
		int i = findAttribute(ns, name);
		if (i < 0)
			return null;
		return trim ? attributes[i + 3].trim() : attributes[i + 3];
	}

	public int getIntAttribute(String ns, String name, int defaultValue) {
		String value = getAttribute(ns, name, true);
		if (value == null)
			return defaultValue;
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(value);
			} catch (NumberFormatException e2) {
				return defaultValue;
			}
		}
	}

	public long getLongAttribute(String ns, String name, long defaultValue) {
		String value = getAttribute(ns, name, true);
		if (value == null)
			return defaultValue;
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public float getFloatAttribute(String ns, String name, float defaultValue) {
		String value = getAttribute(ns, name, true);
		if (value == null)
			return defaultValue;
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** "true", "1", "on" and "t" give true; "false", "0", "off" and "f" give false; anything else the default. */
	public boolean getBooleanAttribute(String ns, String name, boolean defaultValue) {
		String value = getAttribute(ns, name, true);
		if (value == null)
			return defaultValue;
		if (value.equals("true") || value.equals("1") || value.equals("on") || value.equals("t"))
			return true;
		if (value.equals("false") || value.equals("0") || value.equals("off") || value.equals("f"))
			return false;
		return defaultValue;
	}

	public String toString() {
		return "<" + qualifiedName + ">";
	}
}
