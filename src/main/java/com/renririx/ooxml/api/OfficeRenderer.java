/*
 * Base class for document renderers that builds a page model through readDocument while other
 * threads ask for page sizes, wait for pages in blockForPage and draw pages with render or
 * render2PNG. blockForPage waits on pageLock and reads foundLastPage and documentReady; the inner
 * PaginationListener calls notifyAll on pageLock at docOpenEnd and paginationEnd so waiters check
 * again. Events go out through the broadcaster returned by streamUtilities.getOptions(). Each
 * render clears the shared error flags from pageModel.getResources(), draws the page and returns
 * those flags as its status. close drops the model and context, so the instance cannot be used
 * afterwards.
 */
package com.renririx.ooxml.api;

import com.renririx.font.FontException;
import com.renririx.font.FontManager;
import com.renririx.font.api.FontFinder;
import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.common.OoxmlException;
import com.renririx.ooxml.fixedmodel.ElementList;
import com.renririx.ooxml.fixedmodel.PageContent;
import com.renririx.ooxml.textsearch.TextSearch;
import com.renririx.util.api.LoggerListener;
import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.StatusListener;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

public abstract class OfficeRenderer {
  /**
   * blockForPage returns these values as literals: 1 for an index below 1, 2 when the page cannot
   * be had, 3 and 4 as traced in that method.
   */
  public static final int PAGE_STATUS_INVALID = 1;
  public static final int PAGE_STATUS_NOT_EXIST = 2;
  public static final int PAGE_STATUS_READY = 3;
  public static final int PAGE_STATUS_REQUIRES_UPDATE = 4;
  
  /**
   * Pages are looked up with get(pageIndex) and counted with size(); close sets this to null,
   * after which getPageCount returns 0.
   */
  protected ElementList pageModel = new ElementList();
  protected ConversionContext streamUtilities = new ConversionContext();
  protected MultiFormatImageDecoder imageDecoder = null;
  /**
   * Set to true by readDocument only when reading fails; once it is true, blockForPage leaves its
   * loop and returns 2.
   */
  protected boolean documentReady = false;
  /**
   * Monitor that blockForPage waits on and that PaginationListener notifies; notifyAll is called
   * only while this monitor is held.
   */
  protected Object pageLock = new Object();
  protected PaginationListener paginationListener = new PaginationListener();
  /**
   * Set only after reader.read returns normally, so it means the whole document has been
   * paginated.
   */
  protected boolean foundLastPage = false;
  /**
   * Integer indices of finished pages that were rendered before the last page was known; each
   * index is stored once.
   */
  protected ArrayList renderedPages = new ArrayList();
  
  public OfficeRenderer() {}
  
  /**
   * A null decoder is logged at level 1 and then rejected with a NullPointerException. Unlike
   * setImageDecoder, the decoder is kept only in the field and is not handed to streamUtilities.
   */
  public OfficeRenderer(MultiFormatImageDecoder imageDecoder) {
    if (imageDecoder == null) {
      streamUtilities.getCache().log(1, "OfficeRender constructor : MultiFormatImageDecoder is Null");
      
      throw new NullPointerException("OfficeRender constructor(StreamUtilities,MultiFormatImageDecoder): MultiFormatImageDecoder is Null");
    } 
    this.imageDecoder = imageDecoder;
  }
  
  public int getPageCount() {
    if (pageModel == null)
      return 0; 
    return pageModel.size();
  }
  
  /**
   * Returns the width of the page's start box, in the units that render2PNG scales at dpi/72.
   * Returns -1 when there is no model, no page, an index above the page count or a null page.
   */
  public float getPageWidth(int pageIndex) {
    PageContent page = null;
    if (pageModel == null)
      return -1.0F; 
    if (pageModel.size() == 0)
      return -1.0F; 
    if (pageIndex > pageModel.size())
      return -1.0F; 
    page = pageModel.get(pageIndex);
    if (page == null)
      return -1.0F; 
    return (float)page.getContent().getStartBox().getWidth();
  }
  
  public float getPageHeight(int pageIndex) {
    PageContent page = null;
    if (pageModel == null)
      return -1.0F; 
    if (pageModel.size() == 0)
      return -1.0F; 
    if (pageIndex > pageModel.size())
      return -1.0F; 
    page = pageModel.get(pageIndex);
    if (page == null)
      return -1.0F; 
    return (float)page.getContent().getStartBox().getHeight();
  }
  
  /**
   * Returns 256 when the page cannot be found; otherwise returns the error flags set while this
   * page was drawn, so 0 means no error and, for example, 4 means a draw error.
   */
  public int render(Graphics2D graphics, int pageIndex, float scale, Rectangle regionOfInterest) {
    PageContent page = null;
    boolean exist = false;
    if (pageModel == null)
      return 256; 
    if (pageModel.size() == 0)
      return 256; 
    if (pageIndex > pageModel.size())
      return 256; 
    page = pageModel.get(pageIndex);
    if (page == null)
      return 256; 
    // Finished pages drawn before the last page is known are recorded; the linear scan keeps each
    // index in the list only once.
    if (page.isFinished() && !foundLastPage) {
      exist = false;
      for (int i = 0; i < renderedPages.size(); i++) {
        if (pageIndex == ((Integer)renderedPages.get(i)).intValue()) {
          exist = true;
          break;
        } 
      } 
      if (!exist)
        renderedPages.add(new Integer(pageIndex)); 
    } 
    streamUtilities.getOptions().fireRenderingStart(pageIndex);
    // The caller's transform, clip and hints are saved here and restored after drawing, so the
    // Graphics2D is handed back in its earlier state.
    AffineTransform oldTransform = graphics.getTransform();
    Shape oldClip = graphics.getClip();
    RenderingHints oldHints = graphics.getRenderingHints();
    GraphicsConfiguration gc = graphics.getDeviceConfiguration();
    // The device default transform plus the normalizing transform replaces any transform the
    // caller had set rather than adding to it; scale is then applied on top, so a scale of 2 draws
    // each page unit as two normalized device units.
    graphics.setTransform(gc.getDefaultTransform());
    graphics.transform(gc.getNormalizingTransform());
    graphics.scale(scale, scale);
    if (regionOfInterest != null) {
      // Shifting by the negated region origin puts the region's top-left corner at the image
      // origin. The clip is applied after the shift, in page coordinates, so it covers exactly the
      // region: with x=100 and y=50, page point (100,50) lands at (0,0).
      graphics.translate(regionOfInterest.x * -1, regionOfInterest.y * -1);
      graphics.clipRect(regionOfInterest.x, regionOfInterest.y, regionOfInterest.width, regionOfInterest.height);
    } 
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    // Flags are cleared first so that the returned value holds only the bits set while this page
    // is drawn.
    pageModel.getResources().clearFlags();
    page.render(graphics, streamUtilities);
    graphics.setRenderingHints(oldHints);
    graphics.setClip(oldClip);
    graphics.setTransform(oldTransform);
    streamUtilities.getOptions().fireRenderingEnd(pageIndex);
    // The error event is sent only for non-zero flags and always after the end event.
    if (pageModel.getResources().getFlags() > 0)
      streamUtilities.getOptions().fireRenderingError(pageIndex, pageModel.getResources().getFlags()); 
    return pageModel.getResources().getFlags();
  }
  
  /**
   * Scale is dpi/72, so 144 dpi gives 2.0 and a 612 by 792 page becomes a 1224 by 1584 pixel
   * image; with a region, the image is sized to the region instead. Returns 256 for a missing page
   * or an empty size, and 128 when the PNG cannot be written, otherwise the status from render.
   */
  public int render2PNG(String path, int pageIndex, int dpi, Rectangle regionOfInterest) {
    int render_status = 0;
    PageContent page = null;
    page = pageModel.get(pageIndex);
    if (page == null)
      return 256; 
    float scale = dpi / 72.0F;
    int width = (regionOfInterest == null) ? (int)(page.getContent().getStartBox().getWidth() * scale) : ((int)(regionOfInterest.getWidth() * scale));
    int height = (regionOfInterest == null) ? (int)(page.getContent().getStartBox().getHeight() * scale) : ((int)(regionOfInterest.getHeight() * scale));
    if (width <= 0 || height <= 0)
      return 256; 
    // Type 1 is BufferedImage.TYPE_INT_RGB, which has no alpha, so the image is filled with white
    // before drawing.
    BufferedImage buf_img = new BufferedImage(width, height, 1);
    Graphics2D graphics = buf_img.createGraphics();
    graphics.setBackground(Color.white);
    graphics.fillRect(0, 0, buf_img.getWidth(), buf_img.getHeight());
    render_status = render(graphics, pageIndex, scale, regionOfInterest);
    // Backslashes become forward slashes before the File is built.
    path = path.replace('\\', '/');
    File pageFile = new File(path);
    try {
      ImageIO.write(buf_img, "png", pageFile);
      graphics.dispose();
    } catch (IOException e) {
      return 128;
    } 
    return render_status;
  }
  
  // Waits until the requested page is paginated or the last page is known.
  public int blockForPage(int pageIndex) {
    if (pageIndex < 1)
      return 1; 
    // The loop ends only when documentReady becomes true, which makes the method return 2. For
    // example, asking for page 5 while 3 pages exist waits on pageLock; after a notify, if
    // foundLastPage is set and 5 pages exist it returns 3, and with only 3 pages it returns 2.
    while (!this.documentReady) {
      if (pageIndex > pageModel.size()) {
        synchronized (pageLock) {
          // foundLastPage is read again under the lock so that a finished document ends the wait
          // instead of waiting for a notify that will not come.
          if (this.foundLastPage)
            if (pageIndex > pageModel.size()) {
              return 2;
            } else {
              return 3;
            }  
          try {
            // Each notifyAll from PaginationListener wakes the thread, which loops and checks the
            // page count again; an interrupt ends the wait with 2.
            this.pageLock.wait();
          } catch (InterruptedException ie) {
            return 2;
          } 
        } 
        continue;
      } 
      // Once the index is within the model, a known last page gives 3; otherwise a missing page
      // gives 2, an unfinished page gives 3 and a finished page gives 4.
      if (this.foundLastPage)
        return 3; 
      PageContent page = null;
      page = this.pageModel.get(pageIndex);
      if (page == null)
        return 2; 
      if (!page.isFinished())
        return 3; 
      return 4;
    } 
    return 2;
  }
  
  /**
   * A null listener is logged at level 1 and ignored; others go to the broadcaster that render and
   * readDocument fire events on.
   */
  public void addStatusListener(StatusListener listener) {
    if (listener == null) {
      streamUtilities.getCache().log(1, "OfficeRenderer addStatusListener() : StatusListener is Null");
      return;
    } 
    streamUtilities.getOptions().addListener(listener);
  }
  
  public void addLoggerListener(LoggerListener listener) {
    if (listener == null) {
      streamUtilities.getCache().log(1, "OfficeRenderer addLoggerListener() : StatusListener is Null"); 
      return;
    } 
    streamUtilities.getCache().addLoggerListener(listener);
  }
  
  /**
   * Static, so the finder is set on FontManager for every renderer; null is ignored.
   */
  public static void setFontFinder(FontFinder finder) {
    if (finder == null)
      return; 
    FontManager.setFontFinder(finder);
  }
  
  /**
   * The decoder is given both to the conversion context and to this field; null leaves both
   * unchanged.
   */
  public void setImageDecoder(MultiFormatImageDecoder imageDecoder) {
    if (imageDecoder == null)
      return; 
    this.streamUtilities.setImageDecoder(imageDecoder);
    this.imageDecoder = imageDecoder;
  }
  
  public boolean lastPageFound() {
    return foundLastPage;
  }
  
  /**
   * setTempDirectory is called on the ConversionContext class, so the path is not limited to this
   * renderer; null is ignored.
   */
  public void setCachePath(String path) {
    if (path == null)
      return; 
    ConversionContext.setTempDirectory(path);
  }
  
  public void setItextMode(boolean readonly) {
    this.streamUtilities.setReadOnly(readonly);
  }
  
  /**
   * A new TextSearch over the current page model is built on each call.
   */
  public void findWords(int pageIndex, WordFinder wordFinder) {
    new TextSearch(this.pageModel, wordFinder).searchPage(pageIndex);
  }


  /** Reads a document stream into the page model, for readDocument. */
  protected interface DocumentReader {
    void read(InputStream stream) throws Exception;
  }

  /**
   * The open methods of the renderers: fires the open events around reader.read. Returns 0 when
   * done, 512 for no stream, 1024 when the thread was interrupted, 2048 when a font may not be used
   * and 256 when the document (named "what" in the log) could not be read.
   */
  protected int readDocument(InputStream stream, String what, DocumentReader reader) {
    // The start event is sent before the stream check, so even a null stream produces a start and
    // end pair.
    streamUtilities.getOptions().fireDocOpenStart();
    int status = 0;
    try {
      if (stream == null) {
        status = 512;
        // Returning inside try still runs the finally block, so a null stream also sets
        // documentReady and sends a pagination error with 512.
        return status;
      }
      reader.read(stream);
      foundLastPage = true;
    } catch (OoxmlException e) {
      status = 1024;
    } catch (FontException e) {
      status = 2048;
    } catch (Throwable e) {
      streamUtilities.getCache().log(4, what + " could not be read: " + e);
      status = 256;
    } finally {
      // On success documentReady stays false; on failure the page number sent is the count of
      // pages read so far, for example 3 with status 256 when reading failed after three pages.
      if (status != 0) {
        // waiting threads are told there are no more pages
        documentReady = true;
        streamUtilities.getOptions().firePaginationError(pageModel.size(), status);
      }
      // The end event is always sent last; it is the event on which PaginationListener wakes
      // threads waiting in blockForPage.
      streamUtilities.getOptions().fireDocOpenEnd();
    }
    return status;
  }
  
  /**
   * Fields are set to null, so render returns 256 afterwards; FontManager.release is called on the
   * class, not on anything this instance owns.
   */
  public void close() {
    if (pageModel != null) {
      pageModel.clear();
      pageModel = null;
    } 
    if (streamUtilities != null) {
      streamUtilities.release();
      streamUtilities = null;
    } 
    if (imageDecoder != null)
      imageDecoder = null; 
    if (paginationListener != null)
      paginationListener = null; 
    if (renderedPages != null) {
      renderedPages.clear();
      renderedPages = null;
    } 
    FontManager.release();
  }
  
  /**
   * Only docOpenEnd and paginationEnd do anything: each calls notifyAll while holding pageLock, as
   * Object.notifyAll requires, so every waiting blockForPage call checks again whatever page it
   * wants.
   */
  private class PaginationListener implements StatusListener {
    public void docOpenStart() {}
    
    public void docOpenEnd() {
      synchronized (OfficeRenderer.this.pageLock) {
        OfficeRenderer.this.pageLock.notifyAll();
      } 
    }
    
    public void paginationStart(int pageIndex) {}
    
    public void paginationEnd(int pageIndex) {
      synchronized (OfficeRenderer.this.pageLock) {
        OfficeRenderer.this.pageLock.notifyAll();
      } 
    }
    
    public void paginationError(int pageIndex, int errorCode) {}
    
    public void renderingStart(int pageIndex) {}
    
    public void renderingEnd(int pageIndex) {}
    
    public void renderingError(int pageIndex, int errorCode) {}
    
    public void pageUpdate(int pageCount) {}
  }
}
