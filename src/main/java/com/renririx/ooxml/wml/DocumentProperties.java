/*
 * Fills string fields from the package's core and extended property parts. The constructor parses
 * docProps/core.xml for creator, title and subject in the Dublin Core namespace, created and
 * modified in the DC terms namespace and keywords in the core-properties namespace, then parses
 * docProps/app.xml for Company. A missing part or a failed parse returns at once, leaving the
 * fields not yet read null.
 */
package com.renririx.ooxml.wml;

import java.io.InputStream;

import com.renririx.opc.OpcPackage;
import com.renririx.xml.XmlElement;

public class DocumentProperties {
	private String creator;
	private String title;
	private String subject;
	private String created;
	private String modified;
	private String company;
	private String keywords;
	
	public DocumentProperties( OpcPackage opc ) {
		// Add document properties
		InputStream is = opc.getPartStream( "docProps/core.xml" );
		// Returning here skips app.xml as well, so company stays null even when that part exists.
		if( is == null ) {
			return;
		}
		XmlElement propertieDoc = XmlElement.parse( is );
		if( propertieDoc == null ) {
			return;
		}
		creator = readChildText( propertieDoc, "http://purl.org/dc/elements/1.1/", "creator" );
		title = readChildText( propertieDoc, "http://purl.org/dc/elements/1.1/", "title" );
		subject = readChildText( propertieDoc, "http://purl.org/dc/elements/1.1/", "subject" );
		
		created = readChildText( propertieDoc, "http://purl.org/dc/terms/", "created" );
		modified = readChildText( propertieDoc, "http://purl.org/dc/terms/", "modified" );
		keywords = readChildText( propertieDoc, "http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "keywords" );
		
		is = opc.getPartStream( "docProps/app.xml" );
		if( is == null ) {
			return;
		}
		propertieDoc = XmlElement.parse( is );
		if( propertieDoc == null ) {
			return;
		}
		company = readChildText( propertieDoc,
				"http://schemas.openxmlformats.org/officeDocument/2006/extended-properties", "Company" );
	}
	/**
	 * Leaves every field null; only creator, title and subject can be filled afterwards, through
	 * their setters.
	 */
	public DocumentProperties( ) {
		
	}
	/**
	 * Returns null when getChild finds no child of that namespace and name, so an absent element
	 * leaves its field null.
	 */
	private String readChildText( XmlElement element, String ns, String name ) {
		XmlElement child = element.getChild( ns, name );
		if( child != null ) {
			return child.getText( true );
		}
		return null;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getCreator() {
		return creator;
	}

	public String getTitle() {
		return title;
	}

	public String getSubject() {
		return subject;
	}

	public String getCreated() {
		return created;
	}

	public String getModified() {
		return modified;
	}

	public String getCompany() {
		return company;
	}

	public String getKeywords() {
		return keywords;
	}
}
