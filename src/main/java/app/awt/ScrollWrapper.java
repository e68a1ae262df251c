/*
 * Lays out one scroll content component in a panel with no layout manager and, when built
 * scrollable, adds two sliders and a corner filler. updateScrollBars compares the content's size
 * with the parent's size, shows or hides each slider and re-runs setBounds, which places the
 * sliders and shifts the content by their values. The slider on the right edge, horizontalBar,
 * sets the content's vertical offset, and the one along the bottom, verticalBar, sets its
 * horizontal offset. adjustmentValueChanged reapplies both offsets whenever either slider moves.
 */
package app.awt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import app.graphic.ChannelSlider;
import ji.v1base.BasePanel;

public class ScrollWrapper
extends Panel
implements AdjustmentListener{
	
	private String ownerName = null;
	private ChannelSlider horizontalBar = null;
	private ChannelSlider verticalBar = null;
	private BasePanel cornerPanel;
	private ScrollContent content = null;
	private boolean scrollable;
	public ScrollWrapper(ScrollContent content, boolean scrollable, String ownerName){
		this.content = content;
		this.ownerName = ownerName;
		this.scrollable = scrollable;
		setLayout(null);
		add((Component)this.content);
		
		if(scrollable){
			this.horizontalBar = new ChannelSlider(1, 1, ownerName);
			horizontalBar.addAdjustmentListener(this);
			horizontalBar.setVisible(false);
			// The fixed width of 18 is what setBounds and updateScrollBars read as this bar's
			// thickness; the bar stays hidden until updateScrollBars finds the content too tall.
			horizontalBar.setSize(18,0);
			add(horizontalBar);
			horizontalBar.setUnitIncrement(40);
			horizontalBar.setBlockIncrement(40);
			
			this.verticalBar = new ChannelSlider(0, 1, ownerName);
			verticalBar.addAdjustmentListener(this);
			verticalBar.setVisible(false);
			// Height 18 is the bottom bar's thickness; it appears only when the content is too
			// wide.
			verticalBar.setSize(0,18);
			add(verticalBar);
			verticalBar.setUnitIncrement(40);
			verticalBar.setBlockIncrement(40);
			
			cornerPanel = new BasePanel(ownerName);
			cornerPanel.setBorderThickness(0);
			add(cornerPanel);
			
		}
	}
	
	public void setVisible(boolean visible){
		super.setVisible(visible);
		if(content != null) content.setVisible(visible);
		if(horizontalBar != null)horizontalBar.setVisible(visible);
		if(verticalBar != null)verticalBar.setVisible(visible);
		if(cornerPanel != null)cornerPanel.setVisible(visible);
		
		if(visible){
			updateScrollBars();
		}
	}
	
	/**
	 * Places the scrollbars along the edges and lays out the content in the remaining area,
	 * offset by the current scroll values.
	 */
	public void setBounds(int xvalue, int yvalue, int width, int height){
		super.setBounds(xvalue,yvalue,width,height);
		int rightEdge = 0;
		int bottomEdge = 0;
		
		if(hasHorizontalBar()){
			Rectangle bounds = horizontalBar.getBounds();
			rightEdge = width - horizontalBar.getWidth();
			// Placed at the right edge, e.g. width 300 with an 18-wide bar gives x 282, and
			// shortened by the bottom bar's height when that bar shows so the two strips do not
			// overlap.
			horizontalBar.setBounds(rightEdge,yvalue,horizontalBar.getWidth(),height-(hasVerticalBar()?verticalBar.getHeight():0));
		}
		if(hasVerticalBar()){
			Rectangle bounds2 = verticalBar.getBounds();
			bottomEdge = height - verticalBar.getHeight();
			verticalBar.setBounds(xvalue,bottomEdge,width-(hasHorizontalBar()?horizontalBar.getWidth():0), verticalBar.getHeight());
		}
		
		// The corner filler covers the square where the two strips meet.
		if(hasHorizontalBar() && hasVerticalBar() && (rightEdge != 0) && (bottomEdge != 0)){
			cornerPanel.setVisible(true);
			cornerPanel.setBounds(rightEdge,bottomEdge,horizontalBar.getWidth(),verticalBar.getHeight());
		}else{
			if(cornerPanel != null) cornerPanel.setVisible(false);
		}
		
		
		Rectangle newbounds = getBounds();
		int y = yvalue;
		int x = xvalue;
		int ww = width;
		int hh = height;
		
		if(scrollable){
			int scrollValue;
			scrollValue = getHorizontalValue();
			// Worked example: a horizontalBar value of 40 moves the content to y -40 and adds 40
			// to its height, so its lower edge stays put while the top scrolls out of view.
			if (scrollValue > 0){
				y = -scrollValue;
				hh += scrollValue;
			}
			
			scrollValue = getVerticalValue();
			if (scrollValue > 0){
				x = -scrollValue;
				ww += scrollValue;
			}
			
			
			// Take the bars' thickness off the content so it ends where the strips begin.
			if(hasHorizontalBar())
				ww -= horizontalBar.getWidth();
			
			if(hasVerticalBar())
				hh -= verticalBar.getHeight();
			
			
		}
		content.setBounds(x,y,ww,hh);
	}
	
	/**
	 * Shifts the content by the current values of both scrollbars.
	 */
	public void adjustmentValueChanged(AdjustmentEvent evt){
		// A null horizontalBar means the panel was built without scrolling; events from any other
		// source are ignored.
		if((horizontalBar != null)&&(
		   	(evt.getSource() == horizontalBar)||(evt.getSource()== verticalBar)		)){
			Rectangle newbounds = getBounds();
			
			if(hasHorizontalBar()) newbounds.width -= horizontalBar.getWidth();
			if(hasVerticalBar())newbounds.height -= verticalBar.getHeight();
			
			Rectangle rect = content.getBounds();
			int offset = horizontalBar.getValue();
			int voffset = verticalBar.getValue();
			// Same offsets as setBounds, but taken from the panel's own size minus the bar strips,
			// and read from the bars even when one is hidden.
			content.setBounds(-voffset,-offset,newbounds.width+voffset, newbounds.height+offset);
		}
	}

	public boolean hasHorizontalBar(){
		if(horizontalBar != null)
			return horizontalBar.isVisible();
		else
			return false;
	}
	private boolean hasVerticalBar(){
		if(verticalBar != null)
			return verticalBar.isVisible();
		else
			return false;
	}

	public void updateScrollBars(){
		if (horizontalBar == null) return;
		Rectangle newbounds = new Rectangle();
		Dimension newsize = new Dimension();
		// Without a parent both sizes stay zero, and the containerHeight and containerWidth checks
		// below then hide both bars.
		if (getParent() != null){
			newbounds.setBounds(getParent().getBounds());
			newsize.setSize(getParent().getSize());
		}
		
		// The content's getSelectedRow value is used as its height in every comparison below.
		int contentHeight = content.getSelectedRow();
		int containerHeight = newsize.height;
		int contentWidth = content.asComponent().getPreferredSize().width;
		int containerWidth = newsize.width;
		
		// setBounds is re-run only when a bar's visibility actually flips, so repeated calls with
		// no change do not relayout.
		if ((contentHeight> (containerHeight - (hasVerticalBar()?verticalBar.getHeight():0))) && (containerHeight > 0)){
			if (!horizontalBar.isVisible()){
				horizontalBar.setVisible(true);
				setBounds(newbounds.getBounds());
			}
		}else if (horizontalBar.isVisible()){
			horizontalBar.setVisible(false);
			setBounds(newbounds.getBounds());
		}
		
		// Checked after the right-edge bar, so that bar's width, if now shown, already narrows the
		// room for the content.
		if ((contentWidth > (containerWidth - (hasHorizontalBar()?horizontalBar.getWidth():0))) && (containerWidth > 0)){
			if (!verticalBar.isVisible()){
				verticalBar.setVisible(true);
				setBounds(newbounds.getBounds());
			}
		}else if (verticalBar.isVisible()){
			verticalBar.setVisible(false);
			setBounds(newbounds.getBounds());
		}
		
		if (horizontalBar.isVisible()){
			int delta = 0;
			int visible = containerHeight - (hasVerticalBar()?verticalBar.getHeight():0);
			// Worked example: contentHeight 1000 in a 400-high parent with the bottom bar showing
			// gives visible 382 and max 618; the bar keeps its value and a block step scrolls one
			// visible page.
			int max = contentHeight - visible;
			int value = horizontalBar.getValue();
			if( (contentHeight>0) && (max!=0) ){
				int size =  (int) ((double)contentHeight  * ( (100.0/contentHeight * visible) / 100.0));
				horizontalBar.setValues(value, visible, 0, max);
				horizontalBar.setBlockIncrement(visible);
			}
		}
		
		if (verticalBar.isVisible()){
			int delta = 0;
			int visible = containerWidth - (hasHorizontalBar()?horizontalBar.getWidth():0);
			int max = contentWidth - visible;
			int value = verticalBar.getValue();
			if( (contentWidth > 0) && (max != 0) ){
				int size =  (int) ((double)contentWidth  * ( (100.0/contentWidth * visible) / 100.0));
				verticalBar.setValues(value, visible, 0, max);
				verticalBar.setBlockIncrement(visible);
			}
		}
		cornerPanel.setVisible(horizontalBar.isVisible() && verticalBar.isVisible());
	}
	
	public void paintComponents(Graphics g){
		super.paintComponents(g);

	}
	
	public void releaseScrollBars(){
		
		if (horizontalBar != null){
			horizontalBar.removeAdjustmentListener(this);
			// Each piece is unhooked from this listener, disposed and removed from the panel; the
			// fields themselves keep their references.
			horizontalBar.dispose();
			remove(horizontalBar);
		}
		if (verticalBar != null){
			verticalBar.removeAdjustmentListener(this);
			verticalBar.dispose();
			remove(verticalBar);
		}
				
		if(cornerPanel != null){
			cornerPanel.dispose();
			remove(cornerPanel);
		}
		
	}
	
	public void paint(Graphics g){
		super.paint(g);
		
	}
	public void update(Graphics g){
		paint(g);
	}
	public void repaint(){
		super.repaint();
	}
	public void validate(){
		super.validate();
	}
	
	public int getHorizontalValue(){
		// A hidden or absent bar reports 0, so setBounds applies no offset for it.
		if((horizontalBar != null)&&(horizontalBar.isVisible()))
			return horizontalBar.getValue();
		return 0;
	}
	public int getVerticalValue(){
		if((verticalBar != null)&&(verticalBar.isVisible()))
			return verticalBar.getValue();
		return 0;
	}
	public void setHorizontalValue(int value){
		// Only moves the slider; this method does not itself reposition the content.
		if(horizontalBar!=null)
			horizontalBar.setValue(value);
	}
	/**
	 * Resets the right-edge slider to 0 and re-runs the overflow check; the bottom slider keeps
	 * its value.
	 */
	public void resetScroll(){
		if(horizontalBar!=null){
			horizontalBar.setValue(0);
			updateScrollBars();
		}
	}
}
