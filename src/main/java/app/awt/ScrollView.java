/*
 * Puts a tree-built row view inside a ScrollWrapper and passes RowView calls through to it,
 * keeping the wrapper's scrollbars in step. The constructor builds the view and wrapper and
 * registers this object as a row listener on the view. Layout and row changes from the view then
 * come back through onLayoutChanged and onRowsChanged, which recompute the bars. setBounds, addRow
 * and resumeLayout recompute them too. After dispose the view is null, so the delegates do
 * nothing.
 */
package app.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

import ji.awt.swing.DocumentTree;
import app.io.DataSource;
import app.document.DocumentPanel;
import app.util.AppUtil;
import app.util.Config;
import app.util.Platform;

import valritor.logging.jiLogManager;

/**
 * Row view wrapped in a ScrollWrapper. Without graphic mode, an unrestricted document, or Swing,
 * there is no view or wrapper and every delegate does nothing.
 */
public class ScrollView
	extends Container
	implements RowView, RowListener
{
	/**
	 * Null when the build threw or returned null, and again after dispose; the delegates check it
	 * before use.
	 */
	private RowView view;
	private String name;
	/**
	 * Last bounds applied through setBounds. It also serves as the lock for the comparison, so it
	 * is never reassigned.
	 */
	private Rectangle bounds = new Rectangle();
	ScrollWrapper scrollWrapper;
	/**
	 * True only when createTree returned without throwing.
	 */
	private boolean swingMode = false;
	/**
	 * Set by suspendLayout and cleared by resumeLayout, both under this object's lock.
	 */
	private boolean suspended = false;
	
	public ScrollView(DocumentPanel document, String name, boolean graphicMode){
		this.name = name;
		if (graphicMode && !document.isUnrestricted() && Platform.isSwingAvailable()){
			try {
				view = DocumentTree.createTree(document, name);
				swingMode = true;
			}catch (Exception e){
				jiLogManager.handleException(name, e);
			}
			// Without a view, no layout is set and no wrapper is created, so scrollWrapper stays
			// null.
			if (view == null) return;
			setLayout(null);
			scrollWrapper = new ScrollWrapper(view, swingMode, name);
			add(scrollWrapper);
			// The view's layout and row changes come back to onLayoutChanged and onRowsChanged,
			// which recompute the bars.
			view.addRowListener(this);
			// Seeds the stored bounds, so a first setBounds with the same rectangle is skipped.
			bounds.setBounds(getBounds());
		}
	}
	
	public void setBounds(int x, int y, int width, int height){
		// Repeated calls with unchanged bounds are skipped, so layout and scrollbar updates run
		// only on a real change.
		boolean process = true;
		if (bounds != null){
			synchronized (bounds){
				Rectangle tempBounds = new Rectangle(x,y,width,height);
				if (!bounds.equals(tempBounds))
					bounds.setBounds(tempBounds);
				else{
					process = false;
				}
			}
		}
		if(process){
			super.setBounds(x,y,width,height);
			updateScrollBars(true);
			Config.applyBounds(scrollWrapper, new Rectangle(x,y,width,height));
		}
	}
	
	public Color getBackground(){
		if(view != null && view.asComponent() != null)
			return view.asComponent().getBackground();
		else
			return super.getBackground();
	}
	
	public void setBackground(Color color){
		if ((view != null)&&(view.asComponent() != null))
			view.asComponent().setBackground(color);
		else
			super.setBackground(color);
	}
	
	private void updateScrollBars(boolean invalidate){
		if(scrollWrapper != null)
			scrollWrapper.updateScrollBars();
	}

	public boolean isSwingMode(){
		return swingMode;
	}

	public void addRow(AnchorState row, AnchorState followRow){
		if (view != null)
			view.addRow(row, followRow);
		updateScrollBars(true);
	}

	public void addRow(AnchorState row){
		if (view != null)
			view.addRow(row);
		updateScrollBars(true);
	}

	public void removeRow(AnchorState row){
		if (view != null)
			view.removeRow(row);
	}

	public void clear(){
		if (view != null)
			view.clear();
	}

	public Component asComponent(){
		return this;
	}

	/**
	 * The view is taken out of the wrapper before it is nulled. Nulling it makes every later
	 * delegate a no-op.
	 */
	public void dispose(){
		if (view != null){
			view.dispose();
			if(scrollWrapper != null)   scrollWrapper.remove((Component)view);
			view = null;
		}
		if (scrollWrapper != null){
			// The bars are detached and disposed before the wrapper is removed from this
			// container.
			scrollWrapper.releaseScrollBars();
			remove(scrollWrapper);
		}
	}
	/**
	 * -1 when there is no view.
	 */
	public int getSelectedRow(){
		if (view != null)
			return view.getSelectedRow();
		return -1;
	}
	
	public void suspendLayout(){
		if (view != null){
			view.suspendLayout();
		}
		synchronized(this){
			suspended = true;
		}
	}
	
	public void resumeLayout(){
		// The wrapper is invalidated under the lock together with clearing the suspended flag.
		synchronized(this){
			suspended = false;
			if (scrollWrapper != null) scrollWrapper.invalidate();
		}
		if (view != null){
			view.resumeLayout();
			// Repaints the view only when no right-edge bar is showing.
			if (!scrollWrapper.hasHorizontalBar()) view.repaint();
		}
		updateScrollBars(true);
	}
	
	/**
	 * Does nothing without a view.
	 */
	public void setDataSource(DataSource dataManager){
		if (view != null)
			view.setDataSource(dataManager);
	}
	
	public void addRowListener(RowListener rowListener){
		if (view != null)
			view.addRowListener(rowListener);
	}
	
	public void setVisible(boolean visible){
		// While tracing is on, visibility is left unchanged.
		if( AppUtil.isTrace() )return;
		
		super.setVisible(visible);
		if(view != null){
			view.setVisible(visible);

		}
		if(scrollWrapper != null){

			 scrollWrapper.setVisible(visible);
		}
	}
	
	public int getRows(){
		if (view != null)
			return view.getRows();
		return 0;
	}
	
	public void makeVisible(int row){
		// With no view, getRows is 0, so every row is out of range and nothing scrolls.
		if ((row >= 0) && (row < getRows())){
			try {
				// The right-edge bar's value moves the content vertically, so both cases adjust
				// the horizontal value.
				if (swingMode){
					Rectangle bounds = view.getRowBounds(row);
					Rectangle vBounds = view.getBounds();
					Rectangle scrollBounds = scrollWrapper.getBounds();
					// The row's bottom edge (top) is compared with the visible bottom. Example:
					// visible height 300, row y 340, height 20, view y -40 gives top 320, so the
					// scroll grows by 20.
					int bottom = scrollBounds.height - scrollBounds.y;
					int top = bounds.y + vBounds.y + bounds.height;
					int topP = bounds.y + vBounds.y;
					if (top > bottom){
						int newScroll = scrollWrapper.getHorizontalValue() + (top - bottom);
						scrollWrapper.setHorizontalValue(newScroll);
					}else if (topP < scrollBounds.y){
						int newScroll = scrollWrapper.getHorizontalValue() - (scrollBounds.y - topP);
						scrollWrapper.setHorizontalValue(newScroll);
					}
				} else
					view.makeVisible(row);
			}catch(Exception ex){
				// A failure while scrolling is logged under this view's name and not rethrown.
				jiLogManager.handleException(name, ex);
			}
		}
	}

	public Rectangle getRowBounds(int row){
		if (view != null)
			return view.getRowBounds(row);
		return null;
	}
	
	public void setToggleClickCount(int count){
		if (view != null){
			view.setToggleClickCount(count);
		}
	}

	/**
	 * The click is passed back to the view itself.
	 */
	public void onRowClicked(AnchorState row){
		if(view != null){
			view.onRowClicked(row);
		}
	}
	public void onRowDoubleClicked(AnchorState row){
		
	}
	public void onRowEntered(AnchorState row){
		
	}

	public void onRowExited(AnchorState row){
		
	}

	/**
	 * Called by the view through the listener registered in the constructor. Any layout change may
	 * alter the content size, so the bars are recomputed.
	 */
	public void onLayoutChanged(AnchorState changedRow){
		updateScrollBars(true);
	}

	public void onRowsChanged(AnchorState updatedRows){
		updateScrollBars(true);
	}
}
