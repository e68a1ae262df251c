package com.renririx.ooxml.pml;

import com.renririx.ooxml.common.PartContext;
import com.renririx.ooxml.dml.StyleManager;
import com.renririx.ooxml.dml.TableStyles;
import com.renririx.ooxml.dml.ThemeFontScheme;
import com.renririx.opc.OpcPackage;

/**
 * This class contains information common to all the parts in
 * a presentation.
 */
public class PresentationContext extends PartContext {
	protected ThemeFontScheme presentation;
	protected TableStyles theme;
	protected SlideLayoutManager layoutManager;
	protected SlideMasterManager masterManager;
	/**
	 * Stays null until setTextStyles is called. SlidePart.getStyle returns it for a part with no
	 * parent.
	 */
	private StyleManager textStyles;
	
	/**
	 * Slide size in points. Presentation sets it only when sldSz is present, so it stays 0
	 * otherwise. Background shapes take their size from these values.
	 */
	protected int width;
	protected int height;

	/**
	 * Stores the package together with the shared managers and styles.
	 * 
	 * @param opcPackage OPC Package
	 * @param presentation Theme font scheme
	 * @param masterManager Master manager
	 * @param layoutManager Layout manager
	 * @param theme Table styles
	 */
	public PresentationContext(OpcPackage opcPackage, ThemeFontScheme presentation,
			SlideMasterManager masterManager, SlideLayoutManager layoutManager, TableStyles theme) {
		// opcPackage is inherited from PartContext. Presentation builds no relations and parses
		// nothing when it is null.
		this.opcPackage = opcPackage;
		this.presentation = presentation;
		this.masterManager = masterManager;
		this.layoutManager = layoutManager;
		this.theme = theme;
	}

	/**
	 * Returns slide layout manager
	 * 
	 * @return Slide Layout Manager
	 */
	public SlideLayoutManager getLayoutManager() {
		return layoutManager;
	}

	/**
	 * Returns Slide master manager
	 * 
	 * @return Slide Master Manager
	 */
	public SlideMasterManager getMasterManager() {
		return masterManager;
	}

	/**
	 * Returns Themes font scheme
	 * 
	 * @return ThemeFontScheme
	 */
	public ThemeFontScheme getPresentation() {
		return presentation;
	}

	/**
	 * Returns the default text styles of the presentation.
	 * 
	 * @return StyleManager
	 */
	public StyleManager getTextStyles() {
		return textStyles;
	}

	/**
	 * Sets the default text styles of the presentation.
	 * 
	 * @param textStyles StyleManager containing text styles
	 */
	public void setTextStyles(StyleManager textStyles) {
		this.textStyles = textStyles;
	}
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}
	
	public TableStyles getTheme(){
		return theme;
	}
}
