/*
 * Lays out a column's block items from top to bottom: paragraphs (type 1) go through
 * ParagraphProcessor and tables (type 2) through the table TableLayout, while cursorY moves past
 * each item and maxY records the lowest extent reached. The floats list is shared by every
 * ParagraphProcessor call and grows with each paragraph's floats and each complete table's
 * rectangle, so earlier items shape what later ones receive. layout() runs layoutItems first
 * because both height steps read the cursor and extent it leaves. Font and OOXML exceptions
 * propagate; any other failure is logged and that item is skipped.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.font.FontException;
import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.common.OoxmlException;
import com.renririx.ooxml.flowmodel.BoundsPair;
import com.renririx.ooxml.flowmodel.ElementStyle;
import com.renririx.ooxml.flowmodel.FlowProperties;
import com.renririx.ooxml.flowmodel.ItemList;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.TableLayout;
import com.renririx.ooxml.layoutengine.table.TableGrid;
import com.renririx.util.StackTraces;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 *
 * class to layout items inside a column in a page
 */
public class ColumnLayouter {

	protected ItemList source;
	
	protected Rectangle2D.Float bounds;
	
	private float cursorY;
	
	/**
	 * extent in Y direction so far
	 */
	private float maxY;
	
	protected BoundsPair region;
	
	/**
	 * Rectangles handed to every ParagraphProcessor in this column and published as the result's
	 * columns.
	 */
	private ArrayList floats = new ArrayList();
	
	/**
	 * Collects each paragraph's other items and each complete table's bounds; published as the
	 * overflow items.
	 */
	private ArrayList floatsAll = new ArrayList();
	
	
	protected int pageIndex;
	
	protected ConversionContext context;
	
	protected PageLayouter lineLayouter;
	
	private int columnIndex;
	
	/**
	 * One layout per item in source order, paragraphs and tables mixed, given to the result as its
	 * lines.
	 */
	private ArrayList children = new ArrayList();
	
	/**
	 * Width of the last segment of the latest paragraph; replaces a -2 line spacing or space-after
	 * on a later paragraph.
	 */
	private float lastSpacing = 0;
	
	private float bottomLimit;
	
	public ColumnLayouter(ItemList source, Rectangle2D.Float bounds, BoundsPair region, int columnIndex, int pageIndex, float bottomLimit, ConversionContext context) {
	
		super();
		this.source = source;
		this.bounds = bounds;
		this.cursorY = bounds.y;
		this.region = region;
		this.pageIndex = pageIndex;
		this.context = context;
		this.columnIndex = columnIndex;

		this.maxY = this.cursorY;
		this.lineLayouter = new PageLayouter(context);
		 
		result = new PageLayout(context, null);
		
		result.setAnchorX(cursorY);
		result.setAnchorY(bounds.x);
		result.setAnchorBottom(cursorY);
		
		result.setMode(columnIndex);
		
		this.bottomLimit = bottomLimit;
	}
	protected PageLayout result;
	
	public PageLayout layout() {
		
		layoutItems();
		
		applyUsedHeight();
		applyMaxHeight();
		
		return (result);
	}
		
	private void layoutItems() {
		
		
		ArrayList items = source.getItems();
		ElementStyle lastStyle = null;

		for (int i = 0; i < items.size(); i++) {
			BlockContent item = (BlockContent) items.get(i);
			
			try {	
				if (item.getType() == 1) {
					Paragraph paragraph = (Paragraph) item.getContent();
					// -2 takes the spacing of the previous paragraph
					if (paragraph.getProperties().getLineSpacing() == -2) {
						paragraph.getProperties().setLineSpacing(lastSpacing);
					}
					if (paragraph.getProperties().getSpaceAfter() == -2) {
						paragraph.getProperties().setSpaceAfter(lastSpacing);
					}
	
					// Spacing from the previous paragraph's style; lastStyle is null for the first
					// item and right after a table.
					float extraSpace = lineLayouter.computeSpacingBetween(lastStyle, paragraph.getProperties(), false, false);
					cursorY += extraSpace;
					Rectangle2D.Float bounds = new Rectangle2D.Float();
					bounds.x = this.bounds.x;
					bounds.y = cursorY;
					bounds.width = this.bounds.width;
					// Remaining column height below the cursor, e.g. top 100, height 500 and
					// cursor 160 give 440.
					bounds.height = this.bounds.y + this.bounds.height - cursorY;
					
					ColumnLayout layout = new ParagraphProcessor(paragraph, bounds, region, columnIndex, floats, pageIndex, bottomLimit,  context).buildResult();

					layout.setKind(1);
					children.add(layout);
	
					ArrayList lines = layout.getLines();
	
					floats.addAll(layout.getFloats());

					floatsAll.addAll(layout.getOtherItems());
					
					// Each segment's width moves the cursor down, and lastSpacing keeps the last
					// one for a following -2.
					for (int j = 0; j < layout.getSegments().size(); j++) {
						
						float floatIncrement = ((LayoutBox) layout.getSegments().get(j)).getWidth();
						lastSpacing = floatIncrement;
						cursorY += floatIncrement;

						if (this.maxY < cursorY) {
							this.maxY = cursorY;
						}

					}
							
					// Lines starting at offset 0 may reach below the cursor, so their bottom can
					// raise maxY.
					for (int j = 0; j < lines.size(); j++) {
							LayoutItem line = (LayoutItem) lines.get(j);
							if (line.getStartOffset() == 0) {
								float blockExtent = (float) line.getBounds().getMaxY();
								if (blockExtent > this.maxY) {
									this.maxY = blockExtent;
								}
							}
						}
					
					// passing the columns up
					
					result.setColumns(floats);
					// Both lists are republished after every paragraph, so the result always holds
					// the cumulative lists.
					result.setOverflowItems(floatsAll);
					lastStyle = paragraph.getProperties();

				}
				else if (item.getType() == 2) {
					
					// A table first adds the previous paragraph's space-after, then clears
					// lastStyle so the next paragraph computes its spacing from null.
					if (lastStyle != null) {
						cursorY += lastStyle.getSpaceAfter();
					}
					lastStyle = null;
					TableLayout table = (TableLayout) item.getContent();
					// table layout
					com.renririx.ooxml.layoutengine.table.TableLayout tableLayout = new com.renririx.ooxml.layoutengine.table.TableLayout(table, cursorY, region, bottomLimit, context);
					TableGrid tableResult = tableLayout.layout();
					tableResult.setKind(2);
					children.add(tableResult);
					// An incomplete table pushes the cursor down by its height; a complete one
					// leaves the cursor alone and is recorded as a float rectangle.
					if (!tableResult.isComplete()) {
						cursorY += tableResult.getBounds().height;
					}
					else {
						
						FlowProperties props = table.getRoot();
						
						Rectangle2D.Float bds = new Rectangle2D.Float();
						// bds becomes the grid's own bounds object, so the margin changes below
						// also alter the TableGrid already stored in children.
						bds = tableResult.getBounds();
						
						bds.x = bds.x - props.getRightMargin();
						bds.y = bds.y - props.getLeftMargin();
						bds.width = bds.width + props.getRightMargin() + props.getBottomMargin();
						bds.height = bds.height + props.getLeftMargin() + props.getTopMargin();

						floats.add(bds);
						floatsAll.add(bds);
					}
				}
			}
			catch (FontException fe) {
				throw fe;
			}
			catch (OoxmlException oe) {
				throw oe;
			}
			catch (Exception e) {
				// The failure is logged at level 1 and the loop moves on; cursor and list changes
				// made before it stay.
				context.getCache().log(1, 
						StackTraces.format(e));
			}
		}
		
		result.setLines(children);
		
	}
		

	private void applyUsedHeight() {
		// Height consumed by the cursor, e.g. top 100 and cursor 640 give 540; CellLayouter reads
		// it back through getWidth.
		float height = cursorY - this.bounds.y;
		result.setWidth(height);
	}
	
	private void applyMaxHeight() {
		// Lowest extent relative to the column top, which can exceed the cursor height when a line
		// reaches further down.
		float height = maxY - (this.bounds.y);
		result.setHeight(height);
	}
}
