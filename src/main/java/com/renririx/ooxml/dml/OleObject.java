/*
 * Loads the VML drawing behind an OLE object: finds the vmlDrawing relationship among the given
 * relationships, parses that part, and builds a VmlShape from its v:shape child with the optional
 * v:shapetype. The shape gets a document context tied to the VML part's own relationships.
 */
package com.renririx.ooxml.dml;

import com.renririx.opc.OpcPackage2;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.ooxml.vml.VmlShape;
import com.renririx.ooxml.wml.DocumentContext;
import com.renririx.xml.XmlElement;

public class OleObject {
	
	private VmlShape vmlDrawing = null;
	
	/**
	 * @param ctx Presentation Drawing Context
     */
    public OleObject(XmlElement inElement, PresentationContext ctx, OpcPackage2 relation) {
    	// With any null argument nothing is parsed and vmlDrawing stays null.
    	if(inElement != null && ctx != null && relation != null) {
    		parseVmlDrawing(inElement, ctx, relation);
    	}
    }
    
    private boolean parseVmlDrawing(XmlElement inElement, PresentationContext ctx, OpcPackage2 relation) {
    	String vmlPath = "";
    	// The first relationship of the vmlDrawing type wins; with none, the method returns false.
    	for(int i=0; i < relation.getRelationships().length; i++) {
    		if(relation.getRelationships()[i].getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing")) {
    			vmlPath = relation.getRelationships()[i].getTarget();
    			break;
    		}
    	}
    	if (vmlPath.length() == 0)
    		return false;

    	XmlElement el = XmlElement.parse(ctx.getPackage().getPartStream(vmlPath));
    	XmlElement vShapeTypeTag = null;
    	XmlElement vShapeTag = null;
    	if(el!=null) {
    		if(el.getChild("urn:schemas-microsoft-com:vml", "shapetype")!=null)
    			vShapeTypeTag = el.getChild("urn:schemas-microsoft-com:vml", "shapetype");
    		if(el.getChild("urn:schemas-microsoft-com:vml", "shape")!=null)
    			vShapeTag = el.getChild("urn:schemas-microsoft-com:vml", "shape");
    	}
    	
    	OpcPackage2 opcRel = null;
    	
		int pos = vmlPath.lastIndexOf("/");
    	if (pos > -1) {
			// Builds the relationships path beside the part, e.g. ppt/drawings/vmlDrawing1.vml
			// gives ppt/drawings/_rels/vmlDrawing1.vml.rels; a path without a slash leaves opcRel
			// null.
			String relPath = vmlPath.substring(0, pos+1)+"_rels/"+vmlPath.substring(pos+1) + ".rels";
			opcRel = new OpcPackage2(ctx.getPackage(), relPath);
    	}
    	
		DocumentContext ctxVml = new DocumentContext(ctx.getPackage(), ctx.getPresentation(), null, opcRel, null, null, null, null);
		ctxVml.setOwner(ctx.getOwner());

		if (vShapeTag!=null)
			vmlDrawing = new VmlShape(vShapeTypeTag, vShapeTag, ctxVml);

		// Returns true once a VML relationship exists, even when no v:shape was found.
		return true;
    }
   
    public VmlShape getVmlDrawing() {
		return vmlDrawing;
	}
}
