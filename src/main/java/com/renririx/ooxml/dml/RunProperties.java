/*
 * Turns a DrawingML run-properties element into generic style fields inherited from the flow
 * model: fill, highlight, fonts and text attributes. Theme font placeholders are resolved through
 * the presentation, and scale later resizes the stored point size. Attributes missing from the
 * element leave the current field values unchanged, so calling parseProperties again layers one
 * properties element over another.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.color.ColorUtil;
import com.renririx.ooxml.flowmodel.ElementStyle2;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.xml.XmlElement;
import java.util.HashMap;

public class RunProperties extends ElementStyle2{

	public RunProperties(){
		super();
	}
	
	public RunProperties(XmlElement propNode, PresentationContext context, HashMap rels){
		super();
		parseProperties(propNode, context, rels);
	}
	
	public void parseProperties(XmlElement propNode, PresentationContext context, HashMap rels){
		if(propNode==null) return;
		
		//FILL
		//borderColor is used as text color
		if(propNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "noFill")!=null)
			borderColor = null;
		else{
			// Only reached without noFill; a missing solidFill keeps the earlier text color.
			XmlElement flnode = propNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "solidFill");
			if(flnode!=null)
				borderColor = new SolidColorFill(flnode, context.getPresentation(), rels).getColor();
		}
		
		//highlight use as fillColor
		XmlElement hlnode = propNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "highlight");
		if(hlnode!=null)
			fillColor = new SolidColorFill(hlnode, context.getPresentation(), rels).getColor();
		
		//HYPERLINK
		// use hyperlink color
		if(propNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "hlinkClick")!=null){
			// A hyperlink takes its color from the presentation's "hlink" entry, parsed as a
			// color. An empty or missing entry leaves both color and strike as they were.
			if(context.getPresentation()!=null){
				String theme = context.getPresentation().getFontForScript("hlink");
				if(theme!=null && theme.length()>0){
					borderColor = ColorUtil.parseColor(theme);
					strike = 1;
				}
			}
		}
		
		
		//FONT NAME
		XmlElement fntNameNode = propNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "latin");
		if(fntNameNode!=null){
			if(fntNameNode.hasAttribute(null, "typeface")==true){
				String fname = fntNameNode.getAttribute(null, "typeface", false);
				// Theme placeholders such as "+mj-lt" become the presentation's major or minor
				// font names; any other typeface is kept as written.
				name = resolveTypeface(fname, context);
			}
		}
		
		//HINT
		fntNameNode = propNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "cs");
		if(fntNameNode!=null){
			if(fntNameNode.hasAttribute(null, "typeface")==true){
				String hintName = fntNameNode.getAttribute(null, "typeface", false);
				hint = resolveTypeface(hintName, context);
			}
		}
		
		//TOOLTIP
		fntNameNode = propNode.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "ea");
		if(fntNameNode!=null){
			if(fntNameNode.hasAttribute(null, "typeface")==true){
				tooltip = fntNameNode.getAttribute(null, "typeface", false);
				tooltip = resolveTypeface(tooltip, context);
			}
		}
		
//		 Bold 
		if(propNode.hasAttribute(null, "b")==true){
			// b and i become 1 or 0, and stay untouched when absent.
			bold = propNode.getBooleanAttribute(null, "b", false)?1:0;
		}
		
		//italic
		if(propNode.hasAttribute(null, "i")==true){
			italic = propNode.getBooleanAttribute(null, "i", false)?1:0;
		}
		
//		 Superscript || subscript
		if(propNode.hasAttribute(null, "baseline")==true){
			// A positive baseline gives level 1 and a negative one gives -1; zero leaves level as
			// it was.
			if(propNode.getIntAttribute(null, "baseline", 0)>0){
				level = 1;
			}else if(propNode.getIntAttribute(null, "baseline", 0)<0){
				level = -1;
			}
		}
		//Strike out
		if(propNode.hasAttribute(null, "strike")==true){
			String mode = propNode.getAttribute(null, "strike", false);
			// Values other than the three listed leave the field unchanged.
			if(mode.equals("sngStrike")){
				underline = 1;
			}else if(mode.equals("dblStrike")){
				underline = 2;
			}else if(mode.equals("noStrike")){
				underline = 0;
			}
		}
		//font size
		if(propNode.hasAttribute(null, "sz")==true){
			// sz is in hundredths of a point, and integer division truncates, so sz="1850" gives
			// 18; rowSpan mirrors the same size.
			sizeMode = propNode.getIntAttribute(null, "sz", 0)/100;
			rowSpan = sizeMode;
		}
		//underline
		if(propNode.hasAttribute(null, "u")==true){
			String undersl = propNode.getAttribute(null, "u", false);
			// Any u value other than "none", such as "sng" or "dbl", sets the flag to 1.
			if(!undersl.equals("none")){
				strike = 1;
			}else{
				strike = 0;
			}
		}
		
		// capitals
		if(propNode.hasAttribute(null, "cap")==true)
		{
			String cap = propNode.getAttribute(null, "cap", false);
			// "small" sets indent and leaves align as it was; unknown values change nothing.
			if(cap.equals("none")){
				align = -1;
			}else if(cap.equals("small")){
				indent = 1;
			}else if(cap.equals("all")){
				align = 1;
			}
		}
		// label copies the font name, including a name left from an earlier parse when this
		// element has no latin typeface.
		this.label = name;
	}
	
	private String resolveTypeface(String typeface, PresentationContext context){
		String ret = typeface;
		// The comparison ignores case, so "+MJ-LT" also matches.
		if(typeface.compareToIgnoreCase("+mj-lt")==0){
			ret = context.getPresentation().getFontByName("majorAscii");
		}else if(typeface.compareToIgnoreCase("+mn-lt")==0){
			ret = context.getPresentation().getFontByName("minorAscii");
		}else if(typeface.compareToIgnoreCase("+mj-ea")==0){
			ret = context.getPresentation().getFontByName("majorEast");
		}else if(typeface.compareToIgnoreCase("+mn-ea")==0){
			ret = context.getPresentation().getFontByName("minorEast");
		}else if(typeface.compareToIgnoreCase("+mj-cs")==0){
			ret = context.getPresentation().getFontByName("majorComplex");
		}else if(typeface.compareToIgnoreCase("+mn-cs")==0){
			ret = context.getPresentation().getFontByName("minorComplex");
		}
		return ret;
	}
	
	public void scale(float ratio){
		// The cast truncates toward zero: size 18 with ratio 0.9 gives 16.
		sizeMode = (int)((float)sizeMode * ratio);
		rowSpan = sizeMode;
	}
}
