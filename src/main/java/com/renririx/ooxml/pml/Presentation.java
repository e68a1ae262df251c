/*
 * Reads the presentation part's slide and notes sizes, default text style and slide id list, then
 * lays out each listed slide as a page. The constructor loads the part's relationships and calls
 * parsePresentation, which puts the slide size and default text styles into the shared
 * PresentationContext for slides, layouts and masters to read. renderSlides runs afterwards,
 * resolving each sldId through those relationships.
 */
package com.renririx.ooxml.pml;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.dml.StyleManager;
import com.renririx.ooxml.fixedmodel.ElementList;
import com.renririx.ooxml.fixedmodel.PageContent;
import com.renririx.ooxml.flowmodel.BoundsPair;
import com.renririx.ooxml.pmlmodulator.ShapeLayoutBuilder;
import com.renririx.opc.OpcPackage2;
import com.renririx.xml.XmlElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * This class holds the presentation part: slide sizes, default text style
 * and the list of slides.
 */
public class Presentation {

	protected int width;
	protected int height;
	protected int notesWidth;
	protected int notesHeight;

	protected PresentationContext context = null;
	protected OpcPackage2 relations = null;

	/**
	 * Stays null when the part has no sldIdLst; renderSlides then renders nothing and returns
	 * true.
	 */
	protected XmlElement[] slideElements = null;
	/**
	 * Holds 1-based slide numbers as Integer objects, in render order.
	 */
	protected ArrayList hiddenSlides = new ArrayList();

	/**
	 *  @param root presentation element
	 *  @return boolean
	 */
	protected boolean parsePresentation(XmlElement root) {
		if (root == null || context == null)
			return false;

		XmlElement sldSz = root.getChild("http://schemas.openxmlformats.org/presentationml/2006/main",
				"sldSz");
		if (sldSz != null) {
			// Sizes are in EMUs, and integer division by 12700 gives whole points: cx 9144000
			// becomes 720, and any remainder is dropped.
			width =
				sldSz.getIntAttribute(null, "cx", 0) / 12700;
			height =
				sldSz.getIntAttribute(null, "cy", 0) / 12700;
			// Only the slide size goes into the shared context; the notes size stays in this
			// object.
			context.setWidth(width);
			context.setHeight(height);
		}

		XmlElement notesSz = root.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "notesSz");
		if (notesSz != null) {
			notesWidth =
				notesSz.getIntAttribute(null, "cx", 0) / 12700;
			notesHeight =
				notesSz.getIntAttribute(null, "cy", 0) / 12700;
		}

		XmlElement defText =
			root.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "defaultTextStyle");
		// A StyleManager is set even when defaultTextStyle is absent and defText is null.
		context.setTextStyles(new StyleManager(defText, context, null));

		XmlElement sldList = root.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "sldIdLst");
		if (sldList != null)
			slideElements =
				sldList.getChildren("http://schemas.openxmlformats.org/presentationml/2006/main", "sldId");
		return true;
	}

	/**
	 * This method renders the slides present in the Presentation one by one
	 * and adds them to the element list.
	 * 
	 * @param elementList list receiving the rendered pages
	 * @param conversionContext ConversionContext
	 * @return boolean
	 */	
	public boolean renderSlides(
		ElementList elementList,ConversionContext conversionContext) {

		// no slides to parse
		if (slideElements == null)
			return true;
		// The 1-based counter is the slide number for the pagination events, the page and the
		// hidden list.
		for (int index = 1; index <= slideElements.length; index++) {
			String slidePath = "";
			String id =
				slideElements[index - 1].getAttribute(
					null,
					"r:id",
					true);

			slidePath = relations.getRelationship(id).getTarget();
			Slide slide = new Slide(slidePath, context);
			
			// Hidden slides are still laid out and added; only their number is recorded.
			if (slide.isHidden())
				hiddenSlides.add(new Integer(index));
			
			conversionContext.getOptions().firePaginationStart(index);
			
			// Every page uses the presentation's slide size, with the same rectangle for both
			// bounds.
			Rectangle2D.Float rect=new Rectangle2D.Float(0,0,width,height);
			BoundsPair bounds = new BoundsPair(rect,rect);
			PageContent page = new PageContent(index,elementList, bounds);
			new ShapeLayoutBuilder().layout(slide, page, conversionContext);
			elementList.add(page);			

			conversionContext.getOptions().firePaginationEnd(index);
		}
		return true;
	}
	

	/**
	 * Constructor
	 * @param root presentation element
	 * @param context PresentationContext
	 */
	public Presentation(XmlElement root, PresentationContext context) {
		this.context = context;
		// Without a context or package, relations stays null and nothing is parsed.
		if (null == context|| null==context.getOpcPackage())
			return;
		String partPath="ppt/_rels/presentation.xml.rels";
		relations =
			new OpcPackage2(
				context.getOpcPackage(),
				partPath);
		parsePresentation(root);
	}
	
	/**
	 * @return int
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @return int
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @return int
	 */
	public int getNotesWidth() {
		return notesWidth;
	}

	/**
	 * @return int
	 */
	public int getNotesHeight() {
		return notesHeight;
	}
	
	public int getHiddenCount(){
		return hiddenSlides.size();
	}
	
	public int getHiddenSlide(int ind){
		// Positions at or past the number of hidden slides give -1.
		if (ind>=hiddenSlides.size())
			return -1;
		return ((Integer)hiddenSlides.get(ind)).intValue();
	}
}
