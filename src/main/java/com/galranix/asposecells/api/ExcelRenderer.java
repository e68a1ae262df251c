package com.galranix.asposecells.api;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.CellsHelper;
import com.aspose.cells.ChartShape;
import com.aspose.cells.ImageOrPrintOptions;
import com.aspose.cells.License;
import com.aspose.cells.PageSetup;
import com.aspose.cells.Row;
import com.aspose.cells.Shape;
import com.aspose.cells.ShapeCollection;
import com.aspose.cells.SheetRender;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;
import com.galranix.asposecells.PageInfo;
import com.galranix.asposecells.RenderSettings;
import com.galranix.asposecells.SheetInfo;
import com.galranix.asposecells.WorkbookPaginator;
import com.renririx.ooxml.api.OfficeRenderer;
import com.renririx.util.api.LoggerListener;
import com.renririx.util.api.StatusListener;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

/**
** This is the Aspose-Cells specific implementation of the {@link OfficeRenderer} class.
*  <p>
*  Its purpose is to load and paginate an Excel document, then render the required page into a 2D Graphics object. The
*  pagination logic breaks the sheets into pages and is largely contained within the {@link WorkbookPaginator},
*  {@link SheetInfo} and {@link PageInfo} classes.
*/
public class ExcelRenderer extends OfficeRenderer {
	/* Create field for storing license details */   
    private License theLicense = null;    

	/**
	 * Rebuilt by every prepareRender call for the page about to be drawn.
	 */
	private SheetRender theSheetRender = null;
   
    /*
     * renderSettings holds the settings that control rendering. It also provides the logger and status objects.
     */
    RenderSettings renderSettings = new RenderSettings();
  
    // Create workbook size calculator object 
    WorkbookPaginator paginator = new WorkbookPaginator(renderSettings);
  
   /* Initialise the following fields to identify the last rendering request. Used to skip resetting the render
   * resolutions and print area if nothing has changed since the last request.
   */
   private int lastRenderedIndex = 0;
   /**
    * These start values make the first render always recompute: page ids start at 1 and any real
    * resolution is above 0.
    */
   private int lastResolution = 0;
   private boolean lastShowGridlines;
   private boolean lastSheetViewMode;
   private boolean lastShowHiddenCells;
   /**
    * Set by checkSheetSizes on every exit and by a load failure. waitForPagination polls it.
    */
   private volatile boolean paginationFinished = false;
   private boolean lastThumbnail;
    
  /**
   * Open the Excel document provided, load the license and paginate the document.
   *
   * @param iStream The InputStream that will be read.
   * 
   * @return <ul> <li>int errorStatus - 512 if the stream is null, 256 if the license could not be loaded, 64 if the
   * document could not be loaded, otherwise the result of pagination</li> </ul>
  */
  public int openExcelDoc(InputStream iStream) {
	  
	  int errorStatus = 0;
	  renderSettings.getStatusNotifier().documentLoadStarted();
    
	  // A null stream returns 512 with documentReady set and load-finished reported. Page waits
	  // are released even though no pages exist.
	  if( iStream == null) {
		  // Document ready even though nothing to display - avoids blocking for pages
		  documentReady = true;

	      renderSettings.getStatusNotifier().documentLoadFinished();
		  return (512);
	  }
   
     // Add image decoder into render settings
     renderSettings.setImageDecoder(imageDecoder);
      
     // Now add the pagination listener
     renderSettings.getStatusNotifier().addStatusListener(paginationListener);
      
     // Determine if license successfully loaded.
     if (loadLicense() == false) {
   	  
    	 // Set document ready even though nothing to render - avoid blocking for page draws
    	 this.documentReady = true;

    	 renderSettings.getStatusNotifier().reportError(1, 0);

      renderSettings.getStatusNotifier().documentLoadFinished();
      
      return(256);
     }

     Workbook workbook = null;
   
     // Load the Excel file into memory
     try {
    	 
      // The paginator is given the workbook and prepared before formulas are calculated and the
      // workbook is paginated.
      workbook = new Workbook(iStream);
      
      paginator.setWorkbook(workbook);
      paginator.prepare();

    workbook.calculateFormula(true);
      
    errorStatus = paginateWorkbook(workbook);
   
      renderSettings.getStatusNotifier().documentLoadFinished();
	   
	} catch(Exception e) {
		// Any failure while loading or paginating returns 64. paginationFinished and documentReady
		// are set so waitForPagination and blockForPage return.
		logException(e);
		paginationFinished = true;
		documentReady = true;
		
        renderSettings.getStatusNotifier().documentLoadFinished();
		
		logMessage(4, "" + 64);

		return(64);
	}
    	  
    // Otherwise this is paginateWorkbook's result: 8 when pagination threw, else the paginator's
    // error count.
    return(errorStatus);
  }
   
   /**
    * This method forces the showing of any cells identified as hidden by the pagination logic. It works by retrieving each 
    * sheet in turn from the paginator object, changing it's visibility and then recalculating pages for all hidden cells. 
    * <p>
    * Only hidden cells that have been identified as hidden during pagination on the initial load will be affected. This is
    * done to improve performance - full pagination is performed ONLY if there are any hidden cells in the document.
    
    * @return <ul> <li>int errorStatus - always returns 0</li> </ul>
    */
   public int showHiddenCells() {
	   
	  // The flag is stored even when no hidden cells were found, so later renders see the new
	  // setting.
	  setShowHiddenCells(true);

	  if (isHiddenCellsPresent()) {
		  
		  for (int i = 0 ; i < paginator.getSheetCount() ; i++) {
			  // Paginator sheet ids start at 1, hence i + 1.
			  SheetInfo sheetInfo = paginator.getSheet(i + 1);

			  sheetInfo.showHiddenCells();
			  sheetInfo.calculateSize();
		  }
		  
		  // The paginator is reset and the whole workbook repaginated after every sheet is
		  // recalculated. The result is not used, and 0 is returned.
		  preparePagination(paginator.getWorkbook());
	   }
    
	   return(0);
   }
   
   /**
    * This method forces the hiding of any cells identified as hidden by the pagination logic. It works by retrieving each 
    * sheet in turn from the paginator object, changing it's visibility and then recalculating pages for all hidden cells. 
    * <p>
    * Only hidden cells that have been identified as hidden during pagination on the initial load will be affected. This is
    * done to improve performance - full pagination is performed ONLY if there are any hidden cells in the document.
    
    * @return <ul> <li>int errorStatus - always returns 0</li> </ul>
    */
   public int hideHiddenCells() {
	   
	  setShowHiddenCells(false);

	  if (isHiddenCellsPresent()) {

		  for (int i = 0 ; i < paginator.getSheetCount() ; i++) {
			  SheetInfo sheetInfo = paginator.getSheet(i + 1);

			  sheetInfo.hideHiddenCells();
			  sheetInfo.calculateSize();
		  }

		  // As in showHiddenCells, the paginator is reset and all pages rebuilt.
		  preparePagination(paginator.getWorkbook());
	   }

	   return (0);
   }
   
  /**
   * Retrieve the count of pages in this document (as loaded into the underlying WorkbookPaginator object). This 
   * function should only be called after the page metrics calculations are complete - use blockForPage to block until
   * page NNN is available.
   * 
   * @return <ul> <li>int pageCount - count of pages in underlying WorkbookPaginator object</li> </ul> 
   */
   @Override
   public int getPageCount() {
	       
	  // No pageModel - return 0
	  if( pageModel == null) { 
		  	return(0);
	  }
		   
	 return(paginator.getPageCount());
   }

   /**
    * Return the count of sheets in the workbook
   */
   public int getSheetCount() {

	  if (pageModel == null) {
		  return 0;
	  }

	  return(paginator.getSheetCount());
   }
    
   /**
    * Return true if the last page has been found - used mainly for listeners of pages.
   */
   @Override
   public boolean lastPageFound() {
	  return(foundLastPage);
   }
    
   /**
    * Retrieve the width of a page (identified by the int passed in). This method should only be called after 
    * {@link #blockForPage(int)} has returned a completed status.
    * 
    * @param pageId pageId The page that is being rendered. 
    * @return <ul> <li> float pageWidth - the page's width as a float                              
    */
   @Override
   public float getPageWidth(int pageId) {
	   
	   PageInfo pageInfo = null;
	   
	   // No pageModel - return -1
	   if (pageModel == null)
		  return(-1);

	   if (paginator.getPageCount() == 0)
		   return(-1);

	   // Page doesn't exist
	   if (pageId > paginator.getPageCount())
		   return(-1);
	   
	   // Page sizes are held in inches and returned in points, e.g. 8.5 inches gives 612.0. The
	   // method returns -1 when there is no page model, no pages, or pageId is beyond the count.
	   pageInfo = paginator.getPage(pageId);

	   if (pageInfo == null)
		   return(-1);

	       // Pageid is OK
	       return Float.parseFloat(Double.toString(pageInfo.getWidth() * 72));
   }

   /**
    * Retrieve the width of a worksheet in points (1/72 of an inch) as a double.
    * 
    * @param sheetId int identifying the sheet to be rendered. 
    * @return <ul> <li> double sheetWidth - the worksheet's width in points (1/72 of an inch)                              
    */
  public double getSheetWidth(int sheetId) {
       
	  SheetInfo sheetInfo = null;
	   
	  // No pageModel - return -1
	  if (pageModel == null)
		  return(-1);

	  if (paginator.getSheetCount() == 0)
		   return(-1);

	  // Sheet doesn't exist
	  if (sheetId > paginator.getSheetCount())
		   return(-1);
	   
	  // Sheet sizes are held in inches and returned in points as a double, e.g. 10 inches gives
	  // 720.0.
	  sheetInfo = paginator.getSheet(sheetId);

	  if (sheetInfo == null)
		   return(-1);

	   // sheetId is OK
	   return sheetInfo.getWidth() * 72;
  }

   /**
    * Retrieve the height of a page (identified by the int passed in). This method should only be called after 
    * {@link #blockForPage(int)} has returned a completed status.
    * 
    * @param pageId The page that is being rendered. 
    * @return <ul> <li> float pageHeight - the page's height as a float                              
    */
   @Override
   public float getPageHeight(int pageId) {
	   
	   PageInfo pageInfo = null;
	   
	   // No pageModel - return -1
	   if (pageModel == null)
		  return(-1);

	   if (paginator.getPageCount() == 0)
		   return(-1);

	   // Page doesn't exist
	   if (pageId > paginator.getPageCount())
		   return(-1);
	   
	   // Same conversion for height: 11 inches gives 792.0.
	   pageInfo = paginator.getPage(pageId);
	   
	   if (pageInfo == null)
		   return(-1);

	       // Pageid is OK
	       return Float.parseFloat(Double.toString(pageInfo.getHeight() * 72));
   }
   
   /**
    * Retrieve the height of a worksheet in points (1/72 of an inch) as a double.
    * 
    * @param sheetId int identifying the sheet to be rendered. 
    * @return <ul> <li> double sheetHeight - the worksheet's height in points (1/72 of an inch)                              
    */
  public double getSheetHeight(int sheetId) {
       
	  SheetInfo sheetInfo = null;
	   
	  // No pageModel - return -1
	  if( pageModel == null) 
		  return(-1);

	  if (paginator.getSheetCount() == 0)
		   return(-1);

	  // Sheet doesn't exist
	  if (sheetId > paginator.getSheetCount())
		   return(-1);
	   
	  sheetInfo = paginator.getSheet(sheetId);

	  if (sheetInfo == null)
		   return(-1);

	   // sheetId is OK
	   return sheetInfo.getHeight() * 72;
  }

  /**
   * Render a page of the Excel document using the graphics object (g2D) provided. The render resolution is adjusted
   * by scaling factors calculated from the page or sheet size so that the drawing is correctly sized at the
   * resolution requested.
   * 
   * @param g2D Graphics2D object to be used for rendering.
   * @param pageId the pageId to be rendered. Page numbers start at 1.
   * @param box the area requested for rendering
   * @param resolution Resolution to use for rendering. Common values are 72 and 96 dpi.
   * @param thumbnail Render target is a thumbnail (gridlines off)
   * 
   * @return the count of errors recorded by the paginator, or 256 if the page doesn't exist.
   */
   public int renderExcel(Graphics2D g2D, int pageId, Rectangle box, int resolution, boolean thumbnail) {
   
	  // isForcedPageMode waits for the size check. Forced page mode then switches sheet view off
	  // in renderSettings, where it stays for later calls.
	  int recordCount = 0;

	  if (paginator == null) {
		  return(256); // couldn't render page
	  }
	   
	  // page not provided - return
	  if (paginator.getPageCount() == 0)
		  return(256);		  
	   
	  // Page doesn't exist
	  if (pageId > paginator.getPageCount())
		  return(256);
	   
	  // Page doesn't exist
	  if (paginator.getPage(pageId) == null)
		  return(256);

	  // Notify that rendering of the page is starting
	  this.renderSettings.getStatusNotifier().pageRenderStarted(pageId);

	  // If forced page mode is on, then don't want to pass in sheetViewMode in as true (we don't have a sheetIndex);
	  if (isForcedPageMode())
		  setSheetViewMode(false);

	  // Render the requested page
	  recordCount = renderToGraphics(g2D, pageId, resolution, thumbnail);

	  this.paginator.getErrorCounter().endRender();
		   
	  // Notify that rendering of the page is complete
	  renderSettings.getStatusNotifier().pageRenderFinished(pageId);

	  if (paginator.getErrorCounter().getCount() > 0)
		  this.renderSettings.getStatusNotifier().pageRenderErrors(pageId, paginator.getErrorCounter().getCount());
	  
      // This is the paginator's error count, or 256 when the page does not exist.
      return(paginator.getErrorCounter().getCount());
   }

   /**
    * Unwraps the page number passed in, identifies the sheet that the page resides on, and prepares ready to pass onto the
    * Aspose Cells renderer.
    *
    * @param pageId the pageId to be rendered. Page numbers start at 1.
    * @param resolution Resolution to use for rendering. Common values are 72 and 96 dpi.
   */ 
   private int prepareRender(int pageId, int resolution, boolean thumbnail) {
	   
	 int sheet = 0;
	 
	 // In sheet view, pageId is taken as the sheet id. Otherwise the paginator maps the page to
	 // its sheet, and -1 means no sheet holds it.
	 if (isSheetViewMode()) {
	  	 // pageId represents sheet id directly
		 sheet = pageId;
	 } else {
		    // Get sheet index
		    sheet = paginator.getSheetForPage(pageId);
		    
			 // No sheet found - couldn't find a sheet for given page
			 if (sheet == -1) {
				logMessage(4, "*** Couldn't identify worksheet ***");
	            
		        this.paginator.getErrorCounter().increment();
		            
			    return(paginator.getErrorCounter().getCount());
			 }
	 }

	    Worksheet worksheet = paginator.getSheet(sheet).getWorksheet();
		   Cells cells = worksheet.getCells();
			    
		 ImageOrPrintOptions renderOptions = renderSettings.getRenderOptions();
		    
		    // Switch off gridlines when rendering a thumbnail
		    if (thumbnail)
		    	worksheet.getPageSetup().setPrintGridlines(false);
		    else
		    	worksheet.getPageSetup().setPrintGridlines(isShowGridlines());
		    
		    /* Set rendering resolutions if necessary, i.e. if page drawn or sheet drawn is different to last time */
		    if ( this.lastRenderedIndex != pageId ||
		         this.lastResolution    != resolution ||
		         this.isShowGridlines() != this.lastShowGridlines ||
		         this.isSheetViewMode() != this.lastSheetViewMode ||
		         this.isShowHiddenCells() != this.lastShowHiddenCells ||
		         thumbnail != lastThumbnail) {
		    	
		    	logMessage(1, "Rendering in " + (isSheetViewMode() ? "sheet" : "page") + " view mode");
		    	logMessage(1, "Thumbnail    " + thumbnail);
		    	logMessage(1, "Gridlines    " + (isShowGridlines() ? "on" : "off"));
		    	logMessage(1, "Hidden cells " + (isShowHiddenCells() ? "on" : "off"));
		    	logMessage(1, "Resolution   " + resolution);
		       // Get scaling factors
		    	
		    	PageInfo pageInfo = null;
		    	SheetInfo sheetInfo = null;
		    	
		        String pageSettingFirstCell = null;
		        String pageSettingLastCell = null;
		        
		        if (isSheetViewMode()) {
		        	logMessage(1, "Rendering sheet         : " + sheet);
		        	sheetInfo = paginator.getSheet(sheet);
		        	// Convert resolution to double for calc
		            renderOptions.setVerticalResolution( (int) Math.ceil(resolution * sheetVerticalScale(worksheet, sheetInfo))) ;
		            renderOptions.setHorizontalResolution( (int) Math.ceil(resolution * sheetHorizontalScale(worksheet, sheetInfo))) ;
		            
		            // In sheet view the whole sheet is one print area, from A1 to the last data
		            // cell. This range includes any padding rows and columns added during
		            // pagination.
		            pageSettingFirstCell = cells.get(0, 0).getName();
		            
		            pageSettingLastCell = cells.get(cells.getMaxDataRow(), cells.getMaxDataColumn()).getName();
		            
		        } else {
		        	logMessage(1, "Rendering page          : " + pageId);
		    		pageInfo = paginator.getPage(pageId);
		            // Convert resolution to double for calc
		            renderOptions.setVerticalResolution((int)Math.ceil(resolution * pageVerticalScale(worksheet, pageInfo)));
		            renderOptions.setHorizontalResolution((int)Math.ceil(resolution * pageHorizontalScale(worksheet, pageInfo)));
		            
		            pageSettingFirstCell = cells.get(pageInfo.getFirstRow(),pageInfo.getFirstColumn()).getName();
		            pageSettingLastCell = cells.get(pageInfo.getLastRow(),pageInfo.getLastColumn()).getName();
		        }
				   
		        // Set page range
		        worksheet.getPageSetup().setPrintArea(pageSettingFirstCell + ":" + pageSettingLastCell);
		        
		        // Set to print one page per sheet
		        renderOptions.setOnePagePerSheet(true);
		        
		        logMessage(1, "Range to render         : " + worksheet.getPageSetup().getPrintArea());
		        logMessage(1, "Horizontal resolution   : " + renderOptions.getHorizontalResolution());
		        logMessage(1, "Vertical resolution     : " + renderOptions.getVerticalResolution());
		    }
		    
		    try {
		    	// create sheet render object
		    	theSheetRender = new SheetRender(worksheet, renderSettings.getRenderOptions());
		    } catch (Exception e) {
		    	logException(e);
		    	this.paginator.getErrorCounter().increment();
		    	theSheetRender = null;
		    	return(paginator.getErrorCounter().getCount());
		    }
		   
			if (theSheetRender.getPageCount() > 1) {
				logMessage(4, "More than one page to render - data will be lost! Pages: " + theSheetRender.getPageCount());
		    	logMessage(4, "Sheet ID  : " + sheet + ", Sheet name: " + worksheet.getName());		    	
			}
		    
		    return(paginator.getErrorCounter().getCount());
   }

   /**
    * Renders the page specified onto the graphics 2D object provided
    */
   private int renderToGraphics(Graphics2D g2D, int pageId, int resolution, boolean thumbnail) {
				
	   prepareRender(pageId, resolution, thumbnail);
		    
		    // Now render it to an image
		    try {
		    
		    	// Only page 0 is drawn. The one-page-per-sheet option set in prepareRender is what
		    	// puts the whole print area on it.
		    	if (theSheetRender != null)
		    		theSheetRender.toImage(0, g2D);
		    
		    } catch (Exception e) {
		    	logMessage(4, e.getMessage());
		    	this.paginator.getErrorCounter().increment();
		    }
		    
		   
		    // These record what was just drawn so prepareRender can skip recomputing scales for a
		    // repeat request. render2PNG updates them too.
		    this.lastRenderedIndex = pageId;
		    this.lastResolution = resolution;
		    this.lastShowGridlines = isShowGridlines();
		    this.lastSheetViewMode = isSheetViewMode();
		    this.lastShowHiddenCells = isShowHiddenCells();
		    this.lastThumbnail = thumbnail;
	
		    return(paginator.getErrorCounter().getCount());
   }
   
   /**
    * Renders the page specified as a PNG with the name specified. 
    * 
    */
   public int render2PNG(String fileName, int pageId, int resolution, boolean thumbnail) {
				
	   prepareRender(pageId, resolution, thumbnail);
		    
	   fileName = fileName.replace('\\', '/');

	   this.lastRenderedIndex = pageId;
	   this.lastResolution = resolution;
	   this.lastShowGridlines = isShowGridlines();
	   this.lastSheetViewMode = isSheetViewMode();
	   this.lastShowHiddenCells = isShowHiddenCells();
	   this.lastThumbnail = thumbnail;

	   File thePNG = new File(fileName); 
		    // Now render it to an image
		    try {
		    	if (theSheetRender != null && theSheetRender.getPageCount() > 0) {

		    		theSheetRender.toImage(0, thePNG + ".png");
		    	}
		    
		    } catch (Exception e) {
		    	logMessage(4, "*** Render to file failed ***");
		    	logMessage(4, e.getMessage());

		    	return(128);
		    }

		    return(paginator.getErrorCounter().getCount());
  }
   
   /**
    * Paginates the workbook, creating the sheet and page details for each visible sheet.
    */
   private int paginateWorkbook(Workbook workbook) {
	   
	   int errorStatus = 0;
	   
	   // SheetInfo object - contains details of the sheet for which this page applies
	   SheetInfo sheetInfo = null;
	   
	   // PageInfo object - managed and added to sheetInfo object as the Workbook is analysed
	   PageInfo pageInfo = null;

	   try {
		   	int pageId = 1, sheetId = 1, maxDataColumn = 0, maxDataRow = 0;
	       	double originX = 0.0, originY = 0.0;
	       	int startX = 0, startY = 0;
	       	Row row = null;
	       	int shapeMaxColumn = 0, shapeMaxRow = 0;
	       	Shape shape;
	       	boolean dataColumnAdjusted = false;
	       	boolean dataRowAdjusted = false;

			// Check to see if any sheets exceed the height and width parameters for exceeding sheet size and, if exceeded,
	       	// set the renderer into page view mode.
	       	WorksheetCollection workbookSheets = workbook.getWorksheets();
	       	// The size check runs before any page is built and sets paginationFinished. That
	       	// releases waitForPagination, and through it isForcedPageMode, so the view mode is
	       	// settled before the first page exists.
	       	checkSheetSizes(workbookSheets);

		    // Workbook index w counts every sheet, while sheetId counts only visible ones. The two
		    // differ once a hidden sheet has been passed.
		    for (int w = 0; w < workbookSheets.getCount(); w++) {

		    	Worksheet workbookSheet = workbookSheets.get_2(w);

				// Any sheet that isn't visible is ignored completely.
				if (!workbookSheet.isVisible()) {
					logMessage(1, "Sheet " + w + " - " + workbookSheet.getName() + " is hidden - ignoring");
				} else {
				
			    	// Reset for every sheet. True means rows or columns were added for shapes,
			    	// charts or an empty sheet, and the trailing-blank trimming below is then
			    	// skipped for that axis.
			    	dataColumnAdjusted = false;
			    	dataRowAdjusted    = false;
			    	// Pickup details of cells present in the workbookSheet
			    	Cells sheetCells = workbookSheet.getCells();
			    	    	
			    	// Retrieve the index of the last data column and row from the sheet - note that we must reset these at the start
			    	// of each sheet
			    	maxDataColumn = sheetCells.getMaxDataColumn();
			    	maxDataRow = sheetCells.getMaxDataRow();
			    	
			    	shapeMaxColumn = 0;
			    	shapeMaxRow = 0;
			    	
	    	    	// Are there shapes present on the sheet? If so, get max column and max row they occupy.
			    	if (workbookSheet.getShapes().getCount() > 0) {
			    		ShapeCollection theShapes = workbookSheet.getShapes();

			    		logMessage(1, theShapes.getCount() + " shapes found on sheet " + workbookSheet.getName());
				    	for (int i = 0 ; i < theShapes.getCount() ; i++) {
				    		shape = theShapes.get_2(i);
				    		// shapeMaxColumn and shapeMaxRow keep the furthest shape edge found on
				    		// the sheet. The trimming loops below stop when they reach it.
				    		if (shapeMaxColumn < shape.getLowerRightColumn()) {
				    			shapeMaxColumn = shape.getLowerRightColumn();
				    		}
				    		
				    		// Pads until maxDataColumn is one past the shape's lower-right column.
				    		// Example: last data column 3 and a shape ending at column 5 add
				    		// columns 4, 5 and 6, leaving maxDataColumn at 6 with count 3.
				    		if (shape.getLowerRightColumn() > maxDataColumn) {
				    			dataColumnAdjusted = true;
								int count = 0;
				    			while (maxDataColumn <= shape.getLowerRightColumn()) {
				    				// Add a column of the default width to the sheet
				    				maxDataColumn++;
									count++;
						    		this.paginator.addColumn(sheetCells, WorkbookPaginator.PADDING_VALUE, 
						    				maxDataColumn, 
						    				WorkbookPaginator.DEFAULT_COLUMN_WIDTH);
				    			}
								this.renderSettings.getLogger().logMessage(1, "Last data column: " + maxDataColumn + ", " + count + " columns added to sheet");

							}

				    		if (shapeMaxRow < shape.getLowerRightRow())
				    			shapeMaxRow = shape.getLowerRightRow();

				    		// Same rule for rows: a last data row of 10 and a shape ending at row
				    		// 12 add rows 11, 12 and 13.
				    		if (shape.getLowerRightRow() > maxDataRow) {
				    			dataRowAdjusted = true;
								int count = 0;
				    			while (maxDataRow <= shape.getLowerRightRow()) {
				    				maxDataRow++;
									count++;
				    				this.paginator.addRow(sheetCells, WorkbookPaginator.PADDING_VALUE,
				    						maxDataRow, 
				    						WorkbookPaginator.DEFAULT_ROW_HEIGHT);	
				    			}
								this.renderSettings.getLogger().logMessage(1, "Last data row: " + maxDataRow + ", " + count + " rows added to sheet");

							}
			    		logMessage(1, 
			    		    				"Shape " + i + " - " + shape.getName() + ", max column: " + shape.getLowerRightColumn() + 
			    		    				", max row: " + shape.getLowerRightRow());
				    	}
			    	} 
			    	// Adjust values if there are no detected data cells, but there are, apparently, shapes present

			    	if (maxDataRow == -1 && maxDataColumn == -1) {
				    	    			
				    	if (workbookSheet.getShapes().getCount() > 0) {
				    		ShapeCollection theShapes = workbookSheet.getShapes();

				    		logMessage(1, "No data on sheet but " + theShapes.getCount() + 
				    				" shapes found - sheet: " + workbookSheet.getName());

				    		for (int i = 0 ; i < theShapes.getCount() ; i++) {
				    			Shape theShape = theShapes.get_2(i);

				    			// Calculate how many columns the shape needs - this provides a high limit for the offset needed when placing
				    			// the first shape on the sheet
				    			int shapeColsLimit = (int) (theShape.getWidthInch() / WorkbookPaginator.DEFAULT_COLUMN_WIDTH);

				    			// Now get how many rows the shape needs - this provides the max limit
				    			int shapeRowsLimit = (int) (theShape.getHeightInch() / WorkbookPaginator.DEFAULT_ROW_HEIGHT);

				    			// Now pad out the cells to accomodate the shape.
							    padCells(sheetCells, shapeColsLimit, shapeRowsLimit);
							    
				    			// Shapes are moved to the top-left so they lie inside the padding,
				    			// which starts at index 0.
				    			theShape.setX(0);
				    			theShape.setY(0);

				    			maxDataRow = shapeRowsLimit - 1;
				    			maxDataColumn = shapeColsLimit - 1;

				    			dataColumnAdjusted = true;
				    			dataRowAdjusted = true;

				    		}
				    	}
			    		// Only the first chart's size is used for the padding.
			    		if (workbookSheet.getCharts().getCount() > 0) {

				    		logMessage(1, "No data on sheet but " + workbookSheet.getCharts().getCount() + 
		    				" charts found - sheet: " + workbookSheet.getName());

			    			// Extract chart object directly from chart collection
			    			ChartShape theChartShape = workbookSheet.getCharts().get_2(0).getChartObject();

			    			// Calculate how many columns the chart needs - this provides a high limit for the offset needed when placing
			    			// the first object on the sheet
			    			int chartColsLimit = (int) (theChartShape.getWidthInch() / WorkbookPaginator.DEFAULT_COLUMN_WIDTH);

			    			// Now get how many rows the chart needs - this provides the max limit
			    			int chartRowsLimit = (int) (theChartShape.getHeightInch() / WorkbookPaginator.DEFAULT_ROW_HEIGHT);
			    			
						    // Now pad out the cells to accomodate the charts
						    padCells(sheetCells, chartColsLimit, chartRowsLimit);

			    			maxDataRow = chartRowsLimit - 1;
			    			maxDataColumn = chartColsLimit - 1;

			    			dataColumnAdjusted = true;
			    			dataRowAdjusted = true;
			    		}
			    	}

			    	// Pad out a first sheet that has no cell content at all

			    	if (w == 0 && sheetCells.getMaxDataRow() == -1 && sheetCells.getMaxDataColumn() == -1) {
			    		padCells(sheetCells, 2, 2);

			    		dataColumnAdjusted = true;
			    		dataRowAdjusted = true;
			    		// Padding of 2 by 2 leaves last index 1 on each axis.
			    		maxDataColumn = 1;
			    		maxDataRow = 1;
			    	}

			    	    	
			    	int columnsDeleted = 0;
			    	int rowsDeleted = 0;

			    	// Don't process sheet if no cells or shapes are present
			    	if (maxDataRow > -1 || maxDataColumn > -1) {
			    	    			    	
			    		// Process the column deletion if required
				    	if (dataColumnAdjusted == false) {
				    		this.renderSettings.getLogger().logMessage(1, "Last data column: " + maxDataColumn);
				    		// Trailing blank columns are deleted right to left while column c - 1
				    		// is blank. The loop never runs with c below 3 and stops at the
				    		// right-most shape column.
				    		for (int c = maxDataColumn ; (c > 2) && (c != shapeMaxColumn) ; c--) {
				    			if (!sheetCells.isBlankColumn(c - 1))
				    				break;

				    			// Delete the column - importantly, we pass in the value of 'c - 1' because we want it to delete from the perspective
				    			// of the existing sheet data, not the packed data
					    		maxDataColumn--;
				    			sheetCells.deleteColumn(c - 1, false);
				    			columnsDeleted++;
				    		}
				    	}
				    	this.renderSettings.getLogger().logMessage(1, "Last data column: " + maxDataColumn + ", " + columnsDeleted + " columns removed");

				    	// Process the row deletion if required
				    	if (dataRowAdjusted == false) {
				    		this.renderSettings.getLogger().logMessage(1, "Last data row: " + maxDataRow);
					    	for (int r = maxDataRow ; r > 2 ; r--) {
				    			// Reduce index by one to get from cell row index to that required for the object model
				    			row = sheetCells.checkRow(r - 1);
				    			if (r == shapeMaxRow)
					    			break;
				    			
				    			if (row != null && row.isBlank()) {

				    				maxDataRow--;
					    			rowsDeleted++;

					    			// Delete the row - importantly, we pass in the value of 'r - 1' because we want it to delete from the perspective
					    			// of the existing sheet data, not the packed data
					    			sheetCells.deleteRow(r - 1);
					    		} else {
				    				// Stop processing after first data row is found
					    			break;
					    		}
				    		}
				    	}
				    	this.renderSettings.getLogger().logMessage(1, "Last data row: " + maxDataRow + ", " + rowsDeleted + " rows removed");
					    	    			    	
				    	// Initialise these values - if we have a multi-sheet workbook, these need to be reset to 0
				    	originX = 0.0;
				    	originY = 0.0;
				    	startX = 0; startY = 0;
						// Initialise sheetInfo object
						sheetInfo = createSheet(workbookSheet, sheetId, maxDataRow, maxDataColumn);
						
						// Page ids run on across the whole workbook. A sheet's first page is the
						// next id after the previous sheet's last page.
						sheetInfo.setFirstPage(pageId);
						this.renderSettings.getLogger().logMessage(1, "Last row   : " + sheetInfo.getLastRow() + " after new sheet");
						this.renderSettings.getLogger().logMessage(1, "Last column: " + sheetInfo.getLastColumn() + " after new sheet");
						    	
					    // Pages are laid out across, then down. Each new page starts one column
					    // past the previous page's last column, on the same band of rows. Once the
					    // columns run out, it wraps to column 0 on the row after that page's last
					    // row, with originY at its bottom edge.
					    while (startX <= maxDataColumn && startY <= maxDataRow) {
			
					    	pageInfo = createPage(workbookSheet, sheetInfo, pageId, startX, startY, originX, originY);

					    	this.renderSettings.getLogger().logMessage(1, 
					    			"Page " + pageId + " - range: " + pageInfo.getFirstColumn() + ":" + pageInfo.getFirstRow() + " to " + pageInfo.getLastColumn() + ":" + 
					    			pageInfo.getLastRow() + ", width: " + pageInfo.getWidth() + 
					    			", height: " + pageInfo.getHeight());
					    	
					    	// In page view mode, notify that the page is ready.	
			    		    if (isSheetViewMode() == false)
			    		    	this.renderSettings.getStatusNotifier().pageReady(pageId);
			
				    		pageId++;
						    	
						    // If we haven't reached the end of the workbook run another pass through the loop
						    originX = pageInfo.getRightEdge();

						    pageInfo.getBottomEdge();
						    startX = pageInfo.getLastColumn() + 1; // + 1 to get past last column
						    startY = pageInfo.getFirstRow();
						    originY = pageInfo.getY();

						    // If we're near the end of the sheet then: adjust our startingX/Y factors
						    if (startX > maxDataColumn && startY <= maxDataRow) {
						    	startX = 0;
						    	originX = 0.0;
						
						    	startY = pageInfo.getLastRow() + 1;
						    	originY = pageInfo.getBottomEdge();
						    }	    		
					    }
					    // Get details of the final cell in the sheet then populate it if required - this is the absolute 
					    // bottom right cell on the page
					    int finalRow = sheetInfo.getLastRow() ;

					    int finalColumn = sheetInfo.getLastColumn();

					    Cell finalCell = sheetCells.get(finalRow, finalColumn);
					    
					    
						// The bottom-right cell of the sheet's range is given a value when empty.
						// That value is an empty string normally, or maxDataRow:maxDataColumn in
						// debug mode, e.g. "40:7".
						if (finalCell.getValue() == null) {
							finalCell.putValue(
									(renderSettings.isDebug() ? (Integer.toString(sheetCells.getMaxDataRow()) + ":" + 
										Integer.toString(sheetCells.getMaxDataColumn())) : ""));
						}

					// Calculate the size of the sheet
					sheetInfo.calculateSize();
				    	   
					this.renderSettings.getLogger().logMessage(1, "Sheet " + sheetId + " - " + workbookSheet.getName() + " range: 0:0 " + 
					    	    			 " to " + finalColumn + ":" + finalRow + ", width: " + sheetInfo.getWidth() + ", height: " + sheetInfo.getHeight());
					    	    			    	

				    	// In sheet view mode, notify that the sheet is ready.	
		    		    if (isSheetViewMode() == true)
		    		    	this.renderSettings.getStatusNotifier().pageReady(sheetId);

		    		    // Move on to the next sheet
		    		    sheetId++;
				    }
		    	}
	    	}
        	
        	/*
        	* Pagination is complete - set foundLastPage to true and wake up any threads waiting for pages. This also
        	* covers the case where all of the document's sheets are hidden and no pages can be located.
        	*/
        	synchronized (this.pageLock) { 
        		this.foundLastPage = true;

        		pageLock.notifyAll();
        	}

	    } catch (Exception e) {
	    	logMessage(4, e.toString());
	    	logException(e);

        	// The failure path also sets foundLastPage and wakes waiters so blockForPage callers
        	// do not hang. The caller then receives 8.
        	synchronized (this.pageLock) { 
        		this.foundLastPage = true;
        		pageLock.notifyAll();
        	}

			errorStatus = 8;
			return(errorStatus);
		} 

	    // On success the paginator's error count is returned, so 0 means no errors were recorded.
	    return(paginator.getErrorCounter().getCount());

	}
         
   /**
    * looks though all sheets and flags if any one sheet exceeds the parameters for maxSheetViewHeight and
    * maxSheetViewWidth. This causes the renderer to not use sheet mode when rendering and to instead be driven
    * by pages. 
    * 
    */
   private void checkSheetSizes(WorksheetCollection workbookSheets) {
	   
	    for (int w = 0; w < workbookSheets.getCount(); w++) {
			
			// Totals restart for each sheet, so the limit applies to one sheet at a time, not to
			// the workbook.
			double rowHeight = 0;
			double columnWidth = 0;
	    	Worksheet workbookSheet = workbookSheets.get_2(w);

			if (!workbookSheet.isVisible()) {
				logMessage(1, "Sheet " + w + " - " + workbookSheet.getName() + " is hidden - ignoring");
			} else {

				// Pickup details of cells present in the workbookSheet
				Cells sheetCells = workbookSheet.getCells();
				
				// Retrieve the index of the last data column and row from the sheet
				int maxDataColumn = sheetCells.getMaxDataColumn();
				int maxDataRow = sheetCells.getMaxDataRow();
				
				// Sum the column widths of the cells in inches.
				for (int i = 0 ; i <= maxDataColumn ; i++) {
					columnWidth+=sheetCells.getColumnWidthInch(i);
					
					// The first visible sheet wider or taller than the configured maximum, in
					// inches, forces page mode for the whole workbook and ends the check. Example:
					// with a maximum width of 20, columns of 1.5 inches exceed it at the 14th
					// column (21.0).
					if (columnWidth > this.renderSettings.getMaxSheetViewWidth()) {
						this.setForcedPageMode(true);
						// paginationFinished is set on every exit so waitForPagination can return.
						paginationFinished = true;
						return; // Stop processing at this point - no need to continue as mode is found
					}
				}

				for (int i = 0 ; i <= maxDataRow ; i++) {
					rowHeight+=sheetCells.getRowHeightInch(i);

					if (rowHeight > this.renderSettings.getMaxSheetViewHeight()) {
						this.setForcedPageMode(true);
						paginationFinished = true;
						return; // Stop processing at this point - no need to continue as mode is found
					}
				}
			}
	    }

		paginationFinished = true;
	}

   
   /**
    * Clears the existing pagination and paginates the workbook again.
    */
   private int preparePagination(Workbook workbook) {
	 this.paginator.reset();
	 
	 paginateWorkbook(workbook);
	 
	 return(0);
   }
   /**
    * Pad out the sheet with the given number of columns and rows of the default size.
    */
  private void padCells(Cells sheetCells, int shapeColsLimit, int shapeRowsLimit) {
	  for (int i = 0 ; i < shapeColsLimit ; i++) { 
		    this.paginator.addColumn(sheetCells, WorkbookPaginator.PADDING_VALUE, 
		    		i, 
		    		WorkbookPaginator.DEFAULT_COLUMN_WIDTH);
	    }

	    for (int i = 0 ; i < shapeRowsLimit ; i++) { 
	    	this.paginator.addRow(sheetCells, WorkbookPaginator.PADDING_VALUE, 
	    			i, 
	    			WorkbookPaginator.DEFAULT_ROW_HEIGHT);
	    }
  }
   
   /**
    * Initialises and returns a PageInfo object based on the values of the arguments passed in, and the 
    * current values held within this object.
    * 
    * @return pageInfo - the initialised object
   */
   private PageInfo createPage(Worksheet workbookSheet, SheetInfo sheetInfo, int pageId, int startColumn, int rowId,
		   double originX, double originY) {
	   
	   PageInfo pageInfo = null;
		// Count a new page
	    renderSettings.getStatusNotifier().pageCreated(pageId);
		    	
	    pageInfo = new PageInfo(renderSettings, paginator, sheetInfo, pageId, startColumn, rowId, originX, originY);
	    paginator.addPage(pageInfo);
	    paginator.setLastPageId(pageId);
	    
	    sheetInfo.countPage();
	    
	    return(pageInfo);
   }
   
   /**
    * Initialises and returns a SheetInfo object based on the values of the arguments passed in, and the 
    * current values held within this object.
    * 
    * @return sheetInfo - the initialised object
   */
   private SheetInfo createSheet(Worksheet workbookSheet, int nSheetId, int maxDataRow, int maxDataColumn) throws Exception {
	   
	   SheetInfo sheetInfo = null;
	   
	   // Populate sheetInfo object
	   sheetInfo = new SheetInfo(renderSettings, paginator, workbookSheet, nSheetId, maxDataRow, maxDataColumn);
  	    		
		// Append the sheetInfo object to the paginator
	   
	   paginator.addSheet(sheetInfo);
	   paginator.setLastSheetId(nSheetId);

	   return(sheetInfo);
   }
      
   
   /**
    * Blocks until the page identified is available or pagination has finished, and returns a status code
    * describing whether the page can be rendered.
   */
  @Override
  public int blockForPage(int pageIndex) {

	    if (pageIndex < 1){
	      return(1);
	    }

	    // Return codes: 1 for an index below 1, 3 when the page can be rendered, 2 when it cannot.
	    // The loop runs only while documentReady is false. Once the document is ready, the method
	    // falls through to 2.
	    while(!documentReady) {  
	      // A page the paginator has already counted is answered at once. A higher index makes the
	      // thread wait below until pagination ends.
	      if(pageIndex <= paginator.getPageCount()) {  
	        if(foundLastPage) {
	        	return(3);
	        } else if (paginator.getPage(pageIndex) == null) {
	       	  return(2);
	        } else {
	        	return(3);
	        }
	      }
	      // else we need to wait for page creation to catch up
	      
	      // Have gone past the expected last page and didn't find it? Stop processing - otherwise we'll lock up.
	      synchronized (pageLock) {
	    	  // The flag is tested under the same lock that pagination holds when it sets
	    	  // foundLastPage and calls notifyAll. A notification therefore cannot slip in between
	    	  // this test and the wait below and leave the caller waiting with no one left to wake
	    	  // it.
	    	  if (foundLastPage) {
	    			if (pageIndex <= this.paginator.getPageCount())
	    				return(3);
	    			else
	    				return(2);
	    		}
	    		try {
	    			// paginateWorkbook wakes this wait when it finishes, whether it succeeds or
	    			// throws. An interrupt is answered with 2.
	    			pageLock.wait();
	    		} catch (InterruptedException e) {
	    			/* Assume that the requesting document is now dead and inform it that it can't have pages.
	    			*/
	    			return(2);
	    		}
	    	}
	    }
	      return(2);
	  }
  
  	/**
	* Adds an object implementing the StatusListener interface, ready to receive status updates when 
	* the associated document completes processing or paginates.
	* 
	* @param statusListener StatusListener implementor
	*/

  @Override
  public void addStatusListener(StatusListener statusListener) {
	  if (statusListener == null) {
		  logMessage(4, "OfficeRenderer addStatusListener() : StatusListener is Null");
		  return;
	  }
	  
	  renderSettings.getStatusNotifier().addStatusListener(statusListener);
	      
  }
  
	/**
	* Adds an object implementing the LoggerListener interface, ready to receive diagnostic messages when 
	* appropriate.
	* 
	* @param loggerListener LoggerListener implementor
	*/

  @Override
  public void addLoggerListener(LoggerListener loggerListener){
 	   
	  if (loggerListener == null) {
		  logMessage(1, "OfficeRenderer addLoggerListener() : StatusListener is Null");
	      return;
	  }
      this.renderSettings.getLogger().addLoggerListener(loggerListener);
      
  }
  
  /**.
   * From supplied coordinates x,y in pixels returns page number in PAGE view mode otherwise
   * value of sheet in SHEET view mode.
   
   * @param sheet sheet identifier passed on to the paginator
   * @param x,y coordinates are in pixels (screenResolution) of the raw page (unscaled)
   * @param screenResolution is the number of dpi required e.g. 96 = 1:1 for most Screens. 
   */

 public int getPageForCoordinate(int sheet, long x, long y, int screenResolution){
  
   // Need to make sure that we have all page details before proceeding. Note that this method can be called at any
   // time.  
   waitForPagination();
 
   // Pixels become inches by dividing by the dpi: x = 192 at 96 dpi is 2.0 inches.
   int page = paginator.getPageForCoordinate(sheet, (double)x/screenResolution, (double)y/screenResolution);

   return page;
 }

  /**
   * Returns "sheet,x,y,width,height,flag". Page position and sheet size are multiplied by scale
   * and rounded, e.g. a page x of 1.5 at scale 96 gives 144. A sheet id of 0 is replaced by the
   * last sheet and sets the flag to 1.
   */
  public String getSheetLayoutForPage(int pageId, int scale){
	    String theSheetPageLayoutData="";
	    SheetInfo aSheet = null;
	    int theSheet = this.getSheetForPage(pageId);
	    boolean theFolderFlag = false;

	    if(theSheet == 0){
	      theSheet = this.getSheetCount();
	      theFolderFlag = true;
	    }

	    aSheet = paginator.getSheet(theSheet);

	    PageInfo tAsposePage = paginator.getPage(pageId);

	    long x = Math.round((tAsposePage.getX()*scale));//points
	    long y = Math.round((tAsposePage.getY()*scale));//points
	    int sheetWidth =(int) Math.round((aSheet.getWidth()*scale));
	    int sheetHeight = (int) Math.round((aSheet.getHeight()*scale));

	    theSheetPageLayoutData = theSheet+","+x+","+y+","+sheetWidth+","+sheetHeight+","+
	    (theFolderFlag?1:0);

	    return theSheetPageLayoutData;
  }
 
 
/**
 * Calculates the horizontal adjustment factor required for a given page identified by pageInfo. Used by Aspose Cells for rendering
 sized items.
 <p>
 The principle is that we set the range to a single row of the page and render that portion to an image. We then compare the
 width of the image to the expected width for the page (as held in the pageInfo object passed in) and calculate a factor by
 which any drawing needs to have it's x and width parameters multiplied by.
 <p>
 The operation is performed 'live' when each page is required instead of being cached.
 
 * @param pageInfo The PageInfo being calculated
 * 
 * @return the horizontal adjustment factor
 */
private double pageHorizontalScale(Worksheet sheet, PageInfo pageInfo) {
	 
	 // Set default values - page plus associated variables
	 double adjustmentFactor = 1.0;
	 SheetRender sheetRender = null;
	 BufferedImage bufImage = null;
	 Graphics2D gImage = null;
	 int mrgenWidth = 0;
	 
	// The image width value depends on resolution.
	 int resolution = 96;

	// Create the ImageOrPrintOptions object - this is the 'output options object' that determines render resolution
	// amongst other things
	ImageOrPrintOptions printOptions = new ImageOrPrintOptions();

	 // The probe uses its own options at a fixed 96 dpi, so measuring leaves the shared render
	 // options untouched. Only the worksheet's print area is changed.
	 printOptions.setOnePagePerSheet(true);
	 printOptions.setHorizontalResolution(resolution);
	 printOptions.setVerticalResolution(resolution);
	    
	 Cells compareCells = sheet.getCells();
	 PageSetup sheetPageSetup = sheet.getPageSetup();
	   
	// Initialise start row - calculate the width of each row in turn until we get a successful render / non-zero image
	 int startRow = pageInfo.getFirstRow();
	  
	 // Rows are tried from the page's first row until one renders with a non-zero size. If none
	 // does by the page's last row, the factor stays 1.0.
	 while (bufImage == null) {
		 // Set range of sheet to render whilst measuring it. This has the side-effect of adjusting the render settings object.
		 String startCellRef = compareCells.get(startRow, pageInfo.getFirstColumn()).getName();
		 String endCellRef =  compareCells.get(startRow, pageInfo.getLastColumn()).getName();

		 if (startRow > pageInfo.getLastRow())
			 break;

		 sheetPageSetup.setPrintArea(startCellRef + ":" + endCellRef);
		 
		  try {
			  
			  sheetRender = new SheetRender(sheet, printOptions);

			  // Only measure if a page was produced.
			  if (sheetRender.getPageCount() > 0) {
				  // Page size is in points: 360 points at 96 dpi is ceil(360 / 72 * 96) = 480
				  // pixels. The image is only 20 pixels high because only its width is used.
				  float pageDimensions[] = sheetRender.getPageSize(0);

				// Rendering a row may result in a page width and height of 0, so if that happens, ignore and try the next row down.
				  if (pageDimensions[0] > 0 && pageDimensions[1] > 0) {
					  // Convert width to pixels for image scaling
					  int imageWidth = (int) Math.ceil((pageDimensions[0] / 72f) * resolution);

					  // Create the required image object
					  bufImage = new BufferedImage(imageWidth, 20, BufferedImage.TYPE_INT_RGB);

					  // Render the sheet to the image
					  gImage = bufImage.createGraphics();

					  // Pass in the graphics context to render into 
					  sheetRender.toImage(0, gImage);
				
					  gImage = null;
				  }
			  }
		  } catch (Exception e) {
			  logException(e);
		  }
					   
		  // Attempt next row as the current one couldn't have content
		  startRow++;
	  }
	  

	  if (bufImage != null) {
		  // Calculate the correct width
		  double correctWidth = (pageInfo.getWidth() * resolution);
		  
		  // Expected width in pixels over rendered width. Example: a 5-inch page is 480 pixels. If
		  // the probe image is 400 pixels wide, the factor is 1.2, and prepareRender raises the
		  // requested resolution by that much.
		  adjustmentFactor = correctWidth / bufImage.getWidth();
		  
		  logMessage(1, "Page width              : ");
		  logMessage(1, "First row               : " + sheetPageSetup.getPrintArea());
		  logMessage(1, "Correct width           : " + correctWidth);
		  logMessage(1, "Rendered width          : " + bufImage.getWidth());
		  logMessage(1, "Width adjustment factor : " + adjustmentFactor);
	  } else
		  logMessage(1, "Could not calculate horizontal adjustment for page - defaulting to 1:1");

	  return(adjustmentFactor);
  }

/**
 * Calculates the horizontal adjustment factor required for a given sheet identified by sheetInfo. Used by Aspose Cells for rendering
 sized items.
 <p>
 The principle is that we set the range to a single row of the sheet and render that portion to an image. We then compare the
 width of the image to the expected width for the sheet (as held in the sheetInfo object passed in) and calculate a factor by
 which any drawing needs to have it's x and width parameters multiplied by.
 <p>
 The operation is performed 'live' when each sheet is required instead of being cached.
 
 * @param sheetInfo The SheetInfo being calculated
 * 
 * @return the horizontal adjustment factor
 */
private double sheetHorizontalScale(Worksheet sheet, SheetInfo sheetInfo) {
	 
	 // Set default values - page plus associated variables
	 double adjustmentFactor = 1.0;
	 SheetRender sheetRender = null;
	 BufferedImage bufImage = null;
	 Graphics2D gImage = null;
	 int mrgenWidth = 0;
	 
	// The image width value depends on resolution.
	  int resolution = 96;

	// Create the ImageOrPrintOptions object - this is the 'output options object' that determines render resolution
	// amongst other things
	ImageOrPrintOptions printOptions = new ImageOrPrintOptions();

	 printOptions.setOnePagePerSheet(true);
	 printOptions.setHorizontalResolution(resolution);
	 printOptions.setVerticalResolution(resolution);
	    
	 Cells compareCells = sheet.getCells();
	 PageSetup sheetPageSetup = sheet.getPageSetup();
	   
	// Initialise start row - calculate the width of each row in turn until we get a successful render / non-zero image
	 int startRow = 0;

	 // Rows are tried from row 0. Each probe spans column 0 to the sheet's max data column,
	 // padding included.
	 while (bufImage == null) {
		 // Set range of sheet to render whilst measuring it. This has the side-effect of adjusting the render settings object.
		 String startCellRef = compareCells.get(startRow, 0).getName();
		 String endCellRef =  compareCells.get(startRow, compareCells.getMaxDataColumn()).getName();

		 if (startRow > sheetInfo.getLastRow())
			 break;

		 sheetPageSetup.setPrintArea(startCellRef + ":" + endCellRef);
		 
		  try {
			  sheetRender = new SheetRender(sheet, printOptions);

			  // Only measure if a page was produced.
			  if (sheetRender.getPageCount() > 0) {
				  float pageDimensions[] = sheetRender.getPageSize(0);

				// Rendering a row may result in a page width and height of 0, so if that happens, ignore and try the next row down.
				  if (pageDimensions[0] > 0 && pageDimensions[1] > 0) {
					  // Convert width to pixels for image scaling
					  int imageWidth = (int) Math.ceil((pageDimensions[0] / 72f) * resolution);

					  // Create the required image object
					  bufImage = new BufferedImage(imageWidth, 20, BufferedImage.TYPE_INT_RGB);

					  // Render the sheet to the image
					  gImage = bufImage.createGraphics();

					  // Pass in the graphics context to render into 
					  sheetRender.toImage(0, gImage);
				
					  gImage = null;
				  }
			  }
		  } catch (Exception e) {
			  logException(e);
		  }
					   
		  // Attempt next row as the current one couldn't have content
		  startRow++;
	  }
	  

	  if (bufImage != null) {
		  // Calculate the correct width
		  double correctWidth = (sheetInfo.getWidth() * resolution);
		  
		  // Same ratio as for a page, using the whole sheet's width in inches.
		  adjustmentFactor = correctWidth / bufImage.getWidth();
		  
		  logMessage(1, "Sheet width             : ");
		  logMessage(1, "First row               : " + sheetPageSetup.getPrintArea());
		  logMessage(1, "Correct width           : " + correctWidth);
		  logMessage(1, "Rendered width          : " + bufImage.getWidth());
		  logMessage(1, "Width adjustment factor : " + adjustmentFactor);
	  } else
		  logMessage(1, "Could not calculate horizontal adjustment for sheet - defaulting to 1:1");

	  return(adjustmentFactor);
  }

  
/**
 * Calculates the vertical adjustment factor required for a given page identified by pageInfo. Used by Aspose Cells for rendering
 sized items.
 <p>
 The principle is that we set the range to a single column of the page and render that portion to an image. We then compare
 the height of the image to the expected height for the page (as held in the pageInfo object passed in) and calculate a factor
 by which any drawing needs to have it's y and height parameters multiplied by.
 <p>
 The operation is performed 'live' when each page is required instead of being cached.
 
 * @param pageInfo The PageInfo being calculated
 * 
 * @return the vertical adjustment factor
 */
private double pageVerticalScale(Worksheet workbookSheet, PageInfo pageInfo) {
	 
	 // Set default values - page plus associated variables
	 double adjustmentFactor = 1.0;
	 SheetRender sheetRender = null;
	 BufferedImage bufImage = null;
	 Graphics2D gImage = null;
	 int mrgenWidth = 0;
	 String startCellRef = null;
	 String endCellRef = null;
	 Cells cells = workbookSheet.getCells();

	  int resolution = 96;

	// Create the ImageOrPrintOptions object - this is the 'output options object' that determines render resolution
	// amongst other things
	ImageOrPrintOptions printOptions = new ImageOrPrintOptions();
	   
	printOptions.setOnePagePerSheet(true);
	printOptions.setHorizontalResolution(resolution);
	printOptions.setVerticalResolution(resolution);
	    
	PageSetup sheetPageSetup = workbookSheet.getPageSetup();
	   
	// Initialise start column - calculate the height of each column in turn until we get a successful render / non-zero image
	int startColumn = pageInfo.getFirstColumn();
	  
	// Columns are tried from the page's first column. Each probe spans the page's rows in one
	// column, and the factor stays 1.0 if no column up to the last one renders.
	while (bufImage == null) {
		// Set range of sheet to render whilst measuring it. This has the side-effect of adjusting the render settings object.
		startCellRef = cells.get(pageInfo.getFirstRow(), startColumn).getName();
		endCellRef =  cells.get(pageInfo.getLastRow(), startColumn).getName();

		if (startColumn > pageInfo.getLastColumn())
			break;

		sheetPageSetup.setPrintArea(startCellRef + ":" + endCellRef);

		try {
			sheetRender = new SheetRender(workbookSheet, printOptions);
						   
			// Only measure if a page was produced.
			if (sheetRender.getPageCount() > 0) {
				// Height in points becomes pixels: 720 points at 96 dpi is 960 pixels. The image
				// is only 20 pixels wide because only its height is used.
				float pageDimensions[] = sheetRender.getPageSize(0);

				// Rendering a column may result in a page width and height of 0, so if that happens, ignore and
				 // instead try the next column over
				 if (pageDimensions[0] > 0 && pageDimensions[1] > 0) {
					 // Convert height to pixels for image scaling
					int imageHeight = (int) Math.ceil((pageDimensions[1] / 72f) * resolution);
								   
					// Create the required image object
					bufImage = new BufferedImage(20, imageHeight, BufferedImage.TYPE_INT_RGB);
							   	
					// Render the sheet to the image
					gImage = bufImage.createGraphics();

					// Pass in the graphics context to render into 
					sheetRender.toImage(0, gImage);

					gImage = null; 
				}
			}
		} catch (Exception e) {
			logException(e);
		}
		// Attempt next column as the current one couldn't have content
		startColumn++;
	}

	if (bufImage != null) {
		// Calculate the correct height
		double correctHeight = (pageInfo.getHeight() * resolution);

		  // Example: a 10-inch page should be 960 pixels. If the probe image is 1200 pixels high,
		  // the factor is 0.8.
		  adjustmentFactor = correctHeight / bufImage.getHeight();

		  logMessage(1, "Page height             : ");
		  logMessage(1, "First column            : " +  sheetPageSetup.getPrintArea());
		  logMessage(1, "Correct height          : " + correctHeight);
		  logMessage(1, "Rendered height         : " + bufImage.getHeight());
		  logMessage(1, "Height adjustment factor: " + adjustmentFactor);
	} else
		logMessage(1, "Could not calculate vertical adjustment for page - defaulting to 1:1");

	return(adjustmentFactor);
}


/**
 * Calculates the vertical adjustment factor required for a given sheet identified by sheetInfo. Used by Aspose Cells for rendering
 sized items.
 <p>
 The principle is that we set the range to a single column of the sheet and render that portion to an image. We then compare
 the height of the image to the expected height for the sheet (as held in the sheetInfo object passed in) and calculate a factor
 by which any drawing needs to have it's y and height parameters multiplied by.
 <p>
 The operation is performed 'live' when each sheet is required instead of being cached.
 
 * @param sheetInfo The SheetInfo being calculated
 * 
 * @return the vertical adjustment factor
 */
private double sheetVerticalScale(Worksheet workbookSheet, SheetInfo sheetInfo) {
	 
	 // Set default values - page plus associated variables
	 double adjustmentFactor = 1.0;
	 SheetRender sheetRender = null;
	 BufferedImage bufImage = null;
	 Graphics2D gImage = null;
	 int mrgenWidth = 0;
	 String startCellRef = null;
	 String endCellRef = null;
	 Cells cells = workbookSheet.getCells();

	  int resolution = 96;

	// Create the ImageOrPrintOptions object - this is the 'output options object' that determines render resolution
	// amongst other things
	ImageOrPrintOptions printOptions = new ImageOrPrintOptions();
	   
	printOptions.setOnePagePerSheet(true);
	printOptions.setHorizontalResolution(resolution);
	printOptions.setVerticalResolution(resolution);
	    
	PageSetup sheetPageSetup = workbookSheet.getPageSetup();
	   
	// Initialise start column - calculate the height of each column in turn until we get a successful render / non-zero image
	int startColumn = 0;
	  
	// Columns are tried from column 0. Each probe spans row 0 to the sheet's max data row.
	while (bufImage == null) {
		// Set range of sheet to render whilst measuring it. This has the side-effect of adjusting the render settings object.
		startCellRef = cells.get(0, startColumn).getName();
		endCellRef =  cells.get(cells.getMaxDataRow(), startColumn).getName();

		if (startColumn > sheetInfo.getLastColumn())
			break;

		sheetPageSetup.setPrintArea(startCellRef + ":" + endCellRef);

		try {
			sheetRender = new SheetRender(workbookSheet, printOptions);
						   
			// Only measure if a page was produced.
			if (sheetRender.getPageCount() > 0) {
				float pageDimensions[] = sheetRender.getPageSize(0);

				// Rendering a column may result in a page width and height of 0, so if that happens, ignore and
				 // instead try the next column over
				 if (pageDimensions[0] > 0 && pageDimensions[1] > 0) {
					 // Convert height to pixels for image scaling
					int imageHeight = (int) Math.ceil((pageDimensions[1] / 72f) * resolution);
								   
					// Create the required image object
					bufImage = new BufferedImage(20, imageHeight, BufferedImage.TYPE_INT_RGB);
							   	
					// Render the sheet to the image
					gImage = bufImage.createGraphics();

					// Pass in the graphics context to render into 
					sheetRender.toImage(0, gImage);

					gImage = null; 
				}
			}
		} catch (Exception e) {
			logException(e);
		}
		// Attempt next column as the current one couldn't have content
		startColumn++;
	}

	if (bufImage != null) {
		// Calculate the correct height
		double correctHeight = (sheetInfo.getHeight() * resolution);

		  adjustmentFactor = correctHeight / bufImage.getHeight();

		  logMessage(1, "Sheet height            : ");
		  logMessage(1, "First column            : " +  sheetPageSetup.getPrintArea());
		  logMessage(1, "Correct height          : " + correctHeight);
		  logMessage(1, "Rendered height         : " + bufImage.getHeight());
		  logMessage(1, "Height adjustment factor: " + adjustmentFactor);
	} else
		logMessage(1, "Could not calculate vertical adjustment for sheet - defaulting to 1:1");

	return(adjustmentFactor);
}

   private void logMessage(int verbosityLevel, String messageString) {

	   renderSettings.getLogger().logMessage(verbosityLevel, messageString);
   }
   
   private void logException(Exception e) {
	   renderSettings.getLogger().logException(e);
   }
	
   /** Return name of the sheet specified by cardinal int
    * 
    * @return String - name of sheet at specified index
    */
   public String getSheetName(int nId) throws Exception {
	   
 	  	SheetInfo sheetInfo = null;
   	  
   	  String name = null;
   	  
   	  if( nId <= this.paginator.getSheetCount()) {
   		  
   		  sheetInfo = paginator.getSheet(nId);
   		  
   		  name = sheetInfo.getName();
   	  }
   	  
   	  return name;
    }
   
   	/**
   	 * Returns the sheet on which the given page resides.
    
	 * @return int sheet identifier for the page
   	 */
   	public int getSheetForPage(int page){
   		return this.paginator.getSheetForPage(page);
   	}

   	public int getFirstPageForSheet(int sheet){
     
 	  SheetInfo sheetInfo = null;
 	  // -1 when the paginator holds no such sheet.
 	  int page = -1;
	
 	  if( this.paginator != null) {
 		  if(paginator.getSheet(sheet) != null) {
 			    
 			 sheetInfo = paginator.getSheet(sheet);
 			   
 			   page = sheetInfo.getFirstPage();
 		  }
 	  }
 	  
  	  return page;
   	}
    
   	/*
    * Returns the bounds of a page of the sheet at the given scale
    */
   	public Rectangle getPageBoundries(int sheetId, int panel, int scale){

   	  Rectangle returnRect = null;
   	  int sheetOffset = -1;
   	  PageInfo pageInfo = null;
   	  int x = -1;
   	  int y = -1;
   	  int width = -1;
   	  int height = -1;

   	  // panel counts from 0 within the sheet, so panel 0 is the sheet's first page.
   	  sheetOffset = this.getFirstPageForSheet(sheetId);
   	  
   	  pageInfo = paginator.getPage(sheetOffset + panel);
   	  
   	  // Inches times scale, truncated toward zero: 2.75 at scale 96 gives 264.
   	  x = (int) (pageInfo.getX() * scale);
   	  y = (int) (pageInfo.getY() * scale);
   	  width = (int) (pageInfo.getWidth() * scale);
   	  height = (int) (pageInfo.getHeight() * scale);
   	  
   	  returnRect = new Rectangle(x, y, width, height);
   	  
   	  return returnRect;
   	}
    
   	public int getSheetPageCount(int sheetId){
   		
   		// -1 when the paginator holds no such sheet.
   		int nPageCount = -1;
 	  SheetInfo sheetInfo = null;
    
   		if( this.paginator != null) {
 		  if(paginator.getSheet(sheetId) != null) {

   			    sheetInfo = paginator.getSheet(sheetId);
   			   
   			   nPageCount = sheetInfo.getPageCount();
 		  }
   		}

   		return nPageCount;
   	}

    /**.
     * PRIVATE method used to wait until the sheet size check has finished or the document is ready. Method will
     * stall if we aren't at the end of pagination.
     */
     private void waitForPagination() {
    	 
         // Polls every 500 ms. paginationFinished is set at the end of checkSheetSizes, before
         // pages are built, so this waits for the size check rather than for the last page.
         // documentReady also ends the wait. An interrupt is logged and polling continues.
         while (!paginationFinished && !this.documentReady) {
	           try {
	        	 logMessage(1, "Waiting for end of pagination");
	        	   
	        	 Thread.sleep(500);

	           } catch (InterruptedException e) {
	        	   logException(e);
	           }
         }
     }
     
    /**.
     * Used to check if we need to show gridlines.
        
     * @return true if gridlines should be displayed
     */
     public boolean isShowGridlines() {
    	 
    	 if (renderSettings != null)
    		 return(renderSettings.isShowGridlines());
    	 else
    		 return(false);
     }

    /**.
     * Used to check if we need to render sheets individually instead of using page information
        
     * @return true if sheet view mode is set
     */
     public boolean isSheetViewMode() {
    	 if (renderSettings != null)
    		 return(renderSettings.isSheetViewMode());
    	 else
    		 return(false);
     }
     
     public boolean isShowHiddenCells() {
    	 if (renderSettings != null)
    		 return(renderSettings.isShowHiddenCells());
    	 else
    		 return(false);
     }

     public boolean isHiddenCellsPresent() {
    	 if (renderSettings != null)
    		 return(this.paginator.isHiddenCellsPresent());
    	 else
    		 return(false);
     }

     public boolean isDebug() {
    	 
    	 if (renderSettings != null)
    		 return(renderSettings.isDebug());
    	 else
    		 return(false);
     }

     /**
      * Waits until the sheet size check has finished, then returns whether page view mode is forced.
         
         @return true if page view mode is forced
      */
      public boolean isForcedPageMode() {
    	  
    	  waitForPagination();
    	  
    	  if (renderSettings != null)
    		  return(renderSettings.isForcedPageMode());
    	  else
    		  return(false);
      }

      /**.
       * Loads the Aspose Cells license, if it hasn't been loaded already.
          
      */
      private boolean loadLicense() {
    	  
    	  boolean licenseLoadedOk = false;
    	  
		logMessage(1, "Version: " + CellsHelper.getVersion());
		 
		  // The license object is created at most once per renderer, from embedded text read as
		  // UTF-8 bytes.
		  if (theLicense == null) { 
	           // Create instance of the license object
			  theLicense = new License();
	          
			  try {
				  // Load the license from the embedded license text
		    	 ByteArrayInputStream stream = new ByteArrayInputStream(
		    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<License>\r\n<Data>\r\n<LicensedTo>Example Licensee</LicensedTo>\r\n<LicenseType>Site OEM</LicenseType>\r\n<LicenseNote>Limited to 10 developers</LicenseNote> \r\n<OrderID>LICENSE_ORDER_ID</OrderID>\r\n<OEM>This is a redistributable license</OEM>\r\n<Products>\r\n<Product>Aspose.Cells for Java</Product>\r\n</Products>\r\n<EditionType>Enterprise</EditionType>\r\n<SerialNumber>LICENSE_SERIAL_NUMBER</SerialNumber>\r\n<SubscriptionExpiry>20150708</SubscriptionExpiry>\r\n<LicenseVersion>2.2</LicenseVersion>\r\n</Data>\r\n<Signature>LICENSE_SIGNATURE</Signature>\r\n</License>".getBytes("UTF8"));

		    	 theLicense.setLicense(stream);
		    	 
		    	 licenseLoadedOk = true;
		    	 
		    	 logMessage(1, "License set");

		      }
		      catch (Exception e)
		      {
	   	        logException(e);
	        	logMessage(4, "*** Couldn't read license file ***");
		      }
		  }
		  
		  return(licenseLoadedOk);
      }
      
    /**.
     * Sets flag used to force page view mode instead of sheet view mode.
        
     * @param aBoolean flag to indicate if page view mode is forced
     */
      public void setForcedPageMode(boolean aBoolean) {
    	  this.renderSettings.setForcedPageMode(aBoolean);
      }
      
      /**.
       * Sets display of gridlines to required mode.
          
       * @param aBoolean flag to indicate if gridlines should be displayed & printed
       */
      public void setShowGridlines(boolean aBoolean) {
   	   
    	  this.renderSettings.setShowGridlines(aBoolean);
      }
      
      /**.
       * Sets flag used to indicate if sheet render mode should be used.
          
       * @param aBoolean flag to indicate if we should render & paginate as sheet or as individual pages
       */
      public void setSheetViewMode(boolean aBoolean) {
   	   
    	    renderSettings.setSheetViewMode(aBoolean);
      }
      
      /**.
       * Sets flag used to indicate if we should actually render cell contents hidden through column/row width 
       or column/row hidden
          
       * @param aBoolean flag to indicate if rendered page will contain hidden cells.
       */
      public void setShowHiddenCells(boolean aBoolean) {
   	   
    	  this.renderSettings.setShowHiddenCells(aBoolean);
      }
      
      /**.
       * Sets flag used to indicate we should print out debugging messages
          
       * @param aBoolean flag to indicate if we should show debug messages
       */
      public void setDebug(boolean aBoolean) {
   	   
    	  this.renderSettings.setDebug(aBoolean);
      }
      
      /**.
       * Sets the maximum height sheet view is allowed to reach before page view is forced.
          
       * @param value height in inches.
       */
      public void setMaxSheetViewHeight(double value) {
    	  
    	  this.renderSettings.setMaxSheetViewHeight(value);
      }

      /**.
       * Sets the maximum width sheet view is allowed to reach before page view is forced.
          
       * @param value width in inches.
       */
      public void setMaxSheetViewWidth(double value) {
    	  
    	  this.renderSettings.setMaxSheetViewWidth(value);
      }

      /*
       * This method calculates the hidden cells offset of a coordinate on a sheet i.e. how much is it moved on
       * the screen by to make room for hidden cells
       * 
       * Inputs -
       * 1) Sheet, i.e. worksheet id being displayed
       * 2) Coordinate in pixels at the given scale
       * 3) Scale
       * 
       * Outputs - coordinates on the sheet adjusted to take hidden cells offset into account
       * 
       */
      public Point getHiddenCellAdjustment(int sheetId, Point coordinate, int scale){
    	  Point theReturnPoint = new Point(0,0);
    	  SheetInfo localSheet = this.paginator.getSheet(sheetId);
    	  
    	  // Pixels are divided by scale before the sheet adjusts them, then multiplied back and
    	  // rounded. Example: x = 300 at scale 100 is passed to adjustX as 3.0.
    	  double x = (double)coordinate.x/scale;
    	  double y = (double)coordinate.y/scale;

	          theReturnPoint.x = (int)Math.round((localSheet.adjustX(x)*scale));
	    	  
	          theReturnPoint.y = (int)Math.round((localSheet.adjustY(y)*scale));
    	  
    	  return theReturnPoint;
      }
      
      /**
       * Method explicitly closes and nullifies any objects held by the ExcelRenderer.
       */
      @Override
      public void close() {
    	  
          logMessage(1, "Releasing ExcelRenderer resources");

    	  // Explicitly free objects held by this class
    	  if (paginator != null) {
    		  paginator.release();
    		  paginator = null;
    	  }

    	  if (renderSettings != null) {
    		  renderSettings.release();
    		  renderSettings = null;
    	  }

    	  theLicense = null;
    	  theSheetRender = null;

    	  // Call OfficeRenderer to finish resources and set fields to null
    	  super.close();
      }
}
