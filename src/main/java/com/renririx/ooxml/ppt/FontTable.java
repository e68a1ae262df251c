package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.NestedShapeContainer;
import com.renririx.ooxml.filters.office2003.ppt.SlidePersistContainer;

import java.util.ArrayList;

/**
 * FontTable holds the font family names of a presentation.
 */
public class FontTable {

	private ArrayList families;
	
	/** Constructor */
	public FontTable(SlidePersistContainer data) {
		this.families = new ArrayList();
		
		NestedShapeContainer cabInfo = (NestedShapeContainer) data.findChildOfClass(NestedShapeContainer.class);
		for(int i = 0; i < cabInfo.findChildrenOfClass(com.renririx.ooxml.filters.office2003.ppt.PptStringRecord.class).size(); i++) {
			String currentFile = ((com.renririx.ooxml.filters.office2003.ppt.PptStringRecord) cabInfo.findChildrenOfClass(com.renririx.ooxml.filters.office2003.ppt.PptStringRecord.class).get(i)).text;
			this.families.add(currentFile);
		}
	}
	
	/**
	 * Returns the font family name at the given index.
	 * 
	 * @param fontIndex a zero based index value for the font family table
	 * @return if the desired index is not in the font table the method returns the string "Arial"
	 */
	public String getFontName(int fontIndex) {		
		if(fontIndex < this.families.size()) {
			return (String) this.families.get(fontIndex);
		} else {
			return "Arial";
		}
	}
}
