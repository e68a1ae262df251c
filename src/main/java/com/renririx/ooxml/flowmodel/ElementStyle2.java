/*
 * Holds a set of optional style attributes in which -1 means unset (null for the strings and
 * colors, 0 for level), and combines two such sets. The setters store raw values with no range
 * checks, and the is* accessors treat only the value 1 as on. isEmpty reports whether every
 * attribute except order is still unset. mergeFrom copies each attribute that is set on the other
 * style and replaces values already set here only when useOverwrite is true. mergeToggled follows
 * the same rules but turns a flag to 0 when both sides hold 1, and in both merges any non-zero
 * level on the other style replaces this one regardless of useOverwrite.
 */
package com.renririx.ooxml.flowmodel;

import java.awt.Color;

/**
 * ElementStyle
 * Represents a style within the flow model. Values that are not set
 * are -1 (level 0, strings and colors null).
 */
public class ElementStyle2 {
	

	// name of the style
	protected String name = null;
	
	/**
	 * Text attributes in which null means unset; isEmpty and both merges test them against null,
	 * so an empty string counts as set.
	 */
	protected String label = null;

	protected String hint = null;
	
	protected String tooltip = null;
	
	/**
	 * A value other than -1 counts as set, so zero and negative values other than -1 are copied by
	 * a merge like any real value.
	 */
	protected int sizeMode = -1;
	
	protected int rowSpan = -1;

	// border color
	protected Color borderColor = null;
	
	// fill color
	protected Color fillColor = null;

	// flags: 1 is set
	protected int bold = -1;
	protected int italic = -1;
	protected int underline = -1;
	protected int strike = -1;
	/**
	 * Although listed with the flags, align and indent are also toggled by mergeToggled when both
	 * sides are 1.
	 */
	protected int align = -1;
	protected int indent = -1;
	
	/**
	 * Spacing and padding are merged with the plain rule in both merge methods and are never
	 * toggled.
	 */
	protected int spacing = -1;
	protected int padding = -1;
	
	protected int visible = -1;
	
	protected int opacity = -1;
	
	/**
	 * Unset is 0 here, not -1, so a merge can never copy a level of 0 over a non-zero one.
	 */
	protected int level = 0;
	
	/**
	 * isEmpty does not check order, so a style that has only an order still reports empty.
	 */
	protected int order = -1;


	/**
	 * getSizeMode
	 * @return int
	 */
	public int getSizeMode() {
		return this.sizeMode;
	}

	/**
	 * getBorderColor
	 * @return Color
	 */
	public Color getBorderColor() {
		return this.borderColor;
	}


	/**
	 * getFillColor
	 * @return Color
	 */
	public Color getFillColor() {
		return this.fillColor;
	}


	/**
	 * isBold
	 * Indicates if style contains bold
	 * @return boolean
	 */
	public boolean isBold() {
		// Only exactly 1 gives true: unset (-1), 0 and 2 all give false, so for example a bold of
		// 2 reads as not bold here while getBold still returns 2.
		if(this.bold == 1) {
			return true;
		}
		
		return false;
	}


	/**
	 * isItalic
	 * Indicates if style uses italics
	 * @return boolean
	 */
	public boolean isItalic() {
		if(this.italic == 1) {
			return true;
		}
		
		return false;
	}

	/** The bold value: -1 unset, 0 off, 1 on, 2 the opposite of the inherited value. */
	public int getBold() {
		return this.bold;
	}

	/**
	 * getItalic
	 * @return int
	 */
	public int getItalic() {
		return this.italic;
	}
	

	/**
	 * getUnderline
	 * @return int
	 */
	public int getUnderline() {
		return this.underline;
	}
	

	/**
	 * isStrike
	 * @return boolean
	 */
	public boolean isStrike() {
		
		if(this.strike == 1) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * getAlign
	 * @return int
	 */
	public int getAlign() {
		return this.align;
	}
	
	/**
	 * isVisible
	 * @return boolean
	 */
	public boolean isVisible() {
		
		// An unset visible (-1) gives false, so a style that never had visibility set reads as not
		// visible.
		if(this.visible == 1) {
			return true;
		}
		
		return false;
	}


	/**
	 * getLevel
	 * @return int
	 */
	public int getLevel() {
		return this.level;
	}

	/**
	 * getHint
	 * @return String
	 */
	public String getHint() {
		return this.hint;
	}


	/**
	 * getLabel
	 * @return String
	 */
	public String getLabel() {
		return this.label;
	}


	/**
	 * getTooltip
	 * @return String
	 */
	public String getTooltip() {
		return this.tooltip;
	}


	/**
	 * getName
	 * @return String
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * getOrder
	 * 
	 * @return int
	 */
	public int getOrder() {
		return this.order;
	}

	

	/**
	 * setBold
	 * @param bold
	 */
	public void setBold(int bold) {
		this.bold = bold;
	}


	/**
	 * setItalic
	 * 
	 * @param italic
	 */
	public void setItalic(int italic) {
		this.italic = italic;
	}


	/**
	 * setUnderline
	 * @param underline
	 */
	public void setUnderline(int underline) {
		this.underline = underline;
	}


	/**
	 * setStrike
	 * @param strike
	 */
	public void setStrike(int strike) {
		this.strike = strike;
	}


	/**
	 * setAlign
	 * @param align
	 */
	public void setAlign(int align) {
		this.align = align;
	}


	/**
	 * setIndent
	 * @param indent
	 */
	public void setIndent(int indent) {
		this.indent = indent;
	}


	/**
	 * setSizeMode
	 * @param sizeMode
	 */
	public void setSizeMode(int sizeMode) {
		this.sizeMode = sizeMode;
	}


	/**
	 * setVisible
	 * @param visible
	 */
	public void setVisible(int visible) {
		this.visible = visible;
	}


	/**
	 * setLevel
	 * @param level
	 */
	public void setLevel(int level) {
		this.level = level;
	}


	/**
	 * setRowSpan
	 * @param rowSpan
	 */
	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}


	/**
	 * setOrder
	 * 
	 * @param order
	 */
	public void setOrder(int order) {
		this.order = order;
	}


	/**
	 * setLabel
	 * @param val
	 */
	public void setLabel(String val) {
		this.label = val;
	}
	

	/**
	 * setHint
	 * @param val
	 */
	public void setHint(String val) {
		this.hint = val;
	}


	/**
	 * setTooltip
	 * @param val
	 */
	public void setTooltip(String val) {
		this.tooltip = val;
	}


	/**
	 * setName
	 * @param val
	 */
	public void setName(String val) {
		this.name = val;
	}


	/**
	 * setBorderColor
	 * @param val
	 */
	public void setBorderColor(Color val) {
		this.borderColor = val;
	}


	/**
	 * setFillColor
	 * @param val
	 */
	public void setFillColor(Color val) {
		this.fillColor = val;
	}


	/**
	 * isEmpty
	 * 
	 * Indicates whether no value other than the order is set
	 * 
	 * @return boolean
	 */
	public boolean isEmpty() {
		// Returns false at the first attribute found set, checking them in declaration order;
		// level is compared against 0 because that is its unset value.
		if(this.name != null) {
			return false;
		}
		
		if(this.label != null) {
			return false;
		}
		
		if(this.hint != null) {
			return false;
		}
		
		if(this.tooltip != null) {
			return false;
		}
		
		if(this.sizeMode != -1) {
			return false;
		}
		
		if(this.rowSpan != -1) {
			return false;
		}
		
		if(this.borderColor != null) {
			return false;
		}

		if(this.fillColor != null) {
			return false;
		}

		if(this.bold != -1) {
			return false;
		}

		if(this.italic != -1) {
			return false;
		}
		
		if(this.underline != -1) {
			return false;
		}
		

		if(this.strike != -1) {
			return false;
		}
		
		if(this.align != -1) {
			return false;
		}
		

		if(this.indent != -1) {
			return false;
		}

		if(this.spacing != -1) {
			return false;
		}
		
		if(this.padding != -1) {
			return false;
		}
		
		if(this.visible != -1) {
			return false;
		}
		
		if(this.opacity != -1) {
			return false;
		}
		
		if(this.level != 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * merge
	 * 
	 * Copies the set values of another style into this one.
	 * 
	 * @param object ElementStyle2
	 * @param useOverwrite boolean - if values already set here are replaced
	 */
	public void mergeFrom(ElementStyle2 object, boolean useOverwrite) {
		
		// A null style leaves this one unchanged.
		if(object == null) {
			return;
		}
		
		if(object.name != null) {
			// Each attribute follows the same rule, shown here for name: with this "A" and other
			// "B", useOverwrite true gives "B" and false keeps "A"; if this is null, the result is
			// "B" either way. An unset value on the other side never clears a value set here.
			if((useOverwrite == true) || (this.name == null)) {
				this.name = object.name;
			}
		}
		

		if(object.label != null) {
			if((useOverwrite == true) || (this.label == null)) {
				this.label = object.label;
			}
		}
		

		if(object.hint != null) {
			if((useOverwrite == true) || (this.hint == null)) {
				this.hint = object.hint;
			}
		}
		

		if(object.tooltip != null) {
			if((useOverwrite == true) || (this.tooltip == null)) {
				this.tooltip = object.tooltip;
			}
		}
		

		if(object.sizeMode != -1) {
			if((useOverwrite == true) || (this.sizeMode == -1)) {
				this.sizeMode = object.sizeMode;
			}
		}
		

		if(object.rowSpan != -1) {
			if((useOverwrite == true) || (this.rowSpan == -1)) {
				this.rowSpan = object.rowSpan;
			}
		}
		

		if(object.borderColor != null) {
			if((useOverwrite == true) || (this.borderColor == null)) {
				this.borderColor = object.borderColor;
			}
		}
		

		if(object.fillColor != null) {
			if((useOverwrite == true) || (this.fillColor == null)) {
				this.fillColor = object.fillColor;
			}
		}
		
		
		// bold
		if(object.bold != -1) {
			if((useOverwrite == true) || (this.bold == -1)) {
				this.bold = object.bold;
			}
		}
		

		if(object.italic != -1) {
			if((useOverwrite == true) || (this.italic == -1)) {
				this.italic = object.italic;
			}
		}
		

		if(object.underline != -1) {
			if((useOverwrite == true) || (this.underline == -1)) {
				this.underline = object.underline;
			}
		}
		

		if(object.strike != -1) {
			if((useOverwrite == true) || (this.strike == -1)) {
				this.strike = object.strike;
			}
		}
		

		if(object.align != -1) {
			if((useOverwrite == true) || (this.align == -1)) {
				this.align = object.align;
			}
		}
		

		if(object.indent != -1) {
			if((useOverwrite == true) || (this.indent == -1)) {
				this.indent = object.indent;
			}
		}
		
		
		if(object.spacing != -1) {
			if((useOverwrite == true) || (this.spacing == -1)) {
				this.spacing = object.spacing;
			}
		}
		
		
		
		if(object.padding != -1) {
			if((useOverwrite == true) || (this.padding == -1)) {
				this.padding = object.padding;
			}
		}
		
		if(object.visible != -1) {
			if((useOverwrite == true) || (this.visible == -1)) {
				this.visible = object.visible;
			}
		}
		
		if(object.opacity != -1) {
			if((useOverwrite == true) || (this.opacity == -1)) {
				this.opacity = object.opacity;
			}
		}
		
		
		// Level bypasses useOverwrite: an other level of 3 replaces this level of 5 even when
		// useOverwrite is false, while an other level of 0 changes nothing.
		if(object.getLevel() != 0) {
			this.setLevel(object.getLevel());
		}
				
		// Order is copied under the usual overwrite rule, even though isEmpty ignores it.
		if(object.order != -1) {
			if((useOverwrite == true) || (this.order == -1)) {
				this.order = object.order;
			}
		}
		
		
		
	}
	

	/**
	 * mergeToggled
	 * 
	 * Like mergeFrom, but a flag that is 1 on both sides is toggled off to 0
	 * 
	 * @param object ElementStyle2
	 * @param useOverwrite boolean - if values already set here are replaced
	 */
	public void mergeToggled(ElementStyle2 object, boolean useOverwrite) {
		
		// A null style leaves this one unchanged, as in mergeFrom.
		if(object == null) {
			return;
		}
		
		if(object.name != null) {
			if((useOverwrite == true) || (this.name == null)) {
				this.name = object.name;
			}
		}
		

		if(object.label != null) {
			if((useOverwrite == true) || (this.label == null)) {
				this.label = object.label;
			}
		}
		

		if(object.hint != null) {
			if((useOverwrite == true) || (this.hint == null)) {
				this.hint = object.hint;
			}
		}
		

		if(object.tooltip != null) {
			if((useOverwrite == true) || (this.tooltip == null)) {
				this.tooltip = object.tooltip;
			}
		}
		

		if(object.sizeMode != -1) {
			if((useOverwrite == true) || (this.sizeMode == -1)) {
				this.sizeMode = object.sizeMode;
			}
		}
		

		if(object.rowSpan != -1) {
			if((useOverwrite == true) || (this.rowSpan == -1)) {
				this.rowSpan = object.rowSpan;
			}
		}
		

		if(object.borderColor != null) {
			if((useOverwrite == true) || (this.borderColor == null)) {
				this.borderColor = object.borderColor;
			}
		}
		

		if(object.fillColor != null) {
			if((useOverwrite == true) || (this.fillColor == null)) {
				this.fillColor = object.fillColor;
			}
		}
		
		
		// bold
		if((object.bold == 1) && (this.bold == 1)) {
			this.bold = 0;
		}
		else if(object.bold != -1) {
			if((useOverwrite == true) || (this.bold == -1)) {
				this.bold = object.bold;
			}
		}
		

		if((object.italic == 1) && (this.italic == 1)) {
			this.italic = 0;
		}
		else if(object.italic != -1) {
			if((useOverwrite == true) || (this.italic == -1)) {
				this.italic = object.italic;
			}
		}
		

		if((object.underline == 1) && (this.underline == 1)) {
			this.underline = 0;
		}
		else if(object.underline != -1) {
			if((useOverwrite == true) || (this.underline == -1)) {
				this.underline = object.underline;
			}
		}
		

		if((object.strike == 1) && (this.strike == 1)) {
			this.strike = 0;
		}
		else if(object.strike != -1) {
			if((useOverwrite == true) || (this.strike == -1)) {
				this.strike = object.strike;
			}
		}
		

		// Align and indent use the same rule: only a pair of 1s becomes 0, and any other pair of
		// values follows the plain merge rule.
		if((object.align == 1) && (this.align == 1)) {
			this.align = 0;
		}
		else if(object.align != -1) {
			if((useOverwrite == true) || (this.align == -1)) {
				this.align = object.align;
			}
		}
		

		if((object.indent == 1) && (this.indent == 1)) {
			this.indent = 0;
		}
		else if(object.indent != -1) {
			if((useOverwrite == true) || (this.indent == -1)) {
				this.indent = object.indent;
			}
		}
		
		
		// Spacing and padding are not toggled, and are merged with the plain rule as in mergeFrom.
		if(object.spacing != -1) {
			if((useOverwrite == true) || (this.spacing == -1)) {
				this.spacing = object.spacing;
			}
		}
		
		
		
		if(object.padding != -1) {
			if((useOverwrite == true) || (this.padding == -1)) {
				this.padding = object.padding;
			}
		}
		
		// Visible is toggled like the font flags, so 1 on both sides leaves this style reading as
		// not visible.
		if((object.visible == 1) && (this.visible == 1)) {
			this.visible = 0;
		}
		else if(object.visible != -1) {
			if((useOverwrite == true) || (this.visible == -1)) {
				this.visible = object.visible;
			}
		}
		
		// Opacity is merged with the plain rule, with no toggle.
		if(object.opacity != -1) {
			if((useOverwrite == true) || (this.opacity == -1)) {
				this.opacity = object.opacity;
			}
		}
		
		
		// Level again ignores useOverwrite and is replaced by any non-zero level on the other
		// style.
		if(object.getLevel() != 0) {
			this.setLevel(object.getLevel());
		}
				
		// Order is merged last, under the usual overwrite rule.
		if(object.order != -1) {
			if((useOverwrite == true) || (this.order == -1)) {
				this.order = object.order;
			}
		}
		
		
		
	}


	
}
