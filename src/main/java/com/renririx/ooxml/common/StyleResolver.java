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
		String listNumId = props.getNumberingId();
		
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
				listNumId = styleParaProps.getNumberingId();
				
				// look this up in the list table
				if(levelNumber != -1 && listNumId != null)
				{
					props.mergeFrom(numbering.getListNumber(listNumId,levelNumber),false);
				}
				
				props.mergeFrom(styleParaProps,false);
				String numberingId = styleParaProps.getNumberingId();
				
				if(numberingId != null)
				{
					// The style's numbering id is adopted only when props already holds one other
					// than "0". Otherwise it is cleared.
					if(props.getNumberingId()!=null && !props.getNumberingId().equals("0"))
						props.setNumberingId(numberingId);
					else
						props.setNumberingId((String)null);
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
