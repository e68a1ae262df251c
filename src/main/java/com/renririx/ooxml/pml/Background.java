package com.renririx.ooxml.pml;

import com.renririx.ooxml.dml.FillBase;
import com.renririx.ooxml.dml.GradientFill;
import com.renririx.ooxml.dml.ShapeBuilder;
import com.renririx.ooxml.dml.ShapeProperties;
import com.renririx.ooxml.dml.SolidColorFill;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

/**
 * This class contains the information related to background of Slide
 * and Slide master.
 *
 */
public class Background extends ShapeBuilder {

	/**
	 * Parses the Background information from bgPr tag. Also finds the background related information
	 * in the Themes part through bgRef tag.
	 * 
	 * @param element XmlElement
	 * @param slide SlidePart owning the background
	 * @return boolean
	 */
	public boolean parseBackground(XmlElement element,SlidePart slide)	{
		if (element==null) return false;
	
		// The shape takes the owning part's color map, so that map must be parsed before the
		// background.
		shape=new ShapeProperties(context,8,part,slide.getColorMap());
		XmlElement bgPr= element.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "bgPr");
		if (bgPr!=null)
			shape.parseShapeProperties(bgPr);
		else	{
			// Without bgPr the fill comes from bgRef, whose idx selects a fill style through
			// getPresentation().
			bgPr= element.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "bgRef");
			// With neither element the shape exists but has no fill and no bounds.
			if (bgPr==null) return false;
			int idx=bgPr.getIntAttribute(null,"idx",0);
			FillBase fill=context.getPresentation().getFillStyle(idx);
			if (fill!=null){
				// Only solid fills (type 1) and the first and last stops of gradient fills (type
				// 4) are recolored. Other fill types are used as returned.
				if (bgPr.hasChildren())	{
					if (fill.getTypeIndex()==1)
						((SolidColorFill) fill).parse(bgPr,context.getPresentation(),slide.getColorMap());
					else if (fill.getTypeIndex()==4)	{
						ArrayList list=((GradientFill) fill).getStops();
						((GradientFill.GradientStop) list.get(0)).color.parse(bgPr,context.getPresentation(),slide.getColorMap());
						((GradientFill.GradientStop) list.get(list.size()-1)).color.parse(bgPr,context.getPresentation(),slide.getColorMap());

					}
				}
				shape.setFill(fill);
			}
		}
		// The background always covers the whole slide: origin 0,0 with the context size in
		// points.
		shape.setX(0);
		shape.setY(0);
		shape.setWidth(context.getWidth());
		shape.setHeight(context.getHeight());
		shape.setPresetName("rect");
		return true;
	}

	/**
	 * Constructor
	 * @param element XmlElement for bg
	 * @param slide SlidePart
	 */
	public Background(XmlElement element,SlidePart slide) {
		// A null slide throws at once, because context, relations and color map all come from it.
		if (slide!=null){
			context=slide.getPresentation();
			part=slide.getRelations();
			parseBackground(element,slide);
		} else
			throw new NullPointerException("SlideTemplate is null");
	}
}
