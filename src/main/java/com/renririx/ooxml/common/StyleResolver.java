package com.renririx.ooxml.common;

import com.renririx.ooxml.wml.NumberingTable;
import com.renririx.ooxml.wml.ParagraphProperties;
import com.renririx.ooxml.wml.StyleRegistry;
import com.renririx.ooxml.wml.StyleDefinition;

public class StyleResolver
{
	/**
	 * Merges into props without overwriting values it already holds: list numbering first, then
	 * style, then defaults, then base properties. Earlier sources therefore win.
	 */
	public static ParagraphProperties resolveStyle(ParagraphProperties props,NumberingTable numbering,StyleRegistry styles,ParagraphProperties level)
	{
		ParagraphProperties defaultParaProps;

		// a fresh instance is returned, the resolved values are merged into props
		defaultParaProps = new ParagraphProperties();
		ParagraphProperties styleParaProps = null; 
		int levelNumber = props.getLevelNumber();
		// The font family field carries the list numbering id here.
		String listNumId = props.getFontFamily();
		
		// if the paragraph contains a list, make sure we get it.
		if(levelNumber != -1 && listNumId != null)
		{
			props.mergeFrom(numbering.getListNumber(listNumId,levelNumber),false);
		}
		
		// check to see if the paragraph referenced a style, assumes that the style
		// was already parsed. If it's not, it won't be resolved
		String style = props.getLabel();
		if(style != null)
		{
			StyleDefinition tmpnode = styles.getStyle(style);
			
			if (tmpnode!=null)
			{
				styleParaProps = tmpnode.getParagraphProperties();
				// inherit the information from that style too..
				
				// inherit the list information, then override it if necessary
				levelNumber = styleParaProps.getLevelNumber();
				listNumId = styleParaProps.getFontFamily();
				
				// look this up in the list table
				if(levelNumber != -1 && listNumId != null)
				{
					props.mergeFrom(numbering.getListNumber(listNumId,levelNumber),false);
				}
				
				props.mergeFrom(styleParaProps,false);
				String fontFamily = styleParaProps.getFontFamily();
				
				if(fontFamily != null)
				{
					// The style's font family is adopted only when props already holds one other
					// than "0". Otherwise it is cleared.
					if(props.getFontFamily()!=null && !props.getFontFamily().equals("0"))
						props.setFontFamily(fontFamily);
					else
						props.setFontFamily((String)null);
				}
				
				levelNumber = styleParaProps.getLevelNumber();
				if(levelNumber != -1)
					props.setLevelNumber(levelNumber);
			}
		}
		
		// in case the style was not found, set this to the default list/style
		// information.
		if(styleParaProps == null && level == null)
		{
			props.mergeFrom(styles.getDocumentDefaults().getParagraphProperties(),false);
		}
		
		// re-merge the style if necessary
		if (styles.getParagraphDefaults()!=null)
		{
			props.mergeFrom(styles.getParagraphDefaults(),false);
		}
		
		return defaultParaProps;
	}
}
