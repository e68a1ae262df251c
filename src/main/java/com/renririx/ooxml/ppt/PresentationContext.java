/*
 * Carries the state shared while one ppt presentation is converted: the parsed document, master
 * styles, font table, outline levels, color scheme, placeholder style lookups, scale factors,
 * bullet map, slide index and page number. Callers fill each value through its setter before the
 * readers need it; TextShape, for example, reads the lookup tables, outline levels, bullet map,
 * slide index and page number. Logging and the stream go through the owner conversion context, and
 * both are skipped when no owner is set.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.PptDocument;

/**
 * PresentationContext holds the data shared while converting a ppt file:
 * the document, its master styles, font table, outline levels, color scheme,
 * style lookup tables, scale, bullet map, slide index and page number.
 */
public class PresentationContext extends com.renririx.ooxml.common.PartContext {
	
	protected PptDocument presentation;
	/**
	 * The owner conversion context, read by getStream and getOwner; both setOwner overloads share
	 * a name, so the argument type decides whether this field or masterStyles is set.
	 */
	protected com.renririx.ooxml.common.ConversionContext source;
	protected SlideCache masterStyles;
	protected FontTable fontTable;
	protected OutlineLevels outlineLevels;
	protected ColorScheme colorScheme;
	protected PlaceholderStyleMap lookupTables;
	protected float scaleX;
	protected float scaleY;
	protected BulletMap bulletMap;
	protected int slideIndex;
	/**
	 * There is no getter; TextShape reads this field directly and puts it in place of each "*" in
	 * slide-number text, so set it before building that slide's shapes.
	 */
	protected int pageNumber;
	
	public void setPageNumber(int i) {
		pageNumber = i;
	}
	
	/**
	 * Writes a message to the log stream, if there is one.
	 */
	public void logMessage(String message) {
		com.renririx.util.ImageCache stream = getStream();
		// Without an owner context there is no stream, and the message is dropped.
		if(stream == null) {
			return;
		} else {
			stream.log(1, message);
		}
	}
	
	@Override
	public com.renririx.util.ImageCache getStream() {
		if(this.source != null) {
			return this.source.getCache();
		} else {
			return null;
		}
	}
	
	public PptDocument getPresentation() {
		return presentation;
	}

	public void setPresentation(PptDocument presentation) {
		this.presentation = presentation;
	}

	public SlideCache getMasterStyles() {
		return masterStyles;
	}

	/**
	 * This overload stores the master styles; passing a ConversionContext instead selects the
	 * overload that sets the owner.
	 */
	public void setOwner(SlideCache masterStyles) {
		this.masterStyles = masterStyles;
	}

	@Override
	public com.renririx.ooxml.common.ConversionContext getOwner() {
		return source;
	}

	@Override
	public void setOwner(com.renririx.ooxml.common.ConversionContext source) {
		this.source = source;
	}

	public ColorScheme getColorScheme() {
		return colorScheme;
	}

	public void setColorScheme(ColorScheme colorScheme) {
		this.colorScheme = colorScheme;
	}

	/** The fill color of the color scheme, as #rrggbb. */
	public String getColorName() {
		// The color scheme must be set first, or the call on a null scheme throws
		// NullPointerException; scheme entry 4 is formatted as hex behind a "#".
		return "#" + com.renririx.ooxml.color.ColorUtil.toHex(colorScheme.getColor(4));
	}

	public FontTable getFontTable() {
		return fontTable;
	}

	public void setFontTable(FontTable fontTable) {
		this.fontTable = fontTable;
	}

	public OutlineLevels getOutlineLevels() {
		return outlineLevels;
	}

	public void setOutlineLevels(OutlineLevels outlineLevels) {
		this.outlineLevels = outlineLevels;
	}
	
	public PlaceholderStyleMap getLookupTables() {
		return lookupTables;
	}
	
	public void setLookupTables(PlaceholderStyleMap lookupTables) {
		this.lookupTables = lookupTables;
	}
	
	public float getScaleX() {
		return this.scaleX;
	}
	
	public void setScaleX(float scaleX) {
		this.scaleX = scaleX;
	}
	
	public float getScaleY() {
		return this.scaleY;
	}

	public void setScaleY(float scaleY) {
		this.scaleY = scaleY;	
	}

	public BulletMap getBulletMap() {
		return this.bulletMap;
	}
	
	public void setBulletMap(BulletMap bulletMap) {
		this.bulletMap = bulletMap;
	}
    
    public int getSlideIndex() {
        return slideIndex;
    }
    
    /**
     * TextShape uses this as the first id of its BulletMap lookup, paired with the text type.
     */
    public void setSlideIndex(int slideIndex) {
        this.slideIndex = slideIndex;
    }
}
