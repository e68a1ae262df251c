/*
 * Recognizes Excel files by extension or MIME type, opens them, and creates an XlsxBandRenderer as
 * its decoder. Most other methods fetch the ExcelRenderer from that decoder and delegate to it, so
 * createDecoder must have run before them. Those controls cover view mode, gridlines, hidden
 * cells, page bounds and sheet names. The annotation methods rebuild an annotation list into a new
 * list and then restore the original from it. This moves marks to match the sheet layout, a target
 * page size or hidden-cell offsets. A nested template variant reuses the same decoder instead of
 * opening its own.
 */
package ji.filter.office.asp.xslx;

import java.awt.Dimension;
import java.awt.Rectangle;

import app.annotate.AnnotationInfo;
import app.annotate.Annotation;
import app.annotate.AnnotationList;
import app.awt.ElementIterator;
import app.awt.LongPoint;
import app.awt.LongRectangle;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.image.PageImage;
import app.io.DocumentSource;
import app.util.AppUtil;
import app.util.Config;
import app.util.DocumentSettings;
import html.filter.AsposeFilter;
import html.filter.ConvertibleFilter;
import html.filter.FilterFactory;
import html.filter.FilterOption;
import html.filter.ImageConverter;
import html.filter.ImageFilter;
import html.filter.SourceFilter;
import html.filter.TemplateFilter;
import html.filter.VersionedFilter;
import ji.filter.office.OfficeDocument;
import ji.filter.office.OfficeFilter;
import ji.v1event.ActivationListener;

import valritor.logging.jiLogManager;

public class XlsxFilter extends OfficeFilter implements FilterOption,
                                                             VersionedFilter,
                                                             ConvertibleFilter,
                                                             SourceFilter,
                                                             AsposeFilter
{
  /**
   * Matched with a plain endsWith, so the test is case sensitive and needs no dot: "memo.xls" and
   * "memoxls" match, "MEMO.XLS" does not.
   */
  private static final String[] EXTENSIONS = new String[] { "xls", "xlsm", "xlsx"};
  private static final String[] MIME_TYPES =
    { "application/vnd.ms-excel",
      "application/msexcel",
      "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    };

  /**
   * Cached result of the renderer's isForcedPageMode, read by hasMultipleSheets.
   */
  private boolean gridlinesCached = false;
  /**
   * Set only after a successful read from a present renderer, so failed or early calls are
   * retried.
   */
  private boolean gridlinesLoaded = false;

  public XlsxFilter(String sourceName) {
    this.sourceName = sourceName;
    // sourceName must be set before initSettings, which is given it.
    initSettings(sourceName);
  }

  public String getLogPrefix() {
    return "[MSExcel] ";
  }

  public String describe() {
    return "jiFilterXlsX " + getVersion();
  }

  public int getViewType() {
    // Returns 2 for sheet view and 1 for page view.
    return isSheetView()? 2 : 1;
  }

  public String getFilterLabel() {
    return FilterFactory.getDisplayName(15, sourceName);
  }

  public String getMimeType(String filename) {
    return "Microsoft Excel " + getVersion();
  }

  public String getVersion() {
    return "v1";
  }

  public int getApiLevel() {
    return 1;
  }

  public boolean acceptsExtension(String extension) {
    return Config.isExtensionSupported(extension);
  }

  public boolean acceptsMimeType(String mimeType) {
    // The answer comes from the MULTIPLE_FILES setting for that MIME type, not from MIME_TYPES.
    return DocumentSettings.getBooleanSetting(DocumentFlags.MULTIPLE_FILES, mimeType);
  }

  public boolean isAcceptedFormat(String format) {
    return Config.isExtensionSupported(format);
  }

  public int getDecoderFlags(DocumentPanel doc, int flags) {
    return 17;
  }

  public boolean isConfigured() {
    return true;
  }
  public boolean isConvertible() {
    return true;
  }

  protected OfficeDocument createDecoder(ImageConverter converter,
                                         DocumentPanel doc) throws Exception
  {
    // Each decoder is given this filter, which XlsxBandRenderer reads for settings and view mode.
    return new XlsxBandRenderer(sourceName, doc, this, converter);
  }

  public static final boolean acceptsFile(String filepath,
                                          String filename,
                                          DocumentPanel doc,
                                          boolean pdfDetected)
  {
    // A detected PDF is rejected outright. A name that is not a path is judged by the file path's
    // extension, and a path by its MIME type.
    if(pdfDetected) return false;
    if(!AppUtil.isPath(filename))
    {
      return hasExcelExtension(filepath, doc);
    }
    return matchesMime(filename, doc);
  }

  private static boolean hasExcelExtension(String filepath, DocumentPanel doc)
  {
    // A null filepath is rejected before any suffix test.
    if(filepath == null) return false;

    for(int i=0; i<EXTENSIONS.length; i++)
    {
      if(filepath.endsWith(EXTENSIONS[i])) return true;
    }

    return false;
  }

  private static boolean matchesMime(String filename, DocumentPanel doc)
  {
    return AppUtil.matchesMimeType(filename, MIME_TYPES);
  }

  /**
   * Checks for a structured or ASP stream and whether the document is
   * protected.
   *
   * @param stream DocumentSource
   * @param mimeType String
   * @param source String
   * @param panel DocumentPanel
   * @param reload boolean
   * @param streamIsPath String
   * @param passwd String
   * @param caller ActivationListener
   * @param printMode boolean
   * @return int
   */
  public final int openDocument(DocumentSource stream,
                                String mimeType,
                                String source,
                                DocumentPanel panel,
                                boolean reload,
                                String streamIsPath,
                                String passwd,
                                ActivationListener caller,
                                boolean printMode)
  {
    // 0 for unrecognized stream types, 1 for an openable stream of type 6 or 7, 4 when such a
    // stream is protected, and 6 when detection throws.
    int openStatus = 0;
    try
    {
      int streamType = detectStreamType(stream, panel);

      if(streamType == 6 ||
         streamType == 7)
      {
    	  if( isProtected(panel))
    		  openStatus = 4;
    	  else
    	  openStatus = 1;
      }
    }
    catch(Exception ex)
    {
      jiLogManager.handleException(sourceName, ex);
      openStatus = 6;
    }
    return openStatus;
  }

  /** Returns the bounds of each physical page that an Excel sheet maps to,
   * at the current resolution.
   *
   * @param page int
   * @return Rectangle[]
   */
  public Rectangle[] getPageBounds(int page)
  {
    Rectangle[] bounds = null;
    ExcelRenderer renderer = (ExcelRenderer)super.decoder.getRenderer();

    try
    {
      // One rectangle per printed page of the sheet, at the filter's resolution. On failure the
      // result is null, or an array whose entries past the failing index are null.
      bounds = new Rectangle[renderer.getSheetPageCount(page)];

      for(int i=0; i < bounds.length; i++)
      {
        bounds[i] = renderer.getPageBoundries(page, i, getResolution());
      }
    }
    catch(Exception e)
    {
      jiLogManager.handleException(sourceName, e);
    }
    return bounds;
  }

  public void setShowGridlines(boolean show)
  {
    try
    {
      ExcelRenderer r = (ExcelRenderer)super.decoder.getRenderer();
      logMessage("Setting show gridlines to " + (show? "on" : "off"));
      r.setShowGridlines(show);
    }
    catch(Exception ex)
    {
      jiLogManager.handleException(sourceName, ex);
    }
  }

  public boolean isSheetView()
  {
    // No decoder means page view. So does a missing renderer or forced page mode
    // (hasMultipleSheets); a renderer failure answers sheet view.
    if(super.decoder == null)
    {
      return false;
    }
    ExcelRenderer excel = (ExcelRenderer)super.decoder.getRenderer();
    if(excel != null && !hasMultipleSheets())
    {
      try
      {
		  return excel.isSheetViewMode();
      }
      catch(Exception e)
      {
        jiLogManager.handleException(sourceName, e);
        return true;
      }
    }
    return false;
  }

  public void setViewMode(boolean sheetView)
  {
    // The renderer is fetched outside the try, so this and the following setters need a decoder;
    // without one the exception reaches the caller.
    ExcelRenderer excel = (ExcelRenderer)super.decoder.getRenderer();
    logMessage("Setting view mode to " + (sheetView? "sheet" : "page"));

    try
    {
      excel.setSheetViewMode(sheetView);
    }
    catch(Exception e)
    {
      jiLogManager.handleException(sourceName, e);
    }
  }

  public void showHiddenCells()
  {
    ExcelRenderer excel = (ExcelRenderer)super.decoder.getRenderer();

    try
    {
      excel.getShowHiddenCells();
    }
    catch(Exception e)
    {
      jiLogManager.handleException(sourceName, e);
    }
  }

  public void hideHiddenCells()
  {
    ExcelRenderer excel = (ExcelRenderer)super.decoder.getRenderer();

    try
    {
      excel.hideHiddenCells();
    }
    catch(Exception e)
    {
      jiLogManager.handleException(sourceName, e);
    }
  }

  public void setShowHiddenCells(boolean show)
  {
    ExcelRenderer excel = (ExcelRenderer)super.decoder.getRenderer();
    logMessage("Setting show hidden cells to " + (show? "on" : "off"));

    try
    {
      excel.setShowHiddenCells(show);
    }
    catch(Exception e)
    {
      jiLogManager.handleException(sourceName, e);
    }
  }

  /**
   * Reports whether the renderer finds hidden cells in the document; false when that query fails.
   */
  public boolean isShowHiddenCells()
  {
    boolean isHiddenCellsPresent = false;
    ExcelRenderer excel = (ExcelRenderer)super.decoder.getRenderer();

    try
    {
      isHiddenCellsPresent = excel.isHiddenCellsPresent();
    }
    catch(Exception e)
    {
      jiLogManager.handleException(sourceName, e);
    }
    return isHiddenCellsPresent;
  }

  public String getSheetName(int index)
  {
    ExcelRenderer excel = (ExcelRenderer)super.decoder.getRenderer();

    // Sheet names are only returned in sheet view; page view and failures give null.
    if(isSheetView())
    {
      try
      {
        return excel.getSheetName(index);
      }
      catch(Exception e)
      {
        jiLogManager.handleException(sourceName, e);
      }
    }
    return null;
  }

  /** Returns the sheet for the page in sheet view, otherwise the first page
   * of the sheet.
   * @param pageNum int
   * @return int
   */
  public int getPageLength(int pageNum)
  {
    ExcelRenderer excel = (ExcelRenderer)super.decoder.getRenderer();
    if(isSheetView())
    {
      try
      {
        return excel.getSheetForPage(pageNum);
      }
      catch(Exception e)
      {
        jiLogManager.handleException(sourceName, e);
        return -1;
      }
    }

    try
    {
      // In page view the argument is treated as a sheet and its first page is returned; -1 on
      // failure.
      return excel.getFirstPageForSheet(pageNum);
    }
    catch(Exception e)
    {
      jiLogManager.handleException(sourceName, e);
    }

    return -1;
  }

  /**
   * Same lookup as the page-view branch of getPageLength, regardless of view mode.
   */
  public int getPageSize(int pageNum)
  {
    ExcelRenderer excel = (ExcelRenderer)super.decoder.getRenderer();
    try
    {
      return excel.getFirstPageForSheet(pageNum);
    }
    catch(Exception e)
    {
      jiLogManager.handleException(sourceName, e);
    }
    return -1;
  }

  /**
   * @param pageNum int
   * @param point LongPoint
   * @return int
   */
  public int getAnnotationOffset(int pageNum, LongPoint point)
  {
    ExcelRenderer excel = (ExcelRenderer)super.decoder.getRenderer();
    try
    {
      // Asks the renderer which page contains the point at the current resolution; -1 on failure.
      return excel.getPageForCoordinate(pageNum, point.x, point.y,
                                        getResolution());
    }
    catch (Exception e)
    {
      jiLogManager.handleException(sourceName, e);
    }
    return -1;
  }

  public AnnotationInfo getPageAnnotationInfo(int pageNum)
  {
    AnnotationInfo info = null;
    String layout = null;
    ExcelRenderer excel = (ExcelRenderer)super.decoder.getRenderer();
    try
    {
      // The layout comes back as "rotation,left,top,width,height[,flipped]"; "90,10,20,300,400,1"
      // gives rotation 90, origin (10,20), size 300 by 400, flipped.
      layout = excel.getSheetLayoutForPage(pageNum, getResolution());
    }
    catch (Exception ex)
    {
      jiLogManager.handleException(sourceName, ex);
    }
    if(layout != null)
    {
      info = new AnnotationInfo();
      // Parsing runs outside the try, so a non-numeric field or fewer than five fields throws to
      // the caller; a missing sixth field means not flipped.
      String[] rot = layout.split(",");
      info.setRotation(Integer.parseInt(rot[0]));
      info.setLeft(Long.parseLong(rot[1]));
      info.setTop(Long.parseLong(rot[2]));
      info.setWidth(Integer.parseInt(rot[3]));
      info.setHeight(Integer.parseInt(rot[4]));
      boolean flipped = false;
      if(rot.length > 5)
      {
        flipped = Integer.parseInt(rot[5]) == 1;
      }
      info.setFlipped(flipped);
    }
    return info;
  }

  /**
   * Reads the forced page mode from the renderer once and caches it.
   * @return boolean
   */
  public boolean hasMultipleSheets()
  {
    if(gridlinesLoaded)
    {
      return gridlinesCached;
    }
    // A null renderer is not cached, so the default false is returned and the next call tries
    // again.
    ExcelRenderer excel = (ExcelRenderer)super.decoder.getRenderer();
    try
    {
      if(excel != null)
      {
        gridlinesCached = excel.isForcedPageMode();
        gridlinesLoaded = true;
      }
    }
    catch(Exception ex)
    {
      jiLogManager.handleException(sourceName, ex);
    }
    return gridlinesCached;
  }

  /**
   * Adjusts the annotations either for a single page or for the sheet layout.
   *
   * @param markList AnnotationList
   * @param pageList PageImage[]
   * @param filterLabel String
   * @param editor String
   * @param isSheetView boolean
   * @param oAdjustMode Object
   * @param forcePageMode boolean
   * @param firstTime int
   * @return boolean
   */
  public boolean adjustAnnotationsToPageSize(AnnotationList markList,
                                             PageImage[] pageList,
                                             String filterLabel,
                                             String editor,
                                             boolean isSheetView,
                                             Object oAdjustMode,
                                             boolean forcePageMode,
                                             int firstTime)
  {
    // Forced page mode only fits marks on one page to its size; otherwise every movable mark is
    // relaid onto its sheet's layout.
    if(forcePageMode)
    {
      return adjustAnnotationsForPage(markList, pageList, filterLabel, editor,
                                      isSheetView, oAdjustMode, firstTime);
    }
    return adjustAnnotations(markList, pageList, filterLabel, editor,
                             isSheetView);
  }

  /**
   * Moves the movable annotations to the layout of the sheet they are on.
   *
   * @param markList AnnotationList
   * @param pageList PageImage[]
   * @param filterLabel String
   * @param islabel String
   * @param isSheetView boolean
   * @return boolean true if any annotation was adjusted
   */
  public boolean adjustAnnotations(AnnotationList markList,
                                   PageImage[] pageList,
                                   String filterLabel,
                                   String islabel,
                                   boolean isSheetView)
  {
    boolean adjusted = false;
    // Only lists belonging to the filter whose display name is id 17 are rebuilt; any other label
    // returns false untouched.
    if(filterLabel.equals(FilterFactory.getDisplayName(17, sourceName)))
    {
      AnnotationList newList = new AnnotationList(sourceName);
      ElementIterator iterator = markList.keys();
      DocumentPanel doc = (DocumentPanel)AppUtil.getParentObject(sourceName);
      while(iterator.hasNext())
      {
        Annotation mark = (Annotation )markList.get(iterator.next());
        // Only movable marks are copied and moved into newList.
        if(mark.canMove())
        {
          // The sheet layout of the mark's page supplies its rotation, size and origin.
          AnnotationInfo info = getPageAnnotationInfo(mark.getPage(-1));
          Annotation newMark = mark.copyFor(doc);
          LongPoint offset = mark.getPosition();
          // The copy is cleared and rebuilt from the layout, while the original keeps its geometry
          // for the flipped tests below.
          newMark.resetGeometry();
          newMark.setRotation(info.getRotation());

          Dimension size = new Dimension(info.getWidth(), info.getHeight());
          newMark.adjustSize(size, info.getRotation());

          // adjust flipped marks
          if(info.isFlipped())
          {
            int rot = mark.getRotation();
            LongRectangle bounds = newMark.getBounds();
            if(isSheetView)
            {
              // Sheet view places a flipped mark at 10, plus the header extent for rotations 180
              // and 270: the default extent of 100 gives 110.
              long x = 10;
              long headerOffset = 100;
              long headerExtent = 100;

              if(mark.hasHeaderOffset() && mark.getHeaderSize() > 0)
              {
                headerOffset = mark.getHeaderSize();
                headerExtent = mark.getHeaderExtent();
              }

              if(rot == 180)
              {
                x += headerExtent;
              }
              else if(rot == 270)
              {
                x += headerExtent;
              }
              newMark.setPosition(-1, (int)x);
            }
            else
            {
              // If height == 0 then set it to our default 100 units
              if(bounds.height == 0)
              {
                bounds.height = 100;
              }
              // Page view puts a flipped mark 10 units above the bottom: a 800-high page and
              // 50-high mark give 740.
              newMark.setPosition(-1, (int)(size.height - 10 - bounds.height));
            }

          }
          else
          {
            // Unflipped marks are moved by the sheet origin: (500,300) on a sheet at left 200, top
            // 100 becomes (300,200).
            newMark.shiftBy(0 - info.getLeft(), 0 - info.getTop());
          }
          newMark.setLayer(1);
          try
          {
            newList.addAnnotation(newMark, false, doc);
          }
          catch(Exception ex)
          {}
          // Any movable mark counts as adjusted, even if the add above failed silently.
          adjusted = true;
        }
        else
        {
          // Unmovable marks are appended unchanged.
          try
          {
            newList.addAnnotation(mark, false, doc);
          }
          catch(Exception ex)
          {}
        }
      }
      // The list is cleared only after iteration has finished, then refilled from the rebuilt
      // copy; a failed restore leaves it empty.
      markList.clear();
      try
      {
        markList.restoreFrom(newList, doc);
      }
      catch(Exception ex)
      {
        jiLogManager.handleException(sourceName, ex);
      }
    }
    return adjusted;
  }

  public void shiftAnnotations(AnnotationList markList, boolean forward)
  {
    ExcelRenderer excel = (ExcelRenderer)super.decoder.getRenderer();
    AnnotationList newList = new AnnotationList(sourceName);
    ElementIterator iterator = markList.keys();
    DocumentPanel doc = (DocumentPanel)AppUtil.getParentObject(sourceName);
    while(iterator.hasNext())
    {
      Annotation mark = (Annotation)markList.get(iterator.next());
      // Every mark is copied, but only movable ones are shifted.
      Annotation newMark = mark.copyFor(doc);
      if(mark.canMove())
      {
        LongPoint offset = mark.getPosition();
        LongPoint adj = new LongPoint();

        try
        {
          // The offset comes from the renderer's hidden-cell layout for the mark's page and
          // position at the current resolution.
          adj = excel.getHiddenCellAdjustment(mark.getPage(-1), offset,
                                                getResolution());
        }
        catch(Exception ex)
        {
          jiLogManager.handleException(sourceName, ex);
        }

        if(!forward)
        {
          // Going back negates the same offset, so a forward shift followed by a backward one
          // cancels when the renderer reports the same adjustment.
          adj.x = 0 - adj.x;
          adj.y = 0 - adj.y;
        }
        logMessage(mark.getLabel() + " - adjustment: " + adj.x + "," + adj.y);
        newMark.shiftBy(adj.x, adj.y);
      }
      try
      {
        newList.addAnnotation(newMark, false, doc);
      }
      catch(Exception ex)
      {
        jiLogManager.handleException(sourceName, ex);
      }
    }
    markList.clear();
    try
    {
      markList.restoreFrom(newList, doc);
    }
    catch(Exception ex)
    {
      jiLogManager.handleException(sourceName, ex);
    }
  }

  /**
   * Only movable annotations on the given page that lie outside the page size
   * are moved to be on the page.
   *
   * @param markList AnnotationList
   * @param pageList PageImage[]
   * @param filterLabel String
   * @param isLabel String
   * @param isSheet boolean
   * @param oAdjustToPage Object
   * @param firstTime int
   * @return boolean
   */
  public boolean adjustAnnotationsForPage(AnnotationList markList,
                                          PageImage[] pageList,
                                          String filterLabel,
                                          String isLabel,
                                          boolean isSheet,
                                          Object oAdjustToPage,
                                          int firstTime)
  {
    boolean adjusted = false;
    if(filterLabel.equals(FilterFactory.getDisplayName(17, sourceName)))
    {
      PageImage pageImage = pageList[0];
      AnnotationList newList = new AnnotationList(sourceName);
      ElementIterator iterator = markList.keys();
      DocumentPanel doc = (DocumentPanel)AppUtil.getParentObject(sourceName);
      // The size to fit comes from the page named by oAdjustToPage, defaulting to page 1.
      int adjustForPage = getPageIndex(oAdjustToPage);

      ExcelRenderer excel = (ExcelRenderer)super.decoder.getRenderer();

      while(iterator.hasNext())
      {
        Annotation mark = (Annotation )markList.get(iterator.next());
        int pageIndex = mark.getPage(-1);
        // Only movable marks on the first page in pageList are fitted; all others are kept
        // unchanged.
        if(pageIndex == pageImage.pageNumber && mark.canMove())
        {
          Annotation newMark = mark.copyFor(doc);
          LongPoint offset = mark.getPosition();
          newMark.resetGeometry();

          Dimension d = null;

          try
          {
            d = new Dimension(
              (int)(excel.getPageWidth(adjustForPage) / 72 * getResolution()),
              (int)(excel.getPageHeight(adjustForPage) / 72 * getResolution()));
          }
          catch(Exception ex)
          {
            ex.printStackTrace();
          }

          newMark.adjustSize(d, pageIndex);
          long x = 0;
          long y = 0;

          // A mark past the right or bottom edge is shifted back by its offset minus half the page
          // size. With width 800 and offset.x 1000 the x shift is -600, to 400.
          if(offset.x > d.width)
          {
            x = offset.x - d.width / 2;
            adjusted = true;
          }
          if(offset.y > d.height)
          {
            y = offset.y - d.height / 2;
            adjusted = true;
          }
          // adjusted stays true once any mark moves, so each later fitted mark is also put on
          // layer 1, with a zero shift when it lies inside the page.
          if(adjusted)
          {
            newMark.shiftBy(0 - x, 0 - y);
            newMark.setLayer(1);
          }
          try
          {
            newList.addAnnotation(newMark, false, doc);
          }
          catch(Exception ex)
          {}
        }
        else
        {
          jiLogManager.logAnnotText(sourceName,
                             "page<N> - Not adjusting annotations for page " +
                             pageIndex);
          try
          {
            newList.addAnnotation(mark, false, doc);
          }
          catch(Exception ex)
          {}
        }
      }
      markList.clear();
      try
      {
        markList.restoreFrom(newList, doc);
      }
      catch(Exception ex)
      {
        jiLogManager.handleException(sourceName, ex);
      }
    }
    return adjusted;
  }

  private int getPageIndex(Object oData)
  {
    // Falls back to 1 when no page object is given or AppUtil cannot find a page number in it (it
    // returns -1).
    int index = 1;
    if(oData != null)
    {
      int num = AppUtil.getPageNumber(oData, -1, sourceName);
      if(num != -1)
      {
        index = num;
      }
    }
    return index;
  }

  /**
   * Returns the office type this filter handles.
   *
   * @return int
   */
  protected int getOfficeType()
  {
    return 10;
  }

  public ImageFilter createTemplateFilter()
  {
    // The template shares this filter's decoder, so both render the same opened document.
    TemplateXlsxFilter filter = new TemplateXlsxFilter(sourceName);
    filter.setFilter(this);
    filter.decoder = super.decoder;
    return filter;
  }

  private class TemplateXlsxFilter extends XlsxFilter
      implements TemplateFilter
  {
    private ImageFilter filter = null;

    public TemplateXlsxFilter(String sourceName)
    {
      super(sourceName);
    }

    protected OfficeDocument getDecoder(String mimeType,
                                      String source,
                                      ActivationListener caller,
                                      String streamIsPath,
                                      DocumentPanel panel) throws Exception
    {
      // Returns the shared decoder instead of creating a new one, whatever the arguments.
      return this.decoder;
    }

    public String getLogPrefix()
    {
      return "[MSExcelT]";
    }

    public void setFilter(ImageFilter filter)
    {
      this.filter = filter;
    }
  }
}
