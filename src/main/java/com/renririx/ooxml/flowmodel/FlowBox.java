package com.renririx.ooxml.flowmodel;

import java.awt.geom.Rectangle2D;
import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.layoutengine.ColumnLayouter;
import com.renririx.ooxml.layoutengine.PageLayout;

/**
 * FlowBox
 * 
 * Container holding flow page details.
 * 
 */
public class FlowBox {

	// size of the flow box
	protected int height = -1;
	/**
	 * The size and checkpoint fields start at -1 and the rect getters read them unchanged, so
	 * unset values flow straight into the rects.
	 */
	protected int width = -1;

	// checkpoints inside the big box
	protected int top = -1;
	/**
	 * top and bottom are the heights of the bands above and below the body, each measured from its
	 * own box edge.
	 */
	protected int bottom = -1;

	// horizontal checkpoints
	protected int left = -1;
	protected int right = -1;

	/**
	 * Static, so the count is shared by every FlowBox.
	 */
	protected static int pageCount = 0;

	// the box no. within a multi-column set
	protected int column = -1;

	protected boolean flowing = false;

	// times this box has been visited
	protected int visitCount = 0;


	// checkpoints that indicate text limits within the rect
	protected int contentTop = -1;
	protected int contentBottom = -1;

	/**
	 * selectMode uses rowCount 0 to switch repeat pages to plain page parity instead of parity
	 * relative to anchorIndex.
	 */
	protected int rowIndex = 0;
	protected int rowCount = 0;
	protected int lastIndex = -1;
	
	protected BorderSet spacer = new BorderSet();

	// optional name identifier
	protected String label = null;

	protected String alias = null;

	protected String subtitle = null;

	protected String prefix = null;

	protected String suffix = null;
	
	
	protected String note = null;

	// main content on the anchor page
	protected ItemList contentBox = new ItemList();

	// main content on other pages
	protected ItemList leftBox = new ItemList();

	// main content on repeated pages
	protected ItemList rightBox = new ItemList();

	// side content on the anchor page
	protected ItemList topBox = new ItemList();

	// side content on other pages
	protected ItemList bottomBox = new ItemList();

	// side content on repeated pages
	protected ItemList footerBox = new ItemList();
	
	// layouts, built once on demand
	protected PageLayout firstLayout = null;
	/**
	 * One cached layout per mode. Body: first = anchor, third = repeated, second = other. Side:
	 * fourth, sixth, fifth in the same order. Once built, a layout is returned for every later
	 * page of that mode and is never rebuilt, so content changed after the first resolve is not
	 * seen.
	 */
	protected PageLayout secondLayout = null;
	protected PageLayout thirdLayout = null;
	protected PageLayout fourthLayout = null;
	protected PageLayout fifthLayout = null;
	protected PageLayout sixthLayout = null;
	
	
	/**
	 * With the default -1 and anchorEnabled false, no page resolves to mode 1.
	 */
	protected int anchorIndex = -1;
	
	protected boolean anchorEnabled = false;
	
	protected boolean repeatEnabled = false;


	// mark flag
	private int cursor = -1;
	
	/**
	 * setLastIndex
	 * 
	 * @param lastIndex
	 */
	public void setLastIndex(int lastIndex) {
		
		this.lastIndex = lastIndex;
	}
	
	
	/**
	 * resolveLayout
	 * 
	 * Using stored contents, the layout is computed
	 * 
	 * @param pageNo
	 * @param context
	 * @return PageLayout
	 */
	public PageLayout resolveLayout(int pageNo, ConversionContext context) {
		
		this.selectMode(pageNo);
		
		switch (this.selectMode(pageNo)) {
		
			case 1: {
				
				// The cached layout is returned even for a different pageNo; pageNo only affects
				// the first build.
				if(this.firstLayout != null) {
					return this.firstLayout;
				}
				this.firstLayout = this.buildLayout( this.contentBox, 1, pageNo, context);
				return firstLayout;
			}
			
			case 2: {
				
				if(this.thirdLayout != null) {
					return this.thirdLayout;
				}
				// Mode 2 (repeated) uses rightBox and mode 3 (other) uses leftBox, so field names
				// do not follow mode numbers.
				this.thirdLayout = this.buildLayout( this.rightBox, 1, pageNo, context);
				return thirdLayout;
			}
			
			case 3:{
				
				if(this.secondLayout != null) {
					return this.secondLayout;
				}
				this.secondLayout = this.buildLayout( this.leftBox, 1, pageNo, context);
				return secondLayout;
			}
		}
		

		
		return null;
	}
	
	
	/**
	 * resolveAltLayout
	 * 
	 * Using stored contents, the side layout is computed
	 * 
	 * @param pageNo
	 * @param context
	 * @return PageLayout
	 */
	public PageLayout resolveAltLayout(int pageNo, ConversionContext context) {
		
		switch (this.selectMode(pageNo)) {
		
			case 1: {
				
				if(this.fourthLayout != null) {
					return this.fourthLayout;
				}
				// Side layouts pass type 2, so buildLayout targets getSideRect instead of the body
				// rect.
				this.fourthLayout = this.buildLayout( this.topBox, 2, pageNo, context);
				return fourthLayout;
			}
			
			case 2: {
				
				if(this.sixthLayout != null) {
					return this.sixthLayout;
				}
				this.sixthLayout = this.buildLayout( this.footerBox, 2, pageNo, context);
				return sixthLayout;
			}
			
			case 3:{
				
				if(this.fifthLayout != null) {
					return this.fifthLayout;
				}
				this.fifthLayout = this.buildLayout( this.bottomBox, 2, pageNo, context);
				return fifthLayout;
			}
		}
		

		
		return null;
	}
		

	
	/**
	 * buildLayout
	 * 
	 * Creates the layout for the given items based on the bounds of this box
	 * 
	 * @param items ItemList
	 * @param type int - 1 for the body rect, 2 for the side rect
	 * @param pageNo int
	 * @param context ConversionContext
	 * @return PageLayout
	 */
	public PageLayout buildLayout(ItemList items, int type, int pageNo, ConversionContext context) {
		
		// A null result is not cached, so the next resolve for that mode tries to build again.
		if (items == null) {
			return null;
		}
		
		// the full rect from 0,0
		Rectangle2D.Float flowRect = new Rectangle2D.Float();
		flowRect.setRect( this.getFullRect() );
		
		// the rect appropriate for the main body
		Rectangle2D.Float bodyRect = new Rectangle2D.Float();
		bodyRect.setRect( this.getInnerBounds() );
		
		BoundsPair bounds = new BoundsPair ( flowRect, bodyRect);

		
		
		// determine target rect
		int targetType = 0;
		Rectangle2D.Float targetRect = new Rectangle2D.Float();
		
		// type 1 maps to layouter type 2 over the body rect and type 2 to layouter type 3 over the
		// side rect. Any other type leaves an empty rect at 0,0 and targetType 0.
		if(type == 1) {
			// get the body rect
			
			targetRect.setRect( this.getBodyRect() );
			
			targetType = 2;
		}
		else if(type == 2) {
			// get the sidebar box
			targetRect.setRect( this.getSideRect() );
			
			targetType = 3;
		}
		
		
		// build box details start at box top
		Rectangle2D.Float columnRect = new Rectangle2D.Float();
		
		// top left
		columnRect.x = targetRect.x;
		columnRect.y = targetRect.y;
		
		// get the width
		columnRect.width = targetRect.width;
		
		// the initial box height is half the usable height
		columnRect.height = (this.getInnerBounds().height / 2.0f);
		
		
		// The first column box is half the inner height. Example: height 800 with top 100 and
		// bottom 100 gives inner 600, so the box height is 300.
		ColumnLayouter flowHandler = new ColumnLayouter( 
				items, 
				columnRect,
				bounds,
				targetType,
				pageNo,
				bounds.getEndBox().height,
				context
				);
		
		return flowHandler.layout();
	}
	
	
	/**
	 * selectMode
	 * 
	 * Select and return the mode number indicating the position status of the page:
	 * 1 anchor page, 2 repeated page, 3 other page
	 * 
	 * @return int
	 */
	private int selectMode(int pageNo) {
		
		// The anchor check comes first, so the anchor page is mode 1 even when it would also match
		// the repeat rule. With rowCount 0, repeated pages are the even pageNo values: 0, 2, 4 and
		// so on.
		if(this.getRowCount() == 0) {
			if(pageNo == this.anchorIndex && this.anchorEnabled == true) {
				return 1;
			}
			else if(pageNo % 2 == 0 && this.repeatEnabled == true) {
				return 2;
			}
			else {
				return 3;
			}
		}
		else if(this.getRowCount() == 2) {
			
			if(pageNo == this.anchorIndex && this.anchorEnabled == true) {
				return 1;
			}
			else if((pageNo - this.anchorIndex) % 2 == 0 && this.repeatEnabled == true) {
				return 2;
			}
			else {
				return 3;
			}
		}
		

		
		if(pageNo == this.anchorIndex && this.anchorEnabled == true) {
			return 1;
		}
		else if((pageNo - this.anchorIndex) % 2 == 0 && this.repeatEnabled == true) {
			return 2;
		}
		else {
			return 3;
		}
	}
	
	
	/**
	 * getCursor
	 * a marker value
	 * 
	 * return int
	 */
	public int getCursor() {
		return this.cursor;
	}
	
	
	/**
	 * setCursor
	 * a marker value
	 * 
	 * @param cursor int
	 */
	public void setCursor(int cursor) {
		this.cursor = cursor;
	}
	
	

	/**
	 * getRowCount
	 * 
	 * @return int
	 */
	public int getRowCount() {
		return this.rowCount;
	}
	

	/**
	 * setRowCount
	 * 
	 * @param rowCount
	 */
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}
	

	/**
	 * setFlowing
	 * 
	 * @param boolean val
	 */
	public void setFlowing( boolean val) {
		this.flowing = val;
	}

	/**
	 * setColumn
	 * @param colIndex int
	 */
	public void setColumn(int colIndex) {
		this.column = colIndex;
	}

	/**
	 * getColumn
	 * 
	 * @return int
	 */
	public int getColumn() {
		return this.column;
	}
	
	
	/**
	 * getTop
	 * @return
	 */
	public int getTop() {
		return this.top;
	}
	
	public int getContentTop() {
		return this.contentTop;
	}


	public int getContentBottom() {
		return this.contentBottom;
	}


	/**
	 * getRowIndex
	 * @return
	 */
	public int getRowIndex() {
		return this.rowIndex;
	}
	

	/**
	 * setRowIndex
	 * @param rowIndex
	 */
	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
		
	
	/**
	 * setHeight
	 * 
	 * @param height
	 */
	public void setHeight(int height) {
		this.height = height;
	}
	
	
	/**
	 * setWidth
	 * 
	 * @param width
	 */
	public void setWidth(int width) {
		this.width = width;
	}
	
	
	/**
	 * setTop
	 * 
	 * @param top
	 */
	public void setTop(int top) {
		this.top = top;
	}


	/**
	 * setBottom
	 * 
	 * @param bottom
	 */
	public void setBottom(int bottom) {
		this.bottom = bottom;
	}


	/**
	 * setLeft
	 * 
	 * @param left
	 */
	public void setLeft(int left) {
		this.left = left;
	}
	

	/**
	 * setRight
	 * 
	 * @param right
	 */
	public void setRight(int right) {
		this.right = right;
	}
	

	/**
	 * setContentTop
	 * 
	 * @param contentTop
	 */
	public void setContentTop(int contentTop) {
		this.contentTop = contentTop;
	}
	

	/**
	 * setContentBottom
	 * 
	 * @param contentBottom
	 */
	public void setContentBottom(int contentBottom) {
		this.contentBottom = contentBottom;
	}


	/**
	 * setAnchorEnabled
	 * 
	 * @param anchorEnabled
	 */
	public void setAnchorEnabled(boolean anchorEnabled) {
		this.anchorEnabled = anchorEnabled;
	}
	

	/**
	 * setRepeatEnabled
	 * 
	 * @param repeatEnabled
	 */
	public void setRepeatEnabled(boolean repeatEnabled) {
		this.repeatEnabled = repeatEnabled;
	}
	
	
	/**
	 * getAnchorIndex
	 * 
	 * @return int
	 */
	public int getAnchorIndex() {
		return this.anchorIndex;
	}
	

	/**
	 * setAnchorIndex
	 * 
	 * @param anchorIndex
	 */
	public void setAnchorIndex(int anchorIndex) {
		this.anchorIndex = anchorIndex;
	}
	
	/**
	 * getFirstHeader
	 * 
	 * @return String
	 */
	public String getFirstHeader() {
		return this.label;
	}
	

	/**
	 * setFirstHeader
	 * 
	 * @param label
	 */
	public void setFirstHeader(String label) {
		this.label = label;
	}
	
	
	/**
	 * getDefaultHeader
	 * 
	 * @return String
	 */
	public String getDefaultHeader() {
		return this.alias;
	}
	

	/**
	 * setDefaultHeader
	 * 
	 * @param alias
	 */
	public void setDefaultHeader(String alias) {
		this.alias = alias;
	}
	
	
	/**
	 * getEvenHeader
	 * 
	 * @return String
	 */
	public String getEvenHeader() {
		return this.subtitle;
	}
	

	/**
	 * setEvenHeader
	 * 
	 * @param subtitle
	 */
	public void setEvenHeader(String subtitle) {
		this.subtitle = subtitle;
	}

	/**
	 * getFirstFooter
	 * 
	 * @return String
	 */
	public String getFirstFooter() {
		return this.prefix;
	}
	

	/**
	 * setFirstFooter
	 * 
	 * @param prefix
	 */
	public void setFirstFooter(String prefix) {
		this.prefix = prefix;
	}
	
	
	/**
	 * getDefaultFooter
	 * 
	 * @return String
	 */
	public String getDefaultFooter() {
		return this.suffix;
	}
	

	/**
	 * setDefaultFooter
	 * 
	 * @param suffix
	 */
	public void setDefaultFooter(String suffix) {
		this.suffix = suffix;
	}


	/**
	 * getEvenFooter
	 * 
	 * @return String
	 */
	public String getEvenFooter() {
		return this.note;
	}
	

	/**
	 * setEvenFooter
	 * 
	 * @param note
	 */
	public void setEvenFooter(String note) {
		this.note = note;
	}

	/**
	 * getContentBox
	 * @return ItemList
	 */
	public ItemList getContentBox() {
		return contentBox;
	}


	/**
	 * setContentBox
	 * @param contentBox
	 */
	public void setContentBox(ItemList contentBox) {
		this.contentBox = contentBox;
	}


	/**
	 * getLeftBox
	 * @return ItemList
	 */
	public ItemList getLeftBox() {
		return leftBox;
	}


	/**
	 * setLeftBox
	 * @param leftBox
	 */
	public void setLeftBox(ItemList leftBox) {
		this.leftBox = leftBox;
	}


	/**
	 * getRightBox
	 * @return ItemList
	 */
	public ItemList getRightBox() {
		return rightBox;
	}


	/**
	 * setRightBox
	 * @param rightBox
	 */
	public void setRightBox(ItemList rightBox) {
		this.rightBox = rightBox;
	}


	/**
	 * getTopBox
	 * @return
	 */
	public ItemList getTopBox() {
		return topBox;
	}


	/**
	 * setTopBox
	 * @param topBox
	 */
	public void setTopBox(ItemList topBox) {
		this.topBox = topBox;
	}


	/**
	 * getBottomBox
	 * @return
	 */
	public ItemList getBottomBox() {
		return bottomBox;
	}


	/**
	 * setBottomBox
	 * @param bottomBox
	 */
	public void setBottomBox(ItemList bottomBox) {
		this.bottomBox = bottomBox;
	}

	/**
	 * getFooterBox
	 * @return
	 */
	public ItemList getFooterBox() {
		return footerBox;
	}


	/**
	 * setFooterBox
	 * @param footerBox
	 */
	public void setFooterBox(ItemList footerBox) {
		this.footerBox = footerBox;
	}


	/**
	 * incrementVisits
	 */
	public void incrementVisits() {
		// No upper bound and no reset exist in this class.
		this.visitCount += 1;
	}
	
	/**
	 * getVisitCount
	 * 
	 * @return int
	 */
	public int getVisitCount() {
		return this.visitCount;
	}

	
	


	/**
	 * getFullRect
	 * 
	 * Get the size of the outer box
	 * 
	 * @return Rectangle2D
	 */
	public Rectangle2D.Float getFullRect() {
		
		// no offset. top left from 0 0
		float x = 0;
		// The full rect is the origin of the coordinate space that all other rect getters use.
		float y = 0;
		
		// full box width
		float w = this.width;
		float h = this.height;
		
		
		Rectangle2D.Float rect = new Rectangle2D.Float ( x, y, w, h);
		
		return rect;
	}
	

	/**
	 * getInnerBounds
	 * 
	 * Get the size of the inner box: the full box less the left, right, top and bottom checkpoints
	 * 
	 * @return Rectangle2D
	 */
	public Rectangle2D.Float getInnerBounds() {
		
		// right is a distance from the right edge. Example: width 600, left 50, right 40 gives x
		// 50 and w 510.
		float x = this.left;
		float y = this.top;
		
		
		// width between left and right
		float w = this.width - (this.left + this.right);
		
		// height between top and bottom
		float h = this.height - (this.top + this.bottom);
		
		Rectangle2D.Float rect = new Rectangle2D.Float ( x, y, w, h);
		
		return rect;
	}
	

	/**
	 * getHeaderRect
	 * 
	 * Get the size of the top header box, from 0 to top and for full width
	 * 
	 * @return Rectangle2D
	 */
	public Rectangle2D.Float getHeaderRect () {
		
		float x = 0;
		float y = 0;
		
		// full box width
		float w = this.width;
		
		// height
		float h = this.top;
		
		
		Rectangle2D.Float rect = new Rectangle2D.Float ( x, y, w, h);
		
		return rect;
	}
	
	
	/**
	 * getBodyRect
	 * 
	 * Get the coords for the body box, between the left and right checkpoints
	 * 
	 * @return Rectangle2D
	 */
	public Rectangle2D.Float getBodyRect () {
		
		float x = this.left;
		float y = this.contentTop;
		
		// The body starts at contentTop. Its height is top - contentTop when top >= contentTop,
		// else top. Example: top 100 with contentTop 30 gives y 30, h 70. contentTop 120 gives h
		// 100.
		float w = this.width - (this.left + this.right);
		
		// height - if top greater content top the difference, else top
		float h = (this.top >= this.contentTop) ? (this.top - this.contentTop) : this.top;
		
		Rectangle2D.Float rect = new Rectangle2D.Float ( x, y, w, h);
		
		return rect;
	}
	

	/**
	 * getFooterRect
	 * 
	 * Get the size of the bottom footer box, from height less bottom and for full width
	 * 
	 * @return Rectangle2D
	 */
	public Rectangle2D.Float getFooterRect () {
		
		float x = 0;
		// Example: height 800 and bottom 60 put the footer at y 740 with h 60.
		float y = (this.height - this.bottom);
		
		// full box width
		float w = this.width;
		
		// height
		float h = this.bottom;
		
		
		Rectangle2D.Float rect = new Rectangle2D.Float ( x, y, w, h);
		
		return rect;
	}
	
	
	/**
	 * getSideRect
	 * 
	 * Get the coords for the side box, between the left and right checkpoints
	 * 
	 * @return Rectangle2D
	 */
	public Rectangle2D.Float getSideRect () {
		
		float x = this.left;
		float y = (this.height - this.bottom);
		
		// The side box starts at the footer band's y. Its height is bottom - contentBottom when
		// bottom >= contentBottom, else bottom. Example: bottom 60 with contentBottom 20 gives h
		// 40.
		float w = this.width - (this.left + this.right);
		
		// height - if bottom greater content bottom the difference, else bottom
		float h = (this.bottom >=  this.contentBottom) ? (this.bottom - this.contentBottom) : this.bottom;
		
		Rectangle2D.Float rect = new Rectangle2D.Float ( x, y, w, h);
		
		return rect;
	}
	
	
	/**
	 * getLastIndex
	 * 
	 * @return int
	 */
	public int getLastIndex() {
		return this.lastIndex;
	}


	/**
	 * getSpacer
	 * 
	 * @return BorderSet
	 */
	public BorderSet getSpacer() {
		return this.spacer;
	}


	/**
	 * setSpacer
	 * 
	 * @param spacer
	 */
	public void setSpacer(BorderSet spacer) {
		this.spacer = spacer;
	}

}
