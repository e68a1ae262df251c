/*
 * Loads word/settings.xml from an OPC package and keeps four values from it: form data shading,
 * the even-and-odd headers flag, and footnote and endnote properties. When the part is missing or
 * does not parse, every value keeps its field default, the same as with the no-argument
 * constructor.
 */
package com.renririx.ooxml.wml;

import java.io.InputStream;

import com.renririx.opc.OpcPackage;
import com.renririx.xml.XmlElement;

/**
 * Encapsulates a subset of document settings which are interesting
 * for the document flow object model
 */
public class WordSettings
{
	// Whether even and odd pages have their own headers
	private boolean evenAndOddHeaders = false;
	boolean shadeFormData = false;
	FootnoteProperties footnoteProperties = null;
	EndnoteProperties endnoteProperties = null;

	public WordSettings() {
		// Default constructor, do nothing
	}

	/**
	 * Reads the settings part of the package
	 */
	public WordSettings(final OpcPackage pkg) {
		final InputStream inputStream = pkg
				.getPartStream("word/settings.xml");
		if (inputStream == null) {
			return;
		}
		// Parse the settings part
		final XmlElement root = XmlElement.parse(inputStream);
		if (root == null) {
			return;
		}
		// Shading is on unless doNotShadeFormData is present; only the element's presence is
		// tested, not any attribute.
		if (root.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "doNotShadeFormData") != null) {
			shadeFormData = false;
		} else {
			shadeFormData = true;
		}
		// One or more evenAndOddHeaders children set the flag.
		evenAndOddHeaders = root.getChildren("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "evenAndOddHeaders").length > 0;
		// Note properties stay null unless their element exists; the setters can replace them
		// later.
		XmlElement body = root.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "footnotePr");
		if (body != null) {
			footnoteProperties = new FootnoteProperties();
			footnoteProperties.parseProperties(body);
		}
		body = root.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "endnotePr");
		if (body != null) {
			endnoteProperties = new EndnoteProperties();
			endnoteProperties.parseProperties(body);
		}
	}

	public boolean isEvenAndOddHeaders() {
		return evenAndOddHeaders;
	}

	public boolean isShadeFormData() {
		return shadeFormData;
	}

	public FootnoteProperties getFootnoteProperties() {
		return footnoteProperties;
	}

	public void setFootnoteProperties(final FootnoteProperties properties) {
		footnoteProperties = properties;
	}

	public EndnoteProperties getEndnoteProperties() {
		return endnoteProperties;
	}

	public void setEndnoteProperties(final EndnoteProperties properties) {
		endnoteProperties = properties;
	}
}
