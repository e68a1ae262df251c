/*
 * Lays out a stream of flow blocks (paragraphs and tables) onto fixed pages by moving a vertical
 * cursor, yLine, down each page against pageBottom, which shrinks as footnote space is reserved.
 * layoutDocument drives the work: prepareFirstPage polls the queue for a paragraph carrying
 * section properties, initPage opens the first page, and then each block taken from the queue goes
 * through layoutItem until the queue yields null. When a line or table row does not fit,
 * startNewPage runs closePage and then initPage. Keep-lines and widow control hold lines in
 * deferredLines, and moveTrailingLines may push some of them into overflowLines, which are
 * requeued on the next page. Footnotes that do not fit are kept in footnoteRemainders and placed
 * at the top of later pages. If deferred lines produce overflow items, redrawPage clears the page
 * and replays its recorded blocks in strict mode.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.font.FontException;
import com.renririx.ooxml.color.ColorUtil;
import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.common.MessageQueue;
import com.renririx.ooxml.common.OoxmlException;
import com.renririx.ooxml.fixedmodel.ElementList;
import com.renririx.ooxml.fixedmodel.FixedElement;
import com.renririx.ooxml.fixedmodel.PageContent;
import com.renririx.ooxml.fixedmodel.TextRun2;
import com.renririx.ooxml.fixedmodel.basicshapes.FillShape;
import com.renririx.ooxml.fixedmodel.basicshapes.LineShape;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.flowmodel.ElementStyle;
import com.renririx.ooxml.flowmodel.FlowBox;
import com.renririx.ooxml.flowmodel.FlowProperties;
import com.renririx.ooxml.flowmodel.Line;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.TableLayout;
import com.renririx.ooxml.layoutengine.table.BoxSpan;
import com.renririx.ooxml.layoutengine.table.TableGrid;
import com.renririx.ooxml.wml.FootnoteProperties;
import com.renririx.ooxml.wml.SectionProperties;
import com.renririx.util.StackTraces;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

public class DocumentLayouter {

	/**
	 * Receives every page created by initPage; a page can also be removed again when a section
	 * starts right after an overflowing paragraph.
	 */
	private ElementList fixedDocument;
	/**
	 * Source of BlockContent items; take returning null marks the end of the document.
	 */
	private MessageQueue flowSource;
	private ConversionContext layoutContext;
	/**
	 * Does the per-line drawing and the height measurements that the paging decisions here depend
	 * on.
	 */
	private PageLayouter lineBuilder;
	
	/**
	 * Page currently receiving content; initPage replaces it.
	 */
	PageContent drawingPage = null;
	/**
	 * Starts at 1 and is raised only by startNewPage; initPage alone keeps the number, which is
	 * how a replaced page reuses it.
	 */
	int pageNumber = 1;
	/**
	 * Vertical cursor on the current page; initPage resets it to the top of the content box, and
	 * leading, line heights and table extents advance it.
	 */
	private float yLine;
	//offset is the amount of adjustment needed to place the lines properly
	float pageBottom ,offset;
	
	/**
	 * Bounds of floating items that ParagraphProcessor must avoid; initPage points it at the
	 * page's own annotation list.
	 */
	private ArrayList pageItems = new ArrayList();
	/**
	 * Rectangles checked by overlapsPlaced when a table is positioned; initPage points it at the
	 * page's link list.
	 */
	private ArrayList pageRects = new ArrayList();
	/**
	 * Paragraph being laid out; closePage reads its fill id and drawLineBorders reads its shading.
	 */
	private Paragraph currentParagraph;
	//remember the last Paragraph Format applied on page
	ElementStyle previousParagraph = null;
	//previous paragraph format at the start of the page, restored on redraw
	ElementStyle carryParagraph =null;
	
	private FlowBox currentSection;
	/**
	 * Copied from the paragraph's keep-lines setting; while footnoteMoved is false it routes lines
	 * into deferredLines.
	 */
	boolean keepTogether;//lines of a paragraph
	/**
	 * Cleared only when the paragraph's widow control value is 0, so by default lines are deferred
	 * until flushDeferredLines draws them.
	 */
	boolean widowControl = true;
	/**
	 * Set by initPage and passed to computeSpacingBetween so the first paragraph on a page gets
	 * its own spacing rule.
	 */
	boolean startOfPage =false;
	//page was started by a break and not by a new section
	boolean startOfSection = false;
	//keep-together lines were already moved to a following page once
	private boolean footnoteMoved = false;
	/**
	 * Lines that fit but are held back until the paragraph ends or a page break decides which of
	 * them stay on this page.
	 */
	private ArrayList deferredLines = new ArrayList();
	/**
	 * Lines taken off the current page by moveTrailingLines; they are put back at the front of
	 * lineQueue after the next page opens.
	 */
	private ArrayList overflowLines = new ArrayList();
	/**
	 * Total lines of the paragraph, and lines drawn so far; together with deferredLines they give
	 * fitCount.
	 */
	private int lineCountTotal = 0;
	private int linesPlaced = 0;
	
	ArrayList footnotes = new ArrayList();
	//remember additional footnotes that flowed out of page
	ArrayList footnoteRemainders = new ArrayList();
	//put extra height only at the first paragraph footnote on page
	private boolean firstFootnoteSeen =false;

	private HashMap pageCache = new HashMap();
	private HashMap anchorMap = new HashMap();
	
	//y position where the lines of the current paragraph start
	private float lastLineY;
	/**
	 * Counts placed lines and table rows rather than paragraphs; a value of 0 stops
	 * page-break-before from producing a blank page.
	 */
	private int paragraphsOnPage = 0;
	/**
	 * Blocks laid out on the current page, replayed by redrawPage; initPage starts a new list for
	 * each page.
	 */
	private ArrayList pageParagraphs = new ArrayList();
	
	
	/**
	 * If any argument is null the constructor returns without storing anything, so all
	 * collaborators stay unset.
	 */
	public DocumentLayouter(MessageQueue flowSource,ElementList fixedDocument,
			ConversionContext layoutContext) {
		if(flowSource == null||fixedDocument == null||layoutContext==null)
			return;
    	this.flowSource = flowSource;
    	this.fixedDocument = fixedDocument;
    	this.layoutContext = layoutContext;
    	lineBuilder = new PageLayouter(this.layoutContext);
	}
	
	/**
	 * Runs until the queue is exhausted or the thread is interrupted; returns at once if no
	 * paragraph with section properties arrives.
	 */
	public void layoutDocument(){
    	if(!prepareFirstPage()){
    		return;
    	}
		initPage(fixedDocument,currentSection,true);
		while(true){
			// Checked once per block so that cancelling the thread aborts pagination with an
			// OoxmlException.
			if(Thread.currentThread().isInterrupted()){
				throw new OoxmlException();
			}
			BlockContent block = (BlockContent)flowSource.take();
			if(block == null){
				layoutContext.getCache().log(1,"end of document at page:" + pageNumber);
				// Records the visit count of the final section under its row index, as is done
				// whenever a section ends.
				layoutContext.putStringProperty(String.valueOf(currentSection.getRowIndex()),String.valueOf(currentSection.getVisitCount()));
				// Pending section notes and endnotes are laid out before the last page is closed
				// with lastPage true, so the pagination end event for it is fired only here.
				drawStartNotes();
				drawEndNotes();
				closePage(true);
				layoutContext.getOptions().firePaginationEnd(pageNumber);
				return;
			}
			// A cursor already at or past the bottom gets a fresh page before the next block is
			// laid out.
			if(yLine>=pageBottom){
				//close page and start new page
				startNewPage(fixedDocument,currentSection,false);
				layoutContext.getCache().log(1,"new page- line can not fit in page" + pageNumber);
			}
			
			layoutItem(block);
		}
	}
	
	/**
	 * Result of the most recent ParagraphProcessor run; its header, footer and side borders drive
	 * lineFits, splitLineFootnotes, applyBorders and drawLineBorders.
	 */
	private ColumnLayout layoutResult =null;
	/**
	 * Height of the last placed line; used in place of the automatic value -2 for line spacing and
	 * space after.
	 */
	private float lastLineHeight = 0;
	
	//remember blocks of information to be redrawn if current page got reset 
	private ArrayList pendingRedrawItems = new ArrayList();
	//lines carried over to this page
	private ArrayList pendingDeferred = new ArrayList();
	//table placed on the page
	private ArrayList pendingTableRects = new ArrayList();
	//table has broken over page or more
	boolean tableSplit =false;
	//start y for a redraw after a split table, -1 for the top of the page
	private float redrawY =-1;
	
	//paragraph whose lines were carried over to the next page
	private Paragraph redrawSource = new Paragraph();
	
	//layout
	private void layoutItem(BlockContent block) {
		if(block==null)
			return;
		// In strict mode (during redrawPage) blocks are not recorded again, so a replay does not
		// grow the list it is walking.
		if(!layoutContext.isStrictMode()){
			pageParagraphs.add(block);
		}
		
		if(block.getType() == 1){
			currentParagraph = (Paragraph)block.getContent();
			
			layoutContext.getCache().log(1,"Paragraph =" + currentParagraph.getText());
			// A section change is detected by comparing row indexes, not object identity.
			FlowBox newSection = currentParagraph.getProperties().getSectionProperties();
    		//section change
    		if ((newSection != null)&&(newSection.getRowIndex() != currentSection.getRowIndex())){
    			//draw footnotes before page and start FlowBox Section
    			drawStartNotes();
    			currentParagraph = (Paragraph)block.getContent();
				// Stores the outgoing section's visit count under its row index before the switch.
				layoutContext.putStringProperty(String.valueOf(currentSection.getRowIndex()),String.valueOf(currentSection.getVisitCount()));
    			currentSection = newSection;
    			// The content area is reset to the new section's inner bounds, and its section
    			// notes start empty.
    			pageRect.setRect(currentSection.getInnerBounds());
				layoutContext.getNumbering().setSectionNotes(new ArrayList());
    			//create new page
    			if(newSection.getRowCount()!=3){
    				// An overflowing previous paragraph has already opened an empty page, so that
    				// page is dropped and replaced by a first page of the new section under the
    				// same page number.
    				if((layoutResult!=null)&&(layoutResult.isOverflowing())){
    					layoutContext.getCache().log(1," page removed because page break then section" + pageNumber);
    					fixedDocument.remove(drawingPage);
    					initPage(fixedDocument,currentSection,true);
    				}else{
    					startNewPage(fixedDocument,currentSection,true);
    				}
    				layoutContext.getCache().log(1,"new page created because of new section" + pageNumber);
    			}
    		}
			// Only the lines that filterVisibleSections keeps are laid out; a paragraph left with
			// none just becomes the previous format.
			ArrayList lines = lineBuilder.filterVisibleSections(currentParagraph.getLines());
			currentParagraph.setLines(lines);
			//empty paragraph
			if(currentParagraph.getLines().size() == 0){
				//just return, previous format is set to this one
				previousParagraph = currentParagraph.getProperties();
				return;
			}
			try{
				if(currentParagraph.getProperties().isPageBreakBefore()){
					//paragraph has page break before  
					if(paragraphsOnPage>0){
									startNewPage(fixedDocument,currentSection,false);
						layoutContext.getCache().log(1,"new page created because paragraph has page break before" + pageNumber);
						}
				}
				//set basic properties for paragraph that apply for lines
				keepTogether = currentParagraph.getProperties().isKeepLines();
				footnoteMoved = false;
				widowControl = true;
				if(currentParagraph.getProperties().getWidowControl() == 0){
					widowControl = false;
				}
				
				float leading = 0;
				// Once the page has content, this paragraph is no longer treated as the first one
				// on the page or in the section.
				if(paragraphsOnPage>0){
					startOfPage = false;
					startOfSection =false;
				}

				//value -2 is given for automatic spacing
				if(currentParagraph.getProperties().getLineSpacing() == -2){
					currentParagraph.getProperties().setLineSpacing(lastLineHeight);
				}
				if(currentParagraph.getProperties().getSpaceAfter() == -2){
					currentParagraph.getProperties().setSpaceAfter(lastLineHeight);
				}
				
				// Blank placeholder paragraphs get no leading; the flags are cleared afterwards in
				// either case.
				if(!lineBuilder.isBlankPlaceholder(currentParagraph)){
					leading =lineBuilder. computeSpacingBetween(previousParagraph,
							currentParagraph.getProperties(),startOfPage,startOfSection);	
				}
				startOfPage = false;
				startOfSection =false;
				//adjust line position
				layoutContext.getCache().log(1,"Start Paragraph at YLine=" + yLine);
				layoutContext.getCache().log(1,"Leading=" + leading);

				// Leading is skipped if it would reach the bottom, e.g. yLine 700, leading 12,
				// pageBottom 710 leaves yLine at 700.
				if(pageBottom>yLine + leading){
					yLine += leading;

				}
				layoutContext.getCache().log(1,"Start Paragraph at YLine=" + yLine);
				
				// The paragraph gets the area from the cursor down to the bottom of the page's end
				// box.
				pageRect = drawingPage.getContent().getEndBox();
				Rectangle2D.Float paragraphRect = new Rectangle2D.Float(pageRect.x,yLine,pageRect.width,(
						(float)pageRect.getMaxY())-yLine );
				
				layoutResult  = new ParagraphProcessor(currentParagraph,paragraphRect,drawingPage.getContent(),
						1,pageItems,pageNumber,drawingPage.getContent().getEndBox().height,layoutContext).buildResult();
				// Floats and other items are added to the page lists so later paragraphs and
				// tables steer around them; the segments become the line queue.
				pageItems.addAll(layoutResult.getFloats());
				pageRects.addAll(layoutResult.getOtherItems());
				lineQueue = layoutResult.getSegments();
				if(lineQueue.size()>0){
					// The processor may have moved the first line, for example around a float, so
					// the cursor jumps to that line's minX.
					if(((LayoutBox)lineQueue.get(0)).minX != yLine ){
						yLine= (((LayoutBox)lineQueue.get(0)).minX);
					}
					layoutContext.getCache().log(1,"changing YLine due to processing change=" + yLine);
				}
				// Start of the paragraph's lines, passed to layoutLineWithOverflow for every line
				// of this paragraph.
				lastLineY = yLine;
				lineCountTotal = layoutResult.getSegments().size();
				linesPlaced =0;
				// Offset is 0 while lines sit where the processor put them; after a page break it
				// is the shift back up to the new page top.
				offset = 0;
				// Each pass either places or defers the head line and removes it, or opens a new
				// page and keeps that line at the head for another try.
				while(lineQueue.size()>0){
					LayoutBox line = (LayoutBox)lineQueue.get(0);

					if(lineFits(line)){
						//keep together and widow control hold the lines back
						if(keepTogether & !footnoteMoved||widowControl)
						{
							deferredLines.add(line);
						}else{
							//layout line, handles footnotes too
							lineBuilder.layoutLineWithOverflow(drawingPage, 
									line, offset, lastLineY);
							paragraphsOnPage++;
							applyBorders(line);
							drawLineBorders(line,offset);
							linesPlaced++;	
							footnoteRemainders.addAll(line.getBorders());
						}
						// getWidth is used as the line's height for advancing the cursor.
						float lineHeight = line.getWidth();
						layoutContext.getCache().log(1,"line height " + lineHeight);
						this.lastLineHeight= lineHeight;
						if((line.getLevel() == 1)&&(layoutResult.getHeader() != null)&&(layoutResult.getHeader().isLast())){
							layoutContext.getCache().log(1,"top border hieght height " + layoutResult.getHeader().getHeight());
						}
						
						// When the cursor does not match the line start, the cursor is rebuilt
						// from it, e.g. minX 850, offset 800, height 14 gives yLine 64.
						if(yLine == line.getMinX()){
							yLine += lineHeight; }else{
							yLine = (float)(line.getMinX() -offset +lineHeight); }
						layoutContext.getCache().log(1,"Yline after adding the line height=" 
								+ "getLineSartY "+line.getMinX()+ " - offset " + offset + " +lineHeight " +lineHeight);
								
							ArrayList segments = line.getSegments();
						//remove its footnotes from height
						if(segments.size()>0){
						// Segments hold the footnotes kept on this page; their height is taken off
						// pageBottom, plus 3.5 + 5.8 for the separator the first time on a page,
						// e.g. 20 reserves 29.3.
						float spacing = lineBuilder.measureLinesHeight(segments,segments.size(), false);
							//first paragraph with footnote adds space with separator
							if(!firstFootnoteSeen){
								spacing = spacing + 3.5F + 5.8F;
								firstFootnoteSeen = true;
							}
							pageBottom -= spacing;
						}
						lineQueue.remove(0);
						}
				else{
					// fitCount is the number of lines neither deferred nor placed, including this
					// one, e.g. 10 lines, 7 deferred and 0 placed give 3.
					deferredCount = deferredLines.size();
					fitCount = lineCountTotal -(deferredLines.size()+linesPlaced);
					// moveTrailingLines decides which deferred lines travel to the next page, and
					// whatever is still deferred is drawn here before the break.
					if(((keepTogether)||(widowControl))){
						//move deferred lines to the next page or place them
						moveTrailingLines();
						flushDeferredLines();
					}
					startNewPage(fixedDocument,currentSection,false);
					// The block is recorded again for the new page's redraw list when the failing
					// line is level 1 and lines remain.
					if((lineQueue.size()>0)&& line.getLevel()==1){
						pageParagraphs.add(block);
					}
					
					layoutContext.getCache().log(1,"new page created because paragraph can't fit in one page" + pageNumber);
					firstFootnoteSeen = false;
					lastLineY = yLine;
					
					// Carried lines go back to the front of the queue, and offset maps the first
					// one to the new top, e.g. nextY 720 and yLine 72 give 648; redrawSource
					// remembers the paragraph for redrawLastPage.
					if(overflowLines.size()>0)
					{
						LayoutBox next = (LayoutBox)overflowLines.get(0);
						float nextY = (float)next.getMinX();
						// A top border above a level 1 line is kept with it, so its height is
						// subtracted from the target position.
						if((next.getLevel()==1)&&(layoutResult.getHeader() != null)&&(layoutResult.getHeader().isLast())){
						nextY = nextY - layoutResult.getHeader().getHeight();
						}
						offset = (nextY - yLine);
						lineQueue.addAll(0, overflowLines);
						redrawSource = currentParagraph;
						overflowLines.clear();
					}else{
						// With nothing carried over, the failing line itself is mapped to the top
						// of the new page.
						float lineY = (float)line.getMinX();
						if((line.getLevel()==1)&&(layoutResult.getHeader() != null)&&(layoutResult.getHeader().isLast())){
						lineY = lineY - layoutResult.getHeader().getHeight();
						}
						offset = (lineY - yLine);}
					}
			}
			//flush last deferred lines
			flushDeferredLines();
			//when paragraph has frame just leave it not prepared to connect
			if(currentParagraph.getProperties().getFrame()!= null){
				startOfPage = true;
				previousParagraph = null;
			}else{
				previousParagraph = currentParagraph.getProperties();}

			// The paragraph's bottom border height is added below its last line.
			if((layoutResult.getFooter()!= null)&&(layoutResult.getFooter().isLast())){
				yLine += layoutResult.getFooter().getHeight();
			}
			// An overflowing result acts as a page break after the paragraph.
			if(layoutResult.isOverflowing()){
				startNewPage(fixedDocument,currentSection,false);
				layoutContext.getCache().log(1,"new page created because paragraph has page break after" + pageNumber);					
			}
			} catch(FontException fa){
			throw fa;
				}catch(OoxmlException tce){
			throw tce;
		} catch(Exception e){
			if(layoutContext.isDebugMode()){e.printStackTrace();}
			fixedDocument.getResources().setLayoutError();
			layoutContext.getCache().log(1,StackTraces.format(e));}
	}else if(block.getType() == 2){
			
			// Tables get no leading calculation, so the previous paragraph's space after is
			// applied here directly.
			if(previousParagraph!=null){
					yLine += previousParagraph.getSpaceAfter();
			}
			try{
				
				TableLayout flowTable = (TableLayout)block.getContent();

				// The table's first paragraph carries any section change, handled as for
				// paragraphs but without replacing an overflowed page.
				Paragraph firstParagraph=flowTable.findFirstNode();
				//paragraph section break
				if(firstParagraph!=null){
					FlowBox newSection = firstParagraph.getProperties().getSectionProperties();
					if ((newSection != null)&&(newSection.getRowIndex() != currentSection.getRowIndex())){
						//draw footnotes before page and start FlowBox Section
						drawStartNotes();
						layoutContext.putStringProperty(String.valueOf(currentSection.getRowIndex()),String.valueOf(currentSection.getVisitCount()));
						currentSection = newSection;
						pageRect.setRect(currentSection.getInnerBounds());
						//create new page
						layoutContext.getNumbering().setSectionNotes(new ArrayList());
						if(newSection.getRowCount()!=3){
								startNewPage(fixedDocument,currentSection,true);
								layoutContext.getCache().log(1,"new page created because of new section" + pageNumber);
						}
					}
				}
				//reset
				previousParagraph = null;
				com.renririx.ooxml.layoutengine.table.TableLayout tc = new com.renririx.ooxml.layoutengine.table.TableLayout(flowTable,
						this.yLine, drawingPage.getContent(), drawingPage.getContent().getEndBox().height,layoutContext);
				TableGrid grid = tc.layout();
				
				
				// Offset that pushes the table below already placed rectangles; it may open a new
				// page.
				float tableOffset = measureTableOffset(grid);
				ArrayList rows = grid.getRows();
				// Top of the part of the table on the current page, in the grid's own coordinates;
				// minx tracks the bottom of the last placed row.
				float tableTop = grid.getBounds().y;
				//bottom of the last placed row
				float minx = tableTop;
				tableSplit = false;
				while(rows.size() > 0){
					BoxSpan row = (BoxSpan)grid.getRows().get(0);
					
					// Break type 2 makes measureLines count only the first row that has footnotes.
					if(fitsOnPage(row.getBoxes(),row.getBoxes().size(),tableOffset,2)){
						placeLines(drawingPage, row.getBoxes(), row.getBoxes().size(),tableOffset);
						minx = row.getMaxX();
						rows.remove(0);
						}
					else{			
						tableSplit = true;
					float allLines0 =  minx;
					//borders of the part of the table on this page
					ArrayList leftTable = grid.getBordersShiftedDown(tableTop, minx,tableOffset);
					lineBuilder.addElementsToPage(drawingPage,leftTable,false,1);
					
					ArrayList rowBorders = grid.getBordersAtBottom(
							allLines0,pageBottom, pageBottom - (allLines0+tableOffset));
					lineBuilder.addElementsToPage(drawingPage,rowBorders,false,1);

					startNewPage(fixedDocument,currentSection,false);
					layoutContext.getCache().log(1,"new page created because table can't fit in one page" + pageNumber);
					
					ArrayList topRects = grid.getSplitBorders(allLines0, yLine);
					lineBuilder.addElementsToPage(drawingPage, topRects,false,1);
					
					yLine = yLine +grid.getMaxExtentAt(allLines0);
					tableTop = allLines0;
					minx = tableTop;
					// Maps the pending row to the new cursor, e.g. row minX 760 and yLine 80 give
					// -680.
					tableOffset = yLine - row.getMinX();
				}
			}
			// Borders of the last part run from tableTop to the grid bottom, shifted by
			// tableOffset; after a split they are kept for redrawPage.
			float tableBottom =  (float)grid.getBounds().getMaxY();
			ArrayList rowBorders = grid.getBordersShiftedDown(
					tableTop, tableBottom,tableOffset);
			lineBuilder.addElementsToPage(drawingPage, rowBorders,false,4);
			if(tableSplit){pendingTableRects.addAll(rowBorders);}	
			
			// For an incomplete grid the cursor moves below it, and after a split redrawY
			// remembers that position so a redraw starts below the table.
			if(!grid.isComplete()){
				yLine = tableBottom+tableOffset;
				if(tableSplit){redrawY=yLine;}
				}else{
			
					// For a complete grid the bounds, widened by the root properties' margins, are
					// registered so later content flows around the table.
					FlowProperties props = flowTable.getRoot();
					
					Rectangle2D.Float bounds2 = grid.getBounds();
					bounds2.x = bounds2.x -props.getRightMargin();
					bounds2.y = (tableTop+tableOffset) - props.getLeftMargin();
					bounds2.width = bounds2.width+props.getRightMargin()+props.getBottomMargin();
					bounds2.height =  tableBottom - tableTop +props.getLeftMargin()+props.getTopMargin();
					pageItems.add(bounds2);
					pageRects.add(bounds2);
					}
			} catch (Exception e){
				e.printStackTrace();
				fixedDocument.getResources().setLayoutError();
				layoutContext.getCache().log(1,StackTraces.format(e));}
		}
	}
	/**
	 * Slides a copy of the grid bounds down one unit at a time until nothing placed overlaps it,
	 * e.g. bounds y 100 clear at 130 gives 30.
	 */
	private float measureTableOffset(TableGrid grid){
		//measure starting offset
		Rectangle2D.Float table = new Rectangle2D.Float();
		table.x = grid.getBounds().x;
		table.y = grid.getBounds().y;
		table.width = grid.getBounds().width;
		table.height = grid.getBounds().height;
		
		while(overlapsPlaced(table)){
			table.y += 1;
			// Reaching the bottom opens a new page, and the offset then maps the grid top to the
			// new cursor.
			if(pageBottom<=table.y){
				startNewPage(fixedDocument,currentSection,false);
				//recalculate
				return (yLine - grid.getBounds().y);
			}
		}
		return (table.y -grid.getBounds().y);
	}
	//return true if any collides with placed widgets
	private boolean overlapsPlaced(Rectangle2D.Float area){
		for(int w=0;w<pageRects.size();w++){
			Rectangle2D.Float placed = (Rectangle2D.Float)pageRects.get(w);
			if((pageBottom<=placed.y))
				continue;
				if(area.intersects(placed)){
					return true;}
		}
		return false;
	}
	//true if the rows and their footnotes fit above the page bottom
	private boolean fitsOnPage(ArrayList rows,int items,float offset,int breakType){
		float allLines = ((LayoutBox)rows.get(0)).minX;
		float shapesHeight = lineBuilder.measureBlockHeight(rows,items,true,true);
		float linesHeight = measureLines(rows,items,breakType);
		float yEnd = allLines+ offset + shapesHeight+ linesHeight;
		if(yEnd<=pageBottom){
			return true;
		}
		else{
			return false;
		}
	}

	
	
	//height of the footnotes belonging to the rows
	private float measureLines(ArrayList rows,int items,int breakType){
		//validate
		if(rows==null||rows.size()==0)
			return 0;
		if(rows.size()<items)
			items = rows.size();
		float height = 0;
		if(breakType==1){
			for(int s=0;s<items-1;s++){
				LayoutBox line = (LayoutBox)rows.get(s);
				ArrayList pageGlyph = lineBuilder.collectShapes(line.collectNestedItems(),
						drawingPage.getContent(),pageNumber);
						height += lineBuilder.measureBlockHeight(pageGlyph,pageGlyph.size(),true,true);
			}
			
			LayoutBox row = (LayoutBox)rows.get(items-1);
			ArrayList pageGlyph = lineBuilder.collectShapes(row.collectNestedItems(),
					drawingPage.getContent(),pageNumber);
			height += lineBuilder.measureBlockHeight(pageGlyph,2,true,true);
			}
			for(int s=0;s<items;s++){
				LayoutBox line = (LayoutBox)rows.get(s);
				ArrayList pageGlyph = lineBuilder.collectShapes(line.collectNestedItems(),
						drawingPage.getContent(),pageNumber);
				//first line with footnotes
				if(0<pageGlyph.size()){
						height += lineBuilder.measureBlockHeight(pageGlyph,2,true,true);
						break;
						}
			}
			// The 9.3 matches the 3.5 + 5.8 separator space reserved once per page.
			if((height > 0F)&&(!firstFootnoteSeen)){
				height += 9.3F;
			}
			
		
		return height;
	}

	ArrayList lineQueue ;
	/**
	 * Draws each row at minX + offset, then reserves footnote space line by line, so later lines
	 * see a smaller pageBottom.
	 */
	public void placeLines(PageContent page, ArrayList items, int endItem, float offset){
		//validate
		if(items==null||items.size()==0)
			return;
		
		if(items.size()<endItem)
			endItem = items.size();
		for(int s=0;s<endItem;s++){
			LayoutBox line = (LayoutBox)items.get(s);
			float leftOffset = offset;
			float lineY = line.minX+offset;
			// layoutLine receives the negated offset; after a table split, the drawn rectangles
			// are kept for redrawPage.
			ArrayList rects = lineBuilder.layoutLine(page,line,leftOffset*(-1),lineY);
			if(tableSplit)
				pendingTableRects.addAll(rects);
			paragraphsOnPage++;
		}
		float lineY = ((LayoutBox)items.get(0)).minX+offset;
		float shapesHeight = lineBuilder.measureBlockHeight(items,endItem,true,true);
	
		for(int s=0;s<endItem;s++){
			// Recomputed each pass because pageBottom drops as earlier lines reserve footnotes.
			float available=pageBottom - lineY - shapesHeight;
			LayoutBox line = (LayoutBox)items.get(s);
			ArrayList children =lineBuilder. collectShapes(line.collectNestedItems(),
					page.getContent(),pageNumber);
			//count the footnotes that still fit
			int fitted = children.size();
			
			// Drops footnotes from the end until the rest fit; at 0 all of them go to the next
			// page.
			while(0<fitted){
				if(lineBuilder.measureBlockHeight(children,fitted,true,true)<available){
					break;
				}else{
					fitted --;
				}
			}
			
			//add page widgets
			ArrayList toPage = new ArrayList();
			ArrayList toFootnotes = new ArrayList();
			for(int w=0;w<children.size();w++){
				if(w<fitted){
					toPage.add(children.get(w));
				}else{
					toFootnotes.add(children.get(w));
				}
			}
			page.addWidgets(toPage);
			//remember remaining footnotes
			footnoteRemainders.addAll(toFootnotes);
			
			float minSegment =lineBuilder. measureBlockHeight(toPage,toPage.size(),true,true);
			
			// Only a non-empty kept set reserves space, with the separator spacing added on the
			// first one of the page.
			if(0<minSegment){
				if(!firstFootnoteSeen){
					//separator spacing is added once per page
					minSegment = minSegment + 3.5F + 5.8F;
					firstFootnoteSeen = true;
				}
				pageBottom -= minSegment;
			}
		}
	}
	
	
	
	/**
	 * Set just before moveTrailingLines is called and read only there.
	 */
	int deferredCount = 0;
	int fitCount = 0;
	
	/**
	 * Content area; its height bounds how many lines moveTrailingLines may carry to the next page.
	 */
	Rectangle2D.Float pageRect;
	
	//check the line if it can fit with its footnotes
	private boolean lineFits( LayoutBox line ) {
		float lineHeight = line.getHeight();
		//top border line
		if(line.getLevel()==1&&(layoutResult.getHeader() != null)&&(layoutResult.getHeader().isLast())){
			lineHeight +=layoutResult.getHeader().getHeight();
		}
		boolean result =false;
		if( !( line.hasNestedItems() ) ) {
			if( ( this.yLine + lineHeight ) <= pageBottom ) {
				result = true;
			}
		} else {
			//some footnotes can flow to next page
			if( this.splitLineFootnotes( line ) ) {
				result = true;
			}
		}
		return result;
	}
	
	/** initialize resources needed for layout procedure
	 * and calculate starting values
	 * 
	 * @return is source stream valid
	 */
	private boolean prepareFirstPage(){
	    //use polling technique to wait for first object
    	int waitCount = 0;
    	
    	do{
    		Object[] obj = flowSource.takeAll();
    		if(obj == null||obj.length==0){
    			return false;
    		}
    		for(int c=0;c<obj.length;c++){
    			BlockContent section = (BlockContent)obj[c];
    			if(section.getType() == 1){
    				currentSection=((Paragraph)section.getContent()).
    					getProperties().getSectionProperties();
        			if(currentSection!=null){
        				return true;
        			}
    			}
    		}
    		try{
        		Thread.currentThread().sleep(50);
        	} catch (InterruptedException e){
        		// The interrupt flag is restored so that layoutDocument's interruption check still
        		// sees it.
        		Thread.currentThread().interrupt();
        		return false;
        	}
		}while(100>=++waitCount);
    	return false;
	}
	/**
	 * Closing without the last page flag fires the pagination event for the closed page.
	 */
	private void startNewPage(ElementList fixedDocument,FlowBox currentSection,boolean firstPage) {
		//close last page silently
		closePage(false);
		pageNumber++;
		initPage(fixedDocument,currentSection,firstPage);
	}
	/**
	 * Opens a page and resets all per-page state; footnotes carried over are placed first, which
	 * may itself run across further pages.
	 */
	private void initPage(ElementList fixedDocument,FlowBox currentSection,boolean firstPage) {
		if(firstPage){
			currentSection.setAnchorIndex(pageNumber);
		}
		drawingPage = lineBuilder.createPage(pageNumber,fixedDocument,currentSection);
		fixedDocument.add(drawingPage);
        // The page's own annotation and link lists become the working lists, so cleared entries
        // belong to the page.
        pageItems = drawingPage.getAnnotations();
        pageRects = drawingPage.getLinks();
        yLine= (float)drawingPage.getContent().getEndBox().getY();
        pageBottom = (float)drawingPage.getContent().getEndBox().getMaxY();
        firstFootnoteSeen = false;
		//draw footnotes
        
		if(footnoteRemainders.size()>0){
			placeFootnoteRemainders();
        	drawingPage.addWidgets(footnoteRemainders);
        }
		startOfPage = true;
		if(!firstPage){
			startOfSection = true;
		}
		paragraphsOnPage = 0;
		pageParagraphs = new ArrayList();
		pendingRedrawItems = new ArrayList();
		// Saved so that redrawPage can restore the spacing context that held at the top of the
		// page.
		carryParagraph = previousParagraph;
		//add overflow lines to new page
		for(int c=0;c<overflowLines.size();c++){
			pendingDeferred.add(overflowLines.get(c));
		}
		if(currentSection.getSpacer()!=null){
			lineBuilder.drawFrameBorders(drawingPage,currentSection);
		}
	}
	/**
	 * Draws the page's collected footnotes at footnoteStartY and clears the per-page lists; the
	 * local footnotes list shadows the field.
	 */
	private void closePage(boolean lastPage) {
		layoutContext.getCache().log(1,"closing Page no:" + pageNumber);
		ArrayList footnotes = drawingPage.getWidgets();
		if(footnotes.size()>0){
			float footnoteHeight = 
				lineBuilder.measureLinesHeight(footnotes,footnotes.size(), true);
				float footnotesStartY =footnoteStartY(footnoteHeight);
				lineBuilder.drawLineBlocks(drawingPage,footnotes,footnotesStartY,footnotesStartY,true, currentParagraph.getProperties().getFillId()+"");}
		footnotes.clear();
		pendingDeferred.clear();
		pageItems.clear();
		pageRects.clear();
		pendingTableRects.clear();
		redrawY = -1;
		// Records which section row each page belongs to.
		layoutContext.putObjectProperty(String.valueOf(pageNumber), String.valueOf(currentSection.getRowIndex()));
		if(!lastPage)layoutContext.getOptions().firePaginationEnd(pageNumber);
	}

	/**
	 * Footnote position comes from the section, then the theme, with -1 meaning unset and 1 the
	 * default. Position 1 bottom-aligns them, e.g. maxY 770 and height 40 give 735.8. Position 2
	 * places them 5.8 below the cursor, and any other value yields 0.
	 */
	private float footnoteStartY(float footnoteHeight){
		float footnotesStartY = 0;
		int position;
		//footnote position: section setting first, then the document default
		FootnoteProperties sectionFootnotes = ((SectionProperties)currentSection).getFootnoteProperties();
		FootnoteProperties themeFootnotes = layoutContext.getTheme();
		if(sectionFootnotes!=null&&sectionFootnotes.getPosition()!=-1){
			position = sectionFootnotes.getPosition();
		}else if(themeFootnotes!=null&&themeFootnotes.getPosition()!=-1){
			position = themeFootnotes.getPosition();
		}else{
			position = 1;
		}
		layoutContext.getCache().log(1,"page.getDrawingSurface().getInnerRect().getMaxY()="+drawingPage.getContent().getEndBox().getMaxY());
		if(position==1){
		footnotesStartY = (float)drawingPage.getContent().getEndBox().getMaxY() -(footnoteHeight-5.8F);
		}else if(position ==2){
		footnotesStartY = yLine+ 5.8F;
		}
		layoutContext.getCache().log(1,"footnotesStartY"+footnotesStartY);
		return footnotesStartY;
	}
	
	//split the footnotes of a line into those fitting on the page and the remainder
	private boolean splitLineFootnotes( LayoutBox line ) {
		ArrayList pageNotes = new ArrayList();
		ArrayList remainingNotes = new ArrayList();
		//top border adds to height
		float lineHeight = line.getHeight();
		if((line.getLevel()==1)&&(layoutResult.getHeader()!=null)){
			lineHeight += layoutResult.getHeader().getHeight();
		}
		if((line.getLevel()==lineCountTotal)&&(layoutResult.getFooter()!=null)){
			lineHeight += layoutResult.getFooter().getHeight();
		}
		//page limit
		float pageFootnoteTopLimit = pageBottom - yLine;
		//traverse all notes inside line
		ArrayList segments = line.collectNestedItems();
		ArrayList items = lineBuilder.collectShapes( segments, drawingPage.getContent(),pageNumber );
		ArrayList paragraphFootnotes = layoutContext.getStyles().createElements(
				(String)segments.get(0), drawingPage.getContent(),pageNumber, layoutContext);
		float allLines = lineHeight;
		if( !firstFootnoteSeen ) {
			allLines = allLines + 3.5F + 5.8F;
		}
		for( int c = 0; c < items.size(); c++ ) {
			LayoutBox formatting = (LayoutBox)( items.get( c ) );
			allLines += formatting.getHeight();
			if( allLines <= pageFootnoteTopLimit ) {
				pageNotes.add( formatting );
			} else {
				remainingNotes.add( formatting );
			}
		}
		//less than two fitting footnotes is invalid, the line falls to the next page
		if( ( pageNotes.size() < paragraphFootnotes.size() ) && ( pageNotes.size() < 2 ) ) {
			pageNotes.clear();
			remainingNotes.clear();
			return false;
		}
		// Segments carry the footnotes kept on this page and borders the remainder; the caller
		// reserves the first and queues the second.
		line.setSegments( pageNotes );
		//remainings
		line.setBorders( remainingNotes );
		return true;
	}
	/**
	 * Draws a 143.5 wide separator at the cursor, then lays out each section note paragraph
	 * through layoutItem, so they page like body text.
	 */
	private void drawStartNotes(){
			ArrayList startNotes = layoutContext.getNumbering().getSectionNotes();
			if(startNotes!=null&&startNotes.size()>0){
				float segmentStart = yLine;
				float segmentEnd = yLine;
				//add separator
				float left = (float)drawingPage.getContent().getEndBox().getX();
				float right = left+143.5F;
				Point2D.Float startPoint = new Point2D.Float(left,segmentStart);
				Point2D.Float endPoint = new Point2D.Float(right,segmentEnd);
				LineShape separator = new LineShape(null,Color.BLACK,startPoint,endPoint,1.0F,0);
				drawingPage.addElement(separator,120);
				for(int c=0;c<startNotes.size();c++){
					String footnoteId = (String)startNotes.get(c);
					ArrayList paragraphs = layoutContext.getNumbering().getNote(footnoteId).getItems();
					if(paragraphs!=null)for(int v=0;v<paragraphs.size();v++){
						layoutItem((BlockContent)paragraphs.get(v));
					}
				}
			}
	}
	/**
	 * Same as drawStartNotes but for the endnotes, run once at the end of the document.
	 */
	private void drawEndNotes(){
			ArrayList endNotes = layoutContext.getNumbering().getEndNotes();
			if(endNotes!=null&&endNotes.size()>0){
				float segmentStart = yLine;
				float segmentEnd = yLine;
				//add separator
				float left = (float)drawingPage.getContent().getEndBox().getX();
				float right = left+143.5F;
				Point2D.Float startPoint = new Point2D.Float(left,segmentStart);
				Point2D.Float endPoint = new Point2D.Float(right,segmentEnd);
				LineShape separator = new LineShape(null,Color.BLACK,startPoint,endPoint,1.0F,0);
				drawingPage.addElement(separator,120);
				for(int c=0;c<endNotes.size();c++){
					String footnoteId = (String)endNotes.get(c);
					ArrayList paragraphs = layoutContext.getNumbering().getNote(footnoteId).getItems();
					if(paragraphs!=null)for(int v=0;v<paragraphs.size();v++){
						layoutItem((BlockContent)paragraphs.get(v));
					}
				}
			}
	}
	
	//place footnotes carried over from the previous page, overflowing to new pages
	private void placeFootnoteRemainders(){
		ArrayList addedItems = new ArrayList();
		while(footnoteRemainders.size()>0){
			LayoutBox child = (LayoutBox)footnoteRemainders.get(0);
			if(yLine+child.getWidth()<=pageBottom){
				addedItems.add(child);
				footnoteRemainders.remove(0);
				//adjust free page height
				pageBottom -= child.getWidth();
			}else{
				break;
			}
		}
		if(addedItems.size()>0){
			drawingPage.addWidgets(addedItems);
			}
		if(footnoteRemainders.size()>0){
			startNewPage(fixedDocument,currentSection,false);
			layoutContext.getCache().log(1,"new page created because footnote remainings can't fit in one page" + pageNumber);
			placeFootnoteRemainders();
		}
	}	
	/**
	 * moves some or all deferred lines to next page
	 */
	private void moveTrailingLines(){
		if(keepTogether){
			if(!this.footnoteMoved){
				if((deferredCount>0)&(fitCount>0)){
					//shift lines to overflowQueue
					overflowLines.addAll(0,deferredLines);
					deferredLines.clear();
				}
				footnoteMoved =true;
			}
		} else if(widowControl){
			//more than two lines on this page, one left over
			if((deferredCount>2)&(fitCount==1)){
				LayoutBox last1 = (LayoutBox)deferredLines.get(deferredLines.size()-1);
				if((last1.getWidth() + lineBuilder.measureLinesHeight(
					lineQueue,lineQueue.size(), false))<=pageRect.height){
						overflowLines.add(0, last1);
						deferredLines.remove(last1);
					}
				//one line on this page
			}else if((deferredCount==1)&(fitCount>=1)){
				LayoutBox last1 = (LayoutBox)deferredLines.get(deferredLines.size()-1);
				if((last1.getWidth() + lineBuilder.measureLinesHeight(lineQueue,lineQueue.size(), false))<=pageRect.height){
						overflowLines.add(0, last1);
						deferredLines.remove(last1);
					}
				//two lines on this page, one left over
			}else if((deferredCount==2)&(fitCount==1)){
				LayoutBox last1 = (LayoutBox)deferredLines.get(0);
				LayoutBox last2 = (LayoutBox)deferredLines.get(1);
				if((lineBuilder.measureLinesHeight(deferredLines,deferredLines.size(),false)+lineBuilder.measureLinesHeight(lineQueue,lineQueue.size(), false))<=pageRect.height){
						overflowLines.add(0, last1);
						overflowLines.add(1, last2);
						deferredLines.clear();
				}
			}
		}
	}
	/**
	 * Draws deferred lines in order, just as the direct path does. Any overflow rectangles
	 * returned are kept, and their presence triggers redrawPage.
	 */
	private void flushDeferredLines(){
		boolean placed = false;
		while(deferredLines.size()>0){
			LayoutBox line = (LayoutBox)deferredLines.get(0);
			ArrayList rects = lineBuilder.layoutLineWithOverflow(drawingPage,line, offset, lastLineY);
			if(rects.size()>0){
				pendingRedrawItems.addAll(rects);
				placed = true;
				}
			paragraphsOnPage++;
			applyBorders(line);
			drawLineBorders(line,offset);
			linesPlaced++;	
			footnoteRemainders.addAll(line.getBorders());
			deferredLines.remove(0);
		}
		//redraw the page when overflow items were placed
		if(placed){
			redrawPage();
		}
	}
	
	/**
	 * add border lines if they exist at the paragraph borders
	 * @param line
	 */
	private void applyBorders(LayoutBox line){
		if((line.getLevel()==1)&&(layoutResult.getHeader()!=null)&&(layoutResult.getHeader().isLast())){
			LineShape child = (LineShape)layoutResult.getHeader().getGlyph();
			child.setYOffset(offset *(-1));
			Rectangle2D.Float rect = child.getBounds();
			if((layoutResult.getLeftSide()!=null)){
				float additional=layoutResult.getLeftSide().getOffset();
			rect.x = layoutResult.getLeftSide().getGlyph().getBounds().x;
			rect.width += additional;
			}
			if((layoutResult.getRightSide()!=null)){
			rect.width = (float)layoutResult.getRightSide().getGlyph().
				getBounds().getMaxX() - rect.x;
			}			
			child.setStartX(rect.x);
			child.setEndX((float)rect.getMaxX());
			drawingPage.addElement(layoutResult.getHeader().getGlyph(),111);
		}
		if((line.getLevel()==lineCountTotal)&&(layoutResult.getFooter()!= null)&&(layoutResult.getFooter().isLast())){
			LineShape child = (LineShape)layoutResult.getFooter().getGlyph();
			child.setYOffset(offset *(-1));
			Rectangle2D.Float rect = child.getBounds();
			if((layoutResult.getLeftSide()!=null)){
				float additional=layoutResult.getLeftSide().getOffset();
			rect.x = layoutResult.getLeftSide().getGlyph().getBounds().x;
			rect.width += additional;
			}
			if((layoutResult.getRightSide()!=null)){
			rect.width = (float)layoutResult.getRightSide().getGlyph().
				getBounds().getMaxX() - rect.x;
			}			
			child.setStartX(rect.x);
			child.setEndX((float)rect.getMaxX());
			drawingPage.addElement(layoutResult.getFooter().getGlyph(),111);
		}
		if((layoutResult.getLeftSide()!=null)&&(layoutResult.getLeftSide().isLast())){
			LineShape child = (LineShape)layoutResult.getLeftSide().getGlyph();
			float y1 = line.minX;
			float y2 = line.minX+line.getHeight();
			if((line.getLevel()==1)&&(layoutResult.getHeader()!=null)&&(layoutResult.getHeader().isLast())){
				y1 = layoutResult.getHeader().getGlyph().getBounds().y;
				y2 += layoutResult.getHeader().getGlyph().getBounds().height;
			}

			if((line.getLevel()==lineCountTotal)&&(layoutResult.getFooter()!=null)&&(layoutResult.getFooter().isLast())){
				y2 += layoutResult.getFooter().getHeight();
			}
			child.setStartY(y1);
			child.setEndY(y2);
			drawingPage.addElement(child,111);
		}
		if((layoutResult.getRightSide()!=null)&&(layoutResult.getRightSide().isLast())){
			LineShape child = (LineShape)layoutResult.getRightSide().getGlyph();
			float y1 = line.minX;
			float y2 = line.minX+line.getHeight();
			if((line.getLevel()==1)&&(layoutResult.getHeader()!=null)&&(layoutResult.getHeader().isLast())){
				y1 = layoutResult.getHeader().getGlyph().getBounds().y;
				y2 += layoutResult.getHeader().getGlyph().getBounds().height;
			}

			if((line.getLevel()==lineCountTotal)&&(layoutResult.getFooter()!=null)&&(layoutResult.getFooter().isLast())){
				y2 += layoutResult.getFooter().getHeight();
			}
			child.setStartY(y1);
			child.setEndY(y2);
			drawingPage.addElement(child,111);
		}
		}
	/** draw line fillers as (Fill Style+Border+spacing) colored rect
	 * @param line
	 * @param offset vertical offset of the line on the page
	 */
	private void drawLineBorders(LayoutBox line,float offset){
		float plusY = 0;
		float minusY =0;
		boolean shouldDraw = false;
		Rectangle2D.Float bounds = new Rectangle2D.Float();
		bounds.x = drawingPage.getContent().getEndBox().x-1;
		bounds.width = drawingPage.getContent().getEndBox().width+2;
		if(line.getLevel()==1&&currentParagraph.getProperties().getShadingColor()!=null){
			if((previousParagraph!=null&&previousParagraph.getShadingColor()!=null)&&
					(currentParagraph.getProperties().getShadingColor()!=null)){
				shouldDraw = true;
				minusY = previousParagraph.getSpaceAfter();
				plusY = currentParagraph.getProperties().getLineSpacing();
				if(!previousParagraph.getShadingColor().equals(currentParagraph.getProperties().getShadingColor())){
				Rectangle2D.Float rect = new Rectangle2D.Float();
				rect.x = drawingPage.getContent().getEndBox().x-1;
				rect.width = drawingPage.getContent().getEndBox().width+2;
				rect.y = line.minX - offset - line.getWidth() - previousParagraph.getSpaceAfter();
				rect.height = previousParagraph.getSpaceAfter();
				Color color = ColorUtil.parseColor(previousParagraph.getShadingColor());
				FillShape borderLine = new FillShape(rect,color);
				drawingPage.addElement(borderLine,110);
				}
			}
			if (plusY==-1){
				plusY = minusY + 1;
			}else{
				plusY = plusY - minusY + 1;
			}
			
			bounds.y = line.minX-offset - plusY;
			bounds.height = line.getWidth()+plusY;
			if((layoutResult.getHeader() != null)&&(layoutResult.getHeader().isLast())){
				shouldDraw =true;
				float spacing = layoutResult.getHeader().getHeight()-((LineShape)layoutResult.getHeader().getGlyph()).getWidth();
				bounds.y -= spacing;
				bounds.height += spacing;
			}
		}
		// Only the first-line branch sets shouldDraw, so this extension matters only when the
		// first line is also the last one.
		if((line.getLevel()==lineCountTotal)&&(currentParagraph.getProperties().getShadingColor()!=null)){
		if((layoutResult.getFooter()!= null)&&(layoutResult.getFooter().isLast())){
			float spacing = layoutResult.getFooter().getHeight()-((LineShape)layoutResult.getFooter().getGlyph()).getWidth();
			bounds.height += spacing;
		}
		}
		//draw rectangle
		if(shouldDraw){
		FillShape borderLine = new FillShape(bounds,line.getColor());
		drawingPage.addElement(borderLine,110);
		}
	}

/**
 * redraw the current page and relayout its paragraphs
 */
public void redrawPage(){
	layoutContext.getCache().log(1,"Begin Redraw Page"+this.drawingPage.getPageNumber());
		layoutContext.setStrictMode(true);
		previousParagraph = carryParagraph;
		//remove Widgets
		drawingPage.setWidgets(new ArrayList());
		if(redrawY==-1){
		yLine = (float)drawingPage.getContent().getEndBox().getY();
		}else{yLine = redrawY;}
		drawingPage.getElementMap().clear();
		
		lineBuilder.layoutHeaderFooter(drawingPage,this.currentSection,pageNumber);
		drawingPage.addElements(pendingRedrawItems,120);
		drawingPage.addElements(pendingTableRects,120);
		ArrayList pageBounds = new ArrayList();
		for(int i=0;i<pendingRedrawItems.size();i++){
			pageBounds.add(((FixedElement)pendingRedrawItems.get(i)).getBounds());
		}
		// Floats are replaced by the overflow item bounds, so replayed paragraphs flow around
		// them.
		pageItems = pageBounds;
		
		if(pendingDeferred.size()>0){
			//more items added to page
			redrawLastPage();
		}
		
		BlockContent section=null;
		Paragraph currentParagraph = null;
		// Paragraph lines are copied without preserved items, and end-of-paragraph lines are
		// dropped before each block is laid out again.
		for(int i=0;i<pageParagraphs.size();i++){
			section = (BlockContent)pageParagraphs.get(i);
			if(section.getType() == 1){
			currentParagraph = (Paragraph)section.getContent();
			ArrayList keptLines = new ArrayList();
				for(int s=0;s<currentParagraph.getLines().size();s++){
					Line copy = new Line();
					Line originalLine =((Line)currentParagraph.getLines().get(s));
					copy.setFormat(originalLine.getFormat());
					
					for(int j=0;j<originalLine.getItems().size();j++){
						ContentItem base = (ContentItem)originalLine.getItems().get(j);
						if(!base.isPreserved()){
							copy.addItem(base);}
					}
					if(!originalLine.isEndOfParagraph()){
						keptLines.add(copy);
					}
				}
				currentParagraph.setLines(keptLines);
			}
			layoutItem(section);
		}
		//set back
		layoutContext.setStrictMode(false);
		layoutContext.getCache().log(1,"End Redraw Page");
	}
/**
 * Takes the start of the first TextRun2 in the first carried line, or 0 if there is none. It
 * truncates redrawSource there with SectionTruncator and lays out the result as a paragraph block.
 */
private void redrawLastPage(){
	int startIndex =0;
	ArrayList children = ((LayoutBox)pendingDeferred.get(0)).getChildren();
	for(int s = 0; s<children.size();s++){
		FixedElement box = (FixedElement)children.get(s);
		if(box instanceof TextRun2){
			TextRun2 text = (TextRun2)box;
			startIndex = text.getStart();
			break;
		}
	}
	SectionTruncator truncator = new SectionTruncator();
	Paragraph truncated = truncator.truncate(this.redrawSource,startIndex);
	layoutItem(new BlockContent(1,truncated));
}
}
