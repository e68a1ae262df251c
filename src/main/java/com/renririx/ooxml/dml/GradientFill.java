/*
 * Parses a gradient fill: rotation and flip flags, an ordered list of color stops, and whether the
 * shading is linear or path based. Type index 4 is passed to FillBase.
 */
package com.renririx.ooxml.dml;

import com.renririx.xml.XmlElement;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fill By Gradient
 */
public class GradientFill extends FillBase {

	private int pathType = 1;
	private boolean rotateWithShape;
	private int flipMode;
	private ArrayList stops = null;
	private Object shadeProperties = null;
	

	public GradientFill(XmlElement element, ThemeFontScheme fontScheme, HashMap map) {
		super(4);
		parse(element, fontScheme, map);
	}


	public boolean parse(XmlElement element,  ThemeFontScheme fontScheme, HashMap map){
        if(element.hasAttribute(null, "rotWithShape"))
            rotateWithShape = element.getBooleanAttribute(null, "rotWithShape", false);
        if(element.hasAttribute(null, "flip"))
        {
            // Matched without regard to case: x gives 1, y gives 2, xy gives 3, anything else 0;
            // with no flip attribute it stays 0.
            String flipStr = element.getAttribute(null, "flip", false);
            if(flipStr.compareToIgnoreCase("x") == 0)
                flipMode = 1;
            else if(flipStr.compareToIgnoreCase("y") == 0)
                flipMode = 2;
            else if(flipStr.compareToIgnoreCase("xy") == 0)
                flipMode = 3;
            else
                flipMode = 0;
        }
        XmlElement gsLst = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "gsLst");
        if(gsLst != null)
        {
            // stops stays null when there is no gsLst, but is an empty list for a gsLst without
            // children; each main-namespace child becomes one stop, in order.
            stops = new ArrayList();
            XmlElement cols[] = gsLst.getChildren("http://schemas.openxmlformats.org/drawingml/2006/main", null);
            for(int i = 0; i < cols.length; i++)
                stops.add(new GradientStop(cols[i], fontScheme, map));

        }
        
                
        XmlElement linear = null;
        XmlElement path = null;
        // lin wins over path; with neither, pathType stays 1 and shadeProperties stays null. Only
        // lin fills shadeProperties, built from its element.
        if( (linear = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "lin")) != null)
        {
            pathType = 1;
            shadeProperties = new GradientAngle(linear);
        }else if( (path = element.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "path")) != null)
        {
            pathType = 2;
        }
		
		return true;
	}
	
	@Override
	public Object clone()
	{
		GradientFill gf = null;
		
		try {
			// super.clone copies fields shallowly, so the stops list is shared with the original;
			// shadeProperties is cloned separately, its kind chosen by pathType.
			gf = (GradientFill)super.clone();
			
			if (shadeProperties != null)
			{
				if (pathType == 1)
				{
					gf.shadeProperties = ((GradientAngle)shadeProperties).clone();
				}
				else if (pathType == 2)
				{
					gf.shadeProperties = ((GradientPath)shadeProperties).clone();
				}
			}
		} catch (Exception e) {
		}
		
		return gf;
	}

	
	public class GradientStop
    {

        GradientStop(XmlElement element, ThemeFontScheme fontScheme, HashMap map)
        {
            color = new SolidColorFill(element, fontScheme, map);
            if(element.hasAttribute(null, "pos"))
                position = element.getIntAttribute(null, "pos", 0) / 1000;
        }

        public SolidColorFill color;
        public int position;
    }


	public int getPathType() {
		return pathType;
	}


	public Object getShadeProperties() {
		return shadeProperties;
	}


	public ArrayList getStops() {
		return stops;
	}


}
