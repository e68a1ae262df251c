package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlobContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PayloadContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyListContainer;
import com.renririx.ooxml.filters.office2003.ppt.BulletListRecord;
import com.renririx.ooxml.filters.office2003.ppt.ExtendedStringRecord;
import com.renririx.ooxml.filters.office2003.ppt.TextSpan;
import com.renririx.ooxml.filters.office2003.ppt.SlideContainer;
import com.renririx.ooxml.filters.office2003.ppt.SlideNumberMCAtom;
import com.renririx.ooxml.filters.office2003.ppt.StyleTextRecord;
import com.renririx.ooxml.filters.office2003.ppt.TagDataContainer;
import com.renririx.ooxml.filters.office2003.ppt.TagListContainer;
import com.renririx.ooxml.filters.office2003.ppt.TextAtom;
import com.renririx.ooxml.filters.office2003.ppt.TextBytesRecord;
import com.renririx.ooxml.filters.office2003.ppt.TextCharsRecord;
import com.renririx.ooxml.filters.office2003.ppt.TextIndex;
import com.renririx.ooxml.filters.office2003.ppt.TextStyleAtom;
import com.renririx.ooxml.filters.office2003.ppt.RecordInfo;
import com.renririx.ooxml.filters.office2003.ppt.TextRecord;
import com.renririx.ooxml.filters.office2003.ppt.TextReferenceRecord;
import com.renririx.ooxml.layoutengine.SectionCopier;

import java.util.ArrayList;

public class TextShape {

	private String text;
	private OutlineLevels styles;
	private TextRunList listData;
	private ArrayList layoutItems;
	PresentationContext context;
	
	TextStyleAtom extraInfo = null;
	
	/**
	 * read additional information about the text from the shape
	 */
	private void readExtraInfo(BlobContainer shape)
	{
		if(shape.findChildOfClass(TextStyleAtom.class) != null)
			extraInfo = (TextStyleAtom) shape.findChildOfClass(TextStyleAtom.class);
	}
	
	BlobContainer shape;
	
	/** 
	 * Constructor. 
	 * 
	 * @param shapeInfo the shape that holds the text
	 * @param context the presentation context
	 */
	public TextShape(BlobContainer shapeInfo, PresentationContext context) {
		
		// save the context and shape
		this.context = context;
		
		shapeInfo.findChildrenOfClass(TextSpan.class);
		
		// save the shape for use in buildLayout
		this.shape = shapeInfo; 
		
		SlideContainer placeholderInfo = (SlideContainer) shapeInfo.findParentOfClass(SlideContainer.class);
		if(placeholderInfo == null) {
			return;
		}
		
		// optionally read the extra text information
		readExtraInfo(shapeInfo);
		
		TextReferenceRecord styleReference = (TextReferenceRecord) shapeInfo.findChildOfClass(TextReferenceRecord.class);

		// restore the text strings and the text runs
		if(styleReference != null) {
			TextIndex powerPointFile = context.getPresentation().documentContainer.textIndex;
			
			RecordInfo shapeId = ((SlideContainer) shapeInfo.findParentOfClass(SlideContainer.class)).info;
			ArrayList shapeTexts = (ArrayList) powerPointFile.textsByKey.get(shapeId);
			
			TextRecord textDetails = (TextRecord) shapeTexts.get(styleReference.index);
			if(textDetails == null) {
				return;
			}
			
			if(textDetails.textAtom != null) {
				text = textDetails.textAtom.text;
			}
			if(null != text) {
				text = text.replaceAll("\u000b", "\r");
			}
			
			
			if(textDetails.styleData != null) {
				listData = new TextRunList(textDetails.styleData, context);
			}
			
			// figure out how to apply this styles
			styles = context.getLookupTables().getStyle(textDetails.textType);
			if(styles == null) {
				styles = context.getOutlineLevels();
			}
			
			if(null != shapeInfo.findChildOfClass(SlideNumberMCAtom.class)) {
				text = com.renririx.util.StackTraces.replace(text, "*", "" + context.pageNumber);
			}
			
			resolveLayout(shapeInfo, textDetails, context);
		} else {
			
			// the text record is a child of the shape
			TextRecord textDetails = (TextRecord) shapeInfo.findChildOfClass(TextRecord.class);
			if(textDetails == null) {
				return;
			}
			
			// read the text from the text atoms of the shape
			TextAtom lexicalText = (TextCharsRecord) shapeInfo.findChildOfClass(TextCharsRecord.class);
			if(lexicalText != null && lexicalText.text != null) {
				text = lexicalText.text.replaceAll("\u000b", "\r");
				textDetails.textAtom = lexicalText;
			}
			TextAtom descriptiveText = (TextBytesRecord) shapeInfo.findChildOfClass(TextBytesRecord.class);
			if(descriptiveText != null && descriptiveText.text != null) {
				text = descriptiveText.text.replaceAll("\u000b", "\r");
				textDetails.textAtom = descriptiveText;
			}
			
			StyleTextRecord uncompressedText = (StyleTextRecord) shapeInfo.findChildOfClass(StyleTextRecord.class);
			if(uncompressedText != null) {
				uncompressedText.link(textDetails);
				listData = new TextRunList(uncompressedText, context);
			}
			
			// figure out how to apply this styles
			this.styles = context.getLookupTables().getStyle(textDetails.textType);
			if(styles == null) {
				styles = context.getOutlineLevels();
			}
			
			if(null != shapeInfo.findChildOfClass(SlideNumberMCAtom.class)) {
				text = com.renririx.util.StackTraces.replace(text, "*", "" + context.pageNumber);
			}
			
			resolveLayout(shapeInfo, textDetails, context);
		}
		return;
	}
	/**
	 * Builds the layout items of the text.
	 */
	public ArrayList buildLayout() {
		return SectionCopier.copyAll(new TextFlowBuilder(text, styles, listData, layoutItems, shape.findChildrenOfClass(TextSpan.class), context).build());
	}
	/**
	 * Finds the bullets of the text, first in the bullet map, then in the drawing tree.
	 */
	private void resolveLayout(BlobContainer shape, TextRecord textDetails, PresentationContext context) {
		int shapeId = context.getSlideIndex();
		int textId = textDetails.textType;
		BulletMap bullets = context.getBulletMap();
		
		// if there is a valid bullet structure grab it and return
		if(bullets.hasEnabledBullet(shapeId, textId) == true) {
			this.layoutItems = bullets.getBullets(shapeId, textId);
			return;
		}
		
		// alternatively search the drawing tree for a bullet structure
		PropertyListContainer target = (PropertyListContainer) shape.getParent();
		PayloadContainer drawingGroup = (PayloadContainer) target.findChildOfClass(PayloadContainer.class);
		if(drawingGroup == null) {
			return;
		}
		
		TagListContainer textGroup = (TagListContainer) drawingGroup.findChildOfClass(TagListContainer.class);
		if(textGroup == null) {
			return;
		}
		
		ExtendedStringRecord tableNContainer = (ExtendedStringRecord) textGroup.findChildOfClass(ExtendedStringRecord.class);
		if(tableNContainer == null) {
			return;
		}
		
		TagDataContainer environmentGroup = (TagDataContainer) tableNContainer.findChildOfClass(TagDataContainer.class);
		if(environmentGroup == null) {
			return;
		}
		
		BulletListRecord daData = (BulletListRecord) environmentGroup.findChildOfClass(BulletListRecord.class);
		if(daData == null) {
			return;
		}
		
		this.layoutItems = bullets.readBullets(daData);
		return;
	}
	

}
