package com.renririx.ooxml.pml;

import com.renririx.ooxml.common.OoxmlException;
import com.renririx.ooxml.dml.ConnectionShape;
import com.renririx.ooxml.dml.GraphicFrame;
import com.renririx.ooxml.dml.GroupShape;
import com.renririx.ooxml.dml.PicturePart;
import com.renririx.ooxml.dml.Shape2;
import com.renririx.ooxml.dml.ShapeBuilder;
import com.renririx.ooxml.dml.StyleManager;
import com.renririx.ooxml.dml.TaggedValue;
import com.renririx.opc.OpcPackage2;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class contains information common to slides,
 * slide layouts and slide masters.
 *
 */
public abstract class SlidePart {
		
	/**
	 * shapes holds TaggedValue entries with kind 1 sp, 2 grpSp, 3 pic, 5 graphicFrame and 6 cxnSp.
	 * Inherited parent shapes come first.
	 */
	protected Background background=null;
	protected ArrayList shapes=null;
	protected ArrayList inheritedShapes=null;
	/**
	 * 1 for a slide, 2 for a layout, 3 for a master.
	 */
	protected int layoutType;
	/**
	 * Set to the layout for a slide and to the master for a layout. A master leaves it null.
	 */
	protected SlidePart parent=null;
	protected OpcPackage2 relations=null;
	protected PresentationContext presentation;
	protected HashMap colorMap=null;
	
	public SlidePart()	{
		shapes=new ArrayList();
		inheritedShapes=new ArrayList();
	}
	
	/**
	 * Returns array of shapes present in this part. Without placeholders
	 * only graphic frames and non-placeholder shapes are returned.
	 * 
	 * @param hasPlaceholder boolean
	 * @return ArrayList
	 */
	public ArrayList getShapes(boolean hasPlaceholder)	{
		// With placeholders the field itself is returned, so changes to it affect this part.
		if (hasPlaceholder)
			return shapes;
		ArrayList list=new ArrayList();
		for (int i=0;i<shapes.size();i++)	{
			TaggedValue sp=(TaggedValue) shapes.get(i);
			// Graphic frames always pass. Other shapes pass only when they have neither a
			// placeholder type nor an index.
			if (sp.getKind()==5)
				list.add(sp);
			else	{
				ShapeBuilder b=(ShapeBuilder) sp.getValue();
				if (b.getShape().getPlaceholderType()=="" && b.getShape().getPlaceholderIdx()==0)
					list.add(sp);
			}
		}
		return list;
	}
	
	/**
	 * Finds a shape with index or type passed. This methods sends the request
	 * to it's parent also if shape with index is not found here.
	 * 
	 * @param idx long
	 * @param type String
	 * @return ShapeBuilder
	 * @see ShapeBuilder#getShape()
	 * @see Shape2#getPlaceholderIdx()
	 */
	public ShapeBuilder findPlaceholder(long idx,String type)	{
		// Returns null when neither a positive idx nor a type is given.
		if (idx<=0 && (type==null || type.trim().equals("")))
			return null;
		ShapeBuilder b=null;
		if (shapes.size()==0) return null;
		for (int i=0;i<shapes.size();i++)	{
			TaggedValue sp=(TaggedValue) shapes.get(i);
			// Only sp, pic and grpSp are searched. A type match is tried before idx, and idx 0
			// never matches.
			if (sp.getKind()==1||sp.getKind()==3	
			||sp.getKind()==2)	{
				b=(ShapeBuilder) sp.getValue();
				if ((type!=null && type.length()>0 && b.getShape().getPlaceholderType().equals(type)) || 
						(idx!=0 && b.getShape().getPlaceholderIdx()==idx))		
					return b;
			}
		}
		// If nothing matches here, the parent chain is asked. If that also fails, the parent's
		// body placeholder is used. For example, idx 3 missing on a slide is looked up on its
		// layout and master, then on the layout's body.
		if (parent!=null)	{
			b=parent.findPlaceholder(idx,type);
			if (b!=null) return b;
			return parent.findPlaceholder(0,"body");
		}
		return null;
	}

	/**
	 * This method parses shapes tree and adds them to shapes array. Also
	 * parses background information if it exists.
	 * 
	 * @param root XmlElement
	 * @param presentation PresentationContext
	 * @return boolean
	 * @see GroupShape
	 * @see GraphicFrame
	 * @see #parseColorMap(XmlElement)
	 * @see #getParent()
	 */
	public boolean parseCommonSlideData(XmlElement root,PresentationContext presentation)	{
		// presentation is replaced only by a non-null value.
		if (root==null) return false;
		if (presentation!=null)
			this.presentation=presentation;

		// first check if shapes from the parent part are to be included or not
		if (parent!=null)	{
			// Parent non-placeholder shapes are added before this part's own, unless showMasterSp
			// turns them off.
			if (root.getBooleanAttribute(null,"showMasterSp",true))
				shapes.addAll(parent.getShapes(false));
			// The parent's background is inherited, and a bg element below replaces it.
			background=parent.getBackground();
		}
		
		XmlElement commonData=root.getChild("http://schemas.openxmlformats.org/presentationml/2006/main","cSld");
		if (commonData==null) return false;
		
		XmlElement element=commonData.getChild("http://schemas.openxmlformats.org/presentationml/2006/main","bg");
		if (element!=null)
			background=new Background(element,this);

		element=commonData.getChild("http://schemas.openxmlformats.org/presentationml/2006/main","spTree");
		if (element==null) return false;

		int kind=0;
		Object tagged=null;		
		XmlElement listElements[]=element.getChildren("http://schemas.openxmlformats.org/presentationml/2006/main",null);
		for (int i=0;i<listElements.length;i++)	{
			// Checked once per shape so a long parse can be cancelled. Interruption surfaces as
			// OoxmlException.
			if (Thread.currentThread().isInterrupted())
				throw new OoxmlException();
			tagged=null;

			// Unknown element names leave tagged null and are skipped.
			if (listElements[i].getLocalName().equals("sp"))	{
				kind=1;
				tagged=new Shape2(listElements[i],this,null,false);
			}
			else if (listElements[i].getLocalName().equals("pic"))	{
				kind=3;
				tagged=new PicturePart(listElements[i],this,null,false);
			}
			else if (listElements[i].getLocalName().equals("grpSp"))	{
				kind=2;
				tagged=new GroupShape(listElements[i],this);
			}
			else if (listElements[i].getLocalName().equals("cxnSp"))	{
				kind=6;
				tagged=new ConnectionShape(listElements[i],this,false);
			}
			else if (listElements[i].getLocalName().equals("graphicFrame"))	{
				kind=5;
				tagged=new GraphicFrame(listElements[i],this);
			}

			if (tagged!=null)	{
				TaggedValue value=new TaggedValue(kind,tagged);
				shapes.add(value);
			}
		}

		if (root.getChild("http://schemas.openxmlformats.org/presentationml/2006/main","timing")!=null)	{
		}
		if (root.getChild("http://schemas.openxmlformats.org/presentationml/2006/main","transition")!=null)	{
		}
		return true;
	}

	/**
	 * Parses the mapping of terms present in slide display to actual
	 * color/theme colors.
	 * 
	 * @param clrMap XMLElement
	 */
	public void parseColorMap(XmlElement clrMap)	{
		if (clrMap==null) return;
		
		// Always starts a new map, replacing any copy taken from the parent. Only the twelve names
		// below are kept, and an absent one leaves no key.
		colorMap=new HashMap(12);
		
		if (clrMap.hasAttribute(null,"accent1"))
			colorMap.put("accent1",clrMap.getAttribute(null,"accent1", false));
		
		if (clrMap.hasAttribute(null,"accent2"))
			colorMap.put("accent2",clrMap.getAttribute(null,"accent2", false));
		
		if (clrMap.hasAttribute(null,"accent3"))
			colorMap.put("accent3",clrMap.getAttribute(null,"accent3", false));
		
		if (clrMap.hasAttribute(null,"accent4"))
			colorMap.put("accent4",clrMap.getAttribute(null,"accent4", false));
		
		if (clrMap.hasAttribute(null,"accent5"))
			colorMap.put("accent5",clrMap.getAttribute(null,"accent5", false));
		
		if (clrMap.hasAttribute(null,"accent6"))
			colorMap.put("accent6",clrMap.getAttribute(null,"accent6", false));
		
		if (clrMap.hasAttribute(null,"bg1"))
			colorMap.put("bg1",clrMap.getAttribute(null,"bg1", false));
		
		if (clrMap.hasAttribute(null,"bg2"))
			colorMap.put("bg2",clrMap.getAttribute(null,"bg2", false));
		
		if (clrMap.hasAttribute(null,"folHlink"))
			colorMap.put("folHlink",clrMap.getAttribute(null,"folHlink", false));
		
		if (clrMap.hasAttribute(null,"hlink"))
			colorMap.put("hlink",clrMap.getAttribute(null,"hlink", false));
		
		if (clrMap.hasAttribute(null,"tx1"))
			colorMap.put("tx1",clrMap.getAttribute(null,"tx1", false));
		
		if (clrMap.hasAttribute(null,"tx2"))
			colorMap.put("tx2",clrMap.getAttribute(null,"tx2", false));
	}

	/**
	 * Returns the relationships of this part
	 * 
	 * @return OpcPackage2
	 */
	public OpcPackage2 getRelations() {
		return relations;
	}

	/**
	 * Sets layout type for this object.
	 *
	 * @param type int new value for layout type
	 */
	public void setLayoutType(int type) {
		layoutType = type;
	}	

	/**
	 * Returns parent of this part.
	 * 
	 * @return SlidePart
	 */
	public SlidePart getParent()	{
		return parent;
	}
	
	/**
	 * Returns presentation information.
	 * 
	 * @return PresentationContext
	 * @see PresentationContext
	 */
	public PresentationContext getPresentation()	{
		return presentation;
	}
	
	/**
	 * May be null when the part had no color map element. Background passes it on unchanged.
	 */
	public HashMap getColorMap() {
		return colorMap;
	}
	
	/**
	 * Returns background information of this part.
	 * 
	 * @return Background
	 */
	public Background getBackground()	{
		return background;
	}
	
	/**
	 * Returns the text style of the specified type from the parent part.
	 * Without a parent the presentation's default text styles are returned.
	 * 
	 * @param type int
	 * @return StyleManager
	 */
	public StyleManager getStyle(int type)	{
		// Walks up to the master, which overrides this to pick by type. With no parent the
		// presentation default is returned and type is ignored.
		if (parent!=null)
			return parent.getStyle(type);
		else
			return presentation.getTextStyles();
	}
}
