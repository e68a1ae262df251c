/*
 * Reads a w:tblPr element into fields inherited from FlowProperties, plus its own style name,
 * tblLook digits and cell margins. The constructor takes the tblStyle value as the style name, and
 * parseTableProperties passes each WordprocessingML child to parseProperty, which dispatches on
 * local name, turning keyword attributes into small integer codes and lengths in twentieths of a
 * point into points by dividing by 20. Unrecognised names and values leave fields unchanged, and a
 * later element overwrites what an earlier one set. TableRow fills undefined cell values from the
 * margin getters.
 */
package com.renririx.ooxml.wml;

import java.util.ArrayList;

import com.renririx.ooxml.flowmodel.FlowProperties;
import com.renririx.ooxml.flowmodel.PropertyList;
import com.renririx.xml.XmlElement;

public class TableProperties extends FlowProperties {
	/**
	 * Null unless the parsing constructor finds a tblStyle child.
	 */
	private String styleName;
	/**
	 * Starts as four zero chars, so before a tblLook is read the first and last row and column
	 * predicates return false and both banding predicates return true.
	 */
	private char[] lookFlags = new char[4];
	/**
	 * Defaults in points when no tblCellMar side is read: 0 above and below, 5 left and right.
	 */
	protected float cellMarginTop = 0, cellMarginBottom = 0, cellMarginLeft = 5, cellMarginRight = 5;

	/**
	 * The setters write the same fields tblCellMar fills, so whichever runs last wins.
	 */
	public void setCellMarginTop(float top) {
		cellMarginTop = top;
	}

	public void setCellMarginBottom(float bottom) {
		cellMarginBottom = bottom;
	}

	public void setCellMarginLeft(float left) {
		cellMarginLeft = left;
	}

	public void setCellMarginRight(float right) {
		cellMarginRight = right;
	}

	/** The number of columns a binary table defines; 0 when none was read. */
	private int columnCount = 0;

	public int getColumnCount() {
		return columnCount;
	}

	/**
	 * Parsing never touches columnCount; only this setter changes it.
	 */
	public void setColumnCount(int count) {
		columnCount = count;
	}

	public TableProperties() {

	}

	/**
	 * tableProperties must be non-null, since getChild is called on it before anything else.
	 */
	public TableProperties(XmlElement tableProperties, DocumentContext docContext) {
		XmlElement style = tableProperties.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tblStyle");
		if (style != null) {
			styleName = style.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", true);
		}
		parseTableProperties(tableProperties, docContext);
	}

	/**
	 * Each call overwrites only fields that the element's children set, so calling it on a second
	 * element layers those values over the first.
	 */
	public void parseTableProperties(XmlElement tableProperties, DocumentContext docContext) {
		XmlElement property = tableProperties.getChild( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , null );
		while( property != null ) {
			parseProperty( property );
			property = property.getNextSibling( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , null );
		}

	}

	@Override
	public void parseProperty(XmlElement propElement) {
		// The presence of tblpPr alone sets enabled, even when it carries none of the attributes
		// below.
		if( propElement.getLocalName().equals( "tblpPr" )) {
			enabled = true;
			// page gives fitMode 1 and margin gives 2; any other value, such as text, leaves
			// fitMode as it was.
			if( propElement.hasAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "horzAnchor") ) {
				if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "horzAnchor" , false ).equals( "page")) {
					fitMode = 1;
				} else if( propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "horzAnchor" , false ).equals( "margin")) {
					fitMode = 2;
				}
			} 


			// page gives anchorMode 1 and text gives 3; margin or any other value leaves it
			// unchanged.
			if( propElement.hasAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "vertAnchor") ) {
				if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "vertAnchor" , false ).equals( "page")) {
					anchorMode = 1;
				} else if( propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "vertAnchor", false ).equals( "text" )) {
					anchorMode = 3;
				}
			} 
			// positions and distances are given in twentieths of a point
			if( propElement.hasAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "tblpX") ) {
				// Integer division truncates, e.g. tblpX 1450 gives 72 rather than 72.5; tblpY is
				// converted the same way into spacing.
				depth = propElement.getIntAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "tblpX" ,0) / 20;
			} 

			if( propElement.hasAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "tblpY") ) {
				spacing = propElement.getIntAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "tblpY" ,0) / 20;
			}

			// left, right and center give padding 1, 2 and 3; other values leave it unchanged.
			if( propElement.hasAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "tblpXSpec") ) {
				if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "tblpXSpec" , false).equals( "left")) {
					padding = 1;
				} else if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "tblpXSpec" , false).equals( "right")) {
					padding = 2;
				} else if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "tblpXSpec" , false).equals( "center")) {
					padding = 3;
				}
			}

			if( propElement.hasAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "topFromText") ) {
			}
			// Each FromText distance is read with 0f as the default, divided by 20 and stored in
			// turn in leftMargin, topMargin, rightMargin and bottomMargin, e.g. topFromText 180
			// gives leftMargin 9.
			leftMargin = propElement.getFloatAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "topFromText" ,0f) / 20;

			if( propElement.hasAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "bottomFromText") ) {
			}
			topMargin = propElement.getFloatAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "bottomFromText" ,0f) / 20;

			if( propElement.hasAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "leftFromText") ) {
			}
			rightMargin = propElement.getFloatAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "leftFromText" ,0f) / 20;

			if( propElement.hasAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "rightFromText") ) {
			}
			bottomMargin = propElement.getFloatAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "rightFromText" ,0f) / 20;
		}
		else if( propElement.getLocalName().equals( "bidiVisual" )) {
			// Only the element's presence matters; its attributes are not read.
			wrapMode = 1;
		}  else if( propElement.getLocalName().equals( "jc" )) {

			// The justification keywords map in order both, center, distribute, highKashida, left,
			// lowKashida, mediumKashida, numTab, right, thaiDistribute to index 1 to 10; other
			// values such as start leave index unchanged.
			if( propElement.hasAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val") ) {
				if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val" , false).equals( "both")) {
					super.index = 1;
				} else if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val" , false).equals( "center")) {
					super.index = 2;
				} else if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val" , false).equals( "distribute")) {
					super.index = 3;
				} else if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val" , false).equals( "highKashida")) {
					super.index = 4;
				} else if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val" , false).equals( "left")) {
					super.index = 5;
				} else if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val" , false).equals( "lowKashida")) {
					super.index = 6;
				} else if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val" , false).equals( "mediumKashida")) {
					super.index = 7;
				} else if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val" , false).equals( "numTab")) {
					super.index = 8;
				} else if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val" , false).equals( "right")) {
					super.index = 9;
				} else if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val" , false).equals( "thaiDistribute")) {
					super.index = 10;
				}
			} 


		} else if( propElement.getLocalName().equals( "shd" )) {

			// Both values are kept as raw strings, fill in target and color in source; an absent
			// attribute keeps the earlier value.
			if( propElement.hasAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "fill") ) {
				super.target = propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "fill" , false);
			} 

			if( propElement.hasAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "color") ) {
				super.source = propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "color" , false);
			} 

		}  else if( propElement.getLocalName().equals( "tblBorders" )) {
			// Builds one BorderSettings per WordprocessingML child in document order and replaces
			// points with the new list; an empty tblBorders still replaces it, with an empty list.
			ArrayList borderList = new ArrayList();
			XmlElement borderT = propElement.getChild( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , null );
			while( borderT != null ) {
				borderList.add( new BorderSettings( borderT ));
				borderT = borderT.getNextSibling( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , null );
			}
			super.points = new PropertyList( borderList );
		} else if( propElement.getLocalName().equals( "tblInd" )) {

			// auto, dxa, nil and pct give horizontalRelation 1 to 4; tblW below uses the same
			// codes for verticalRelation.
			if( propElement.hasAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "type") ) {
				if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "type" , false).equals( "auto")) {
					super.horizontalRelation = 1;
				} else if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "type" , false).equals( "dxa")) {
					super.horizontalRelation = 2;
				} else if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "type" , false).equals( "nil")) {
					super.horizontalRelation = 3;
				} else if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "type" , false).equals( "pct")) {
					super.horizontalRelation = 4;
				}
			} 

			if( propElement.hasAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "w") ) {
				// The division applies whatever the type, e.g. w 360 gives 18, and integer
				// division drops fractions.
				horizontalPosition = propElement.getIntAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "w" , 0) / 20;
			} 

		} else if( propElement.getLocalName().equals( "tblW" )) {

			if( propElement.hasAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "type") ) {
				if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "type" , false).equals( "auto")) {
					verticalRelation = 1;
				} else if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "type" , false).equals( "dxa")) {
					verticalRelation = 2;
				} else if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "type" , false).equals( "nil")) {
					verticalRelation = 3;
				} else if(propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "type" , false).equals( "pct")) {
					verticalRelation = 4;
				}
			} 

			if( propElement.hasAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "w") ) {
				// Unlike tblInd, the width is stored without dividing, so w 5000 stays 5000.
				verticalPosition = propElement.getIntAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "w" , 0);
			}
		} else if( propElement.getLocalName().equals( "tblCellMar" )) {
			// Each side is read separately with float division, e.g. a left w of 108 gives 5.4; a
			// missing side or w attribute keeps that margin's current value.
			XmlElement margin = propElement.getChild( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "top" );
			if( margin != null ) {
				if( margin.hasAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "w") ) {
					cellMarginTop = margin.getFloatAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "w" , 0f) / 20;
				}
			}
			margin = propElement.getChild( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "bottom" );
			if( margin != null ) {
				if( margin.hasAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "w") ) {
					cellMarginBottom = margin.getFloatAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "w" , 0f) / 20;
				}
			}
			margin = propElement.getChild( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "left" );
			if( margin != null ) {
				if( margin.hasAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "w") ) {
					cellMarginLeft = margin.getFloatAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "w" , 0f) / 20;
				}
			}
			margin = propElement.getChild( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "right" );
			if( margin != null ) {
				if( margin.hasAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "w") ) {
					cellMarginRight = margin.getFloatAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "w" , 0f) / 20;
				}
			}
		} else if ( propElement.getLocalName().equals( "tblLook")) {
			// Read without a hasAttribute check; a null or shorter value leaves the flags
			// unchanged, and only the first four characters are kept, e.g. 04A0 gives 0, 4, A, 0.
			String lookFlag = propElement.getAttribute( "http://schemas.openxmlformats.org/wordprocessingml/2006/main" , "val" , false );
			if (lookFlag != null && lookFlag.length() >= 4) {
				lookFlags[0] = lookFlag.charAt(0);
				lookFlags[1] = lookFlag.charAt(1);
				lookFlags[2] = lookFlag.charAt(2);
				lookFlags[3] = lookFlag.charAt(3);
			}

		}
	}
	public String getStyleName() {
		return styleName;
	}

	// the look flags are the hex digits of the tblLook value; each digit holds a bit mask
	public boolean isFirstRowLook()
	{
		// True only when the third digit is 2, 6, A or E, compared case-sensitively, so 04A0 gives
		// true but 04a0 gives false.
		return lookFlags[2] == '2' ||
				lookFlags[2] == '6' ||
				lookFlags[2] == 'A' ||
				lookFlags[2] == 'E';
	}

	public boolean isLastRowLook()
	{
		// True for a third digit of 4, 6, C or E; 04A0 gives false.
		return lookFlags[2] == '4' ||
				lookFlags[2] == '6' ||
				lookFlags[2] == 'C' ||
				lookFlags[2] == 'E';
	}

	public boolean isFirstColumnLook()
	{
		// True for a third digit of 8, A, C or E; 04A0 gives true.
		return lookFlags[2] == '8' ||
				lookFlags[2] == 'A' ||
				lookFlags[2] == 'C' ||
				lookFlags[2] == 'E';
	}

	public boolean isLastColumnLook()
	{
		// True for a second digit of 1, 3, 5 or 7; 04A0 has 4 there, so false.
		return lookFlags[1] == '1' ||
				lookFlags[1] == '3' ||
				lookFlags[1] == '5' ||
				lookFlags[1] == '7';
	}

	public boolean isHorizontalBandLook()
	{
		// True unless the second digit is 2, 3, 6 or 7; 04A0 gives true.
		return lookFlags[1] != '2' && lookFlags[1] != '3' &&
				lookFlags[1] != '6' && lookFlags[1] != '7';
	}

	public boolean isVerticalBandLook()
	{
		// True unless the second digit is 4, 5, 6 or 7; 04A0 gives false.
		return lookFlags[1] != '4' && lookFlags[1] != '5' &&
				lookFlags[1] != '6' && lookFlags[1] != '7';
	}

	public float getCellMarginTop() {
		return cellMarginTop;
	}

	public float getCellMarginBottom() {
		return cellMarginBottom;
	}

	public float getCellMarginLeft() {
		return cellMarginLeft;
	}

	public float getCellMarginRight() {
		return cellMarginRight;
	}
}
