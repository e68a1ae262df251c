/*
 * Places a slide's background and shapes onto a fixed page, giving each added element a z index.
 * layout stores the slide, page and context in fields, adds the background at z 0, then passes the
 * shape list to layoutShapesAt. layoutShapesAt walks the list, offsets shapes, lays out the text
 * of plain and grouped shapes, and adds renderers. Graphic frames are sent by content type to
 * table layout, OLE VML rendering, a drawing renderer or diagram handling. shapeIndex is an
 * instance field that keeps growing across calls, including the recursive calls for diagram
 * shapes.
 */
package com.renririx.ooxml.pmlmodulator;

import com.renririx.ooxml.common.OoxmlException;
import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.dml.TaggedValue;
import com.renririx.ooxml.dml.GraphicFrame;
import com.renririx.ooxml.dml.Shape2;
import com.renririx.ooxml.dml.ShapeProperties;
import com.renririx.ooxml.dml.ShapeBuilder;
import com.renririx.ooxml.dml.Table;
import com.renririx.ooxml.dml.OleObject;
import com.renririx.ooxml.dml.FrameTransform;
import com.renririx.ooxml.dml.GroupShape;
import com.renririx.ooxml.dml.diagram.DiagramDrawing;
import com.renririx.ooxml.dml.diagram.DiagramTextParser;
import com.renririx.ooxml.dmlrenderer.DrawingObjectRenderer;
import com.renririx.ooxml.fixedmodel.FixedElement;
import com.renririx.ooxml.fixedmodel.PageContent;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.BoundsPair;
import com.renririx.ooxml.flowmodel.ItemList;
import com.renririx.ooxml.layoutengine.ColumnLayouter;
import com.renririx.ooxml.layoutengine.PageLayout;
import com.renririx.ooxml.pml.Background;
import com.renririx.ooxml.pml.Slide;
import com.renririx.ooxml.vmlrenderer.VmlShape;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class ShapeLayoutBuilder {
	/**
	 * Next z index; each added element takes one, and a table reserves six.
	 */
	int shapeIndex = 0;
	Slide slide;
	private PageContent page;
	private ConversionContext context;
	public void layout(Slide slide,PageContent page,ConversionContext context) {
		this.slide = slide;
		this.page = page;
		this.context = context;
		int zIndex = 0;
		Background slideBackground = slide.getBackground();
		if ( slideBackground != null) {
			ShapeProperties shape = slideBackground.getShape();
			// The background is drawn over the bounds of its own shape properties.
			Rectangle2D.Float bounds = new Rectangle2D.Float(shape.getX(),shape.getY(),shape.getWidth(),shape.getHeight());
			page.addElement(new DrawingObjectRenderer(slideBackground, shape.getId(), bounds), zIndex++);
		}
		layoutShapes(slide.getShapes(true));
	}
	/**
	 * Keeps x, y and width, and lets the height run from bounds.y to the height of the page
	 * content's start box. For example, y = 100 with a start box 540 high gives height 440, so a
	 * table can grow below its frame.
	 */
	private static Rectangle2D.Float  extendToBottom(PageContent page,Rectangle2D.Float bounds) {
		Rectangle2D.Float result = new Rectangle2D.Float();
		result.x = bounds.x;
		result.y = bounds.y;
		result.width = bounds.width;
		result.height = page.getContent().getStartBox().height - bounds.y ;
		return result;
	}
	private void layoutShapes(ArrayList shapes) {
		layoutShapesAt(shapes,0,0);
	}
	private void layoutShapesAt(ArrayList shapes,float xOffset, float yOffset) {
		if ( shapes == null )
			return;
		for( int i = 0; i < shapes.size();++i ) {
			// Checked once per shape, so an interrupted thread stops layout part way through the
			// page.
			if (Thread.currentThread().isInterrupted())
				throw new OoxmlException();
			TaggedValue drawingObjectHeader = (TaggedValue)shapes.get(i);
			Rectangle2D.Float bounds = null;
			ShapeProperties shape = null;
			// Kind 5 is a graphic frame: only its bounds are taken here, and its content is
			// handled below. Any other kind is treated as a ShapeBuilder, and hidden ones are
			// skipped entirely.
			if ( drawingObjectHeader.getKind() ==  5 ) { 
				FrameTransform frame = ((GraphicFrame)drawingObjectHeader.getValue()).getTransform();
				bounds = new Rectangle2D.Float(frame.getOffsetLeft(),frame.getOffsetTop(),frame.getWidth(),frame.getHeight());
			} else {
				ShapeBuilder shapeBuilder = (ShapeBuilder)drawingObjectHeader.getValue();
				if ( shapeBuilder.isHidden() )
					  continue;
				shape = shapeBuilder.getShape();
				// The offsets are non-zero only in the recursive call for diagram shapes; the
				// shape is moved in place, so laying out the same shapes twice shifts them twice.
				if ( xOffset != 0 || yOffset != 0 ) {
					shape.setX(shape.getX() + xOffset);
					shape.setY(shape.getY() + yOffset);
				}
				bounds = new Rectangle2D.Float(shape.getX(),shape.getY(),shape.getWidth(),shape.getHeight());
				// The branch is chosen by shape id: id 1 lays out one shape's text, and id 2
				// scales a group's children first and then lays out every visible leaf shape
				// nested at any depth.
				if ( shapeBuilder.getShape().getId() == 1 )
	   				 ((Shape2)shapeBuilder).layout(context, page);
				else if ( shapeBuilder.getShape().getId() == 2 ) {
					GroupShape groupShape = (GroupShape)shapeBuilder;
					scaleGroupChildren(groupShape);
	            	ArrayList shapeArray = collectLeafShapes(groupShape);
		            for ( int j = 0; j < shapeArray.size(); ++j  )
		            	((Shape2)shapeArray.get(j)).layout(context, page);
				}		
				// Every visible non-frame shape gets a renderer after its text layout, tagged with
				// the header kind.
				DrawingObjectRenderer drawingObject = new DrawingObjectRenderer(drawingObjectHeader.getValue(),drawingObjectHeader.getKind(), bounds);
				page.addElement(drawingObject, shapeIndex++);
			}
			if ( drawingObjectHeader.getKind() ==  5 ) {
				GraphicFrame graphicFrame = (GraphicFrame)drawingObjectHeader.getValue();
				if ( graphicFrame.getContentType() == 1)  { // table
					Table table = (Table)graphicFrame.getContent();
					ItemList itemList = new ItemList();
					BlockContent element = new BlockContent(2,table);
					itemList.getItems().add(element);
					// The frame's height is ignored and the table may run to the bottom of the
					// page content, laid out as one column.
					Rectangle2D.Float trueBounds =  extendToBottom(page,bounds);
					BoundsPair contentBounds =  new BoundsPair(trueBounds,trueBounds);
					ColumnLayouter layouter = new ColumnLayouter(itemList, trueBounds, contentBounds, 1, 0,contentBounds.getEndBox().height, context);
					ArrayList pageItems = layouter.layout().getPageItems();
					// If shapeIndex is n before this step, the table items use n+1 to n+5 and the
					// next shape gets n+6.
					shapeIndex++;
					// each kind of fixed element gets its own layer above the table's base index
					for( int j = 0; j < pageItems.size(); ++j ) {
						FixedElement fixedElement = (FixedElement)pageItems.get(j);
						// Z orders 2, 4, 5, 1 and 3 map to offsets 0 to 4 in that sequence, and
						// any other value stays at offset 0.
						int z = shapeIndex;
						if ( fixedElement.getZOrder() == 2)
							z = shapeIndex + 0;
						else if ( fixedElement.getZOrder() == 4)
							z = shapeIndex + 1;
						else if ( fixedElement.getZOrder() == 5)
							z = shapeIndex + 2;
						else if ( fixedElement.getZOrder() == 1) 
							z = shapeIndex + 3;
						else if ( fixedElement.getZOrder() == 3 )
							z = shapeIndex + 4;
						page.addElement((FixedElement)pageItems.get(j),z);
					}
					shapeIndex += 5;
				} else if ( graphicFrame.getContentType()  == 4) { 
					OleObject oleObject = (OleObject)graphicFrame.getContent();
					// An OLE object without a VML drawing adds nothing and uses no index.
					if ( oleObject.getVmlDrawing() != null ) {
						VmlShape vmlShape = new VmlShape(bounds ,oleObject.getVmlDrawing(),this.context,page);
						page.addElement(vmlShape, shapeIndex++);
					}
				}else if ( graphicFrame.getContentType()  == 2) {
					DrawingObjectRenderer drawingObject = new DrawingObjectRenderer(graphicFrame,5, bounds);
					page.addElement(drawingObject, shapeIndex++);
				} else if ( graphicFrame.getContentType() == 3 ) {// diagram
					// Diagram shapes are placed by recursion with the frame's top-left corner as
					// offset, which turns their coordinates into page coordinates.
					if ( graphicFrame.getContent() instanceof DiagramDrawing)
							layoutShapesAt(((DiagramDrawing)graphicFrame.getContent()).getShapes(), bounds.x, bounds.y);
					else if ( graphicFrame.getContent() instanceof DiagramTextParser ) {
						DiagramTextParser parser = (DiagramTextParser)graphicFrame.getContent();
						ItemList itemList = new ItemList();
						itemList.setItems(parser.getItems());
						ColumnLayouter layout = new ColumnLayouter(itemList, bounds, page.getContent(), 8,  page.getPageNumber(), page.getContent().getEndBox().height, context);
						PageLayout columnLayout = layout.layout();
						// All text items share the current index, and shapeIndex is not advanced.
						page.addElements(columnLayout.getPageItems(), shapeIndex);
					}
				} 
			}
		}
	}
	/**
	 * Sets each visible non-frame child's scale to the group's own scale times its size over its
	 * child extent. For example, width 200, child width 100 and scale 1 give 2; a zero child
	 * extent keeps the group's scale alone. Nested groups recurse after their own scale is set, so
	 * scales compound down the tree. The X factor is based on getLineWidthScale, not a scale-X
	 * getter.
	 */
	private void scaleGroupChildren(GroupShape groupShape) {
		float scaleX;
		float scaleY;
		ShapeProperties shape = groupShape.getShape();
		if ( shape.getChildWidth() != 0 )
			scaleX = shape.getLineWidthScale() * shape.getWidth() / shape.getChildWidth();
		else
			scaleX = shape.getLineWidthScale();
		if ( shape.getChildHeight() != 0 )
			scaleY = shape.getScaleY() * shape.getHeight() / groupShape.getShape().getChildHeight();
		else
			scaleY = shape.getScaleY();	
		ArrayList childIds = groupShape.getChildren();
		for ( int i = 0; i < childIds.size(); ++i ) {
			TaggedValue header = (TaggedValue)childIds.get(i);
			if ( header.getKind() == 5)
				continue;
			ShapeBuilder shapeBuilder = (ShapeBuilder)header.getValue();
			if ( shapeBuilder.isHidden() )
				  continue;
			ShapeProperties child = shapeBuilder.getShape();
			child.setScaleX(scaleX);
			child.setScaleY(scaleY);
			if ( header.getKind() == 2 )
				scaleGroupChildren((GroupShape)header.getValue());
	    }	
	}
	/**
	 * Collects depth-first, in child order, every visible kind-1 shape. Kind-2 groups are searched
	 * without a hidden check, so the visible children of a hidden group are still collected.
	 */
	private ArrayList collectLeafShapes(GroupShape shapeParent) {
		ArrayList result = new ArrayList();
		ArrayList childIds = shapeParent.getChildren();
		for ( int i = 0; i < childIds.size(); ++i ) {
			TaggedValue header = (TaggedValue)childIds.get(i);
			if ( header.getKind() == 1) {
				Shape2 shape = (Shape2)header.getValue();
				if ( shape.isHidden() )
					continue;
				result.add(shape);
			}
			if ( header.getKind() == 2 ) 
				result.addAll(collectLeafShapes((GroupShape)header.getValue()));
		}	 
		return result;
	}
}
