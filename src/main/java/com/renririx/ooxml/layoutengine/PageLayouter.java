/*
 * Converts flow layout results into positioned fixed elements on PageContent pages. createPage
 * sets a page's display index and then calls layoutHeaderFooter, which grows the header and footer
 * bands as needed, shrinks the content rectangle to match, and stacks the band contents at low z
 * values. layoutLine and layoutLineWithOverflow move each LayoutBox's children up by a vertical
 * difference and add them at z 120. Both send the box's floating objects through placeElements
 * twice: the first pass handles behind-text and in-front objects, and the second handles
 * startOffset 0 objects and frames. The shared store in the context collects page-number strings
 * keyed by column index or paragraph fill id, and the z bands are 100 for behind, 110 for fills,
 * 111 for rules and borders, 120 for text and 150 for in-front.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.color.ColorUtil;
import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.dml.Shape2;
import com.renririx.ooxml.dml.TextBody;
import com.renririx.ooxml.dmlrenderer.DrawingObjectRenderer;
import com.renririx.ooxml.fixedmodel.ElementList;
import com.renririx.ooxml.fixedmodel.FixedElement;
import com.renririx.ooxml.fixedmodel.FrameElement;
import com.renririx.ooxml.fixedmodel.PageContent;
import com.renririx.ooxml.fixedmodel.TextRun;
import com.renririx.ooxml.fixedmodel.TocEntry;
import com.renririx.ooxml.fixedmodel.basicshapes.FillShape;
import com.renririx.ooxml.fixedmodel.basicshapes.LineShape;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.BorderSet;
import com.renririx.ooxml.flowmodel.BoundsPair;
import com.renririx.ooxml.flowmodel.CellItem;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.flowmodel.ElementStyle;
import com.renririx.ooxml.flowmodel.FlowBox;
import com.renririx.ooxml.flowmodel.FlowFrame;
import com.renririx.ooxml.flowmodel.FlowGroup;
import com.renririx.ooxml.flowmodel.FrameProperties;
import com.renririx.ooxml.flowmodel.Line;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.TableLayout;
import com.renririx.ooxml.flowmodel.TextStyle;
import com.renririx.ooxml.vmlrenderer.VmlShape;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Page layout
 */
public class PageLayouter
{
	/**
	 * Shared conversion state used for pagination events, style-driven element creation, debug
	 * logging through the cache, and the shared store of page numbers.
	 */
	private ConversionContext context;

	/**
	 * Class constructor
	 */
	public PageLayouter(ConversionContext context)
	{
		this.context = context;
	}

	/**
	 * Get the height of the specified columns
	 */
	public float measureLinesHeight(ArrayList cols, int count, boolean firstOnly)
	{
		// Sums getWidth() of the first count LayoutBoxes, the same value the other methods use as
		// a line's vertical extent. For example, boxes of 12 and 14 with count 2 and firstOnly
		// give 9.3 + 12 + 14 = 35.3.
		float colHeight = 0.0f;
		// A count of zero, a negative count, or a count above the list size gives -1 rather than a
		// partial sum.
		if (count > cols.size() || count <= 0)
		{
			return -1.0f;
		}
		// firstOnly starts the sum at a fixed 9.3 instead of zero.
		if (firstOnly)
		{
			colHeight = 9.3f;
		}
		for (int ci = 0; ci < count; ci++)
		{
			LayoutBox frameBox = (LayoutBox)cols.get(ci);
			colHeight += frameBox.getWidth();
		}
		return colHeight;
	}

	/**
	 * Create page and add header/footer contents
	 */
	public PageContent createPage(int pageIndex, ElementList pageList, FlowBox flowBox)
	{
		// Pagination listeners are notified before the page exists or any content is placed on it.
		context.getOptions().firePaginationStart(pageIndex);
		PageContent page = new PageContent(pageIndex, pageList);
		page.setOrder(flowBox.getRowIndex());
		// A last index of 2 or 3 gives the page its own display index and marks it dirty, so
		// resolveField prints getIndex() instead of the physical page number.
		if (flowBox.getLastIndex() == 2)
		{
			// Uses the visit count from before this page's increment below. With column 5 and
			// visit count 0 the index is 5, and the next page gets 6.
			page.setIndex(flowBox.getColumn() + flowBox.getVisitCount());
			page.setDirty(true);
		}
		else
		if (flowBox.getLastIndex() == 3)
		{
			// Continues numbering from the previous page in the list. If there is no previous
			// page, the index falls back to 0.
			PageContent prevPage = page.getElementList().get(pageIndex - 1);
			int pageIdx = 0;
			if (prevPage != null)
				pageIdx = prevPage.getIndex() + 1;
			page.setIndex(pageIdx);
			page.setDirty(true);
		}
		// The increment comes after the index calculation and before the header and footer, whose
		// page fields read the index through resolveField.
		flowBox.incrementVisits();
		layoutHeaderFooter(page, flowBox, pageIndex);
		return page;
	}

	/**
	 * Add the header/footer contents
	 */
	public void layoutHeaderFooter(PageContent page, FlowBox flowBox, int pageIndex)
	{
		// Annotation and link lists are rebuilt for each band, so the header's entries and the
		// footer's entries are added to the page separately.
		ArrayList annots = new ArrayList();
		ArrayList links = new ArrayList();
		Rectangle2D.Float pageRect = new Rectangle2D.Float();
		pageRect.setRect(flowBox.getFullRect());
		Rectangle2D.Float contentRect = new Rectangle2D.Float();
		contentRect.setRect(flowBox.getInnerBounds());
		// Pairs the full page rectangle with the inner content rectangle. Both are copied into
		// fresh Rectangle2D.Float objects, so the changes below do not touch the FlowBox's own
		// rectangles.
		BoundsPair bounds = new BoundsPair(pageRect, contentRect);
		page.setContent(bounds);
		// headerRect is loaded from getBodyRect and bodyRect from getHeaderRect. Both grow by the
		// same amount below.
		Rectangle2D.Float headerRect = new Rectangle2D.Float();
		headerRect.setRect(flowBox.getBodyRect());
		Rectangle2D.Float bodyRect = new Rectangle2D.Float();
		bodyRect.setRect(flowBox.getHeaderRect());
		PageLayout headerLayout = flowBox.resolveLayout(pageIndex, context);
		headerLayout.setPage(page);
		// The layout's getWidth() is used as the height the header content needs.
		float headerHeight = headerLayout.getWidth();
		// The header can take at most half the page minus 36. On a 792-high page that is 360.
		if (headerHeight > (pageRect.height/2)-36)	// 1/2"
			headerHeight = (pageRect.height/2)-36;
		// Only growth is applied. With a 50-high header rect and 80 of content, the difference is
		// 30, so the content rect moves down 30 and loses 30 of height.
		float headerDiff = headerHeight-headerRect.height;
		if (headerDiff > 0)
		{
			headerRect.height = headerHeight;
			bodyRect.height = headerHeight;
			contentRect.y += headerDiff;
			contentRect.height -= headerDiff;
		}
		// Keeps only the header layout's items inside the header band, measured from the band's
		// top and left and up to its right edge.
		ArrayList wrapItems = headerLayout.filterItems(headerRect.y,
														headerRect.y,
														(float)headerRect.getMaxX(),
														headerRect.x,
														headerRect.x,
														(float)headerRect.getMaxX(),
														true);
		// z-order argument 2 puts the header in the 20–80 band. The true flag adds a translucent
		// white fill over each element.
		addElementsToPage(page, wrapItems, true, 2);
		annots.addAll(headerLayout.getColumns());
		links.addAll(headerLayout.getOverflowItems());
		page.addAnnotations(annots);
		page.addLinks(links);
		Rectangle2D.Float footerRect = new Rectangle2D.Float();
		// footerRect is loaded from getSideRect and sideRect from getFooterRect.
		footerRect.setRect(flowBox.getSideRect());
		Rectangle2D.Float sideRect = new Rectangle2D.Float();
		sideRect.setRect(flowBox.getFooterRect());
		PageLayout footerLayout = flowBox.resolveAltLayout(pageIndex, context);
		footerLayout.setPage(page);
		float footerHeight = footerLayout.getWidth();
		// The footer cap is half the page minus 9, which is looser than the header's.
		if (footerHeight > (pageRect.height/2)-9)	// 1/8"
			footerHeight = (pageRect.height/2)-9;
		float footerDiff = footerHeight-footerRect.height;
		// The footer grows upward from its fixed bottom edge. With a bottom of 760 and 60 of
		// content, footerY is 700.
		float footerY = (float)footerRect.getMaxY()-footerHeight;
		if (footerDiff > 0)
		{
			footerRect.y = footerY;
			footerRect.height = footerHeight;
			sideRect.y = footerY;
			sideRect.height += footerDiff;
			// Only the content height shrinks, because the content rect's top is unaffected by the
			// footer.
			contentRect.height -= footerDiff;
		}
		// Uses footerY even when the band did not grow, so the filter starts where the footer
		// content actually begins.
		wrapItems = footerLayout.filterItems(footerY,
												footerY,
												(float)footerRect.getMaxY(),
												footerRect.x,
												footerRect.x,
												(float)contentRect.getMaxX(),
												true);
		// z-order argument 3 uses the same low header/footer band as the header.
		addElementsToPage(page, wrapItems, true, 3);
		annots = new ArrayList();
		links = new ArrayList();
		annots.addAll(footerLayout.getColumns());
		links.addAll(footerLayout.getOverflowItems());
		page.addAnnotations(annots);
		page.addLinks(links);
		// The bounds are set again after both bands have adjusted contentRect.
		page.setContent(bounds);
	}

	/**
	 * Compute the line spacing between paragraphs
	 */
	public float computeSpacingBetween(ElementStyle topParagraph, ElementStyle footerParagraph, boolean disableSpaceBefore, boolean disableSpaceAfter)
	{
		// The result is the gap between two stacked paragraphs: the space after the top one
		// against the getLineSpacing() of the lower one. A null paragraph contributes 0.
		float lineSpacing = 0.0f;
		float padding1 = 0.0f;
		float padding2 = 0.0f;
		String borderTag1 = null;
		String borderTag2 = null;
		boolean sharedBorders = false;
		if (topParagraph != null)
		{
			// Each disable flag zeroes just one side, so a side can be dropped at a page or column
			// edge while the other still counts.
			if (!disableSpaceBefore)
			{
				padding1 = topParagraph.getSpaceAfter();
			}
			borderTag1 = topParagraph.getLabel();
		}
		if (footerParagraph != null)
		{
			if (!disableSpaceAfter)
			{
				padding2 = footerParagraph.getLineSpacing();
			}
			borderTag2 = footerParagraph.getLabel();
		}
		// Paragraphs with equal non-null labels form a shared group. This needs both paragraphs to
		// be non-null, so the contextual-spacing branch never reads a null paragraph.
		if (borderTag1 != null && borderTag2 != null && borderTag1.equals(borderTag2))
			sharedBorders = true;
		if (sharedBorders)
		{
			// In a shared group, contextualSpacing 1 on both paragraphs gives zero. 1 on the top only
			// gives whatever the lower value exceeds the top by: 6 and 10 give 4, and 10 and 6
			// give 0. 1 on the lower only gives the top value. 1 on neither gives the larger
			// value.
			if (topParagraph.getContextualSpacing() == 1 && footerParagraph.getContextualSpacing() == 1)
			{
				lineSpacing = 0.0f;
			}
			else
			if (topParagraph.getContextualSpacing() == 1 && footerParagraph.getContextualSpacing() != 1)
			{
				if (padding1 >= padding2)
				{
					lineSpacing = 0.0f;
				}
				else
				if (padding2 >= padding1)
				{
					lineSpacing = padding2 - padding1;
				}
			}
			else
			if (topParagraph.getContextualSpacing() != 1 && footerParagraph.getContextualSpacing() == 1)
			{
				lineSpacing = padding1;
			}
			else
			if (topParagraph.getContextualSpacing() != 1 && footerParagraph.getContextualSpacing() != 1)
			{
				if (padding1 >= padding2)
				{
					lineSpacing = padding1;
				}
				else
				if (padding2 >= padding1)
				{
					lineSpacing = padding2;
				}
			}
		}
		else
		{
			// Outside a shared group the larger value wins rather than the sum. For example, 12
			// and 8 give 12.
			if (padding1 >= padding2)
			{
				lineSpacing = padding1;
			}
			else
			if (padding2 >= padding1)
			{
				lineSpacing = padding2;
			}
		}
		// Negative spacing values are clamped so the gap never pulls paragraphs together.
		if (lineSpacing < 0.0f)
			lineSpacing = 0.0f;
		return lineSpacing;
	}

	/**
	 * Create the borders for the grouped paragraphs
	 */
	public ArrayList createBorderShapes(ArrayList linesToRender, Rectangle2D linesBox)
	{
		// A null box or a null border list gives an empty list rather than failing.
		ArrayList shapesList = new ArrayList();
		if (linesBox == null || linesToRender == null)
			return shapesList;
		float xPosition = (float)linesBox.getX();
		float yPosition = (float)linesBox.getY();
		float elementWidth = (float)linesBox.getWidth();
		float elementHeight = (float)linesBox.getHeight();
		Color lineColor = Color.BLACK;
		LineShape lineShape = null;
		for (int ci = 0; ci < linesToRender.size(); ci++)
		{
			// Each entry is a TextStyle that describes one edge. getSpacing is the stroke width,
			// getFontName is the colour string, getFontId selects the edge, and getSize is passed
			// as the line's compound size.
			TextStyle border = (TextStyle)linesToRender.get(ci);
			lineColor = Color.BLACK;
			Point2D.Float startPoint = new Point2D.Float();
			Point2D.Float endPoint = new Point2D.Float();
			// A border of zero width or less is skipped entirely.
			if (border.getSpacing() > 0)
			{
				lineColor = ColorUtil.parseColor(border.getFontName());
				int elStyle = border.getFontId();
				float strokeSize = border.getSpacing();
				int compSize = border.getSize();
				// Top/Bottom line
				if (elStyle == 2)
				{
					startPoint.setLocation(xPosition, yPosition);
					endPoint.setLocation(xPosition + elementWidth, yPosition);
				}
				else
				if (elStyle == 3)
				{
					startPoint.setLocation(xPosition, yPosition + elementHeight);
					endPoint.setLocation(xPosition + elementWidth, yPosition + elementHeight);
				}
				// Left/Right line
				else
				if (elStyle == 0)
				{
					startPoint.setLocation(xPosition, yPosition);
					endPoint.setLocation(xPosition, yPosition + elementHeight);
				}
				else
				if (elStyle == 1)
				{
					startPoint.setLocation(xPosition + elementWidth, yPosition);
					endPoint.setLocation(xPosition + elementWidth, yPosition + elementHeight);
				}
				shapesList.add(new LineShape(null, lineColor, startPoint, endPoint, strokeSize, compSize));
			}
		}
		return shapesList;
	}

	/**
	 * Collect the elements for the given keys
	 */
	public ArrayList collectShapes(ArrayList sectionKeys, BoundsPair orientation, int pageIndex)
	{
		// Asks the style store to build the elements for each key with the same orientation and
		// page index, and concatenates the results in key order.
		ArrayList frameElements = new ArrayList();
		for (int ci = 0; ci < sectionKeys.size(); ci++)
		{
			String tocLink = (String)sectionKeys.get(ci);
			ArrayList dispItems = context.getStyles().createElements(tocLink, orientation, pageIndex, context);
			frameElements.addAll(dispItems);
		}
		return frameElements;
	}

	/**
	 * Place the elements at the specified co ordinates
	 */
	public void drawLineBlocks(PageContent page, ArrayList frameLines, float canvasY, float canvasX, boolean hasSpacer, String colKey)
	{
		// An empty or null list adds nothing, not even the spacer rule.
		if (frameLines == null || frameLines.size() == 0)
			return;
		// canvasX is the vertical start for stacking the lines. canvasY is passed only to
		// placeElements.
		float pageY = canvasX;
		if (hasSpacer)
		{
			// With a spacer, the first line moves down 5.8 and a black rule 143.5 wide is drawn
			// 3.5 above canvasX, starting at the content end box's x. For example, with canvasX
			// 700 the rule lies at y 696.5 and the first line at 705.8.
			pageY = pageY + 5.8f;
			Point2D.Float startPoint1 = new Point2D.Float((float)page.getContent().getEndBox().getX(),
															canvasX-3.5f);
			Point2D.Float endPoint2 = new Point2D.Float((float)page.getContent().getEndBox().getX()+143.5f,
														canvasX-3.5f);
			LineShape lineShape = new LineShape(null, Color.BLACK, startPoint1, endPoint2, 1.0f, 0);
			page.addElement(lineShape, 111);
		}
		for (int ci = 0; ci < frameLines.size(); ci++)
		{
			LayoutBox frameBox = (LayoutBox)frameLines.get(ci);
			ArrayList frameElements = frameBox.getFloats();
			if (frameElements.size() > 0)
			{
				// Floats go through both placeElements passes. The behind and in-front pass must
				// run first because it computes and stores each item's positioned layout.
				placeElements(page,
								frameElements,
								false,
								canvasY,
								pageY,
								false);
				placeElements(page, frameElements, true, canvasY, pageY, false);
			}
			ArrayList cols = frameBox.getChildren();
			for (int cj = 0; cj < cols.size(); cj++)
			{
				FixedElement canvasLine = (FixedElement)cols.get(cj);
				if (canvasLine instanceof TextRun)
				{
					canvasLine = resolveField(canvasLine, page);
				}
				Rectangle2D.Float lineRect = canvasLine.getBounds();
				context.getCache().log(1, "line added at :"+pageY+" at Page"+page.getPageNumber()+" oiginally at"+lineRect.y);
				// Each child keeps its x but takes the running y, so lines are restacked at this
				// spot whatever their original position was.
				lineRect.y = pageY;
				canvasLine.setBounds(lineRect);
				page.addElement(canvasLine, 111);
			}
			// Advances by the box's getWidth(). A box of 12 moves the next line from 705.8 to
			// 717.8.
			pageY += frameBox.getWidth();
		}
	}

	/**
	 * Place the line's elements on the page, stopping early when floating elements
	 * with a negative vertical offset are found
	 */
	public ArrayList layoutLineWithOverflow(PageContent page, LayoutBox frameBox, float heightDiff, float canvasDiffY)
	{
		ArrayList blockLines = new ArrayList();
		if (frameBox.getLevel() == 1)
		{
			// For top-level boxes, the page number is recorded under the box's column index in the
			// shared store.
			context.getSharedStore().put(""+frameBox.getColumnIndex(), String.valueOf(page.getPageNumber()));
		}
		page.addWidgets(frameBox.getSegments());
		ArrayList frameElements2 = frameBox.getFloats();
		if (frameElements2.size() > 0)
		{
			placeElements(page,
							frameElements2,
							false,
							canvasDiffY,
							(float)frameBox.getMinX()-heightDiff,
							false);
			// The second pass returns the floats whose vertical base is negative relative to
			// reference 8.
			ArrayList wrapItems = placeElements(page,
												frameElements2,
												true,
												canvasDiffY,
												(float)frameBox.getMinX()-heightDiff,
												false);
			// When such floats exist, the method returns them at once and skips this box's
			// children, so the line itself is not placed on this page.
			if (wrapItems.size() > 0)
			{
				ArrayList blockLines2 = wrapItems;
				return wrapItems;
			}
		}
		ArrayList columns = frameBox.getChildren();
		for (int ci = 0; ci < columns.size(); ci++)
		{
			FixedElement canvasLine = (FixedElement)columns.get(ci);
			if (canvasLine instanceof TextRun)
			{
				canvasLine = resolveField(canvasLine, page);
			}
			if (canvasLine instanceof LineShape)
			{
				((LineShape)canvasLine).setYOffset(heightDiff * -1);
			}
			if (canvasLine instanceof TocEntry)
			{
				((TocEntry)canvasLine).setYOffset(heightDiff * -1);
				// A TOC entry calls finish() on the page.
				page.finish();
			}
			if (canvasLine instanceof VmlShape ||
				canvasLine instanceof DrawingObjectRenderer)
			{
				// Shapes among the children have their embedded paragraphs recorded against this
				// page.
				recordElementPages(canvasLine, page);
			}
			Rectangle2D.Float textRect = canvasLine.getBounds();
			float xPosition = textRect.x;
			float yPosition = textRect.y;
			// Moves the element up by heightDiff. An element at y 900 with heightDiff 792 lands at
			// 108.
			yPosition -= heightDiff;
			context.getCache().log(1, "Element yPosition="+yPosition);
			context.getCache().log(1, "Element xPosition="+xPosition);
			textRect.setRect(xPosition, yPosition, textRect.width, textRect.height);
			page.addElement(canvasLine, 120);
			if (frameBox.getColor() != null)
			{
				Rectangle2D.Float lineShapeRect = new Rectangle2D.Float();
				// The background fill spans the content end box widened by 1 on each side. Its top
				// is the box's minX minus heightDiff, and its height is getWidth().
				lineShapeRect.x = page.getContent().getEndBox().x-1.0f;
				lineShapeRect.y = frameBox.minX-heightDiff;
				lineShapeRect.width = page.getContent().getEndBox().width + 2.0f;
				lineShapeRect.height = frameBox.getWidth();
				FillShape fillShape = new FillShape(lineShapeRect, frameBox.getColor());
				page.addElement(fillShape, 110);
			}
		}
		// An empty list here means the whole line was placed.
		return blockLines;
	}

	/**
	 * Place the elements at the specified co ordinates
	 */
	public ArrayList placeElements(PageContent page, ArrayList frameElements2, boolean cacheDiScapes, float defaultY, float defaultX2, boolean hasEffects)
	{
		FixedElement dislay= null;
		FrameLayout frameLayout = null;
		LayoutItem currItem = null;
		// zShift is the base z of the current float in the first pass: 100 behind text and 150 in
		// front.
		int zShift = 0;
		int vIndex = 0;
		int zIndex = 0;
		ArrayList negatives = new ArrayList();
		for (int ci = 0; ci < frameElements2.size(); ci++)
		{
			dislay= null;
			currItem = (LayoutItem)frameElements2.get(ci);
			// The anchor index is added to the base z, unless it is -1, so that objects anchored
			// in the same band keep their relative order.
			vIndex = (int)currItem.getLayout().getAnchorIndex();
			// The first pass handles only start offsets -1 and 1. Other items are skipped by
			// continue, which also skips the page recording at the bottom of the loop.
			if (!cacheDiScapes)
			{
				if (currItem.getStartOffset() == -1)
					zShift = 100;
				else
				if (currItem.getStartOffset() == 1)
					zShift = 150;
				else
					continue;
				frameLayout = currItem.getLayout();
				// Builds the placement context from the page content, page number and the given
				// reference coordinates. The PositionCalculator result replaces the item's layout,
				// which later code reads.
				PlacedBox frameObject = new PlacedBox(page.getContent(),
													  page.getPageNumber(),
													  defaultY,
													  defaultX2,
													  frameLayout.getExtraOffset());
				PositionCalculator fixedPosition = new PositionCalculator(frameObject,
																		  frameLayout);
				frameLayout = fixedPosition.computePosition();
				currItem.setLayout(frameLayout);
				if (currItem.getBounds() != null)
				{
					// End offset 2 becomes a DrawingObjectRenderer and 1 becomes a VmlShape.
					if (currItem.getEndOffset() == 2)
					{
						context.getCache().log(1, "DML element added at:"+currItem.getBounds().x+","+currItem.getBounds().y+","+currItem.getBounds().width+","+currItem.getBounds().height);
						dislay = new DrawingObjectRenderer(currItem.getContent(), 4, currItem.getBounds());
					}
					else
					if (currItem.getEndOffset() == 1)
					{
						dislay = new VmlShape(currItem.getBounds(), currItem.getContent(), context, page);
					}
					// For example, a behind-text item with anchor index 3 goes to z 103, and with
					// -1 it goes to z 100.
					if (vIndex == -1)
					{
						page.addElement(dislay, zShift);
					}
					else
					{
						page.addElement(dislay, zShift+vIndex);
					}
					// hasEffects lays a translucent white fill one z step above the object.
					if (hasEffects)
					{
						FillShape elShape = new FillShape(currItem.getBounds(), new Color(255, 255, 255, 100));
						page.addElement(elShape, zShift+1);
					}
				}
			}
			else
			if (currItem.getStartOffset() == 0)
			{
				zIndex = 120;
				if (currItem.getBounds() != null)
				{
					if (currItem.getEndOffset() == 2)
					{
						context.getCache().log(1, "DML element added at:"+currItem.getBounds().x+","+currItem.getBounds().y+","+currItem.getBounds().width+","+currItem.getBounds().height);
						dislay = new DrawingObjectRenderer(currItem.getContent(), 4, currItem.getBounds());
						// Drawing objects in this pass ignore the anchor index, while VML shapes
						// still add it.
						page.addElement(dislay, zIndex);
					}
					else
					if (currItem.getEndOffset() == 1)
					{
						dislay = new VmlShape(currItem.getBounds(), currItem.getContent(), context, page);
						if (vIndex == -1)
						{
							page.addElement(dislay, zIndex);
						}
						else
						{
							page.addElement(dislay, zIndex+vIndex);
						}
					}
					else
					if (currItem.getEndOffset() == 3)
					{
						context.getCache().log(1, "Frame added at Yline:"+defaultX2);
						FlowFrame dmlFrame = (FlowFrame)currItem.getContent();
						// A frame lays out its own items at its outer bounds, adds its border
						// lines from the child border styles, and is wrapped as a single
						// FrameElement over its inner bounds.
						ArrayList colLines = dmlFrame.getLayout().layoutItems(dmlFrame.getOuterBounds().y, dmlFrame.getOuterBounds().x);
						ArrayList borderShapes = createBorderShapes(dmlFrame.getChildren(), dmlFrame.getInnerBounds());
						colLines.addAll(borderShapes);
						FrameElement absFrame = new FrameElement(dmlFrame.getInnerBounds(), colLines, page);
						dislay = absFrame;
						page.addElement(dislay, zIndex);
					}
					// Negative floats are collected whichever kind was created. If none was
					// created, a null is collected.
					if (currItem.getLayout().getVerticalRelative() == 8 && currItem.getLayout().getVerticalBase() < 0)
					{
						context.getCache().log(1, "negative element found");
						negatives.add(dislay);
					}
					if (hasEffects)
					{
						FillShape elShape = new FillShape(currItem.getBounds(), new Color(255, 255, 255, 100));
						page.addElement(elShape, zIndex+1);
					}
				}
			}
			// When nothing was built, dislay is null and recordElementPages does nothing, because
			// neither instanceof check matches.
			recordElementPages(dislay, page);
		}
		return negatives;
	}

	/**
	 * Add the elements to the page, stacked by their kind
	 */
	public void addElementsToPage(PageContent pageObject, ArrayList elements, boolean messagePopup, int zOrder)
	{
		FixedElement canvasLine = null;
		FixedElement textRun2 = null;
		ArrayList elementsInFrame = null;
		FrameElement absFrame = null;
		int popupIndex = 0;
		for (int ci = 0; ci < elements.size(); ci++)
		{
			canvasLine = (FixedElement)elements.get(ci);
			// Text runs are replaced by resolved copies, and their z class is forced to 1 so they
			// stack as text.
			if (canvasLine instanceof TextRun)
			{
				canvasLine = resolveField(canvasLine, pageObject);
				canvasLine.setZOrder(1);
			}
			else
			if (canvasLine instanceof FrameElement)
			{
				// A frame's text runs are resolved the same way, and the frame's child list is
				// replaced with the resolved list.
				absFrame = (FrameElement)canvasLine;
				elementsInFrame = new ArrayList();
				for (int cj = 0; cj < absFrame.getChildren().size(); cj++)
				{
					textRun2 = (FixedElement)absFrame.getChildren().get(cj);
					if (textRun2 instanceof TextRun)
					{
						textRun2 = resolveField(textRun2, pageObject);
						textRun2.setZOrder(1);
					}
					context.getCache().log(1, "elementInFrame in frame added at x="+textRun2.getBounds().x+" y="+textRun2.getBounds().y);
					elementsInFrame.add(textRun2);
				}
				absFrame.setChildren(elementsInFrame);
			}
			// Maps the element's z class to a body z. Classes 1→120, 2→100, 3→150, 5→111 and
			// 4→110, and any other class stays at 0.
			popupIndex = 0;
			if (canvasLine.getZOrder() == 1)
				popupIndex = 120;
			else
			if (canvasLine.getZOrder() == 2)
				popupIndex = 100;
			else
			if (canvasLine.getZOrder() == 3)
				popupIndex = 150;
			else
			if (canvasLine.getZOrder() == 5)
				popupIndex = 111;
			else
			if (canvasLine.getZOrder() == 4)
				popupIndex = 110;
			// Header and footer calls (2 or 3) remap the classes to 20–80, so band content stays
			// under body content at 100 and above. A header text run goes to 60.
			if (zOrder == 2 || zOrder == 3)
			{
				if (canvasLine.getZOrder() == 1)
					popupIndex = 60;
				else
				if (canvasLine.getZOrder() == 2)
					popupIndex = 20;
				else
				if (canvasLine.getZOrder() == 3)
					popupIndex = 80;
				else
				if (canvasLine.getZOrder() == 5)
					popupIndex = 60;
				else
				if (canvasLine.getZOrder() == 4)
					popupIndex = 50;
			}
			// The overlay sits one step above the element. A header text run at 60 gets its fill
			// at 61.
			if (messagePopup)
			{
				FillShape elShape = new FillShape(canvasLine.getBounds(), new Color(255, 255, 255, 100));
				pageObject.addElement(elShape, popupIndex+1);
			}
			pageObject.addElement(canvasLine, popupIndex);
		}
	}

	/**
	 * Place the line's elements on the page
	 */
	public ArrayList layoutLine(PageContent pageObject, LayoutBox frameBox, float heightDiff, float canvasDiffY)
	{
		// Works like layoutLineWithOverflow but always places the box's children, even when
		// negative floats are found.
		if (frameBox.getLevel() == 1)
		{
			context.getSharedStore().put(""+frameBox.getColumnIndex(), String.valueOf(pageObject.getPageNumber()));
		}
		pageObject.addWidgets(frameBox.getSegments());
		ArrayList frameElements2 = frameBox.getFloats();
		if (frameElements2.size() > 0)
		{
			placeElements(pageObject,
							frameElements2,
							false,
							canvasDiffY,
							(float)frameBox.getMinX()-heightDiff,
							false);
			// The list of negative floats from this pass is not used.
			placeElements(pageObject,
							frameElements2,
							true,
							canvasDiffY,
							(float)frameBox.getMinX()-heightDiff,
							false);
		}
		ArrayList columns = frameBox.getChildren();
		for (int ci = 0; ci < columns.size(); ci++)
		{
			FixedElement canvasLine = (FixedElement)columns.get(ci);
			if (canvasLine instanceof TextRun)
			{
				canvasLine = resolveField(canvasLine, pageObject);
			}
			if (canvasLine instanceof LineShape)
			{
				((LineShape)canvasLine).setYOffset(heightDiff * -1);
			}
			if (canvasLine instanceof TocEntry)
			{
				((TocEntry)canvasLine).setYOffset(heightDiff * -1);
				pageObject.finish();
			}
			if (canvasLine instanceof VmlShape ||
				canvasLine instanceof DrawingObjectRenderer)
			{
				recordElementPages(canvasLine, pageObject);
			}
			Rectangle2D.Float textRect = canvasLine.getBounds();
			float xPosition = textRect.x;
			float yPosition = textRect.y;
			yPosition -= heightDiff;
			textRect.setRect(xPosition, yPosition, textRect.width, textRect.height);
			pageObject.addElement(canvasLine, 120);
			if (frameBox.getColor() != null)
			{
				Rectangle2D.Float lineShapeRect = new Rectangle2D.Float();
				lineShapeRect.x = pageObject.getContent().getEndBox().x-1.0f;
				lineShapeRect.y = frameBox.minX-heightDiff;
				lineShapeRect.width = pageObject.getContent().getEndBox().width + 2.0f;
				lineShapeRect.height = frameBox.getWidth();
				FillShape fillShape = new FillShape(lineShapeRect, frameBox.getColor());
				pageObject.addElement(fillShape, 110);
			}
		}
		// Returns the box's own child list. Its entries are the originals, not the resolved text
		// runs that were added to the page.
		return columns;
	}

	/**
	 * Draw the page borders
	 */
	public void drawFrameBorders(PageContent pageObject, FlowBox frameBox)
	{
		// Style 2 draws only on the page whose number equals the anchor index, and style 3 draws
		// on every other page.
		int pageIndex = frameBox.getAnchorIndex();
		float leftOffset = 0.0f;
		float rightOffset = 0.0f;
		float topOffset = 0.0f;
		float bottomOffset = 0.0f;
		BorderSet borderSet = frameBox.getSpacer();
		if (borderSet.getStyleId() == 2 && pageIndex != pageObject.getPageNumber())
			return;
		if (borderSet.getStyleId() == 3 && pageIndex == pageObject.getPageNumber())
			return;
		TextStyle topBorder = borderSet.getTop();
		TextStyle bottomBorder = borderSet.getBottom();
		TextStyle leftBorder = borderSet.getLeft();
		TextStyle rightBorder = borderSet.getRight();
		if (topBorder != null)
		{
			// Each side's offset is that border's getColor() value plus half its stroke, so the
			// stroke's outer edge lands at that distance. For example, 24 with a stroke of 4 gives
			// 26.
			topOffset = topBorder.getColor()+(topBorder.getSpacing()/2.0f);
		}
		if (bottomBorder != null)
		{
			bottomOffset = bottomBorder.getColor()+(bottomBorder.getSpacing()/2.0f);
		}
		if (leftBorder != null)
		{
			leftOffset = leftBorder.getColor()+(leftBorder.getSpacing()/2.0f);
		}
		if (rightBorder != null)
		{
			rightOffset = rightBorder.getColor()+(rightBorder.getSpacing()/2.0f);
		}
		// Line style 1 insets the lines from the origin and the start box's far edges. For
		// example, a top offset of 26 draws the top line at y 26 between the left offset and maxX
		// minus the right offset.
		if (borderSet.getLineStyle() == 1)
		{
			if (topBorder != null)
			{
				drawBorderLine(pageObject, topBorder, leftOffset, topOffset, (float)pageObject.getContent().getStartBox().getMaxX()-rightOffset, topOffset);
			}
			if (leftBorder != null)
			{
				drawBorderLine(pageObject, leftBorder, leftOffset, topOffset, leftOffset, (float)pageObject.getContent().getStartBox().getMaxY()-bottomOffset);
			}
			if (rightBorder != null)
			{
				drawBorderLine(pageObject, rightBorder, (float)pageObject.getContent().getStartBox().getMaxX()-rightOffset, topOffset, (float)pageObject.getContent().getStartBox().getMaxX()-rightOffset, (float)pageObject.getContent().getStartBox().getMaxY()-bottomOffset);
			}
			if (bottomBorder != null)
			{
				drawBorderLine(pageObject, bottomBorder, leftOffset, (float)pageObject.getContent().getStartBox().getMaxY()-bottomOffset, (float)pageObject.getContent().getStartBox().getMaxX()-rightOffset, (float)pageObject.getContent().getStartBox().getMaxY()-bottomOffset);
			}
		}
		else
		if (borderSet.getLineStyle() == 2)
		{
			if (topBorder != null)
			{
				drawBorderLine(pageObject, topBorder, pageObject.getContent().getEndBox().x-leftOffset, pageObject.getContent().getEndBox().y-topOffset, (float)pageObject.getContent().getEndBox().getMaxX()+rightOffset, pageObject.getContent().getEndBox().y-topOffset);
			}
			if (leftBorder != null)
			{
				drawBorderLine(pageObject, leftBorder, pageObject.getContent().getEndBox().x-leftOffset, pageObject.getContent().getEndBox().y-topOffset, pageObject.getContent().getEndBox().x-leftOffset, (float)pageObject.getContent().getEndBox().getMaxY()+bottomOffset);
			}
			if (rightBorder != null)
			{
				drawBorderLine(pageObject, rightBorder, (float)pageObject.getContent().getEndBox().getMaxX()+rightOffset, pageObject.getContent().getEndBox().y-topOffset, (float)pageObject.getContent().getEndBox().getMaxX()+rightOffset, (float)pageObject.getContent().getEndBox().getMaxY()+bottomOffset);
			}
			if (bottomBorder != null)
			{
				drawBorderLine(pageObject, bottomBorder, pageObject.getContent().getEndBox().x-leftOffset, (float)pageObject.getContent().getEndBox().getMaxY()+bottomOffset, (float)pageObject.getContent().getEndBox().getMaxX()+rightOffset, (float)pageObject.getContent().getEndBox().getMaxY()+bottomOffset);
			}
		}
	}

	/**
	 * Generate lines for the page border
	 */
	private void drawBorderLine(PageContent pageObject, TextStyle border, float x1, float y1, float x2, float y2)
	{
		Point2D.Float startPoint = new Point2D.Float(x1, y1);
		Point2D.Float endPoint = new Point2D.Float(x2, y2);
		// Border lines share z 111 with other rules. The colour comes from getFontName, the width
		// from getSpacing and the compound size from getSize.
		pageObject.addElement(new LineShape(null, ColorUtil.parseColor(border.getFontName()), startPoint, endPoint, border.getSpacing(), border.getSize()), 111);
	}

	/**
	 * Check if the paragraph has frame properties
	 */
	public boolean hasLinkTarget(Paragraph currParagraph)
	{
		// A paragraph counts as framed whenever its properties carry a frame object.
		if (currParagraph.getProperties().getFrame() != null)
			return true;
		return false;
	}

	/**
	 * Check if the paragraph has tab stops
	 */
	public boolean hasItems(Paragraph currParagraph)
	{
		// A non-null but empty tab stop list counts as having no tab stops.
		if (currParagraph.getProperties().getTabStops() != null &&
			currParagraph.getProperties().getTabStops().size() > 0)
			return true;
		return false;
	}

	/**
	 * Check if the current paragraph is a new group
	 */
	public boolean isNewMember(Paragraph currParagraph, FrameProperties frameProperties)
	{
		// No current group always starts a new one. Otherwise the paragraph must have a frame,
		// which is compared against the group's frame properties.
		if (frameProperties != null)
			if (!currParagraph.getProperties().getFrame().matches(frameProperties))
				return true;
			else
				return false;
		else
			return true;
	}

	/**
	 * Link the successor paragraph to the current paragraph
	 */
	public void linkSuccessor(Paragraph currParagraph, Paragraph nextParagraph)
	{
		// Linking is skipped when either paragraph is null.
		if (currParagraph != null && nextParagraph != null)
		{
			currParagraph.getProperties().addParagraph(nextParagraph);
		}
	}

	/**
	 * Replace fields with the actual values
	 */
	public FixedElement resolveField(FixedElement textRun, PageContent page)
	{
		String fieldCode;
		TextRun currRun = (TextRun)textRun;
		// A new TextRun is built from the field code, bounds and flow element, so the original run
		// is left as it was.
		TextRun resultRun = new TextRun(currRun.getFieldCode(), currRun.getBounds(), currRun.getFlowElement());
		int fieldType = resultRun.getFieldType();
		switch (fieldType)
		{
			case(1):
				// Dirty pages show their display index. A dirty page with index 7 and physical
				// number 3 prints "7".
				if (page.isDirty())
					fieldCode = ""+page.getIndex();
				else
				fieldCode = ""+page.getPageNumber();
				resultRun.setText(fieldCode);
				break;
			case(2):
			case(3):
				// Types 2 to 5 call finish() on the page. Types 2 and 3 also attach the page, and
				// types 4 and 5 carry over the field index.
				page.finish();
				resultRun.setPage(page);
				break;
			case(4):
				page.finish();
				resultRun.setFieldIndex(currRun.getFieldIndex());
				break;
			case(5):
				page.finish();
				resultRun.setFieldIndex(currRun.getFieldIndex());
				break;
		}
		return resultRun;
	}

	/**
	 * Get the height of the specified columns
	 */
	public float measureBlockHeight(ArrayList cols, int count, boolean trailing, boolean fullSpan)
	{
		// A null or empty list measures 0. A count above the list size is clipped to it, but count
		// must still be at least 1, because the last box is read at count-1.
		if (cols == null || cols.size() == 0)
			return 0.0f;
		if (cols.size() < count)
			count = cols.size();
		// The span runs from the first box's minX to the last box's minX plus its height when
		// trailing, or plus its width otherwise. For example, minX 100 and 130 with a last width
		// of 15 give 45.
		float startPoint = ((LayoutBox)cols.get(0)).minX;
		float endDiff = 0.0f;
		if (trailing)
			endDiff = ((LayoutBox)cols.get(count-1)).minX+((LayoutBox)cols.get(count-1)).height;
		else
			endDiff = ((LayoutBox)cols.get(count-1)).minX+((LayoutBox)cols.get(count-1)).width;
		float lastPosition = endDiff;
		if (!fullSpan)
			return lastPosition-startPoint;
		// fullSpan extends the span to the lowest bottom of any startOffset-0 float in the
		// measured boxes. A float ending at 160 turns 45 into 60.
		for (int ci = 0; ci < count; ci++)
		{
			LayoutBox frameBox = (LayoutBox)cols.get(ci);
			for (int cj = 0; cj < frameBox.floats.size(); cj++)
			{
				LayoutItem floatObject = (LayoutItem)frameBox.floats.get(cj);
				if (floatObject.getStartOffset() == 0)
				{
					endDiff = (float)floatObject.getBounds().getMaxY();
					if (lastPosition < endDiff)
						lastPosition = endDiff;
				}
			}
		}
		return lastPosition-startPoint;
	}

	/**
	 * Reccord the page for the element objects
	 */
	private void recordElementPages(FixedElement displayShape, PageContent page)
	{
		// Each paragraph's fill id is mapped to this page number in the shared store. A later page
		// overwrites an earlier entry for the same id.
		ArrayList textArray = new ArrayList();
		if (displayShape instanceof VmlShape)
		{
			com.renririx.ooxml.vml.VmlShape vmlElement = ((VmlShape)displayShape).getShape();
			textArray = vmlElement.getFlowItems();
		}
		else
		if (displayShape instanceof DrawingObjectRenderer)
		{
			DrawingObjectRenderer dmlShape = (DrawingObjectRenderer)displayShape;
			// Only drawing objects of type 1 are read, and their content is cast to Shape2 to
			// reach its text body.
			if (dmlShape.getType() != 1)
				return;
			Shape2 drawingElement = (Shape2)dmlShape.getContent();
			TextBody textBody = drawingElement.getTextBody();
			if (textBody == null || textBody.getParagraphs() == null)
				return;
			ArrayList paragraphs = textBody.getParagraphs();
			if (paragraphs.size() == 0)
				return;
			for (int ci = 0; ci < paragraphs.size(); ci++)
			{
				Paragraph currParagraph = (Paragraph)paragraphs.get(ci);
				context.getSharedStore().put(""+currParagraph.getProperties().getFillId(), String.valueOf(page.getPageNumber()));
			}
		}
		if ((textArray != null) && textArray.size() != 0)
		{
			for (int ci = 0; ci < textArray.size(); ci++)
			{
				BlockContent blElement = (BlockContent)textArray.get(ci);
				// VML content type 1 is a paragraph and type 2 is a table. In tables, only
				// paragraphs directly inside cells are recorded, and content nested in other ways
				// within a cell is not walked.
				if (blElement.getType() == 1)
				{
					Paragraph currParagraph = (Paragraph)blElement.getContent();
					context.getSharedStore().put(""+currParagraph.getProperties().getFillId(), String.valueOf(page.getPageNumber()));
				}
				else
				if (blElement.getType() == 2)
				{
					TableLayout dmTable = (TableLayout)blElement.getContent();
					ArrayList rowsArray = dmTable.getRows();
					for (int cj = 0; cj < rowsArray.size(); cj++)
					{
						FlowGroup dmRow = (FlowGroup)rowsArray.get(cj);
						ArrayList cellsArray = dmRow.getChildren();
						for (int ck = 0; ck < cellsArray.size(); ck++)
						{
							CellItem dmCell = (CellItem)cellsArray.get(ck);
							ArrayList cellElements = dmCell.getItems();
							for (int cl = 0; cl < cellElements.size(); cl++)
							{
								BlockContent cellElement = (BlockContent)cellElements.get(cl);
								if (cellElement.getType() == 1)
								{
									Paragraph currParagraph = (Paragraph)cellElement.getContent();
									context.getSharedStore().put(""+currParagraph.getProperties().getFillId(), String.valueOf(page.getPageNumber()));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Remove the hidden lines
	 */
	public ArrayList filterVisibleSections(ArrayList currLines)
	{
		ArrayList canvasLines = new ArrayList();
		for (int ci = 0; ci < currLines.size(); ci++)
		{
			Line currLine = (Line)currLines.get(ci);
			// Lines whose format order is 0 are dropped. Their relative order is kept in the
			// result.
			if (currLine.getFormat().getOrder() != 0)
			{
				canvasLines.add(currLine);
			}
		}
		return canvasLines;
	}

	/**
	 * Check if the paragraph is a place holder
	 */
	public boolean isBlankPlaceholder(Paragraph currParagraph)
	{
		// A null paragraph or one with no lines counts as blank.
		if (currParagraph == null)
			return true;
		ArrayList currLines = currParagraph.getLines();
		if (currLines == null || currLines.size() == 0)
			return true;
		// A single line counts as blank when it has no items, or one item of type 3. Any paragraph
		// with more than one line is not blank.
		if (currLines.size() == 1)
		{
			Line currLine = (Line)currLines.get(0);
			ArrayList currItems = currLine.getItems();
			if (currItems.size() == 0)
				return true;
			else
			if (currItems.size() == 1 && ((ContentItem)currItems.get(0)).getType() == 3)
				return true;
		}
		return false;
	}
}
