/*
 * Reads a run's formatting element into the style fields inherited from ElementStyle2, one child
 * element at a time. parseProperties walks each child in the WordprocessingML main namespace and
 * hands it to parseProperty, which matches the local name and writes one or more inherited fields;
 * children with names it does not match are skipped. A later child that writes the same field
 * overwrites the earlier value, and fields that no child touches keep what they held before, so
 * parsing into an object that already holds values layers the new element over them. The character
 * style id is kept only in this class, where callers read it back to look up a style.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.color.ColorUtil;
import com.renririx.ooxml.flowmodel.ElementStyle2;
import com.renririx.xml.XmlElement;

public class RunProperties extends ElementStyle2 implements Cloneable {
	
	/**
	 * Character style id from an rStyle child; stays null when the element has none, and callers
	 * use null to mean no style lookup.
	 */
	private String rStyle = null;
	
	/**
	 * Returns whatever ElementStyle2's clone produces, cast to this type; if that call throws
	 * CloneNotSupportedException the exception is dropped and null is returned.
	 */
	public Object clone() {
		RunProperties rp = null;
		
		try {
			rp = (RunProperties)super.clone();
		} catch (CloneNotSupportedException e) { 
			
		}
		
		return rp;
	}
	
	public void parseProperties(XmlElement propertiesEl, DocumentContext context) {
		// A null element leaves every field unchanged, so callers can pass a missing rPr without
		// checking it first.
		if(propertiesEl == null) 
			return;
		XmlElement propertyEl = propertiesEl.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
		
		// Children are handled in document order, so for repeated or overlapping elements the last
		// one wins.
		while(propertyEl != null) {
			parseProperty(propertyEl, context);
			propertyEl = propertyEl.getNextSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
		}
	}
	

	private void parseProperty(XmlElement propertyEl, DocumentContext context) {
		String styleId;	
		
		// This check is a separate if, not part of the chain below. A val of 0 sets order to 1;
		// any other val, and a missing one (read as -1), sets order to 0.
		if(propertyEl.getLocalName().equals("vanish")) {
				int value = propertyEl.getIntAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", -1);
			if(value==0)
					order = 1;
				else
					order = 0; 
		}
			
		if(propertyEl.getLocalName().equals("rStyle")) {
			styleId = propertyEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", true);
			rStyle = styleId;
		}
		else if(propertyEl.getLocalName().equals("vertAlign")) {
			// superscript sets level to 1 and subscript to -1; any other value, such as baseline,
			// leaves level as it was.
			String val = propertyEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", true);
			if(val.equals("superscript"))
				level = 1;
			if(val.equals("subscript"))
				level = -1;
			
		} else if(propertyEl.getLocalName().equals("rFonts")) {
			// Each of the four font slots reads its explicit attribute first and its theme
			// attribute only when the explicit one is absent. A theme name is resolved through the
			// context's styles when a context is given; without a context the raw theme name is
			// stored.
			if(propertyEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","ascii"))
				name = propertyEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","ascii", false);
			else if(propertyEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","asciiTheme")) {
				name = propertyEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","asciiTheme", true);
				if(context!=null) {
					name = context.getStyles().getFontByName(name);
				}
			}
				
			if(propertyEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","hAnsi"))
				label = propertyEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","hAnsi", false);
			else if(propertyEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","hAnsiTheme")) {
				label = propertyEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","hAnsiTheme", true);
				if(context!=null) {
					label = context.getStyles().getFontByName(label);
				}
			}
				
			if(propertyEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","cs"))
				hint = propertyEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","cs", false);
			else if(propertyEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","cstheme")) {
				hint = propertyEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","cstheme", true);
				if(context!=null) {
					hint = context.getStyles().getFontByName(hint);
				}
			}
			
			if(propertyEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","eastAsia"))
				tooltip = propertyEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","eastAsia", false);
			else if(propertyEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","eastAsiaTheme")) {
				tooltip = propertyEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","eastAsiaTheme", true);
				if(context!=null) {
					tooltip = context.getStyles().getFontByName(tooltip);
				}
			}
				
		} else if(propertyEl.getLocalName().equals("sz")) {
				// sz is in half-points and is halved with integer division: val 24 gives 12 and
				// val 21 gives 10. A value that is not a number makes Integer.parseInt throw
				// NumberFormatException.
				if(propertyEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val")) 
					sizeMode = Integer.parseInt(propertyEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val", false)) / 2;
		} else if(propertyEl.getLocalName().equals("szCs")) {
			// szCs is halved the same way but is stored in rowSpan.
			if(propertyEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val")) 
				rowSpan = Integer.parseInt(propertyEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val", false)) / 2;
		} else if(propertyEl.getLocalName().equals("color")) {
			// color goes to borderColor; highlight and shd fill both write fillColor, so whichever
			// of the two comes later in the element decides it.
			if(propertyEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val"))
				borderColor = ColorUtil.parseColor(propertyEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val", false));
		} else if(propertyEl.getLocalName().equals("highlight")) {
			if(propertyEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val"))
				fillColor = ColorUtil.parseColor(propertyEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val", false));
		} else if(propertyEl.getLocalName().equals("shd")) {
			if(propertyEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","fill"))
				fillColor = ColorUtil.parseColor(propertyEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","fill", false));
		}  else if(propertyEl.getLocalName().equals("b")) {
			// A missing val or any val other than "0" turns bold on; only "0" turns it off.
			if(propertyEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val") && propertyEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val", true).equals("0"))
				bold = 0;
			else
				bold = 1;
		} else if(propertyEl.getLocalName().equals("i")) {
			if(propertyEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val") && propertyEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val", true).equals("0"))
				italic = 0;
			else
				italic = 1;
		} else if(propertyEl.getLocalName().equals("strike")) {
			// strike writes underline: a missing val or any val other than "0" sets it to 1, and
			// "0" leaves it as it was rather than clearing it. dstrike below sets underline to 2
			// whatever its val.
			String val = "";
			if(propertyEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val")) {
				if(!propertyEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val", false).equals("0"))
					underline = 1;
			} else
				underline = 1;

		} else if(propertyEl.getLocalName().equals("dstrike")) {
			underline = 2;
		}  else if(propertyEl.getLocalName().equals("u")) {
			// The u element writes strike: "none" sets 0, while any other value or a missing val
			// sets 1.
			String val = "";
			if(propertyEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val")) {
				if(!propertyEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val", false).equals("none"))
					strike = 1;
				else
					strike = 0;
			} else
				strike = 1;
		} else if(propertyEl.getLocalName().equals("caps")) {
			// caps sets align to 1 and smallCaps sets indent to 1, and neither looks at val, so
			// parsing never clears these two fields.
			align = 1;
		} else if(propertyEl.getLocalName().equals("smallCaps")) {
			indent = 1;
		} else if(propertyEl.getLocalName().equals("rtl")) {
			// With a val, getBooleanAttribute decides visible, defaulting to false; with no val,
			// visible is set to 1.
			if(propertyEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val")) {
				if(propertyEl.getBooleanAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", false))
					visible = 1;
				else
					visible = 0;
			} else
				visible = 1;
		} else if(propertyEl.getLocalName().equals("vertAlign")) {
				String val = null;
			if(propertyEl.hasAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val"))
					val = propertyEl.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main","val", false);
			if(val.equals("superscript"))
				opacity = 1;
		}
	}

	public String getRStyle() {
		return rStyle;
	}

	public void setRStyle(String style) {
		rStyle = style;
	}
}
