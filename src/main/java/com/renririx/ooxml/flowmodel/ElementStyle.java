/*
 * Holds paragraph-level formatting that cascades: most properties start at -1 or null to mean
 * unset, and mergeFrom layers one style onto another, either overwriting or only filling gaps.
 * clone copies a style so that merging into the copy leaves the source alone, and scaleBy shrinks
 * or grows the spacing values by a fraction. Boolean-like settings are kept as ints where 1 means
 * on, so the is-getters read anything else, including unset, as off. A style can also collect
 * paragraphs into a lazily created ItemList and carry frame, border, tab stop and section data.
 */
package com.renririx.ooxml.flowmodel;

import java.util.ArrayList;

/**Cascading properties */
public class ElementStyle implements Cloneable{
	/**
	 * The -1 and null defaults are the unset markers mergeFrom tests for; giving a property the
	 * value -1 on purpose makes it look unset and lets a later merge replace it.
	 */
	protected int fillId = -1;
	protected String shadingColor = null;
    protected int justification = -1;
	protected int leftIndent= -1;
	protected int rightIndent= -1;
	protected int firstLineIndent= -1;
	protected int alignment= -1;
	protected float lineSpacing = -1;
	protected float spaceAfter =-1;
	protected int lineSpacingRule =-1;
	protected float lineSpacingPoints=-1;
	protected float lineSpacingFactor=-1;
	/**
	 * mergeFrom handles entries by class: TextStyle entries are matched by fontId 0 to 3 and
	 * SizedValue entries by size, while objects of other classes are carried over only when
	 * overWrite is true.
	 */
	protected ArrayList tabStops = null;
	protected ArrayList columnWidths = null;
	protected int rightToLeft=-1;
	protected int widowControl=-1;
	protected int keepLines=-1;
	protected int keepNext=-1;
	protected int pageBreakBefore=-1;
	/**
	 * listFlag has a setter only and mergeFrom does not carry it over.
	 */
	protected int listFlag=-1;
	/**
	 * format, sectionProperties and section are not touched by mergeFrom.
	 */
	protected FlowBox sectionProperties = null;
	protected int levelNumber = -1;
	protected String numberingId=null;
	protected ElementStyle2 format;
	protected int contextualSpacing = -1;
	/**
	 * Unlike the int flags, hidden has no unset state, so mergeFrom can switch it on but never
	 * back off.
	 */
	protected boolean hidden = false;
	protected int orderId = -1;
	protected FrameProperties frame = null;
	/**
	 * Stays null until addParagraph adds the first paragraph.
	 */
	protected ItemList section = null;
	protected String label;
	/**
	 * Each new style gets its own empty BorderSet, and mergeFrom reads the side fields of both
	 * sets directly, so it relies on neither being null.
	 */
	protected BorderSet borders = new BorderSet();
	/**
	 * wrapped, opacity and dropCapMargin are left alone by mergeFrom; opacity starts at 0, not at
	 * a -1 marker.
	 */
	protected boolean wrapped;
	protected float opacity;
	protected int dropCapMargin = -1;
   public int getJustification(){
	   return justification;
   }
   public int getLeftIndent(){
	   return leftIndent;
   }
   public int getRightIndent(){
	   return rightIndent;
   }
   public int getFirstLineIndent(){
	   return firstLineIndent;
   }
   public float getLineSpacing(){
	   return lineSpacing;
   }
   public float getSpaceAfter(){
	   return spaceAfter;
   }
   public int getLineSpacingRule(){
	   return lineSpacingRule;
   }
   public float getLineSpacingPoints(){
	   return lineSpacingPoints;
   }
   public ArrayList getTabStops(){
	   return tabStops;
   }
   public ArrayList getColumnWidths(){
	   return columnWidths;
   }
   /**
    * Only the value 1 reads as true; 0 and the unset -1 both give false, so this cannot tell an
    * explicit off from a missing setting. isRightToLeft and isKeepLines follow the same rule.
    */
   public  boolean isPageBreakBefore(){
	   if(pageBreakBefore==1){
		   return true;
	   }
	   return false;
   }
   public boolean  isRightToLeft(){
	   if(rightToLeft==1){
		   return true;
	   }
	   return false;
   }
   /**
    * Returns the raw int, so callers see -1 when the value is unset, unlike the boolean getters.
    */
   public int getWidowControl(){
	   return widowControl; 
   }
   public void setWidowControl(int value){
	   widowControl = value;
   }
   public boolean isKeepLines(){
	   if(keepLines==1){
		   return true;
	   }
	   return false;
   }
   public String getShadingColor(){
	   return shadingColor;
   }
   public float getLineSpacingFactor(){
	   return lineSpacingFactor;
   }
   public FlowBox getSectionProperties(){
	   return sectionProperties;
   }
   public void setSectionProperties(FlowBox sectionProperties) {
	   this.sectionProperties = sectionProperties;
   }
public String getNumberingId() {
	return numberingId;
}
public void setFirstLineIndent(int fistLineIndent){
	this.firstLineIndent = fistLineIndent;
}
public int getAlignment() {
	return alignment;
}
public ElementStyle2 getFormat(){
	return format;
}
public int getContextualSpacing(){
	return contextualSpacing;
}

public void setLeftIndent(int leftIndent) {
	this.leftIndent = leftIndent;
}

public void setShadingColor(String value) {
	shadingColor = value;
}
public void setJustification(int value) {
	justification = value;
}
public void setRightIndent(int value) {
	rightIndent =  value;
}
public void setAlignment(int value) {
	alignment =  value;
}
public void setLineSpacing(float value) {
	lineSpacing =  value;
}

public void setSpaceAfter(float value) {
	spaceAfter =  value;
}
public void setLineSpacingRule(int value) {
	lineSpacingRule =  value;
}
public void setLineSpacingPoints(float value) {
	lineSpacingPoints =  value;
}
public void setLineSpacingFactor(float value) {
	lineSpacingFactor =  value;
}
public void setTabStops(ArrayList value) {
	tabStops =  value;
}
public void setColumnWidths(ArrayList value) {
	columnWidths =  value;
}
public void setPageBreakBefore(int value) {
	pageBreakBefore =  value;
}
public void setRightToLeft(int value) {
	rightToLeft =  value;
}
public void setKeepLines(int value) {
	keepLines =  value;
}
public void setKeepNext(int value) {
	keepNext =  value;
}
public void setListFlag(int value) {
	listFlag =  value;
}
public int getLevelNumber() {
	return levelNumber;
}
public void setLevelNumber(int value) {
	levelNumber =  value;
}
public void setNumberingId(String value) {
	numberingId =  value;
}
public void setFormat(ElementStyle2 value) {
	format =  value;
}
public void setContextualSpacing(int value) {
	contextualSpacing =  value;
}
public boolean isHidden() {
	return hidden;
}
public void setHidden(boolean value) {
	hidden =  value;
}
public int getFillId() {
	return fillId;
}
public void setFillId(int value) {
	fillId =  value;
}
public int getOrderId() {
	return orderId;
}
public void setOrderId(int value) {
	orderId =  value;
}
public void setFrame(FrameProperties value){
	frame = value;
}
public FrameProperties getFrame(){
	return frame;
}
public ItemList getSection(){
	return section;
}
/**
 * A null paragraph is ignored; the first real one creates the list, and later ones are appended in
 * call order.
 */
public void addParagraph(Paragraph paragraph){
	if(paragraph==null){
		return;
	}
	if(section==null){
		section = new ItemList();
	}
	section.addEntry(paragraph);
}
/**
 * This is a shallow copy, except that tabStops and columnWidths get new lists holding the same
 * elements, and borders and frame copies of their own, so a mergeFrom into the copy leaves the
 * original as it was. format, section and sectionProperties stay shared with the original. Since the
 * class is Cloneable, the catch does not run and null is not returned.
 */
@Override
public Object clone(){
	ElementStyle style = null;
	try {
		 style = (ElementStyle)super.clone();
		if(style.tabStops!=null){
		 style.tabStops = (ArrayList)tabStops.clone();
		}
		if(style.columnWidths!=null){
		 style.columnWidths = (ArrayList)columnWidths.clone();
		}
		if(style.borders!=null){
		 style.borders = (BorderSet)borders.clone();
		}
		if(style.frame!=null){
		 style.frame = (FrameProperties)frame.clone();
		}
	} catch (CloneNotSupportedException ex) {
		
	}

    return style;
}
/**
 * Each scalar is copied from style only when style has it set, and then only if overWrite is true
 * or this style still lacks it. Example: host leftIndent -1 and guest 720 gives 720 either way;
 * host 360 keeps 360 unless overWrite is true. A null style changes nothing.
 */
public void mergeFrom(ElementStyle style, boolean overWrite) { 
	if(style==null){
		return;
	}
	if ((style.justification != -1 )){
	if(overWrite==true || (justification==-1)){
    justification =  style.justification;
	}
	}
	if ((style.shadingColor != null )){
		if(overWrite==true || (shadingColor==null)){
		shadingColor =  style.shadingColor;
		}
	}
	if ((style.levelNumber != -1 )){
		if(overWrite==true || (levelNumber==-1)){
		levelNumber =  style.levelNumber;
		}
	}
	if ((style.contextualSpacing != -1 )){
		if(overWrite==true || (contextualSpacing==-1)){
		contextualSpacing =  style.contextualSpacing;
		}
	}
	if ((style.alignment != -1 )){
		if(overWrite==true || (alignment==-1)){
		alignment =  style.alignment;
		}
	}
	if ((style.firstLineIndent != -1 )){
		if(overWrite==true || (firstLineIndent==-1)){
		firstLineIndent =  style.firstLineIndent;
		}
	}
	if ((style.leftIndent != -1 )){
		if(overWrite==true || (leftIndent==-1)){
		leftIndent =  style.leftIndent;
		}
	}
	if ((style.rightIndent != -1 )){
		if(overWrite==true || (rightIndent==-1)){
		rightIndent =  style.rightIndent;
		}
	}
	if ((style.keepLines != -1 )){
		if(overWrite==true || (keepLines==-1)){
		keepLines =  style.keepLines;
		}
	}
	if ((style.keepNext != -1 )){
		if(overWrite==true || (keepNext==-1)){
		keepNext =  style.keepNext;
		}
	}
	if ((style.lineSpacingRule != -1 )){
		if(overWrite==true || (lineSpacingRule==-1)){
		lineSpacingRule =  style.lineSpacingRule;
		}
	}
	if ((style.pageBreakBefore != -1 )){
		if(overWrite==true || (pageBreakBefore==-1)){
		pageBreakBefore =  style.pageBreakBefore;
		}
	}
	if ((style.numberingId != null )){
		if(overWrite==true || (numberingId==null)){
		numberingId =  style.numberingId;
		}
	}
	if ((style.spaceAfter != -1 )){
		if(overWrite==true || (spaceAfter==-1)){
		spaceAfter =  style.spaceAfter;
		}
	}
	if ((style.lineSpacing != -1 )){
		if(overWrite==true || (lineSpacing==-1)){
		lineSpacing =  style.lineSpacing;
		}
	}
	if ((style.lineSpacingPoints != -1 )){
		if(overWrite==true || (lineSpacingPoints==-1)){
		lineSpacingPoints =  style.lineSpacingPoints;
		}
	}
	if ((style.lineSpacingFactor != -1 )){
		if(overWrite==true || (lineSpacingFactor==-1)){
		lineSpacingFactor =  style.lineSpacingFactor;
		}
	}
	if ((style.widowControl != -1 )){
		if(overWrite==true || (widowControl==-1)){
		widowControl =  style.widowControl;
		}
	}
	// The list itself is shared, not copied, so the host ends up holding the guest's list object
	// and changes made through either style show in both.
	if ((style.columnWidths != null )){
		if(overWrite==true || (columnWidths==null)){
		columnWidths =  style.columnWidths;
		}
	}
	if ((style.rightToLeft != -1 )){
		if(overWrite==true || (rightToLeft==-1)){
		rightToLeft =  style.rightToLeft;
		}
	}
	if ((style.orderId != -1 )){
		if(overWrite==true || (orderId==-1)){
		orderId =  style.orderId;
		}
	}
	// Only a true value is carried over, and whenever the guest is hidden the host becomes hidden,
	// whether or not overWrite is set: host false and guest true gives true, while a guest false
	// never clears the host.
	if ((style.hidden==true)){
		if(overWrite==true || (hidden==false)){
		hidden =  style.hidden;
		}
	}
	if ((style.fillId != -1 )){
		if(overWrite==true || (fillId==-1)){
		fillId =  style.fillId;
		}
	}
	// overwrite=true, box needs to be union or complete overwrite
	if(style.tabStops!=null){
		// A missing host list is created so guest entries can be added even when the host had no
		// tab stops.
		if(tabStops==null){
		   tabStops = new ArrayList();	
		}
		// The host keeps its own list object, but its contents are replaced by the guest's
		// entries, which are the same objects, not copies.
		if(overWrite==true){
		   tabStops.clear();	
		   tabStops.addAll(style.tabStops);
		} else{
			// Border entries (TextStyle) are matched by fontId, and only ids 0 to 3 are considered.
			// A guest entry is added only when the host has none with that id; entries with other
			// ids are never copied. When several share an id, the last one found is used.
			for(int i=0; i<4;i++){
		        TextStyle styleHost = null;
		        TextStyle styleGuest = null;
		        for(int j=0; j<tabStops.size();j++){
		        	if(tabStops.get(j) instanceof TextStyle && ((TextStyle)tabStops.get(j)).getFontId()==i){
		        	  styleHost=	(TextStyle)tabStops.get(j);
		        	}
		        }
		        for(int k=0; k<style.tabStops.size();k++){
		        	if(style.tabStops.get(k) instanceof TextStyle && ((TextStyle)style.tabStops.get(k)).getFontId()==i){
		        		styleGuest=	(TextStyle)style.tabStops.get(k);
		        	}
		        }
		        //if there is a style for a particular tab, and overwrite = false
		        //and host doesn't already have a tab position with that number, then add
		        //to the host tab position
		        if(styleHost==null && styleGuest!=null){
		          tabStops.add(styleGuest);
		        }
			}
			// tab stops (SizedValue) are matched by position: a guest stop is added where the host
			// has none
			for(int k=0; k<style.tabStops.size();k++){
				if(!(style.tabStops.get(k) instanceof SizedValue))
					continue;
				boolean found = false;
				for(int j=0; j<tabStops.size();j++){
					if(tabStops.get(j) instanceof SizedValue && ((SizedValue)tabStops.get(j)).getSize()==((SizedValue)style.tabStops.get(k)).getSize())
						found = true;
				}
				// Example: host stops at 720 and 1440 and guest stops at 1440 and 2160; only 2160
				// is appended, giving 720, 1440, 2160 in that order, since nothing re-sorts the
				// list. Guest entries of any other class are not copied on this path.
				if(!found)
					tabStops.add(style.tabStops.get(k));
			}
		}
	}
	   // Side styles are copied by reference, so host and guest then share the same TextStyle
	   // objects; between and the other BorderSet fields are not merged.
	   if ((style.borders.top != null )){
		   if(overWrite==true || (borders.top==null)){
		     borders.top =  style.borders.top;
		   }
	    }
	   if ((style.borders.bottom != null )){
		   if(overWrite==true || (borders.bottom==null)){
		     borders.bottom=  style.borders.bottom;
		   }
	    }
	   if ((style.borders.right != null )){
		   if(overWrite==true || (borders.right==null)){
		     borders.right =  style.borders.right;
		   }
	    }
	   
	   if ((style.borders.left != null )){
		   if(overWrite==true || (borders.left==null)){
		     borders.left=  style.borders.left;
		   }
	    }

	   // A frame created here starts with FrameProperties defaults, where wrapType is 1 and both
	   // relations are 2 rather than -1. With overWrite false a guest's wrapType or relations
	   // therefore never replace those defaults: a guest wrapType of 3 leaves the new frame at 1.
	   // Width, height and the other -1 fields are filled.
	   if(frame == null && style.frame != null){
		 frame = new FrameProperties();  
	   }
	   // x, y and anchorY are not carried over.
	   if(style.frame != null && frame != null){
		   if(style.frame.getWidth() != -1 )
			   if(overWrite==true || (frame.getWidth() == -1)){
				   frame.setWidth(style.frame.getWidth());
			   }
		   if(style.frame.getHeight() != -1 )
			   if(overWrite==true || (frame.getHeight() == -1)){
				   frame.setHeight(style.frame.getHeight());
			   }
		 if(style.frame.getWrapLeft()!=-1)
			 if(overWrite==true || (frame.getWrapLeft() == -1)){
				 frame.setWrapLeft(style.frame.getWrapLeft());
			   }
		 if(style.frame.getWrapTop()!=-1)
			 if(overWrite==true || (frame.getWrapTop() == -1)){
				 frame.setWrapTop(style.frame.getWrapTop());
			   }
		 if(style.frame.getVerticalAlign()!=-1)
			 if(overWrite==true || (frame.getVerticalAlign() == -1)){
				 frame.setVerticalAlign(style.frame.getVerticalAlign());
			   }
		 if(style.frame.getHorizontalAlign()!=-1)
			 if(overWrite==true || (frame.getHorizontalAlign() == -1)){
				 frame.setHorizontalAlign(style.frame.getHorizontalAlign());
			   }
		 if(style.frame.getHorizontalRelation()!=-1)
			 if(overWrite==true || (frame.getHorizontalRelation() == -1)){
				 frame.setHorizontalRelation(style.frame.getHorizontalRelation());
			   }
		 if(style.frame.getVerticalRelation()!=-1)
			 if(overWrite==true || (frame.getVerticalRelation() == -1)){
				 frame.setVerticalRelation(style.frame.getVerticalRelation());
			   }
		 if(style.frame.getWrapType()!=-1)
			 if(overWrite==true || (frame.getWrapType() == -1)){
				 frame.setWrapType(style.frame.getWrapType());
			   }
		 if(style.frame.getAnchorX()!=-1)
			 if(overWrite==true || (frame.getAnchorX() == -1)){
				 frame.setAnchorX(style.frame.getAnchorX());
			   }
	}
	
}
//inflate or deflate the style. value of -1 is not scaled(overriden's the main style)
//positive value means deflate, negative means inflate
public void scaleBy(float percentage){
	// Each value v becomes v - v * percentage. Example: percentage 0.25 turns spaceAfter 12 into
	// 9, and -0.5 turns it into 18. lineSpacingRule 1 scales lineSpacingPoints; any other value scales
	// lineSpacingFactor.
	if(this.getLineSpacingRule()==1){
	  float points = getLineSpacingPoints();
	  // An unset -1 is skipped so it stays unset rather than being scaled into a number that would
	  // look set.
	  if(points != -1){
	  setLineSpacingPoints(points-points*percentage);
	  }
	} else{
      float factor = getLineSpacingFactor();
      if(factor != -1){
      setLineSpacingFactor(factor-factor*percentage);
      }
	}
	  // spaceAfter and lineSpacing are scaled whatever the spacing rule is; a percentage of 1
	  // brings each to 0.
	  if(getSpaceAfter() != -1){
	  setSpaceAfter(getSpaceAfter()-getSpaceAfter()*percentage);
	  }
	  if(getLineSpacing() != -1){
	  setLineSpacing(getLineSpacing()-getLineSpacing()*percentage);
	  }
}
public void setLabel(String label) {
	this.label = label;
}
public String getLabel() {
	return label;
}
public BorderSet getBorders() {
	return borders;
}
public void setBorders(BorderSet borders) {
	this.borders = borders;
}
public boolean isWrapped() {
	return wrapped;
}
public void setWrapped(boolean wrapped) {
	this.wrapped = wrapped;
}
public float getOpacity() {
	return opacity;
}
public void setOpacity(float opacity) {
	this.opacity = opacity;
}
public void setDropCapMargin(int dropCapMargin) {
	this.dropCapMargin = dropCapMargin;
}
}
