package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.FlowBox;
import com.renririx.opc.OpcPackage;

import java.util.ArrayList;

/**
 * The notes of an endnotes part. Referenced notes are kept for the end of their section or of the
 * document, as the note properties say.
 */
public class Endnotes extends Footnotes {
	private final ArrayList endNotes = new ArrayList();
	private ArrayList sectionNotes = new ArrayList();
	private final boolean atSectionEnd;

	public Endnotes() {
		atSectionEnd = false;
	}

	public Endnotes(OpcPackage pkg, String partName, DocumentContext context, EndnoteProperties properties) {
		super(pkg, partName, context);
		atSectionEnd = properties != null && properties.getPosition() == 3;
	}

	/** Records a referenced note for the end of the section or of the document. */
	public void put(String id, FlowBox section) {
		ArrayList list = atSectionEnd ? sectionNotes : endNotes;
		if (id != null && !list.contains(id))
			list.add(id);
	}

	/** The ids of the notes shown at the end of the document. */
	public ArrayList getEndNotes() {
		return endNotes;
	}

	/** The ids of the notes shown at the end of the current section. */
	public ArrayList getSectionNotes() {
		return sectionNotes;
	}

	public void setSectionNotes(ArrayList notes) {
		sectionNotes = notes;
	}
}
