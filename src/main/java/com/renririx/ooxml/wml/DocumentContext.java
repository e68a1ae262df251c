/*
 * Carries the shared state for reading one WordprocessingML document: an OpcPackage held in the
 * PartContext superclass, the ThemeFontScheme, StyleRegistry, OpcPackage2, HeaderFooterParts,
 * NumberingTable and DocumentProperties passed to the constructor, one FieldTracker, and a few
 * flags. Readers get these through getters; only the StyleRegistry, the comment and the in-group
 * flag have setters, so everything else stays as constructed.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.common.PartContext;
import com.renririx.ooxml.dml.ThemeFontScheme;
import com.renririx.opc.OpcPackage;
import com.renririx.opc.OpcPackage2;

public class DocumentContext extends PartContext {
	private final ThemeFontScheme styles ;
	private StyleRegistry mainDocumentPart;
	private final OpcPackage2 relationships;
	private final HeaderFooterParts numbering ;
	private final NumberingTable settings;
	/**
	 * Created once per context, so every caller of getFieldTracker shares the same nesting state
	 * for the whole document.
	 */
	private final FieldTracker fieldTracker = new FieldTracker();
	private final DocumentProperties documentProperties;
	private String comment = null;
	private boolean trackChanges = false;
	private boolean showRevisions = false;
	private boolean inGroup = false;
	public DocumentContext( OpcPackage opc ,ThemeFontScheme ts, StyleRegistry mainDocPart, OpcPackage2 rels, HeaderFooterParts nm ,
			NumberingTable conf , WordSettings wordSettings, DocumentProperties documentProperties) {
		super.opcPackage = opc;
		styles = ts;
		mainDocumentPart = mainDocPart;
		relationships = rels;
		numbering = nm;
		settings = conf;
		this.documentProperties = documentProperties;
		// Without WordSettings both flags stay false; otherwise trackChanges copies
		// isEvenAndOddHeaders() and showRevisions copies isShadeFormData().
		if (wordSettings != null) {
			this.showRevisions = wordSettings.isShadeFormData();
			this.trackChanges = wordSettings.isEvenAndOddHeaders();
		} else {
			this.trackChanges = false;
			this.showRevisions = false;
		}
	}

	/**
	 * Returns the same OpcPackage as getPackage, the one the constructor stored in the superclass
	 * field.
	 */
	public OpcPackage getOpcPackage() {
		return this.getPackage();
	}

	public ThemeFontScheme getStyles() {
		return styles ;
	}
	

	public StyleRegistry getMainDocumentPart() {
		return mainDocumentPart;
	}

	public OpcPackage2 getRelationships() {
		return relationships ;
	}

	public HeaderFooterParts getNumbering() {
		return numbering;
	}

	@Override
	public OpcPackage getPackage() {
		return super.opcPackage;
	}

	public NumberingTable getSettings() {
		return settings;
	}

	public FieldTracker getFieldTracker() {
		return fieldTracker;
	}

	public boolean isTrackChanges() {
		return trackChanges;
	}

	public boolean isShowRevisions() {
		return showRevisions;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Set while the shapes of a VML group are read.
	 */
	public void setInGroup(boolean inGroup) {
		this.inGroup = inGroup;
	}

	public void setMainDocumentPart(StyleRegistry mainDocumentPart) {
		this.mainDocumentPart = mainDocumentPart;
	}
	
	
}
