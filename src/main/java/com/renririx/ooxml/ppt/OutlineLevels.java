package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.TextStyleRecord;
import com.renririx.ooxml.filters.office2003.ppt.TextParagraphProperties;

import java.awt.Color;

/**
 * OutlineLevels holds the paragraph and run styles of the five outline levels.
 */
public class OutlineLevels {

	private ParagraphStyle[] levels;
	private ShapeStyle[] levelRuns;
	
	/** 
	 * Constructor. 
	 * @param documentData the style data read from the ppt file
	 * @param inheritedStyle styles to start from; this parameter can be null.
	 * @param context the presentation context
	 */
	public OutlineLevels(TextStyleRecord documentData, OutlineLevels inheritedStyle, PresentationContext context) {
		levels = new ParagraphStyle[5];
		levelRuns = new ShapeStyle[5];
	
		// create objects for the default property settings
		for(int i=0; i < 5; i++) {
			levels[i] = new ParagraphStyle();
			levelRuns[i] = new ShapeStyle();
			
			if(inheritedStyle != null) {
				ParagraphStyle lastLevel = inheritedStyle.getLevel(i+1);
				levels[i].merge(lastLevel, true);
				
				ShapeStyle lastRun = inheritedStyle.getLevelRun(i+1);
				levelRuns[i].mergeFrom(lastRun, true);
				}
			}

		// merge in data extracted from a ppt document
		applyDocument(documentData, context);
	}

	/**
	 * Returns the style for the indicated level.
	 * 
	 * @param level a value between 1 and 5 inclusive. there is no level zero.
	 * @return null if the level is not in the range listed above
	 */
	public ParagraphStyle getLevel(int level) {
		int index = level - 1;
		if((index < 0) || 4 < index) {
			return null;
		} else {
			return levels[index];
		}
	}
	
	/**
	 * Returns the style for the run for the specified level.
	 * 
	 * @param level a value between 1 and 5 inclusive. there is no level zero.
	 * @return null if the level is not in the range listed above
	 */
	public ShapeStyle getLevelRun(int level) {
		int index = level - 1;
		if((index < 0) || 4 < index) {
			return null;
		} else {
			return levelRuns[index];
		}
	}
	
	/**
	 * Fills in the paragraph and run styles using a binary document.
	 */
	private void applyDocument(TextStyleRecord docData, PresentationContext context) {
		
		float runLineAscent = -1;
		float runLineDescent = -1;
		float runIndent = -1;
		float runBulletOffset = -1;
		int runAlignment = -1;
		int runIndentLevel = -1;
		Color runDefaultColor = null;
		String runFontFamily = null;
		String runBulletFontFamily = null;
		
		int numLevels = Math.min(docData.levelCount, levels.length);
		for(int i=0; i < numLevels; i++) {
			// restore the values from the level before or the defaults
			ParagraphStyle paragraph = new ParagraphStyle();
			paragraph.setLeftMargin(runLineAscent);
			paragraph.setSpaceBefore(runLineDescent);
			paragraph.setIndent(runIndent);
			paragraph.setSpaceAfter(runBulletOffset);
			paragraph.setAlignment(runAlignment);
			
			levels[i].merge(paragraph, true);
			
			// extract a paragraph style
			TextStyleRecord outline = docData;
			TextParagraphProperties paragraphData = (TextParagraphProperties) outline.paragraphStyles.get(i);
			ParagraphStyle parent = new ParagraphStyle(paragraphData, context);
			levels[i].merge(parent, true);
			
			// update the defaults
			runLineAscent = levels[i].getLeftMargin();
			runLineDescent = levels[i].getSpaceBefore();
			runIndent = levels[i].getIndent();
			runBulletOffset = levels[i].getSpaceAfterFactor();
			runAlignment = levels[i].getBulletFlags();
			
			// restore the run values from the level before or the defaults
			ShapeStyle shape = new ShapeStyle();
			shape.setIndex(runIndentLevel);
			shape.setBorderColor(runDefaultColor);
			shape.setName(runFontFamily);
			shape.setLabel(runBulletFontFamily);
			
			levelRuns[i].mergeFrom(shape, true);
			
			// extract character style run data
			com.renririx.ooxml.filters.office2003.ppt.StyleFlagsRecord runData = (com.renririx.ooxml.filters.office2003.ppt.StyleFlagsRecord) docData.runStyles.get(i);
			ShapeStyle documentData = new ShapeStyle(runData, context);
			levelRuns[i].mergeFrom(documentData, true);

			// update the defaults
			runIndentLevel = levelRuns[i].getIndex();
			runDefaultColor = levelRuns[i].getBorderColor();
			runFontFamily = levelRuns[i].getName();
			runBulletFontFamily = levelRuns[i].getLabel();
		}
	}
}
