/*
 * Presents a document's pages as a grid of equally sized cells with scroll bars, while passing
 * nearly every ImageApi call on to a wrapped delegate viewer. setDocument records the page's width
 * and height, and computeLayout divides by them to get the cell size and scale for the current
 * layout mode, then sizes the content area and shows or hides each scroll bar. Changing the layout
 * mode, the scale, a zoom step or the view bounds runs refreshLayout, which places the canvas and
 * scroll bars through layoutChildren. After activate, mouse events from the canvas reach this view
 * and go on to the delegate.
 */
package app.document;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.OutputStream;
import java.net.URL;
import java.util.EventObject;
import java.util.Properties;
import java.util.Vector;

import app.util.Config;
import ji.v1event.ActivationListener;
import ji.v1event.ChangeListener;
import ji.v1event.CommandListener;
import ji.v1event.Event;
import ji.image.api.ImageApi;
import app.image.AnnotationLayer;
import app.image.OverlayManager;
import app.image.ImageViewer;
import app.image.PageImage;
import app.image.ImageSlot;
import app.image.ImageLayer;
import app.image.ImageRegion;
import app.image.ImageBuffer;
import app.image.ImageSource;
import app.io.DocumentSource;
import html.filter.ImageFilter;
import app.awt.ItemList;
import app.net.AttachmentLoader;
import app.annotate.Annotation;
import app.annotate.AnnotationTemplate;
import app.annotate.AnnotationList;
import ji.font.FontSpec;
import ji.adjustment.Adjustment;
import ji.adjustment.AdjustmentObserver;
import ji.conversation.control.InputRequiredException;
import ji.v1event.ViewEvent;
import ji.v1event.DocumentEvent;
import ji.v1event.EventSource;
import ji.v1event.ModeListener;
import ji.v1event.PageListener;
import ji.v1event.SelectionListener;
import ji.ext.ExternalHelper;

import valritor.logging.jiLogManager;

public class PagedImageView extends PageRenderer implements ImageApi, ChangeListener, MouseMotionListener {
   /**
    * Page size read from the page image in setDocument; computeLayout divides by both, so they
    * must be set before any layout with pages.
    */
   private int pageWidth, pageHeight;
   /**
    * Chooses how computeLayout sizes a cell. It starts at 0, setScale switches it to 3, and
    * setViewBounds relayouts only for 0, 1 and 2.
    */
   private int layoutMode;
   /**
    * scale maps page pixels to cell pixels and is rewritten by every layout mode except 3;
    * zoomPercent is the step used by zoomIn and zoomOut, so 25 means each step multiplies or
    * divides the scale by 1.25.
    */
   private double scale = 1.0, zoomPercent = 25.0;
   /**
    * Overlay created in the constructor; its component is added to this container there and
    * removed again in ai().
    */
   AnnotationLayer pageView;
   /**
    * Wrapped viewer that receives almost every ImageApi call. It is assigned only after super(...)
    * returns, so it is still null for any overridden method reached from the superclass
    * constructor.
    */
   private ImageApi delegate;
   /**
    * Cell size from the last computeLayout, at least 10 by 10 once pages exist; getCellSize
    * reports it.
    */
   int cellWidth, cellHeight;
   /**
    * Re-entry guard for adjustmentValueChanged, set while a scroll event is handled so scroll-bar
    * changes made during that handling are ignored.
    */
   boolean adjusting;
   Vector items = new Vector();

   public PagedImageView(DocumentView documentView, ActivationListener listener, String s, ImageApi view) {
      super(documentView, listener, s);
      delegate = view;
      // Goes to the delegate directly; this class's own setReady is empty, so later setReady calls
      // on this view do not reach the delegate.
      delegate.setReady(false);
      // The delegate is cast to ImageViewer for the overlay, so passing any other ImageApi throws
      // ClassCastException here.
      pageView = new OverlayManager(s, (ImageViewer)view, documentView);
      // The overlay's component becomes a child of this container; ai() removes it again.
      add(pageView.b());
      // c() is called only after the overlay's component has been added.
      pageView.c();
   }

   public void activate() {
      // Registering this view on the canvas routes canvas mouse events through this class's mouse
      // handlers, which forward them to the delegate.
      super.canvas.addMouseListener(this);
      super.canvas.addMouseMotionListener(this);
      super.activate();
      super.canvas.f();
      // The delegate is activated last, after this view and its canvas.
      delegate.activate();
   }

   /**
    * Places the scroll bars along the right and bottom edges and fits the canvas into what is
    * left.
    */
   public final void layoutChildren() {
      try {
         Dimension size = getSize();
         int pw, ph;
         pw = ph = 0;
         // Scroll-bar space is reserved only when canvas.b() is true; otherwise pw and ph stay 0
         // and the canvas gets the whole area less its border.
         if (super.canvas.b()) {
            if (showVerticalScrollBar) {
               // The bar is at least 18 pixels wide, even if its minimum size is smaller.
               pw = Math.max(super.verticalScrollBar.getMinimumSize().width, 18);
               Config.setBounds(super.verticalScrollBar, size.width - pw, 0, pw, size.height);
            }
            if (showHorizontalScrollBar) {
               // The bottom bar gets the same 18-pixel minimum height and spans the full width, so
               // it overlaps the corner under the full-height vertical bar.
               ph = Math.max(super.horizontalScrollBar.getMinimumSize().height, 18);
               Config.setBounds(super.horizontalScrollBar, 0, size.height - ph, size.width, ph);
            }
         }
         // Insets the canvas by 2 on the left and top; e.g. an 800 by 600 view with only an
         // 18-pixel vertical bar gives a canvas at (2,2) of 778 by 597.
         Config.setBounds(super.canvas, 2, 2, size.width - pw - 4, size.height - ph - 3);
         // The overlay is laid out last, against the full size of this view rather than the canvas
         // size.
         pageView.a(240, 18, 0, null, super.horizontalScrollBar, null, getSize());
      } catch (Exception e) {
         // Layout failures are printed and swallowed, so a partly placed layout can remain on
         // screen.
         e.printStackTrace();
      }
   }

   public void setReady(boolean ready) { }

   public Component asComponent() {
      return this;
   }

   /**
    * Always true; zoom is handled by zoomIn, zoomOut and setScale below.
    */
   public boolean supportsZoom() {
      return true;
   }

   /**
    * Locking goes to the delegate only, and any exception it throws propagates to the caller.
    */
   public final void setLocked(boolean flag) throws Exception {
      delegate.setLocked(flag);
   }

   /**
    * Always true, as are allowsPaging, canScroll and canZoom.
    */
   public boolean isPaged() {
      return true;
   }

   /**
    * A new Dimension each call, so callers may change it without touching the stored cell size.
    */
   public Dimension getCellSize() {
      return new Dimension(cellWidth, cellHeight);
   }

   /**
    * The superclass is updated first, then the delegate, so both hold the same selection flag.
    */
   public final void setSelected(boolean flag) {
      super.setSelected(flag);
      delegate.setSelected(flag);
   }

   // layoutMode: 0 fits the page height, 1 the page width, 3 uses the current scale,
   // anything else fits the smaller side of the available area
   protected Dimension computeLayout(int displayMode, int pageCount, Dimension dimension, boolean singleLine) {
      // visible stays true; it is only the target state for the scroll bars in the sideways and
      // grid branches.
      boolean visible = true;
      // 16 pixels reserved for a scroll bar where one is expected; grid mode 5 sets it to 0 when
      // all pages fit without one.
      int layout = 16;
      // Stays 0 by 0 when pageCount is 0, or when an exception occurs before it is filled.
      Dimension result = new Dimension(0, 0);
      try {
         if (pageCount > 0) {
            switch (layoutMode) {
               case 0:
                  // Fit height: e.g. a 600-high area with extraSpace 0 gives cellHeight 588, and a
                  // 600 by 800 page then gets cellWidth 441 and scale 0.735.
                  cellHeight = dimension.height - extraSpace + -12;
                  cellWidth = (int)((double)cellHeight / (double)pageHeight * (double)pageWidth);
                  scale = (double)cellHeight / (double)pageHeight;
                  break;
               case 1:
                  // Fit width: 12 for margins and 16 for a vertical bar, so an 800-wide area gives
                  // cellWidth 772; a 600 by 800 page then gets cellHeight 1029 (1029.33 truncated)
                  // and scale about 1.287.
                  cellWidth = dimension.width + -12 - layout;
                  cellHeight = (int)((double)cellWidth / (double)pageWidth * (double)pageHeight);
                  scale = (double)cellWidth / (double)pageWidth;
                  break;
               case 3:
                  // Mode 3 keeps scale as set by setScale or a zoom step and derives the cell from
                  // it; e.g. scale 1.25 on a 600 by 800 page with extraSpace 0 gives a 738 by 988
                  // cell.
                  cellHeight = (int)((double)pageHeight * scale - (double)extraSpace - 12D);
                  cellWidth = (int)((double)pageWidth * scale - (double)extraSpace - 12D);
                  break;
               default:
                  // Areas taller than wide fit the width, wider ones fit the height, so the page
                  // always fills the smaller side.
                  if (dimension.height >= dimension.width) {
                     cellWidth = dimension.width + -12 - layout;
                     cellHeight = (int)((double)cellWidth / (double)pageWidth * (double)pageHeight);
                     scale = (double)cellWidth / (double)pageWidth;
                  } else {
                     cellHeight = dimension.height - extraSpace + -12;
                     cellWidth = (int)((double)cellHeight / (double)pageHeight * (double)pageWidth);
                     scale = (double)cellHeight / (double)pageHeight;
                  }
                  break;
            }
            // The clamps keep cells at least 10 pixels, so the divisions by cellWidth + 6 and
            // cellHeight + 6 below have positive divisors.
            cellWidth = Math.max(cellWidth, 10);
            cellHeight = Math.max(cellHeight, 10);
            super.canvas.t();
            // Display modes 1 and 3 stack pages downwards in columns. The horizontal bar is hidden
            // first and shown again below only if the content is wider than the view.
            if (displayMode == 3 || displayMode == 1) {
               // pages run downwards
               if (super.horizontalScrollBar.isVisible()) {
                  super.horizontalScrollBar.setVisible(false);
               }
               // Each cell takes its size plus a 6-pixel gap, with one more 6-pixel gap at the
               // end; 3 pages of height 100 need 324.
               result.height = pageCount * (cellHeight + 6) + 6;
               int width = getSize().width;
               int columns;
               // When the pages already fit vertically, no vertical bar is reserved, so the full
               // width less the outer gap is split into columns.
               if (result.height <= getSize().height) {
                  // E.g. width 500 and cellWidth 150 give 494 / 156 = 3 columns and a content
                  // width of 474; singleLine forces one column.
                  columns = Math.max((width - 6) / (cellWidth + 6), 1);
                  if (singleLine) {
                     columns = 1;
                  }
                  result.width = columns * (cellWidth + 6) + 6;
                  result.height = (result.height + (cellWidth + 6) / 2) / columns;
               } else {
                  // Otherwise the 16-pixel bar width is reserved before counting columns and added
                  // back to the content width.
                  columns = Math.max((width - 6 - layout) / (cellWidth + 6), 1);
                  if (singleLine) {
                     columns = 1;
                  }
                  result.width = columns * (cellWidth + 6) + 6 + layout;
               }
               // Rows are the ceiling of pageCount / columns; 7 pages in 3 columns need 3 rows.
               int rows = pageCount / columns;
               if (rows * columns < pageCount) {
                  rows++;
               }
               // Height comes from the final row count; each bar is then shown only when the
               // content exceeds the view in its direction.
               result.height = rows * (cellHeight + 6) + 6;
               if (result.height > getSize().height) {
                  super.verticalScrollBar.setVisible(true);
               } else {
                  super.verticalScrollBar.setVisible(false);
               }
               if (result.width > getSize().width) {
                  super.horizontalScrollBar.setVisible(true);
               } else {
                  super.horizontalScrollBar.setVisible(false);
               }
            } else if (displayMode == 2 || displayMode == 4) {
               // pages run sideways
               if (super.verticalScrollBar.isVisible()) {
                  super.verticalScrollBar.setVisible(false);
               }
               // Sideways modes 2 and 4 mirror the stacked case: pages run in rows, rows are
               // counted from the height, and the vertical bar is hidden.
               result.width = pageCount * (cellWidth + 6) + 6;
               int height = getSize().height;
               int rows;
               if (result.width <= getSize().width) {
                  // E.g. height 400 and cellHeight 120 give 394 / 126 = 3 rows and a content
                  // height of 384; singleLine forces one row.
                  rows = Math.max((height - 6) / (cellHeight + 6), 1);
                  if (singleLine) {
                     rows = 1;
                  }
                  result.height = rows * (cellHeight + 6) + 6;
                  if (super.horizontalScrollBar.isVisible()) {
                     super.horizontalScrollBar.setVisible(false);
                  }
               } else {
                  // When the pages do not fit across, 16 pixels for the horizontal bar are
                  // reserved before counting rows, and that bar is shown.
                  rows = Math.max((height - 6 - layout) / (cellHeight + 6), 1);
                  if (singleLine) {
                     rows = 1;
                  }
                  result.height = rows * (cellHeight + 6) + 6 + layout;
                  if (super.horizontalScrollBar.isVisible() != visible) {
                     super.horizontalScrollBar.setVisible(visible);
                  }
               }
               // Columns are the ceiling of pageCount / rows, and the content width is recomputed
               // from them.
               int columns = pageCount / rows;
               if (columns * rows < pageCount) {
                  columns++;
               }
               result.width = columns * (cellWidth + 6) + 6;
            } else if (displayMode == 6 || displayMode == 5) {
               int columns;
               // Mode 6 fixes two columns regardless of the available width.
               if (displayMode == 6) {
                  columns = 2;
                  int rows = 1;
               } else {
                  // Mode 5 first counts columns with the bar width reserved; if those columns
                  // times the rows that fit hold every page, no bar is needed, so columns are
                  // recounted over the full width and the reserve drops to 0.
                  columns = Math.max((dimension.width - 6 - layout) / (cellWidth + 6), 1);
                  if (columns * ((dimension.height - 6) / (cellHeight + 6)) >= pageCount) {
                     columns = (dimension.width - 6) / (cellWidth + 6);
                     layout = 0;
                  }
               }
               // Full rows times the cell pitch plus 3; a partial last row is added next, e.g. 5
               // pages in 2 columns give 2 rows, then a third because 2 × 2 < 5.
               result.height = pageCount / columns * (cellHeight + 6) + 3;
               // The grid width follows the given area, less the bar reserve if it was kept.
               result.width = dimension.width - layout;
               if (columns * (result.height / (cellHeight + 6)) < pageCount) {
                  result.height += cellHeight + 6;
               }
               // Only the vertical bar is managed in the grid modes; the horizontal bar keeps its
               // current visibility.
               if (result.height <= getSize().height) {
                  if (super.verticalScrollBar.isVisible()) {
                     super.verticalScrollBar.setVisible(false);
                  }
               } else if (super.verticalScrollBar.isVisible() != visible) {
                  super.verticalScrollBar.setVisible(visible);
               }
            }
            // extraSpace is added below the content only when reserveExtraSpace is set.
            if (reserveExtraSpace) {
               result.height += extraSpace;
            }
         }
      } catch (Exception e) {
         // Failures are logged against context, and the method still returns result as it stood
         // when the exception occurred.
         jiLogManager.handleException(context, e);
      }
      // Each visible bar is bounded against context afterwards, even after an exception.
      if (super.verticalScrollBar.isVisible()) {
         Config.setBounds(super.verticalScrollBar, context);
      }
      if (super.horizontalScrollBar.isVisible()) {
         Config.setBounds(super.horizontalScrollBar, context);
      }

      return result;
   }

   protected boolean allowsPaging() {
      return true;
   }

   public final void adjustmentValueChanged(AdjustmentEvent e) {
      // Events are ignored while another one is being handled or while scrolling is disabled.
      if (!adjusting && super.scrollingEnabled) {
         try {
            adjusting = true;
            // canvas.i(true) is set before handling and is cleared again only in the first branch
            // below.
            if (!super.canvas.i()) {
               super.canvas.i(true);
            }
            // When the event value equals the vertical bar's k() value, the canvas flag is
            // cleared, b4(false) runs and the canvas is repainted rather than moved.
            if (e.getValue() == super.verticalScrollBar.k()) {
               super.canvas.i(false);
               b4(false);
               super.canvas.repaint();
            } else {
               // Otherwise the canvas is offset by the negated bar values, so scrolling right or
               // down shifts the content left or up; bar values 40 and 120 give c(-40, -120).
               super.canvas.c(-super.horizontalScrollBar.getValue(), -super.verticalScrollBar.getValue());
            }
         } catch (Exception ex) {
         } finally {
            // Cleared in finally, so an event whose exception is swallowed above does not block
            // later ones.
            adjusting = false;
         }
      }
   }

   boolean canScroll() {
      return true;
   }

   boolean canZoom() {
      return true;
   }

   public void setViewBounds(int x, int y, int width, int height) {
      Rectangle newBounds = new Rectangle(x, y, width, height);
      // The old bounds are copied before super.setViewBounds replaces viewBounds, so the two can
      // be compared afterwards.
      Rectangle oldBounds = new Rectangle(viewBounds);

      super.setViewBounds(x, y, width, height);
      // Only a real change triggers relayout, and only in modes 0, 1 and 2, which derive the cell
      // size from the area; mode 3 keeps its scale.
      if (!newBounds.equals(oldBounds)) {
         switch (layoutMode) {
            case 0:
            case 1:
            case 2:
               refreshLayout();
               break;
            default:;
         }
      }
   }

   public boolean resetZoom(boolean flag) {
      // Scale 1.0 also switches the view to layout mode 3 through setScale, and the method returns
      // true unconditionally.
      setScale(1.0, flag);

      return true;
   }

   public void setZoomPercent(double percent, boolean flag) {
      // Stored only; it takes effect on the next zoomIn or zoomOut.
      zoomPercent = percent;
   }

   public double getZoomPercent() {
      return zoomPercent;
   }

   public boolean zoomIn(boolean flag) {
      // pageWidth cancels out, so the new scale is scale × (100 + zoomPercent) / 100; 1.0 with 25
      // percent becomes 1.25.
      double newScale = (100D + getZoomPercent()) / 100D * (double)pageWidth * scale / (double)pageWidth;

      setScale(newScale, flag);

      return true;
   }

   public boolean zoomOut(boolean flag) {
      // The inverse step, scale × 100 / (100 + zoomPercent): 1.25 with 25 percent returns to 1.0,
      // and 1.0 becomes 0.8.
      double newScale = 100D / (100D + getZoomPercent()) * (double)pageWidth * scale / (double)pageWidth;

      setScale(newScale, flag);

      return true;
   }

   public void setLayoutMode(int i, boolean flag) {
      // Any mode change relayouts at once.
      layoutMode = i;
      refreshLayout();
   }

   private void refreshLayout() {
      // The preparatory calls run before layoutChildren places the canvas and bars, and fo() runs
      // after it.
      e_();
      super.canvas.a_();
      fj();
      layoutChildren();
      fo();
   }

   public void setScale(double d, boolean flag) {
      // Scale is stored before switching to mode 3, since the relayout this triggers reads it.
      scale = d;
      setLayoutMode(3, flag);
   }

   public double getScale() {
      return scale;
   }

   public void setDocument(DocumentSource documentsource, String s, Object object, String s1, Object[] values, Object[] values1, boolean flag, ImageFilter filter, PageImage pageimage, ItemList itemList, AttachmentLoader loader, String s2, Object item, boolean single_page, boolean flag1) throws Exception {
      // Page size is read from the page image before anything else, so later layouts have nonzero
      // divisors when the image reports them.
      pageWidth = pageimage.___2();
      pageHeight = pageimage.ab();
      // The superclass gets the literal 1 where the delegate gets s2, and no trailing flag.
      super.setDocument(documentsource, s, object, s1, values, values1, flag, filter, pageimage, itemList, loader, 1, item, single_page);
      // The delegate receives the same document only when it is not the object returned by
      // canvas.bn(); its final flag is always false.
      if (delegate != super.canvas.bn())
         delegate.setDocument(documentsource, s, object, s1, values, values1, flag, filter, pageimage, itemList, loader, s2, item, single_page, false);
   }

   /**
    * This and the methods that follow pass their arguments to the delegate unchanged and return
    * its result; this view keeps no state of its own for them.
    */
   public void g(boolean flag) {
      delegate.g(flag);
   }

   public boolean n() {
      return delegate.n();
   }

   /**
    * Listeners go to the delegate once it exists; before the constructor assigns it, they fall
    * back to the superclass.
    */
   public void addMouseListener(MouseListener l) {
      if (delegate != null)
         delegate.addMouseListener(l);
      else {
         super.addMouseListener(l);
      }
   }

   /**
    * Removal always goes to the delegate, with no null check.
    */
   public void removeMouseListener(MouseListener l) {
      delegate.removeMouseListener(l);
   }

   /**
    * Same fallback as addMouseListener.
    */
   public void addMouseMotionListener(MouseMotionListener l) {
      if (delegate != null)
         delegate.addMouseMotionListener(l);
      else {
         super.addMouseMotionListener(l);
      }
   }

   public void removeMouseMotionListener(MouseMotionListener l) {
      delegate.removeMouseMotionListener(l);
   }

   public void o() {
      delegate.o();
   }

   public boolean p() {
      return delegate.p();
   }

   /**
    * Key presses go to the delegate alone.
    */
   public void keyPressed(KeyEvent e) {
      delegate.keyPressed(e);
   }

   public void q() {
      delegate.q();
   }

   public void h(boolean flag) {
      delegate.h(flag);
   }

   public void i(boolean flag) {
      delegate.i(flag);
   }

   public boolean r() {
      return delegate.r();
   }

   public void j(boolean flag) {
      delegate.j(flag);
   }

   public void k(boolean flag) {
      delegate.k(flag);
   }

   public boolean s() {
      return delegate.s();
   }

   public void a(String s) {
      delegate.a(s);
   }

   public String t() {
      return delegate.t();
   }

   public String u() {
      return delegate.u();
   }

   public void l(boolean flag) {
      delegate.l(flag);
   }

   public void v() {
      delegate.v();
   }

   public void w() {
      delegate.w();
   }

   public void m(boolean flag) {
      delegate.m(flag);
   }

   public boolean x() {
      return delegate.x();
   }

   public void a(ImageRegion region, boolean flag) {
      delegate.a(region, flag);
   }

   public boolean y() {
      return delegate.y();
   }

   public void n(boolean flag) {
      delegate.n(flag);
   }

   /**
    * Exceptions from the delegate propagate unchanged, as in ___3 below.
    */
   public void z() throws Exception {
      delegate.z();
   }

   public void ___3() throws Exception {
      delegate.___3();
   }

   public boolean b(String s) {
      return delegate.b(s);
   }

   public void a(ViewEvent event) {
      delegate.a(event);
   }

   public void b(ViewEvent event) {
      delegate.b(event);
   }

   public int aa() {
      return delegate.aa();
   }

   /**
    * The cursor is set on the delegate only; this component's own cursor is left as it is.
    */
   public void setCursor(Cursor c)
   {
      delegate.setCursor(c);
   }

   public void o(boolean flag)
   {
      delegate.o(flag);
   }

   public boolean ab()
   {
      return delegate.ab();
   }

   public void p(boolean flag)
   {
      delegate.p(flag);
   }

   public boolean ac()
   {
      return delegate.ac();
   }

   public boolean ad()
   {
      return delegate.ad();
   }

   public boolean ae()
   {
      return delegate.ae();
   }

   public void af()
   {
      delegate.af();
   }

   public void q(boolean flag)
   {
      delegate.q(flag);
   }

   public void r(boolean flag)
   {
      delegate.r(flag);
   }

   public void s(boolean flag)
   {
      delegate.s(flag);
   }

   public int ag()
   {
      return delegate.ag();
   }

   public double ah()
   {
      return delegate.ah();
   }

   public void a(int i)
   {
      delegate.a(i);
   }

   public int an()
   {
      return delegate.an();
   }

   public double ao()
   {
      return delegate.ao();
   }

   public void t(boolean flag)
   {
      delegate.t(flag);
   }

   public boolean ap()
   {
      return delegate.ap();
   }

   public void u(boolean flag)
   {
      delegate.u(flag);
   }

   public void v(boolean flag)
   {
      delegate.v(flag);
   }

   public boolean aq()
   {
      return delegate.aq();
   }

   public void w(boolean flag)
   {
      delegate.w(flag);
   }

   public boolean ar()
   {
      return delegate.ar();
   }

   /**
    * Validation goes to the delegate only; super.validate is not called, so this container itself
    * is not validated here.
    */
   public void validate()
   {
      delegate.validate();
   }

   public void x(boolean flag)
   {
      delegate.x(flag);
   }

   public boolean as()
   {
      return delegate.as();
   }

   public void at()
   {
      delegate.at();
   }

   public void y(boolean flag)
   {
      delegate.y(flag);
   }

   public boolean au()
   {
      return delegate.au();
   }

   public void z(boolean flag)
   {
      delegate.z(flag);
   }

   public void av()
   {
      delegate.av();
   }

   public void aw()
   {
      delegate.aw();
   }

   public void ax()
   {
      delegate.ax();
   }

   public void ay()
   {
      delegate.ay();
   }

   public void az()
   {
      delegate.az();
   }

   public void ___4(boolean flag)
   {
      delegate.___4(flag);
   }

   public boolean a_()
   {
      return delegate.a_();
   }

   public boolean a0()
   {
      return delegate.a0();
   }

   public boolean a1()
   {
      return delegate.a1();
   }

   public void a2()
   {
      delegate.a2();
   }

   /**
    * Action events are handled by the delegate alone.
    */
   public void actionPerformed(ActionEvent e)
   {
      delegate.actionPerformed(e);
   }

   public String[] a3()
   {
      return delegate.a3();
   }

   public Color[] a4()
   {
      return delegate.a4();
   }

   public String a5()
   {
      return delegate.a5();
   }

   public void aa(boolean flag)
   {
      delegate.aa(flag);
   }

   /**
    * update here and print below paint through the delegate; this component draws nothing of its
    * own in them.
    */
   public void update(Graphics g)
   {
      delegate.update(g);
   }

   public void ab(boolean flag)
   {
      delegate.ab(flag);
   }

   public boolean a6()
   {
      return delegate.a6();
   }

   public void ac(boolean flag)
   {
      delegate.ac(flag);
   }

   public boolean a7()
   {
      return delegate.a7();
   }

   public void a8()
   {
      delegate.a8();
   }

   public void a(ExternalHelper helper)
   {
      delegate.a(helper);
   }

   public void a(DocumentView view, ExternalHelper helper)
   {
      delegate.a(view, helper);
   }

   public void print(Graphics g)
   {
      delegate.print(g);
   }

   public void a9()
   {
      delegate.a9();
   }

   /**
    * Returns the delegate's image, and its exceptions propagate.
    */
   public Image a(boolean flag, boolean flag1, Rectangle rectangle, boolean flag2) throws Exception
   {
      return delegate.a(flag, flag1, rectangle, flag2);
   }

   public void ba()
   {
      delegate.ba();
   }

   public void bb()
   {
      delegate.bb();
   }

   public void bc()
   {
      delegate.bc();
   }

   public Annotation bd()
   {
      return delegate.bd();
   }

   public int a(int i, int j)
   {
      return delegate.a(i, j);
   }

   public void ad(boolean flag)
   {
      delegate.ad(flag);
   }

   public void c(String s)
   {
      delegate.c(s);
   }

   public boolean be()
   {
      return delegate.be();
   }

   public void ae(boolean flag)
   {
      delegate.ae(flag);
   }

   public void bf()
   {
      delegate.bf();
   }

   public boolean bg()
   {
      return delegate.bg();
   }

   public boolean b(int i)
   {
      return delegate.b(i);
   }

   public boolean af(boolean flag)
   {
      return delegate.af(flag);
   }

   public boolean a(KeyEvent e)
   {
      return delegate.a(e);
   }

   public AnnotationList c(int i)
   {
      return delegate.c(i);
   }

   public AnnotationList bh()
   {
      return delegate.bh();
   }

   public boolean bi()
   {
      return delegate.bi();
   }

   public String bj()
   {
      return delegate.bj();
   }

   public boolean bk()
   {
      return delegate.bk();
   }

   public void ag(boolean flag)
   {
      delegate.ag(flag);
   }

   public boolean bl()
   {
      return delegate.bl();
   }

   public void a(AnnotationTemplate template)
   {
      delegate.a(template);
   }

   public void d(int i)
   {
      delegate.d(i);
   }

   public void bm()
   {
      delegate.bm();
   }

   public boolean d(String s)
   {
      return delegate.d(s);
   }

   public boolean b(int i, int j)
   {
      return delegate.b(i, j);
   }

   public boolean a(String s, String s1)
   {
      return delegate.a(s, s1);
   }

   public boolean a(String s, String s1, String s2, boolean flag)
   {
      return delegate.a(s, s1, s2, flag);
   }

   public void ah(boolean flag)
   {
      delegate.ah(flag);
   }

   public boolean a(int i, Color color, Color color1, String s, FontSpec fontspec, int j, int k, String s1, String s2, String s3, AnnotationTemplate template)
   {
      return delegate.a(i, color, color1, s, fontspec, j, k, s1, s2, s3, template);
   }

   public int bn()
   {
      return delegate.bn();
   }

   public void ai(boolean flag)
   {
      delegate.ai(flag);
   }

   public boolean bo()
   {
      return delegate.bo();
   }

   public void aj(boolean flag)
   {
      delegate.aj(flag);
   }

   public boolean bp()
   {
      return delegate.bp();
   }

   public void bq()
   {
      delegate.bq();
   }

   public void br()
   {
      delegate.br();
   }

   public void ak(boolean flag)
   {
      delegate.ak(flag);
   }

   public boolean bs()
   {
      return delegate.bs();
   }

   /**
    * The delegate's slot array is returned as it stands.
    */
   public ImageSlot[] bt()
   {
      return delegate.bt();
   }

   public int bu()
   {
      return delegate.bu();
   }

   public boolean bv()
   {
      return delegate.bv();
   }

   public void a(String s, int i)
   {
      delegate.a(s, i);
   }

   public void al(boolean flag)
   {
      delegate.al(flag);
   }

   public java.awt.Dimension bw()
   {
      return delegate.bw();
   }

   public int e(int i)
   {
      return delegate.e(i);
   }

   public int f(int i)
   {
      return delegate.f(i);
   }

   public Object bx()
   {
      return delegate.bx();
   }

   public String[] by()
   {
      return delegate.by();
   }

   public String bz()
   {
      return delegate.bz();
   }

   public String b_()
   {
      return delegate.b_();
   }

   public void am(boolean flag)
   {
      delegate.am(flag);
   }

   public void an(boolean flag)
   {
      delegate.an(flag);
   }

   public boolean b0()
   {
      return delegate.b0();
   }

   public boolean b1()
   {
      return delegate.b1();
   }

   public String b2()
   {
      return delegate.b2();
   }

   public PageImage g(int i)
   {
      return delegate.g(i);
   }

   public void ao(boolean flag)
   {
      delegate.ao(flag);
   }

   public boolean b3()
   {
      return delegate.b3();
   }

   public boolean b(String s, int i)
   {
      return delegate.b(s, i);
   }

   public String h(int i)
   {
      return delegate.h(i);
   }

   public void b4()
   {
      delegate.b4();
   }

   public void ap(boolean flag)
   {
      delegate.ap(flag);
   }

   public void aq(boolean flag)
   {
      delegate.aq(flag);
   }

   public boolean b5()
   {
      return delegate.b5();
   }

   public ImageFilter b6()
   {
      return delegate.b6();
   }

   public void i(int i)
   {
      delegate.i(i);
   }

   public void j(int i)
   {
      delegate.j(i);
   }

   public java.util.Vector e(String s)
   {
      return delegate.e(s);
   }

   public void a(int i, int j, long l, boolean flag)
   {
      delegate.a(i, j, l, flag);
   }

   public void c(int i, int j) throws Exception
   {
      delegate.c(i, j);
   }

   /**
    * The link is resolved by the delegate; this view adds nothing to the URL.
    */
   public URL a(DocumentLink link, boolean flag)
   {
      return delegate.a(link, flag);
   }

   public Object b(int i, boolean flag)
   {
      return delegate.b(i, flag);
   }

   public String b7()
   {
      return delegate.b7();
   }

   public String k(int i)
   {
      return delegate.k(i);
   }

   public boolean[] b8()
   {
      return delegate.b8();
   }

   public boolean l(int i)
   {
      return delegate.l(i);
   }

   public boolean b9()
   {
      return delegate.b9();
   }

   public void ar(boolean flag)
   {
      delegate.ar(flag);
   }

   public void m(int i)
   {
      delegate.m(i);
   }

   public void ca()
   {
      delegate.ca();
   }

   public void n(int i)
   {
      delegate.n(i);
   }

   public void o(int i)
   {
      delegate.o(i);
   }

   public void p(int i)
   {
      delegate.p(i);
   }

   public void q(int i)
   {
      delegate.q(i);
   }

   public Adjustment cb()
   {
      return delegate.cb();
   }

   public void a(java.awt.Point point, boolean flag)
   {
      delegate.a(point, flag);
   }

   public void b(java.awt.Point point, boolean flag)
   {
      delegate.b(point, flag);
   }

   public void a(double d)
   {
      delegate.a(d);
   }

   public void b(double d)
   {
      delegate.b(d);
   }

   public void r(int i)
   {
      delegate.r(i);
   }

   public void s(int i)
   {
      delegate.s(i);
   }

   public void t(int i)
   {
      delegate.t(i);
   }

   public void u(int i)
   {
      delegate.u(i);
   }

   public void v(int i)
   {
      delegate.v(i);
   }

   public void a(AdjustmentObserver observer)
   {
      delegate.a(observer);
   }

   public void b(AdjustmentObserver observer)
   {
      delegate.b(observer);
   }

   public void w(int i)
   {
      delegate.w(i);
   }

   public ImageBuffer cc()
   {
      return delegate.cc();
   }

   public int cd()
   {
      return delegate.cd();
   }

   public Object ce()
   {
      return delegate.ce();
   }

   public Object[] cf()
   {
      return delegate.cf();
   }

   public boolean cg()
   {
      return delegate.cg();
   }

   public void as(boolean flag)
   {
      delegate.as(flag);
   }

   public void a(boolean flags[])
   {
      delegate.a(flags);
   }

   public void x(int i)
   {
      delegate.x(i);
   }

   public void a(EventSource source, String s, int i, int j)
   {
      delegate.a(source, s, i, j);
   }

   /**
    * Both overloads return the delegate's flag array and let InputRequiredException propagate to
    * the caller.
    */
   public boolean[] a(boolean flags[], DocumentSource ds, Object object, boolean flag, 
                      boolean flag1, boolean flag2, int i, int j, boolean flag3, 
                      Properties properties) throws InputRequiredException
   {
      return delegate.a(flags, ds, object, flag, flag1, flag2, i, j, flag3, 
                        properties);
   }

   public boolean[] a(boolean flags[], DocumentSource ds, Object object, boolean flag, 
                      boolean flag1, boolean flag2, java.awt.Rectangle rectangle, boolean flag3, 
                      boolean flag4, Properties properties) throws InputRequiredException
   {
      return delegate.a(flags, ds, object, flag, flag1, flag2, rectangle, flag3, 
                        flag4, properties);
   }

   public String ch()
   {
      return delegate.ch();
   }

   public boolean ci()
   {
      return delegate.ci();
   }

   public boolean cj()
   {
      return delegate.cj();
   }

   public void ck()
   {
      delegate.ck();
   }

   public void y(int i)
   {
      delegate.y(i);
   }

   public void a(java.awt.Rectangle rectangle)
   {
      delegate.a(rectangle);
   }

   public java.awt.Rectangle cl()
   {
      return delegate.cl();
   }

   public void at(boolean flag)
   {
      delegate.at(flag);
   }

   public java.awt.Point d(int i, int j)
   {
      return delegate.d(i, j);
   }

   public long cm()
   {
      return delegate.cm();
   }

   public String cn()
   {
      return delegate.cn();
   }

   public String co()
   {
      return delegate.co();
   }

   public long cp()
   {
      return delegate.cp();
   }

   public long cq()
   {
      return delegate.cq();
   }

   public void au(boolean flag)
   {
      delegate.au(flag);
   }

   public void a(java.awt.Rectangle rectangle, boolean flag, int i)
   {
      delegate.a(rectangle, flag, i);
   }

   public void b(int i, int j, int k, int l)
   {
      delegate.b(i, j, k, l);
   }

   public void a(boolean flag, boolean flag1, boolean flag2, boolean flag3)
   {
      delegate.a(flag, flag1, flag2, flag3);
   }

   public boolean cr()
   {
      return delegate.cr();
   }

   public boolean cs()
   {
      return delegate.cs();
   }

   public boolean ct()
   {
      return delegate.ct();
   }

   public void f(String s)
   {
      delegate.f(s);
   }

   public String cu()
   {
      return delegate.cu();
   }

   public String cv()
   {
      return delegate.cv();
   }

   public void cw()
   {
      delegate.cw();
   }

   public boolean cx()
   {
      return delegate.cx();
   }

   public boolean a(int i, int j, boolean flag, boolean flag1)
   {
      return delegate.a(i, j, flag, flag1);
   }

   public String cy()
   {
      return delegate.cy();
   }

   public void cz()
   {
      delegate.cz();
   }

   public boolean c_()
   {
      return delegate.c_();
   }

   public void av(boolean flag)
   {
      delegate.av(flag);
   }

   public void a(Annotation annotation)
   {
      delegate.a(annotation);
   }

   public boolean g(String s)
   {
      return delegate.g(s);
   }

   public void c0()
   {
      delegate.c0();
   }

   public void aw(boolean flag)
   {
      delegate.aw(flag);
   }

   public void z(int i)
   {
      delegate.z(i);
   }

   public void ax(boolean flag)
   {
      delegate.ax(flag);
   }

   public void ___2(int i)
   {
      delegate.___2(i);
   }

   public boolean c1()
   {
      return delegate.c1();
   }

   public int a(boolean flag, int i, boolean flag1)
   {
      return delegate.a(flag, i, flag1);
   }

   public boolean c2()
   {
      return delegate.c2();
   }

   public Color c3()
   {
      return delegate.c3();
   }

   public Color c4()
   {
      return delegate.c4();
   }

   public Color c5()
   {
      return delegate.c5();
   }

   public Color[] c6()
   {
      return delegate.c6();
   }

   public void ay(boolean flag)
   {
      delegate.ay(flag);
   }

   public boolean c7()
   {
      return delegate.c7();
   }

   public String c8()
   {
      return delegate.c8();
   }

   public boolean c9()
   {
      return delegate.c9();
   }

   public void a(int i, boolean flag, boolean flags[])
   {
      delegate.a(i, flag, flags);
   }

   public void a(boolean flag, boolean flags[])
   {
      delegate.a(flag, flags);
   }

   public void b(boolean flag, boolean flags[])
   {
      delegate.b(flag, flags);
   }

   public void c(boolean flag, boolean flags[])
   {
      delegate.c(flag, flags);
   }

   public boolean da()
   {
      return delegate.da();
   }

   public boolean db()
   {
      return delegate.db();
   }

   public boolean dc()
   {
      return delegate.dc();
   }

   public void c(int i, boolean flag)
   {
      delegate.c(i, flag);
   }

   public int dd()
   {
      return delegate.dd();
   }

   public void d(int i, boolean flag)
   {
      delegate.d(i, flag);
   }

   public int de()
   {
      return delegate.de();
   }

   public void a(boolean flag, int i, boolean flags[])
   {
      delegate.a(flag, i, flags);
   }

   public void b(boolean flag, int i, boolean flags[])
   {
      delegate.b(flag, i, flags);
   }

   public void az(boolean flag)
   {
      delegate.az(flag);
   }

   public boolean df()
   {
      return delegate.df();
   }

   public void a_(boolean flag)
   {
      delegate.a_(flag);
   }

   public boolean dg()
   {
      return delegate.dg();
   }

   public void a0(boolean flag)
   {
      delegate.a0(flag);
   }

   public boolean dh()
   {
      return delegate.dh();
   }

   public void a1(boolean flag)
   {
      delegate.a1(flag);
   }

   public void a(boolean flag, int i)
   {
      delegate.a(flag, i);
   }

   public void b(boolean flag, int i, boolean flag1)
   {
      delegate.b(flag, i, flag1);
   }

   public void a2(boolean flag)
   {
      delegate.a2(flag);
   }

   public boolean di()
   {
      return delegate.di();
   }

   public int dj()
   {
      return delegate.dj();
   }

   public boolean dk()
   {
      return delegate.dk();
   }

   public boolean dl()
   {
      return delegate.dl();
   }

   public void a3(boolean flag)
   {
      delegate.a3(flag);
   }

   public void a4(boolean flag)
   {
      delegate.a4(flag);
   }

   public void dm()
   {
      delegate.dm();
   }

   public boolean dn()
   {
      return delegate.dn();
   }

   public void a(boolean flag, boolean flag1)
   {
      delegate.a(flag, flag1);
   }

   public void a5(boolean flag)
   {
      delegate.a5(flag);
   }

   public void dp()
   {
      delegate.dp();
   }

   public void a(SelectionListener listener)
   {
      delegate.a(listener);
   }

   public void b(SelectionListener listener)
   {
      delegate.b(listener);
   }

   public void a(ImageApi imageapi)
   {
      delegate.a(imageapi);
   }

   public String a(int i, String s)
   {
      return delegate.a(i, s);
   }

   public String a(DocumentEvent event)
   {
      return delegate.a(event);
   }

   public boolean a(EventObject eventobject)
   {
      return delegate.a(eventobject);
   }

   public void a(ModeListener listener)
   {
      delegate.a(listener);
   }

   public void a(PageListener listener)
   {
      delegate.a(listener);
   }

   public void b(PageListener listener)
   {
      delegate.b(listener);
   }

   /**
    * The overlay component is removed first, then the delegate and finally the superclass run
    * their own ai().
    */
   public void ai()
   {
      if (pageView != null)
         remove(pageView.b());
      delegate.ai();
      super.ai();
   }

   public void a6(boolean flag)
   {
      delegate.a6(flag);
   }

   public void dq()
   {
      delegate.dq();
   }

   public void dr()
   {
      delegate.dr();
   }

   public void a7(boolean flag)
   {
      delegate.a7(flag);
   }

   public void a(int i, Object obj, boolean flag)
   {
      delegate.a(i, obj, flag);
   }

   public int ds()
   {
      return delegate.ds();
   }

   public void a8(boolean flag)
   {
      delegate.a8(flag);
   }

   public void a9(boolean flag)
   {
      delegate.a9(flag);
   }

   public void ba(boolean flag)
   {
      delegate.ba(flag);
   }

   public void bb(boolean flag)
   {
      delegate.bb(flag);
   }

   public void bc(boolean flag)
   {
      delegate.bc(flag);
   }

   public void bd(boolean flag)
   {
      delegate.bd(flag);
   }

   public void a(java.awt.Rectangle rectangle, Object obj)
   {
      delegate.a(rectangle, obj);
   }

   public java.awt.Rectangle a(Object obj)
   {
      return delegate.a(obj);
   }

   public boolean dt()
   {
      return delegate.dt();
   }

   public void a(boolean flag, boolean flag1, boolean flag2)
   {
      delegate.a(flag, flag1, flag2);
   }

   public void du()
   {
      delegate.du();
   }

   public void dv()
   {
      delegate.dv();
   }

   public void c(java.awt.Point point, boolean flag)
   {
      delegate.c(point, flag);
   }

   public void aa(int i)
   {
      delegate.aa(i);
   }

   public void dw()
   {
      delegate.dw();
   }

   public int dx()
   {
      return delegate.dx();
   }

   public void ab(int i)
   {
      delegate.ab(i);
   }

   public int dy()
   {
      return delegate.dy();
   }

   public void be(boolean flag)
   {
      delegate.be(flag);
   }

   public boolean dz()
   {
      return delegate.dz();
   }

   public void ac(int i)
   {
      delegate.ac(i);
   }

   public int d_()
   {
      return delegate.d_();
   }

   public void bf(boolean flag)
   {
      delegate.bf(flag);
   }

   public boolean d0()
   {
      return delegate.d0();
   }

   public boolean d1()
   {
      return delegate.d1();
   }

   public void d2()
   {
      delegate.d2();
   }

   public void d3()
   {
      delegate.d3();
   }

   public void bg(boolean flag)
   {
      delegate.bg(flag);
   }

   public boolean d4()
   {
      return delegate.d4();
   }

   public void d5()
   {
      delegate.d5();
   }

   public void d6()
   {
      delegate.d6();
   }

   public void a(AnnotationList list, boolean flag)
   {
      delegate.a(list, flag);
   }

   public long d7()
   {
      return delegate.d7();
   }

   public ImageLayer ad(int index)
   {
      return delegate.ad(index);
   }

   public void bh(boolean flag)
   {
      delegate.bh(flag);
   }

   public Annotation e(int index, boolean flag)
   {
      return delegate.e(index, flag);
   }

   public int d8()
   {
      return delegate.d8();
   }

   public void b(Annotation annotation)
   {
      delegate.b(annotation);
   }

   public int d9()
   {
      return delegate.d9();
   }

   /**
    * Every argument is passed through in the same order, so any change to the delegate's signature
    * has to be repeated here.
    */
   public PageImage a(ImageFilter imagefilter, PageImage pageimage, Object object, 
                      DocumentSource ds, String s, String s1, ActivationListener activationlistener, 
                      boolean flag, DocumentView view, String s2, String s3, String s4, boolean flag1, 
                      int i, int j, int k, boolean flag2, int l, Dimension dimension, 
                      boolean flag3, boolean flag4, boolean flag5, ImageBuffer imagebuffer, 
                      ItemList itemList, ImageSource imagesource, boolean flag6, boolean flag7, boolean flag8, 
                      boolean flag9) throws java.lang.Exception
   {
      return delegate.a(imagefilter, pageimage, object, ds, s, s1, activationlistener, flag, 
                        view, s2, s3, s4, flag1, i, j, k, flag2, l, dimension, 
                        flag3, flag4, flag5, imagebuffer, itemList, imagesource, flag6, flag7, 
                        flag8, flag9);
   }

   public void bi(boolean flag)
   {
      delegate.bi(flag);
   }

   /**
    * Answers false without asking the delegate.
    */
   public boolean ea()
   {
      return false;
   }

   /**
    * These handlers receive canvas mouse events after activate and hand each one to the delegate.
    */
   public void mouseReleased(MouseEvent e)
   {
      delegate.mouseReleased(e);
   }

   public void mousePressed(MouseEvent e)
   {
      delegate.mousePressed(e);
   }

   public void mouseClicked(MouseEvent e)
   {
      delegate.mouseClicked(e);
   }

   public void mouseMoved(MouseEvent e)
   {
      delegate.mouseMoved(e);
   }

   public void mouseDragged(MouseEvent e)
   {
      delegate.mouseDragged(e);
   }

   public void mouseEntered(MouseEvent e)
   {
      delegate.mouseEntered(e);
   }

   /**
    * Returns the wrapped viewer itself, so callers can reach it directly.
    */
   public ImageApi eb()
   {
      return delegate;
   }

   /**
    * From here many setters update the delegate first and then the superclass, so both hold the
    * same value.
    */
   public void bj(boolean flag)
   {
      delegate.bj(flag);
      super.bj(flag);
   }

   public PageImage ec()
   {
      return delegate.ec();
   }

   public void bk(boolean flag)
   {
      delegate.bk(flag);
      super.bk(flag);
   }

   public void a(CommandListener listener)
   {
      delegate.a(listener);
      super.a(listener);
   }

   public void b(CommandListener listener)
   {
      delegate.b(listener);
      super.b(listener);
   }

   public void a(ActionListener listener)
   {
      delegate.a(listener);
      super.a(listener);
   }

   public void b(ActionListener listener)
   {
      delegate.b(listener);
      super.b(listener);
   }

   public void bl(boolean flag)
   {
      delegate.bl(flag);
      super.bl(flag);
   }

   public void bm(boolean flag)
   {
      delegate.bm(flag);
      super.bm(flag);
   }

   /**
    * Null check as in addMouseListener; the superclass always gets the color.
    */
   public void setBackground(Color color)
   {
      if (delegate != null)
         delegate.setBackground(color);
      super.setBackground(color);
   }

   public void h(String s)
   {
      delegate.h(s);
      super.h(s);
   }

   public void a(String[] labels, Color colors[])
   {
      delegate.a(labels, colors);
      super.a(labels, colors);
   }

   /**
    * Unlike its neighbours, this setter reaches only the delegate.
    */
   public void bn(boolean flag)
   {
      delegate.bn(flag);
   }

   public void ae(int i)
   {
      delegate.ae(i);
      super.ae(i);
   }

   public Object ed()
   {
      return delegate.ed();
   }

   public void bo(boolean flag)
   {
      delegate.bo(flag);
      super.bo(flag);
   }

   public void ee()
   {
      delegate.ee();
      super.ee();
   }

   public AnnotationList ef()
   {
      return delegate.ef();
   }

   public void bp(boolean flag)
   {
      delegate.bp(flag);
      super.bp(flag);
   }

   /**
    * Here the superclass runs first and its result is dropped; the delegate's answer is returned.
    */
   public boolean a(AnnotationList annotationlist, Object obj, boolean flag)
   {
      super.a(annotationlist, obj, flag);
      return delegate.a(annotationlist, obj, flag);
   }

   public void i(String s)
   {
      delegate.i(s);
      super.i(s);
   }

   public void bq(boolean flag)
   {
      delegate.bq(flag);
      super.bq(flag);
   }

   /**
    * The same array reference goes to the delegate and then to the superclass.
    */
   public void a(ImageSlot[] slots)
   {
      delegate.a(slots);
      super.a(slots);
   }

   public void f(int i, boolean flag)
   {
      delegate.f(i, flag);
      super.f(i, flag);
   }

   public void af(int i)
   {
      delegate.af(i);
      super.af(i);
   }

   public void b(boolean flags[])
   {
      delegate.b(flags);
      super.b(flags);
   }

   public void eg()
   {
      delegate.eg();
      super.eg();
   }

   public void br(boolean flag)
   {
      delegate.br(flag);
      super.br(flag);
   }

   public void g(int i, boolean flag)
   {
      delegate.g(i, flag);
      super.g(i, flag);
   }

   /**
    * As with the slots, one layer array is shared by the delegate and the superclass.
    */
   public void a(ImageLayer layers[], int i)
   {
      delegate.a(layers, i);
      super.a(layers, i);
   }

   public void eh()
   {
      delegate.eh();
      super.eh();
   }

   /**
    * Layers come from the delegate only.
    */
   public ImageLayer[] ei()
   {
      return delegate.ei();
   }

   public void ej()
   {
      delegate.ej();
      super.ej();
   }

   public void ek()
   {
      delegate.ek();
      super.ek();
   }

   public void bs(boolean flag)
   {
      delegate.bs(flag);
      super.bs(flag);
   }

   public void bt(boolean flag)
   {
      delegate.bt(flag);
      super.bt(flag);
   }

   public int el()
   {
      return delegate.el();
   }

   public int em()
   {
      return delegate.em();
   }

   public int en()
   {
      return delegate.en();
   }

   public void ag(int i)
   {
      delegate.ag(i);
      super.ag(i);
   }

   public void ah(int i)
   {
      delegate.ah(i);
      super.ah(i);
   }

   public void ai(int i)
   {
      delegate.ai(i);
      super.ai(i);
   }

   public void a(int i, int j, int k)
   {
      delegate.a(i, j, k);
      super.a(i, j, k);
   }

   public boolean eo()
   {
      return delegate.eo();
   }

   /**
    * Reaches only the delegate, unlike the int setters around it.
    */
   public void aj(int i)
   {
      delegate.aj(i);
   }

   public int ep()
   {
      return delegate.ep();
   }

   public void a(Object obj, int i)
   {
      delegate.a(obj, i);
      super.a(obj, i);
   }

   public void a(Object values[], int i)
   {
      delegate.a(values, i);
      super.a(values, i);
   }

   public int eq()
   {
      return delegate.eq();
   }

   public void er()
   {
      delegate.er();
      super.er();
   }

   public void mouseExited(MouseEvent e)
   {
      delegate.mouseExited(e);
   }

   /**
    * Events are handed to the delegate before the superclass.
    */
   public void a(Event event)
   {
      delegate.a(event);
      super.a(event);
   }

   /**
    * Activation listeners are registered on both, delegate first; removal below follows the same
    * order.
    */
   public void a(ActivationListener listener)
   {
      delegate.a(listener);
      super.a(listener);
   }

   public void b(ActivationListener listener)
   {
      delegate.b(listener);
      super.b(listener);
   }

   public void bu(boolean flag)
   {
      delegate.bu(flag);
      super.bu(flag);
   }

   public void a(Color color)
   {
      delegate.a(color);
      super.a(color);
   }

   public void b(Color color)
   {
      delegate.b(color);
      super.b(color);
   }

   public void a(Color colors[])
   {
      delegate.a(colors);
      super.a(colors);
   }

   public void c(Color color)
   {
      delegate.c(color);
      super.c(color);
   }

   public void a(int i, int j, boolean flag)
   {
      delegate.a(i, j, flag);
      super.a(i, j, flag);
   }

   public void bv(boolean flag)
   {
      delegate.bv(flag);
      super.bv(flag);
   }

   public void e(int i, int j)
   {
      delegate.e(i, j);
      super.e(i, j);
   }

   public void f(int i, int j)
   {
      delegate.f(i, j);
      super.f(i, j);
   }

   /**
    * This and the next method reach only the delegate.
    */
   public void bw(boolean flag)
   {
      delegate.bw(flag);
   }

   public void b(boolean flag, boolean flag1)
   {
      delegate.b(flag, flag1);
   }

   public boolean es()
   {
      return delegate.es();
   }

   /**
    * Only the delegate is enabled or disabled; super.setEnabled is not called.
    */
   public void setEnabled(boolean flag)
   {
      delegate.setEnabled(flag);
   }

   /**
    * Reports the delegate's state, matching setEnabled.
    */
   public boolean isEnabled()
   {
      return delegate.isEnabled();
   }

   public void et()
   {
      delegate.et();
      super.et();
   }

   public void eu()
   {
      delegate.eu();
      super.eu();
   }

   /**
    * The superclass runs first and its result is discarded; the delegate's result is returned.
    */
   public boolean ev()
   {
      super.ev();
      return delegate.ev();
   }

   public void b(ModeListener listener)
   {
      delegate.b(listener);
      super.b(listener);
   }

   public void ew()
   {
      delegate.ew();
      super.ew();
   }

   public void j(String s)
   {
      delegate.j(s);
      super.j(s);
   }

   public void bx(boolean flag)
   {
      delegate.bx(flag);
      super.bx(flag);
   }

   /**
    * Writing to the stream is left to the delegate, and its exceptions propagate.
    */
   public void a(OutputStream outputstream, java.awt.Rectangle rectangle) throws Exception
   {
      delegate.a(outputstream, rectangle);
   }

}
