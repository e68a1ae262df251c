/*
 * Groups an ItemList section with its frame properties, the child items laid out inside it, an
 * outer and an inner bounding rectangle, and a PageLayout. It only stores these objects and hands
 * them back. children, both bounds and layout start as fresh empty objects, so callers can read
 * them before setting them, though the setters accept null.
 */
package com.renririx.ooxml.flowmodel;

import com.renririx.ooxml.layoutengine.PageLayout;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class FlowFrame {
	 ItemList section = null;
	 FrameProperties frameProperties = null;
	 /**
	  * Items are untyped; the class puts no rule on what they are.
	  */
	 ArrayList children = new ArrayList();
	 Rectangle2D.Float outerBounds = new Rectangle2D.Float();
	 Rectangle2D.Float innerBounds = new Rectangle2D.Float();
	 PageLayout layout = new PageLayout();
	public FlowFrame(ItemList section, FrameProperties frameProperties) {
		this.section = section;
		this.frameProperties = frameProperties;
	}
    public ItemList getSection(){
    	return section;
    }
    public FrameProperties getFrameProperties(){
    	return frameProperties;
    }
    public void setLayout(PageLayout value){
    	layout = value;
    }
    public PageLayout getLayout(){
    	return layout;
    }
    public void setChildren(ArrayList items){
    	children = items;
    }
    public ArrayList getChildren(){
    	return children;
    }
    
    public Rectangle2D.Float getInnerBounds(){
    	return innerBounds;
    }
    public Rectangle2D.Float getOuterBounds(){
    	return outerBounds;
    }
    public void setInnerBounds(Rectangle2D.Float value){
    	innerBounds = value;
    }
    public void setOuterBounds(Rectangle2D.Float value){
    	outerBounds = value;
    }
    public void setFrameProperties(FrameProperties value){
    	frameProperties = value;
    }
}
