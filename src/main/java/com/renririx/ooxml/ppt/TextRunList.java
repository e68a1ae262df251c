package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.TextParagraphProperties;
import com.renririx.ooxml.filters.office2003.ppt.StyleTextRecord;

import java.util.ArrayList;

/**
 * TextRunList holds the paragraph and run styles of a text box, read
 * from a StyleTextRecord.
 */
public class TextRunList {
	
	private ArrayList paragraphs;
	private ArrayList paragraphIds;
	private ArrayList runs;
	private ArrayList runIds;
	
	/** 
	 * Constructor. 
	 */
	public TextRunList(StyleTextRecord record, PresentationContext context) {
		paragraphs = new ArrayList();
		paragraphIds = new ArrayList();
		runs = new ArrayList();
		runIds = new ArrayList();
		
		// guard against null text container objects
		if(record == null) {
			return;
		}
		
		TextParagraphProperties paragraphNode;
		ParagraphStyle paragraphStyle;
		com.renririx.ooxml.filters.office2003.ppt.StyleFlagsRecord runNode;
		ShapeStyle runStyle;

		// restore the paragraph group data		
		for(int i = 0; i < record.paragraphStyles.size(); i++) {
			paragraphNode = (TextParagraphProperties) record.paragraphStyles.get(i);
			paragraphStyle = new ParagraphStyle(paragraphNode, context);
			paragraphs.add(paragraphStyle);
			paragraphIds.add(new Integer(paragraphNode.id));
		}
		
		// restore the run group data
		for(int i = 0; i < record.runStyles.size(); i++) {
			runNode = (com.renririx.ooxml.filters.office2003.ppt.StyleFlagsRecord) record.runStyles.get(i);
			runStyle = new ShapeStyle(runNode, context);
			runs.add(runStyle);
			runIds.add(new Integer(runNode.id));
		}
	}
	
	/*
	 * Gets list of style paragraphs base objects.
	 */
	public ArrayList getParagraphs() {
		return paragraphs;
	}
	
	/**
	 * Gets paragraph ids
	 */
	public ArrayList getParagraphIds() {
		return paragraphIds;
	}
	
	/**
	 * Gets list of style runs base objects.
	 */
	public ArrayList getRuns() {
		return runs;
	}
	
	/**
	 * Get runs ids
	 */
	public ArrayList getRunIds() {
		return runIds;
	}
}
