/*
 * Parses a DrawingML text run. The run's properties are read into its format first, and its text
 * is then added as a content item. Text in symbol-style fonts is shifted into the 0xF000
 * private-use range.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.flowmodel.Line;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.xml.XmlElement;
import java.awt.Color;
import java.util.HashMap;

public class TextRunPart extends Line{

	public TextRunPart(){
		super();
	}
	
	public TextRunPart(RunProperties format, String url, Color color){
		super();
		// A fresh RunProperties is filled from the given format; url then overrides the name, and
		// color overrides the text color.
		this.format = new RunProperties();
		if(format!=null){
			this.format.mergeFrom(format, true);
		}
		if(url!=null) this.format.setName(url);
		if(color!=null) this.format.setBorderColor(color);
	}
	
	public void parseRun(XmlElement textNode, PresentationContext context, HashMap rels){
		if(textNode==null) return;
		
		XmlElement propNode = textNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "rPr");
		// format must hold a RunProperties here or the cast fails; parsing it before the text lets
		// the font name from rPr decide the mapping below.
		if(propNode!=null){
			((RunProperties)format).parseProperties(propNode, context, rels);
		}
		
		XmlElement tNode = textNode .getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "t");
		if(tNode != null){
			if(tNode.getText(false)!=null){
				// The run format may have no font name here.
				String fontName = format.getName()==null ? null : format.getName().toLowerCase();
				// Font names starting with "symbol" or "wingdings", in any case, take the
				// remapping branch.
				if(fontName==null || 
				  (!fontName.startsWith("symbol") && 
				   !fontName.startsWith("wingdings"))){
					items.add(new ContentItem(1, tNode.getText(false)));
				}else{
					// symbol fonts: map characters into the 0xF000 private use range
					String plainText = "";
					String rawText = tNode.getText(false);
					
					for(int k=0; k<rawText.length(); k++){
						int data = (int)rawText.charAt(k);
						// Only characters with none of the 0xF000 bits set are shifted: 'A' (0x41)
						// becomes 0xF041, while 0xF041 stays as it is.
						if((data & 0xf000) == 0){
							data = data + 0xf000;
						}
						plainText +=new String(new char[]{(char)data});
					}
					items.add(new ContentItem(1, plainText));
				}
			}
		}
	}
}
