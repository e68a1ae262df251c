/*
 * Draws one top-level VML shape at a given position: it picks a renderer for the inner shape by
 * its numeric type code, sets antialiasing and quality hints on the graphics, hands the renderer
 * the conversion context and draws. Groups go through renderChildren, which lays out their
 * children's text; other shapes draw and then lay out their own text flow items. Unlike child
 * shapes inside a group, no scale is set here.
 */
package com.renririx.ooxml.vmlrenderer;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.fixedmodel.PageContent;
import com.renririx.ooxml.vml.ArcShape;
import com.renririx.ooxml.vml.BasicShape;
import com.renririx.ooxml.vml.CurveShape;
import com.renririx.ooxml.vml.GroupShape;
import com.renririx.ooxml.vml.ImageShape;
import com.renririx.ooxml.vml.LineShape;
import com.renririx.ooxml.vml.PathShape;
import com.renririx.ooxml.vml.PolylineShape;
import com.renririx.ooxml.vml.RoundRectShape;
import com.renririx.ooxml.vml.VmlShape;
import com.renririx.ooxml.vml.VmlShape2;

import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class ShapeRenderer {
	
	VmlShape shape = null;
	
	/**
	 * Start at -1 and are always overwritten by the constructor; only x and y are passed on to
	 * renderers.
	 */
	private float shapeX = -1;
	private float shapeY = -1;
	private float shapeWidth = -1;
	private float shapeHeight = -1;
	
	public ShapeRenderer(VmlShape shape, Rectangle2D.Float bounds) throws HeadlessException {

		this.shape = shape;
		
		this.shapeX = (float) bounds.getX();
		this.shapeY = (float) bounds.getY();
		this.shapeWidth = (float) bounds.getWidth();
		this.shapeHeight = (float) bounds.getHeight();
	}

	
	public void render(Graphics2D graphics,ConversionContext renderOptions,PageContent page){

		//get shape from shapetype
		VmlShape2 vmlshape = shape.getShape();


		// A shape with no inner shape draws nothing, and the rendering hints below are then left
		// untouched.
		if(vmlshape == null)
			return;

		//apply rendering hints			
		RenderingHints rh = new RenderingHints(
				RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		rh.put(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);

		// setRenderingHints replaces all hints on the graphics, not just these two, and they stay
		// set after this call.
		graphics.setRenderingHints(rh);
		
		ShapeRenderer2 sr = null;

		// Codes match those in GroupRenderer: 1 rectangle, 2 arc, 3 curve, 4 line, 5 oval, 6
		// polyline, 7 rounded rectangle, 8 and 9 path, 10 group; unknown codes draw nothing.
		switch (shape.getShapeType()){

		case 1:			

			sr = new RectangleRenderer((ImageShape)vmlshape ,new Point2D.Float(shapeX, shapeY), graphics);				
			break;

		case 2:				

			sr = new ArcRenderer((ArcShape)vmlshape ,new Point2D.Float(shapeX, shapeY), graphics);				
			break;

		case 3:				

			sr = new CurveRenderer((CurveShape)vmlshape ,new Point2D.Float(shapeX, shapeY), graphics);				
			break;

		case 4:				
			sr = new LineRenderer((LineShape)vmlshape ,new Point2D.Float(shapeX, shapeY), graphics);								
			break;

		case 5:				

			sr = new OvalRenderer((BasicShape)vmlshape ,new Point2D.Float(shapeX, shapeY), graphics);				
			break;

		case 6:				

			sr = new PolylineRenderer((PolylineShape)vmlshape ,new Point2D.Float(shapeX, shapeY), graphics);
			break;

		case 7:				

			sr = new RoundRectRenderer((RoundRectShape)vmlshape ,new Point2D.Float(shapeX, shapeY), graphics);				
			break;

		case 8:
		case 9:	
			sr = new PathRenderer((PathShape)vmlshape ,new Point2D.Float(shapeX, shapeY), graphics);
			break;

		case 10:				
			sr = new GroupRenderer((GroupShape)vmlshape ,shape.getChildren(), new Point2D.Float(shapeX, shapeY), graphics);	
			break;

		default: break;
		}

		if(sr == null)
			return;
		// The context is set before drawing; the group path also passes renderOptions on to
		// renderChildren.
		sr.setContext(renderOptions);

		// A group's own flow items are not laid out here, only those of its children inside
		// renderChildren.
		if(shape.getShapeType() == 10){
			((GroupRenderer) sr).renderChildren(renderOptions, page);			
		}else{
			sr.render();
			if(shape.getFlowItems()!=null && shape.getFlowItems().size() > 0) {
				sr.layoutText(shape.getFlowItems(), renderOptions, page);
			}
		}							

	}		

}
