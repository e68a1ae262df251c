/*
 * Renders an Excel page into a raster image one horizontal band at a time and streams each band to
 * the page's image source. The constructor fixes the band memory budget, and createRenderer turns
 * the document options into an ExcelRenderer. fillDib allocates a band buffer within that budget
 * and paints each slice through the shared renderer. It reports progress events before, during and
 * after the run. setPageSize and getPageCount pick sheet or page geometry from the filter's view
 * mode, so createRenderer must have run first.
 */
package ji.filter.office.asp.xslx;

import com.renririx.util.api.StatusListener;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import app.annotate.AnnotationSource;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.image.ImageHelper;
import app.image.ImageSource;
import app.image.PageImage;
import html.filter.FilterContext;
import html.filter.FilterOption;
import html.filter.ImageConverter;
import ji.filter.office.OfficeCapability;
import ji.filter.office.OfficeDocument;
import ji.logging.jiLogger;
import ji.render.RenderContext;
import ji.res.MessageResources;
import ji.v1event.ActivationListener;
import ji.v1event.Event;

import valritor.logging.jiLogManager;

public class XlsxBandRenderer extends OfficeDocument
    implements OfficeCapability, AnnotationSource
{

  /**
   * These settings are read at initialization time.  User will need to
   * close doc and reopen if memory limit is changed during run
   */
  protected int bandMemoryLimit = -1;

  public XlsxBandRenderer(String label,
                         DocumentPanel doc,
                         XlsxFilter filter,
                         ImageConverter converter)
    throws Exception
  {
    super(label, doc, filter, converter);
    // The option is in megabytes and is converted to bytes: 16 gives 16777216.
    bandMemoryLimit =
      DocumentFlags.getIntOption(label, DocumentFlags.BAND_MEMORY_MB) * 1024 * 1024;
    // A negative result, for example an option of -1 giving -1048576, falls back to 32 MB
    // (33554432 bytes); zero is kept as is.
    if (bandMemoryLimit < 0) bandMemoryLimit = 1024 * 1024 * 32;
  }

  /**
   * Reads the Excel options for the document and creates the renderer.
   *
   * @throws Exception
   */
  protected void createRenderer(jiLogger lgr, StatusListener statusListener) throws Exception
  {
    XlsxFilter filter = (XlsxFilter)this.officeFilter;
    // A file list disables the sheet/page choice below, leaving sheetView false.
    boolean createMultipleFiles = document.getDocument().isFileList();

    boolean showGridlines = false;
    // Each option either defers to the saved filter setting (USE_SETTING) or forces a value, which
    // is then written back into the settings so later reads agree with this run.
    if (DocumentFlags.hasChoiceOption(sourceName, DocumentFlags.GRIDLINES_MODE, DocumentFlags.Mode.USE_SETTING))
    {
      showGridlines = filter.getSettings().isGridlines();
    }
    else
    {
      showGridlines = (DocumentFlags.hasChoiceOption(sourceName, DocumentFlags.GRIDLINES_MODE, DocumentFlags.Mode.FORCED_ON))? true : false;
      filter.getSettings().setGridlines(showGridlines);
    }

    boolean sheetView = false;
    if (!createMultipleFiles)
    {
      if (DocumentFlags.hasChoiceOption(sourceName, DocumentFlags.VIEW_MODE, 0))
      {
        sheetView = filter.getSettings().isViewSheet();
      }
      else
      {
        // View mode choice 0 means use the setting; otherwise choice 1 selects sheet view and
        // anything else page view.
        sheetView = (DocumentFlags.hasChoiceOption(sourceName, DocumentFlags.VIEW_MODE, 1))? true : false;
        filter.getSettings().setViewSheet(sheetView);
      }
    }

    boolean showHidden = false;
    // With the hidden-cells option off, the saved setting is cleared and showHidden stays false.
    if(DocumentFlags.getBoolOptionValue(sourceName, DocumentFlags.HIDDEN_CELLS_OPTION))
    {
      if (DocumentFlags.hasChoiceOption(sourceName, DocumentFlags.HIDDEN_CELLS_MODE, DocumentFlags.Mode.USE_SETTING))
      {
        showHidden = filter.getSettings().isShowHidden();
      }
      else
      {
        showHidden = (DocumentFlags.hasChoiceOption(sourceName, DocumentFlags.HIDDEN_CELLS_MODE, DocumentFlags.Mode.FORCED_ON))? true : false;
        filter.getSettings().setShowHidden(showHidden);
      }
    }
    else
    {
      filter.getSettings().setShowHidden(false);
    }

    log("Excel options at document open:");
    log("Multiple files   : " + (createMultipleFiles ? "yes" : "no"));
    log("Gridlines        : " + (showGridlines ? "on" : "off"));
    log("View mode        : " + (sheetView ? "sheet" : "page"));
    log("Hidden cells     : " + (showHidden ? "on" : "off"));
    log("Band memory limit: " + bandMemoryLimit);

    // The renderer is stored in the inherited field that fillDib, getPageCount and setPageSize
    // cast back to ExcelRenderer.
    this.renderer = new ExcelRenderer(sourceName, pageSource, pageSet, this,
      this, fontFinder,
      showGridlines,
      sheetView,
      showHidden,
      createMultipleFiles);
  }

  /**
   * Renders the page in horizontal bands and transfers each band to the
   * image source, reporting progress events to the listener.
   *
   * @param context FilterContext
   */
  public void fillDib(FilterContext context) throws Exception
  {
    try
    {
      // The document id's hash ties this decoder to the document being drawn; a null id leaves the
      // previous hash in place.
      String docName = context.pageImage.documentId;

      ExcelRenderer excelrenderer = (ExcelRenderer) this.renderer;

      // status starting decoder
      Event event = new Event(this, 23, "0");
      ActivationListener listener = context.listener;
      if (listener != null)
      {
        event.setMessage("0");
        reportEvent(listener, event, context);
      }

      try
      {
        // associate this filter with the document being rendered
        if (docName != null)
        {
          this.documentHash = docName.hashCode();
        }

        PageImage pageImage = context.pageImage;
        int page = pageImage.pageNumber;

        final DocumentPanel doc = context.document;
        final ImageSource imageSource = context.imageSource;

        double overlap = 0;
        double mapToLow = 0;
        int buildPadding = 0;

        // Ratio of output pixels to page units; 1700 pixels over an 850-unit page gives 2.0.
        double scalefactor = pageImage.getDibWidth() / (double) pageImage.pageWidth;

        log("Scale Factor = " + scalefactor);

        final int imageHeight = pageImage.getDibHeight();

        //create band buffer, its size is fixed
        BufferedImage image = RenderContext.createBandImage(bandMemoryLimit,
          imageHeight, 10,
          pageImage.getDibWidth(), scalefactor, 1,
          2);

        int bandHeight = image.getHeight();
        log("Image height: " + imageHeight + ", band height: " + bandHeight);

        // Whole bands that fit; a partial remainder is counted as one more band below.
        int bandCount = imageHeight / bandHeight;

        final String removed;

        if(((FilterOption)officeFilter).isSheetView())
        {
          removed = MessageResources.getMessage(1724, sourceName);
        }
        else
        {
          removed = MessageResources.getMessage(302, sourceName);
        }
        // inform user which mode is being rendered
        reportEvent(listener, new Event(this, 9,
                          MessageResources.getMessage(1727, sourceName, new Object[]{removed}),
                          0, context.fullPage), context);

        int pixelsDrawn = bandCount * bandHeight;
        // Example: imageHeight 1000 and bandHeight 300 give 3 full bands plus 100 leftover rows,
        // so bandCount becomes 4 and pixelsDrawn equals 1000.
        int contiguous = imageHeight % bandHeight != 0 ? 1 : 0;
        if(contiguous != 0)
        {
          // extra band for the remaining rows
          pixelsDrawn += (imageHeight - bandCount * bandHeight);
          bandCount++;
        }
        if(pixelsDrawn < imageHeight)
        {
          bandHeight += (imageHeight - pixelsDrawn) / bandCount + 1;
          overlap = (pixelsDrawn + bandCount - bandHeight) / (double) (bandCount);
        }
        // Each band step advances progress by half of 100/bandCount; with 4 bands the messages run
        // 0, 12.5, 25, 37.5 before the final "100".
        double percent = (100 / (double) bandCount) / 2;

        log("Band count: " + bandCount + ", band size: " + bandHeight);

        Graphics2D g2d = null;
        try
        {
          imageSource.setSize(pageImage.getDibWidth(), pageImage.getDibHeight());
          // The image source is sized to the full page before any band is transferred.
          imageSource.configure(4, false);

          // The transfer reads from the band buffer's producer, so every band is copied out of the
          // same reused image.
          ImageHelper imageTransfer = new ImageHelper(sourceName, doc, pageImage,
            null,
            image.getSource(), 0, 0, image.getWidth(), image.getHeight(), 0, imageSource,
            1);

          try
          {
            // create a clip rect the size of a band
            Rectangle bandBounds = new Rectangle(0, 0, pageImage.getDibWidth(),
              bandHeight);

            // Bands run top to bottom and stop early when the render is aborted; the finally
            // blocks still release resources and send the completion events.
            for(int i = 0; i < bandCount && !isAborted(); i++)
            {
              // render to band
              g2d = image.createGraphics();
              g2d.setColor(Color.white);
              // remember to fill entire area
              g2d.fillRect(0, 0, pageImage.getDibWidth(), bandHeight + 1);

              // offset image for shift of clip
              g2d.translate(0, -bandHeight * i);

              // get next band
              imageTransfer.reset();

              boolean printMode = context.fullPage;
              // Full-page output is rendered in print mode, except for render type 6.
              if(printMode && context.renderType == 6)
              {
                printMode = false;
              }
              int pNum = (int)pageImage.getXResolution();
              // Locks the shared renderer so two bands or documents never drive it at the same
              // time.
              synchronized(this.renderer)
              {
                excelrenderer.renderExcelPage(g2d, page,
                                          bandBounds, pNum, printMode);
              }

              // update progress bar
              event.setMessage(String.valueOf(i * percent));
              reportEvent(listener, event, context);

              // transfer band
              if(imageTransfer.awaitBand(0, true))
              {
                if((imageTransfer.getStatus() | 0x40) == 64)
                {
                  int bandStatus = 0;
                }
                else if((imageTransfer.getStatus() | 0x80) == 128)
                {
                  int bandStatus = 0;
                }
              }
              // Moves the rectangle passed to renderExcelPage down one band, giving y = 300, 600,
              // 900 for bandHeight 300.
              bandBounds.translate(0, bandHeight);
              g2d.setClip(bandBounds);

              if(overlap > 0 && (int)mapToLow > (int)(mapToLow - overlap))
              {
                imageTransfer.setBandRange(0, bandHeight - 1);
                buildPadding++;
              }
              else
              {
                imageTransfer.setBandRange(0, bandHeight);
              }
              mapToLow += overlap;
              g2d.dispose();

              // update progress bar
              event.setMessage(String.valueOf(i*percent));
              reportEvent(listener, event, context);
              log("Completed band " + i);
            } //endfor

            if(imageTransfer.isFinished())
            {
              // Status 24 is set only when the transfer reports every band delivered.
              pageImage.status = 24;
            }

          }
          catch(Exception e)
          {
            // Failures inside the band loop are logged here without rethrowing, so the cleanup
            // below and the outer completion event still run.
            jiLogManager.logTraceStackTrace(sourceName, e);
          }
          finally
          {
            if(image != null)
            {
              //flush this and set null for the gc.
              image.flush();
              image = null;
            }

            if(imageTransfer != null)
            {
              imageTransfer.release();
            }

            if(pageImage.status > 1)
            {
              // Status values above 1 close the image source so its consumer sees the end of the
              // image.
              imageSource.close();
            }

            if(listener != null)
            {
              event.setMessage("100");
              reportEvent(listener, event, context);
            }
          }
        } //endgraphics
        finally
        {
          if(g2d != null)
          {
            g2d.dispose();
          }
        }
      }
      finally
      {
        log("Finished Filling Dib");
        // complete
        reportEvent(listener, new Event(this, 10), context);
      }
    }
    catch (Exception e)
    {
      jiLogManager.handleException(sourceName, e);
    }
  }

  /**
   * Counts sheets in sheet view and printed pages otherwise; 0 with no renderer or on any
   * exception.
   */
  public int getPageCount()
  {
    ExcelRenderer excel = (ExcelRenderer)this.renderer;
    try
    {
      if (excel == null) return 0;
      if(((XlsxFilter)officeFilter).isSheetView())
      {
        return excel.getSheetCount();
      }
      return excel.getPageCount();
    }
    catch (Exception ex)
    {
      jiLogManager.handleException(sourceName, ex);
    }
    return 0;
  }

  public final void releaseResources()
  {
    super.releaseResources();
  }

  public final void closeDocument(PageImage pageImage)
  {
    super.closeDocument(pageImage);
  }

  public final String logPrefix()
  {
    return "[MSExcel] ";
  }

  /**
   * Sets the page size to the sheet width and height if in sheet view mode,
   * otherwise to the physical page width and height.
   * @param pageImage PageImage
   * @param physicalPage int
   */
  protected void setPageSize(PageImage pageImage, int physicalPage)
  {
    ExcelRenderer excel = (ExcelRenderer)this.renderer;
    try
    {
      // Sheet geometry is used only when the filter is in sheet view and the renderer is not
      // forcing page mode; both sizes are truncated to int.
      if(((XlsxFilter)officeFilter).isSheetView() && !excel.isForcedPageMode())
      {
        pageImage.pageWidth = (int)excel.getSheetWidth(physicalPage);
        pageImage.pageHeight = (int)excel.getSheetHeight(physicalPage);
      }
      else
      {
        pageImage.pageWidth = (int)excel.getPageWidth(physicalPage);
        pageImage.pageHeight = (int)excel.getPageHeight(physicalPage);
      }
      // renderPage scales the page from width and height; pageWidth stays unscaled for fillDib
      pageImage.width = pageImage.pageWidth;
      // A missing renderer raises a NullPointerException here, which the catch below logs, leaving
      // the page size unchanged.
      pageImage.height = pageImage.pageHeight;
    }
    catch(Exception ex)
    {
      jiLogManager.handleException(sourceName, ex);
    }
  }
}
