/*
 * Specialises OfficeRenderer for spreadsheets, fixing the renderer class name and the "[MSExcel] "
 * log prefix. After the base constructor has created and wired the renderer, the constructor
 * pushes display options through the proxy: gridlines, sheet view mode, hidden cells, an optional
 * forced page mode, maximum sheet-view size and debug mode, the last three read from per-source
 * document settings. The other methods forward sheet and page queries reflectively and replace
 * null results with defaults: -1 for int, -1.0 for double, and false for boolean queries except
 * isSheetViewMode, which defaults to true. String and Rectangle results are passed through as they
 * are.
 */
package ji.filter.office.asp.xslx;

import com.renririx.io.api.StreamUtilities;
import com.renririx.util.api.MultiFormatImageDecoder;
import com.renririx.util.api.StatusListener;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.InputStream;

import app.awt.LongPoint;
import app.document.DocumentFlags;
import ji.filter.office.OfficeRenderer;
import ji.fontfinder.jiFontFinder;
import app.io.StreamHelper;
import ji.logging.jiLogger;
import app.util.DocumentSettings;

public class ExcelRenderer extends OfficeRenderer
{

  private StreamHelper streamHelper = null;
  
  /**
   * Options are applied in a fixed order after super() returns, and each one is logged before it
   * is sent.
   */
  public ExcelRenderer(String sourceName, MultiFormatImageDecoder imageDecoder,
                       StreamUtilities streamUtilities, jiLogger logger, StatusListener statusListener,
                       jiFontFinder fontFinder, boolean showGridLines, boolean sheetViewMode, boolean showHiddenCells,
                       boolean forcedPageMode) throws Exception
  {
    super("com.galranix.asposecells.api.ExcelRenderer", 
          "Excel renderer", 
          sourceName,
          imageDecoder,
          streamUtilities,
          logger,
          "[MSExcel] ", 
          statusListener,
          fontFinder);
    
    if(proxy == null)
    {
      this.logMessage("Unable to create Excel renderer 3");
      throw new Exception("Unable to create Excel renderer 3");
    }
    
    this.logMessage("Setting show gridlines: " + showGridLines);
    proxy.invoke("setShowGridlines", new Boolean(showGridLines));

    this.logMessage("Setting sheet view mode: " + sheetViewMode);
    proxy.invoke("setSheetViewMode", new Boolean(sheetViewMode));
    
    this.logMessage("Setting show hidden cells: " + showHiddenCells);
    proxy.invoke("setShowHiddenCells", new Boolean(showHiddenCells));
    
    // false is never sent, so when forcedPageMode is off the renderer keeps its own default.
    if(forcedPageMode)
    {
      this.logMessage("Setting forced page mode: true");
      proxy.invoke("setForcedPageMode", new Boolean(true));
    }
    
    // The settings are looked up per sourceName, and the size limits are sent boxed as Double.
    double maxHeight = DocumentSettings.getDoubleSetting(sourceName, DocumentFlags.maxSheetViewHeightKey);
    this.logMessage("Setting maximum height for sheet view mode: " + maxHeight);
    proxy.invoke("setMaxSheetViewHeight", new Double(maxHeight));
    
    double maxWidth = DocumentSettings.getDoubleSetting(sourceName, DocumentFlags.maxSheetViewWidthKey);
    this.logMessage("Setting maximum width for sheet view mode : " + maxWidth );
    proxy.invoke("setMaxSheetViewWidth", new Double(maxWidth));
    
    // getBooleanSetting takes the key first and the source name second, which is the reverse of
    // the getDoubleSetting calls above.
    boolean debug = DocumentSettings.getBooleanSetting(DocumentFlags.debugModeKey, sourceName);
    this.logMessage("Setting debug mode : " + debug );
    proxy.invoke("setDebug", new Boolean(debug));
  }
  
  public int callWithStream(InputStream contentStream, String methodName) throws Exception
  {
    Integer result = (Integer)proxy.invoke(methodName, contentStream);

    if(result == null)
      return -1;
    else
      return result.intValue();
  }
  
  /**
   * Invokes "showHiddenCells" with no arguments and returns its Integer result, or -1 when it is
   * null.
   */
  public int getShowHiddenCells() throws Exception
  {
    Integer result = (Integer)proxy.invokeNoArgs("showHiddenCells");
    
    if(result == null)
      return -1;
    else
      return result.intValue();
  }
  
  /**
   * Together with the two setters below, changes an option first set in the constructor and
   * returns the renderer's status, or -1 when it is null.
   */
  public int setShowGridlines(boolean showGridlines) throws Exception
  {
    Integer result = (Integer)proxy.invoke("setShowGridlines", new Boolean(showGridlines));
    
    if(result == null)
      return -1;
    else
      return result.intValue();
  }
  
  
  public int setSheetViewMode(boolean sheetViewMode) throws Exception
  {
    Integer result = (Integer)proxy.invoke("setSheetViewMode", new Boolean(sheetViewMode));
    
    if(result == null)
      return -1;
    else
      return result.intValue();
  }
  
  
  public int setShowHiddenCells(boolean showHiddenCells) throws Exception
  {
    Integer result = (Integer)proxy.invoke("setShowHiddenCells", new Boolean(showHiddenCells));
    
    if(result == null)
      return -1;
    else
      return result.intValue();
  }
  
  public int hideHiddenCells() throws Exception
  {
    Integer result = (Integer)proxy.invokeNoArgs("hideHiddenCells");
    
    if(result == null)
      return -1;
    else
      return result.intValue();
  }
  
  /**
   * Calls the reflective method "renderExcel", which takes no scale, unlike render in the base
   * class. The arguments must stay in the order graphics, page, rect, mode, filtered.
   */
  public int renderExcelPage(Graphics2D g2, int pageNumber, Rectangle rect, int renderMode, boolean filtered)
    throws Exception
  {

    Integer result = (Integer)proxy.invoke("renderExcel", g2,
                                           new Integer(pageNumber), rect,
                                           new Integer(renderMode),
                                           new Boolean(filtered));
    
    if(result == null)
      return -1;
    else
      return result.intValue();
  }
  
  /**
   * Returns the renderer's value as it is, which may be null.
   */
  public String getSheetName(int index) throws Exception
  {
    return (String)proxy.invoke("getSheetName", new Integer(index));
  }
  
  
  public int blockForPage(int page) throws Exception
  {
    Integer result = (Integer)proxy.invoke("blockForPage", new Integer(page));
    
    if(result == null)
      return -1;
    else
      return result.intValue();
  }

  public int getPageCount() throws Exception
  {
    Integer result = (Integer)proxy.invokeNoArgs("getPageCount");
    
    if(result == null)
      return -1;
    else
      return result.intValue();

  }
  
  /**
   * Sheet count is separate from getPageCount, because one sheet can span several pages;
   * getSheetPageCount gives the count for one sheet.
   */
  public int getSheetCount() throws Exception
  {
    Integer result = (Integer)proxy.invokeNoArgs("getSheetCount");
    
    if(result == null)
      return -1;
    else
      return result.intValue();

  }
  
  /**
   * A null result becomes -1.0. getSheetHeight follows the same rule.
   */
  public double getSheetWidth(int sheetNumber) throws Exception
  {
    Double result = (Double)proxy.invoke("getSheetWidth", new Integer(sheetNumber));
    
    if(result == null)
      return -1.0;
    else
      return result.doubleValue();

  }

  public double getSheetHeight(int sheetNumber) throws Exception
  {
    Double result = (Double)proxy.invoke("getSheetHeight", new Integer(sheetNumber));
    
    if(result == null)
      return -1.0;
    else
      return result.doubleValue();

  }
  
  public int getFirstPageForSheet(int sheetNumber) throws Exception
  {
    Integer result = (Integer)proxy.invoke("getFirstPageForSheet", new Integer(sheetNumber));
    
    if(result == null)
      return -1;
    else
      return result.intValue();
    
  }
  
  public int getSheetForPage(int pageNumber) throws Exception
  {
    Integer result = (Integer)proxy.invoke("getSheetForPage", new Integer(pageNumber));
    
    if(result == null)
      return -1;
    else
      return result.intValue();
  }
  
  /**
   * Returns the layout as an unparsed XML string, or null if the renderer gives none.
   */
  public String getSheetLayoutForPage(int pageNumber, int renderMode) throws Exception
  {
    String xmlString = (String)proxy.invoke("getSheetLayoutForPage", new Integer(pageNumber), new Integer(renderMode));
  
    return xmlString;
  }
  
  /**
   * The Rectangle is returned without a null check, so callers must handle null.
   */
  public Rectangle getPageBoundries(int sheetNumber, int sheetPageNumber, int renderMode)
    throws Exception
  {
    Rectangle result = (Rectangle)proxy.invoke("getPageBoundries", new Integer(sheetNumber),
                                               new Integer(sheetPageNumber), new Integer(renderMode));
  
    return result;
  }
  
  public int getSheetPageCount(int sheetNumber) throws Exception
  {
    Integer result = (Integer)proxy.invoke("getSheetPageCount", new Integer(sheetNumber));
    
    if(result == null)
      return -1;
    else
      return result.intValue();
  }
  
  /**
   * Coordinates are boxed as Long, so the reflective signature must accept long values.
   */
  public int getPageForCoordinate(int sheetNumber, long x, long y, int renderMode) throws Exception
  {
    Integer result = (Integer)proxy.invoke("getPageForCoordinate", new Integer(sheetNumber),
                                           new Long(x), new Long(y), new Integer(renderMode));
    
    if(result == null)
      return -1;
    else
      return result.intValue();
  
  }
  
  public boolean isHiddenCellsPresent() throws Exception
  {
    Boolean result = (Boolean)proxy.invokeNoArgs("isHiddenCellsPresent");
  
    if(result != null)
      return result.booleanValue();
    else
      return false;
  
  }
  
  public boolean isForcedPageMode() throws Exception
  {
    Boolean result = (Boolean)proxy.invokeNoArgs("isForcedPageMode");

    if(result != null)
      return result.booleanValue();
    else
      return false;
    
  }
  
  /**
   * Unlike the other boolean queries, a null result here counts as true.
   */
  public boolean isSheetViewMode() throws Exception
  {
    Boolean result = (Boolean)proxy.invokeNoArgs("isSheetViewMode");

    if(result != null)
      return result.booleanValue();
    else
      return true;
    
  }
  
  /**
   * The long coordinates are narrowed to int for the Point, so values outside the int range wrap;
   * for example, 2147483648 becomes -2147483648.
   */
  public LongPoint getHiddenCellAdjustment(int nearestPage, LongPoint point, int renderMode) throws Exception
  {
    Point pt = (Point)proxy.invoke("getHiddenCellAdjustment",  new Integer(nearestPage), 
                                   new Point((int)point.x, (int)point.y), new Integer(renderMode));
    
    return new LongPoint(pt);
  }
  
}
