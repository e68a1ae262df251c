/*
 * Parses a slide group: the group's own properties go through ShapeBuilder.parse, then each direct
 * child element is turned into a typed object and stored as a TaggedValue in document order.
 * Nested groups recurse through this class, so a whole tree of groups is built.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.pml.SlidePart;
import com.renririx.xml.XmlElement;
import java.util.ArrayList;

public class GroupShape extends ShapeBuilder {
	
	protected ArrayList children = new ArrayList();
	/**
	 * Starts false; nothing in this class sets it other than setChildrenScaled.
	 */
	protected boolean childrenScaled = false;
	public GroupShape(XmlElement xmlElement, SlidePart slidePart) {
		parseGroup(xmlElement, slidePart);
	}


	public boolean parseGroup(XmlElement xmlElement, SlidePart slidePart) {
		
        // With either argument null, or either property element missing, parsing stops with false
        // and no children.
        if(xmlElement == null || slidePart == null)
        {
            super.context.getStream().log(1, "Group.java parse(XmlElement, SlideTemplate ):  XmlElement Is Null");
            return false;
        }
        XmlElement nvGrpSpPr = xmlElement.getChild(null, "nvGrpSpPr");
        XmlElement grpSpPr = xmlElement.getChild(null, "grpSpPr");
        if(nvGrpSpPr == null || grpSpPr == null)
            return false;
        super.parse(grpSpPr, nvGrpSpPr, null, 2, slidePart); 
        Object inputValue = null;
        TaggedValue xg = null;
        int type = 0;
        // All children are scanned, including nvGrpSpPr and grpSpPr, which match no branch and are
        // left out.
        XmlElement childs[] = xmlElement.getChildren(null, null);
        for(int i = 0; i < childs.length; i++)
        {
            inputValue = null;
            xg = null;
            // Tags: sp 1, grpSp 2, pic 3, graphicFrame 5, cxnSp 6; any other name produces
            // nothing.
            if(childs[i].getLocalName().equals("sp"))
            {
                type = 1;
                inputValue = new Shape2(childs[i], slidePart, null, true);
            } else
            {
                if(childs[i].getLocalName().equals("pic"))
                {
                    type = 3;
                    inputValue = new PicturePart(childs[i], slidePart, null, true);
                } else
                {
                    if(childs[i].getLocalName().equals("grpSp"))
                    {
                        type = 2;
                        // The recursion builds each nested group in full before the next sibling
                        // is read.
                        inputValue = new GroupShape(childs[i], slidePart);
                    } else
                    {
                        if(childs[i].getLocalName().equals("cxnSp"))
                        {
                            type = 6;
                            inputValue = new ConnectionShape(childs[i], slidePart, true);
                        } else
                        {
                            if(childs[i].getLocalName().equals("graphicFrame"))
                            {
                                type = 5;
                                inputValue = new GraphicFrame(childs[i], slidePart);
                            }
                        }
                    }
                }
            }
            // inputValue is reset on each pass, so an unknown child cannot reuse the previous
            // child's object.
            if(inputValue != null)
            {
                xg = new TaggedValue(type, inputValue);
                children.add(xg);
            }
        }

        return true;
	}
	
	 public ArrayList getChildren()
    {
        return children;
    }


    public boolean isChildrenScaled()
    {
        return childrenScaled;
    }

    public void setChildrenScaled(boolean value)
    {
        childrenScaled = value;
    }

}
