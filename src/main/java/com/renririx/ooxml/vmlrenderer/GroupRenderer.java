/*
 * Draws a group by walking its child shapes in list order, building a renderer for each from its
 * numeric type code, scaling it by the group's size against its coordinate size, and drawing it;
 * child groups recurse through this same method. Text flow items of any child, group or not, are
 * laid out right after that child is drawn. updateTransform runs once before the children and
 * restoreGraphicsState once after them.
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
import java.awt.geom.Point2D;
import java.util.ArrayList;

public class GroupRenderer extends ShapeRenderer2{

	/**
	 * Raw list whose items are cast to VmlShape; null items are skipped.
	 */
	ArrayList children = null;

	public GroupRenderer(GroupShape shape,ArrayList children, Point2D.Float bounds, Graphics2D g) {
		super(shape, bounds, g);
		this.children = children;
	}
	
	public void renderChildren(ConversionContext renderOptions,PageContent page){

		updateTransform();
		
		for(int i = 0 ; i < this.children.size() ; i++){

			VmlShape vshape = (VmlShape)children.get(i);

			if(vshape== null) continue;

			VmlShape2  shape = vshape.getShape();

			// A child whose inner shape is missing is skipped, with no drawing and no text layout.
			if(shape == null){



				continue;
			}		

			// The child's left and top become the origin passed to its renderer.
			float x = (float)shape.getLeft();
			float y = (float)shape.getTop();

			ShapeRenderer2 sr = null;

			switch (vshape.getShapeType()){

			case 1:			

				sr = new RectangleRenderer((ImageShape)shape ,new Point2D.Float(x, y), graphics);
				break;

			case 2:			
				sr = new ArcRenderer((ArcShape)shape ,new Point2D.Float(x, y), graphics);
				break;

			case 3:	
				sr = new CurveRenderer((CurveShape)shape ,new Point2D.Float(x, y), graphics);
				break;

			case 4:
				sr = new LineRenderer((LineShape)shape ,new Point2D.Float(x, y), graphics);
				break;

			case 5:
				sr = new OvalRenderer((BasicShape)shape ,new Point2D.Float(x, y), graphics);
				break;

			case 6:
				sr = new PolylineRenderer((PolylineShape)shape ,new Point2D.Float(x, y), graphics);
				break;

			case 7:
				sr = new RoundRectRenderer((RoundRectShape)shape ,new Point2D.Float(x, y), graphics);
				break;

			case 8:
			case 9:
				sr = new PathRenderer((PathShape)shape ,new Point2D.Float(x, y), graphics);
				break;

			case 10:

				sr = new GroupRenderer((GroupShape) shape,vshape.getChildren() ,new Point2D.Float(x, y), graphics);
				break;

			default: break;
			}

			if(sr == null)
				continue;

			sr.setContext(context);
			// Scale is this group's size over coordWidth and coordHeight, e.g. a width of 200 over
			// a coordWidth of 1000 gives 0.2 horizontally.
			sr.setScale(this.width/coordWidth, this.height/coordHeight);

			if(vshape.getShapeType() == 10){
				((GroupRenderer) sr).renderChildren(renderOptions, page);
			}else{
				sr.render();
			}

			if(vshape.getFlowItems()!=null && vshape.getFlowItems().size() > 0) {
				sr.layoutText(vshape.getFlowItems(), renderOptions, page);
			}

		}
		
		restoreGraphicsState();
	}

}
