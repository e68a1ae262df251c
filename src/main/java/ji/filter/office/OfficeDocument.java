package ji.filter.office;

import com.renririx.util.api.StatusListener;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import app.awt.NamedThread;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import html.filter.AsposeFilter;
import html.filter.FilterContext;
import html.filter.ImageConverter;
import html.filter.ImageFilter;
import ji.fontfinder.jiFontFinder;
import app.graphic.DialogUtil;
import app.image.ImageHelper;
import app.image.ImageSource;
import app.image.PageImage;
import app.io.DocumentSource;
import app.io.FileStreamAdapter;
import app.io.ModuleException;
import ji.logging.jiLogger;
import ji.res.MessageResources;
import app.util.AppUtil;
import app.util.ArrayUtil;
import app.util.DocumentSettings;
import ji.v1event.ActivationListener;
import ji.v1event.DocumentEvent2;
import ji.v1event.Event;
import ji.v1event.jiDocumentListener;

import valritor.logging.jiLogManager;
import valritor.util.StartupUtil;

/**
 * Base for Office renderers. The renderer reports back through the StatusListener methods because
 * renderPage passes this object to createRenderer. Opening, page waiting and progress each run on
 * their own thread.
 */
public abstract class OfficeDocument implements jiLogger, StatusListener {
	private static boolean debugEnabled=false;
	protected ImageFilter 					filter					= null;
	protected String	   					sourceName				= null;
	protected DocumentPanel		 			document				= null;
	protected int			 				documentHash			= 0;
	protected boolean			 			documentOpening			= false;
	protected ArrayUtil						abortFlag				= new ArrayUtil(DocumentSettings.supportsEditing());
	protected Hashtable						attributes				= new Hashtable();
	private volatile int		 			pageCount				= -1;
	private boolean							docOpened;
	protected Vector						documentListeners		= new Vector();
	protected OfficeRenderer 				renderer					= null;
	protected OfficeImageDecoder			 	pageSource				= null;
	protected PageSet						pageSet					= null;
	protected jiFontFinder					fontFinder				= null;
	protected OfficeFilter					officeFilter=null;
	protected Thread							openThread				= null;
	protected Hashtable						requestedFonts			= null;//Requested font names and their file names
	protected Hashtable						substitutedFonts		= null;//Requested font names and what was substituted for them
	protected Hashtable						fontSubstitutions		= null;
	ProgressReporter progressReporter=null;
	NamedThread progressThread=null;
	private boolean updatePageCount=true;
	
	private NamedThread pageWaitThread;//Thread used to wait for the renderer to process a page
	private volatile int pageStatus=-1;//The status of the page loading process (set by the page waiter thread)
	private int pollInterval=200;//How long the main thread will wait between checks to see if the page has been processed or the wait timed out.
	private boolean fontWarningShown=false;//Have we shown the missing fonts message?
	private boolean paginationRestart=false;
	private ArrayList updatedPages=new ArrayList();
	
	private int errorCode=0;
	private boolean truncated=false;
	private int lastPage=0;
	
	public OfficeDocument(String sourceName, DocumentPanel document, OfficeFilter officeFilter, ImageConverter converter) throws Exception {
		this.sourceName=sourceName;
		this.document=document;
		this.officeFilter=officeFilter;
		pageSource=new OfficeImageDecoder(converter);
		// Create a page set for this document
		pageSet=new PageSet(sourceName,document);
		fontFinder=new jiFontFinder(sourceName,officeFilter,document);
		requestedFonts=new Hashtable();
		substitutedFonts=new Hashtable();
		fontSubstitutions=new Hashtable();
		fontWarningShown=false;
	}

	/**
	 * Gets the prefix to put in front of log lines.
	 * @return
	 */
	protected abstract String logPrefix();
	
	/**
	 * Renderer page sizes are taken at this resolution, so overriding it changes every scale
	 * factor.
	 */
	protected int getDefaultDpi() {
		return 72;
	}
	
	/**
	 * Does not close the renderer; closeDocument does that.
	 */
	protected void releaseResources() {
		log("Office Decoder releasing resources.........");
		// Release buffer pointers and handles
		filter=null;
		documentHash=0;
		documentOpening=false;
		progressReporter=null;
		progressThread=null;
		openThread=null;
		if (pageSource!=null)
			pageSource.release();
		pageSource=null;
		pageSet=null;
		fontFinder=null;
		updatedPages=null;
		if (requestedFonts!=null) {
			requestedFonts.clear();
			requestedFonts=null;
		}
		if (substitutedFonts!=null) {
			substitutedFonts.clear();
			substitutedFonts=null;
		}
	}

	protected void closeDocument(PageImage pi) {
		log("Office Decoder Closing");
		// Release all allocated resources
		stopOpenThread();
		stopPageWait();
		if (renderer!=null) {
			try {
				renderer.closeRenderer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void stopOpenThread() {
		if (openThread!=null) {
			openThread.interrupt();
			// Waits at most 999 ms for the thread to end. A failed join is ignored and the
			// reporter is still stopped.
			try{openThread.join(999);}catch(Exception e){}
			if (progressReporter!=null)
				progressReporter.stop();
		}
	}
	
	protected void stopPageWait() {
		if (pageWaitThread!=null){
			pageWaitThread.interrupt();
			try{pageWaitThread.join(999);}catch(Exception e){}
		}
	}
	
	/*
	 * Passes an event to the listener, unless the request is silent or hidden
	 */
	final protected void reportEvent(ActivationListener listener, Event evt, FilterContext options) {
		// Nothing is reported without options or for silent or hidden requests.
		if (options==null)
			return;
		if (options.silent||options.hidden) 
			return;
		if (listener!=null) {
			listener.onActivate(evt);
		}
	}

	/*
	 * Reports progress text; an empty text stops the progress thread
	 */
	final protected void reportProgress(ActivationListener listener, String text, int value, FilterContext options) {
		if (options==null)
			return;
		if (options.silent||options.hidden) 
			return;
			//Start progress thread if not running
			try {
				// The reporter is created before setStatusText runs, so it is not null there. An
				// empty text never starts one.
				if (((progressThread==null)||(!progressThread.isAlive())) && !AppUtil.isEmpty(text)) {
					progressReporter=new ProgressReporter(this,listener,true,sourceName);
					progressThread=new NamedThread(sourceName, progressReporter);
					progressThread.start();
				}
				//Set status text
				if (AppUtil.isEmpty(text)) {
					if (progressReporter!=null) {
						progressReporter.stop();
						progressReporter=null;
					}
					progressThread=null;
				} else
					progressReporter.setStatusText(text);
			} catch (Throwable t) {
				jiLogManager.handleException(sourceName,t);
			}
	}

	/**
	 * Opens the document if needed, waits for the page and sets up the page image.
	 * 
	 * @param options
	 * @param caching - the document type, selects the open method
	 * @param dpi
	 * @return
	 * @throws Exception
	 */
	public PageImage renderPage(FilterContext options, int caching, int dpi) throws Exception {
		jiLogManager.isTrace(jiLogManager.TRACE_FILTER);
		// Hidden requests, except type 6, render at AppUtil.hiddenPageDpi instead of the requested dpi.
		boolean small=options.hidden && (options.type!=6);
		if (small)
			dpi=AppUtil.hiddenPageDpi;
		PageImage pi=null;
		int reqPageNumber=-1;
		int pageNumber=-1;//The resolved page number (could be different to requested page number)
		try {
			pi=new PageImage();
			pi.setPageCount(0);
			pi.antialias=false;
			// Skipped while an open is in progress or after an abort.
			if (!documentOpening&&!isAborted()) {
				String openMethod=getOpenMethod(caching);
				if (openMethod==null)
					return null;
				if (renderer == null) {
					try {
						createRenderer(this,this);
					} catch (Exception e) {
						throw new ModuleException(e.getMessage());
					}
				}
				// When the document already knows its page count and this is a small render,
				// page-count events from docOpenEnd and paginationEnd are suppressed.
				// paginationError still fires them.
				if (document.getDocument().supportsPageCount()&&small)
					updatePageCount=false;
				else
					updatePageCount=true;
				
				log("Setting page count updates to "+updatePageCount);
				log("Opening Doc, "+options.fileName+" as "+options.formatName);
				startDocumentOpen(options.source,openMethod,options.listener,options);
			}
			//Now we wait for the required page to be loaded, or time out
			if (!isAborted()) {
				// Page numbers are 1-based, so anything below 1 becomes 1.
				options.pageNumber=(options.pageNumber<1?1:options.pageNumber);
				reqPageNumber=options.pageNumber;//Record page number requested
				pageNumber=resolvePageNumber(this,reqPageNumber,options,options.panel,pi);
				
				//pageNumber is the page number of the page to render
				if(pageNumber==-1) {
					logWithPrefix("Could not get a valid page number for page "+reqPageNumber);
					return null;
				}
				try {
					setPageStatus(-1);
					// The blocking wait runs on its own thread so this thread can poll for
					// time-outs and aborts.
					pageWaitThread=new NamedThread(sourceName, new PageWaiter(pageNumber));
					pageWaitThread.start();
				} catch (Exception e) {
					jiLogManager.handleException(sourceName, e);
				}
				int waitTime=0;//How long we have waited
				int timeout=DocumentFlags.getIntOption(sourceName,DocumentFlags.TIMEOUT_SECONDS);//How long we wait before considering it a time-out
				if (debugEnabled) {
					System.out.println("*** DEBUG IS ON ***");
					timeout=100000;//Prevents a time-out while debugging
				}
				int lastPageCount=0;
				// pageStatus stays -1 until the page waiter or a time-out sets it, and each pass
				// sleeps pollInterval ms.
				while (pageStatus==-1) {
					StartupUtil.pause(pollInterval,99999,sourceName);
					waitTime+=pollInterval;
					if ((pageCount>lastPageCount)||paginationRestart) {//At least one page has been loaded - reset the timer so we can wait for the next
						waitTime=0;					
					}
					lastPageCount=pageCount;
					// Only idle time counts. With a 30 second setting the loop gives up after 150
					// polls of 200 ms with no new page.
					if (waitTime>=(timeout*1000)) {
						logWithPrefix("******** Wait for page "+pageNumber+" timed out");
						setPageStatus(1);//Stop waiting and continue with what has been processed
						setTruncated(true);
						setErrorCode(1854);
						setLastPage(pageNumber);
						// Ends the open as if it were complete, so listeners get the pages counted
						// so far, and then stops both worker threads.
						docOpenEnd();
						stopPageWait();
						stopOpenThread();
					}
				}
				//Did something go wrong waiting for the page?
				if (pageStatus==3) {
					log("Got page "+pageNumber);
				} else if (pageStatus==4) {
					log("Got page but update needed "+pageNumber);
					this.addUpdatedPage(pageNumber);//Page layout has changed, so the page needs re-rendering
				} else {
					logWithPrefix("Unable to get page "+pageNumber+", result = "+pageStatus);
					if (getErrorCode()==0)//Don't overwrite errors, only add a default error
						setErrorCode(1855);
					// a document that could not be read has no page to show: the viewer reports it
					if (pageCount<1)
						return null;
				}
			}
			// Checked after the wait because the page waiter sets the abort flag when it is
			// interrupted.
			if (abortFlag.get()) {
				log("Document open aborted: "+options.fileName);
				return null;
			}
			int dpih=dpi;int dpiv=dpi;
			pi.setDpiHorizontal(dpih);pi.setDpiVertical(dpiv);
			pi.bitsPerPixel=24;
			
			double dpiScrn=96;
			if (!AppUtil.isTrace())
				dpiScrn=Toolkit.getDefaultToolkit().getScreenResolution();
			// The screen resolution cancels out, so the scale is dpi/getDefaultDpi(); e.g. 144 dpi
			// against 72 gives 2.0.
			double scl=((double)dpih)/(dpiScrn);
			scl*=(dpiScrn)/(double)getDefaultDpi();
			
			log("Scale factor: "+scl+", requested DPI: "+dpi+", filter DPI: "+getDefaultDpi()+", Screen resolution: "+dpiScrn);
			setPageSize(pi,pageNumber);
			pi.setWidth((int)(pi.width*scl));pi.setHeight((int)(pi.height*scl));//Set the page size
			
			pi.resourceId=DocumentSource.resolveId(options.source.getPath(),sourceName);
			// A page spec that names a page exposes only that page, so the count is 1.
			if (AppUtil.getPageNumber(options.pageSpec,-1,sourceName)!=-1)
				pi.setPageCount(1);
			else {
				synchronized(pi) {
					if (!isDocOpened())
						pi.antialias=false;
					pi.setPageCount(getPageCount());
				}
			}
			pi.resourceId=DocumentSource.resolveId(options.source.getPath(),sourceName);
			pi.formatName=options.formatName;
			pi.documentName=options.fileName;
			pi.requestedPage=reqPageNumber;
			pi.pageNumber=pageNumber;//The real page number from Office document
			pi.setFilterType(officeFilter.getOfficeType());
			return pi;
		} catch (ModuleException me) {
			throw me;
		} catch (Throwable t) {
			pi=null;
			jiLogManager.handleException(sourceName, t);
			Throwable cause=t;
			while ((cause = cause.getCause()) != null) {
				jiLogManager.handleException(sourceName, cause);
			}
		} finally {
			// Runs on every exit; the empty text stops the progress thread.
			reportProgress(options.listener,"",-1,options);
		}
		return pi;
	}

	protected void setPageSize(PageImage pi, int pageNumber) {
		try {
			pi.width=(int)renderer.getPageWidth(pageNumber);
			pi.height=(int)renderer.getPageHeight(pageNumber);
			// fillDib renders the page from its size in the renderer's units
			pi.unscaledWidth=pi.width;
			pi.unscaledHeight=pi.height;
		} catch (Exception e) {
			jiLogManager.handleException(sourceName, e);
		}
	}

	/**
	 * Works out the page number to render.
	 * @param renderer The document the page belongs to
	 * @param requestedPageNumber The page number requested
	 * @param options
	 * @param document
	 * @param pi Marked when the page number comes from the page spec
	 * @return The actual page number. This may be different to the requested page number.
	 */
	final private int resolvePageNumber(OfficeDocument renderer, int requestedPageNumber, FilterContext options, DocumentPanel document, PageImage pi) {
		// Precedence is a page number from the page spec, then page 1 when the panel's source is
		// writable, then the request. Once the document is opened the result is capped at the page
		// count.
		int pageNumber=requestedPageNumber;
		try {
			pi.pageFromSource=false;
			if (renderer!=null) {
				if (options!=null) {
					Object pageSpec=options.pageSpec;
					if (pageSpec!=null) {
						int pageNum=AppUtil.getPageNumber(pageSpec,-1,sourceName);
						if (pageNum!=-1) {
							pageNumber=pageNum;
							pi.pageFromSource=true;
						} else {
							try {
								if (document.isSourceWritable()) {
									pageNumber=1;
									pi.pageFromSource=true;
								}
							} catch (Exception e1) {
								//No need to do anything
							}
						}
					}
				}
				if (renderer.isDocOpened())//Once the document is opened, don't go past the last page
					pageNumber=Math.min(pageNumber,renderer.getPageCount());
			}
		} catch(Exception e) {
			jiLogManager.handleException(sourceName, e);
		}
		return pageNumber;
	}

	/**
	 * Creates an instance of the OfficeRenderer - this needs to be done by the child
	 * classes. This method is called by the renderPage method.
	 * @param logger
	 * @param listener
	 * @throws Exception
	 */
	protected abstract void createRenderer(jiLogger logger, StatusListener listener) throws Exception;
	
	
	/**
	 * Maps caching values 2 to 7 to the renderer's open methods, with 6 and 7 sharing one. Any
	 * other value gives null, which makes renderPage return null.
	 */
	private String getOpenMethod(int caching) {
		String m=null;
		if (caching==2) {
			log("Opening Word 2007 document");
			m="openDocx";
		} else if (caching==3) {
			log("Opening Word document");
			m="openDoc";
		} else if (caching==4) {
			log("Opening PowerPoint 2007 document");
			m="openPptx";
		} else if (caching==5) {
			log("Opening PowerPoint document");
			m="openPpt";
		} else if (caching==6||caching==7) {
			log("Opening Excel document");
			m="openExcelDoc";
		} else {
			log("*** Invalid document type: "+caching+" ***");
		}
		return m;		
	}
	
	protected void startDocumentOpen(DocumentSource source, String method, ActivationListener listener, FilterContext ctx) throws Exception {
		try {
			openThread=new NamedThread(sourceName, new DocumentOpener(source,method,listener,this,ctx));
			openThread.start();
			addDocumentListener(document);
		} catch (Exception e) {
			jiLogManager.handleException(sourceName, e);
		}
	}

	/**
	 * Renders the page band by band into the image source of the page.
	 */
	public void fillDib(FilterContext fc) throws Exception {
		try {
			String name=fc.page.formatName;
			Event evt=new Event(this,23,"0");
			ActivationListener progressListener=fc.listener;
			if (progressListener!=null) {
				evt.setValue("");
				reportEvent(progressListener,evt,fc);
			}
			try {
			if (name!=null)
				documentHash=name.hashCode();
			PageImage pi=fc.page;
			int pageNumber=pi.pageNumber;
			DocumentPanel document=fc.panel;
			ImageSource src= fc.imageSource;
            // Ratio of rendered width to page width; the same factor is applied to heights.
            double scl=((double)pi.getRenderedWidth())/pi.unscaledWidth;
            log("Scale Factor = "+scl);
            // Example: a page 600 wide at scale 1.5 gives a row of (int)(600*4*1.5)=3600, and
            // 4194304/1.5/3600 = 776.7, so each band covers 776 unscaled lines.
            int bandHeight=(int)(4.194304E06/scl/(int)(pi.unscaledWidth*4*scl));//total buffer size divided by the scaled row size
			double heightAdjFactor=0,totalAdj=0;
			int adjustments=0;
			if (bandHeight<1) 
				bandHeight=1;
			else if (bandHeight>pi.unscaledHeight)
				bandHeight=pi.unscaledHeight;
			int bandSize=(int)(bandHeight*scl);
            int bands=pi.unscaledHeight/bandHeight;
            // Calculate the proportion of the progress bar that each band represents
            double bandHeightProportion=(100/(double)bands);
            log("Band count: "+bands+", band size: "+bandSize);
			boolean tooSmall;
			reportEvent(progressListener,new Event(this,9,MessageResources.getMessage(1727,sourceName,new Object[]{document.getPageLabel(pageNumber,null)}),0,fc.hidden),fc);
            // The rendered height of all bands
            int bandCalcSize=bands*bandSize;
            // Example: height 1000 with band height 776 gives one full band and 224 lines left
            // over, so a shorter band is added and its scaled height, (int)(224*1.5)=336, is
            // counted.
            tooSmall=(pi.unscaledHeight%bandHeight!=0);
            if (tooSmall) {
            	bandCalcSize+=(int)((pi.unscaledHeight-(bands*bandHeight))*scl);
            	bands++;
            }
            if (bandCalcSize<pi.getRenderedHeight()) {//Rounding left the bands short of the page, so make them one line higher and drop the surplus lines
            	bandSize++;
            	// This spreads the surplus over all bands; e.g. bandCalcSize 2599, rendered height
            	// 2600 and 2 bands give (2599+2-2600)/2 = 0.5 line per band.
            	heightAdjFactor=(bandCalcSize+bands-pi.getRenderedHeight())/(double)bands;
            }

			BufferedImage image2 = new BufferedImage(pi.getRenderedWidth(), bandSize, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2=null;
			
			try {
	            g2 = image2.createGraphics();
	            
	            // Set page dimensions	
			    src.setSize(pi.getRenderedWidth(),pi.getRenderedHeight());
			    src.configure(4,false);
			    ImageHelper helper=new ImageHelper(sourceName,document,pi,null,image2.getSource(),0,0,image2.getWidth(),image2.getHeight(),0,src,1);
			    try {
	                boolean finished=false;
	                // The rectangle is in unscaled page units and moves down by bandHeight after
	                // each band. It reaches one unit further, so the band's last row, which the
	                // scaled band height cuts through, is drawn rather than left white.
	                Rectangle r=new Rectangle(0,0,pi.unscaledWidth,bandHeight+1);
	                for (int band = 0; band < bands && !abortFlag.get(); band++) {
	                	// Clear
	                	g2.setColor(Color.white);
	                	g2.fillRect(0, 0, pi.getRenderedWidth(),bandSize+1);
                		helper.reset();
	                	// Rendering is serialized on the renderer, so other threads using it can't
	                	// render at the same time.
	                	synchronized(renderer) {
	                		renderer.render(g2,pageNumber,(float)scl,r);
	                	}
	                	boolean finishedPage=helper.advance(0,true);
	                	evt.setValue(String.valueOf(band*bandHeightProportion));
                		reportEvent(progressListener,evt,fc);
                    	if (finishedPage) {
                    		// This test holds only when the status has no bit other than 0x40 set,
                    		// so a status of 0 also passes. The same applies to the 0x80 test
                    		// below.
                    		if ((helper.getStatus()|0x40)==0x40) {
                    			finished=true;
                    		} else if ((helper.getStatus()|0x80)==0x80) {
                    			finished=true;
                    		}
                    	}
	                	r.translate(0,bandHeight);
	                	// A line is dropped only when the running total, including this band,
	                	// crosses a whole number. With a factor of 0.5, bands 1, 3, 5 (counting
	                	// from zero) lose a line, and the first band never does.
	                	if (heightAdjFactor>0&&(int)(totalAdj+heightAdjFactor)>(int)totalAdj) {
	                		helper.setWindow(0,bandSize-1);//Drop one line from this band
	                		adjustments++;
	                	} else {
	                		helper.setWindow(0,bandSize);
	                	}
	                    totalAdj+=heightAdjFactor;
	                }
		            if (helper.isFinished()) {
		            	pi.bitsPerPixel=24;
		            }
	            } catch(Exception e) {
	            	jiLogManager.logTraceStackTrace(sourceName,e);
	            } finally {
	                if (image2!=null) {
	                	image2.flush();
	                	image2=null;
	                }
	                if (helper!=null){
	                	helper.release();
	                }
		            if (pi.bitsPerPixel > 1) {
		                src.finish();
		            }
		            if (progressListener!=null) {
		            	evt.setValue("100");
		            	reportEvent(progressListener,evt,fc);
		            }
            	}
			} finally {
				if (g2!=null)
					g2.dispose();
			}
			} finally {log("Finished Filling Dib");reportEvent(progressListener,new Event(this,10),fc);}
		} catch (Exception e) {
			jiLogManager.handleException(sourceName, e);
		}
	}


	/*
	 * Log methods, which prefix log lines with the log prefix of the filter.
	 */
	public void log(String s) {
		// Written only at trace level 30, while logWithPrefix always writes.
		if (jiLogManager.isTrace(jiLogManager.TRACE_FILTER)) {
			jiLogManager.logText(sourceName, logPrefix()+s);
		}
	}
	
	private void logWithPrefix(String s) {
		jiLogManager.logText(sourceName, logPrefix()+s);
	}

	public void log(String s, Throwable t) {
		if (s!=null)
			log(s);
		jiLogManager.handleException(sourceName, t);
	}
	
	public void setAbortState(boolean state) {
		// Replaces the flag object instead of setting its value.
		abortFlag = new ArrayUtil(state);
	}
	
	public final void abort() throws Exception {
		abortFlag.set(true);
	}
	
	public boolean isAborted() {
		if (abortFlag.get())
			log("aborted set to true");
		return abortFlag.get();
	}

	public int getPageCount() {
		// pageCount is -1 until pagination reports, so callers always get at least 1.
		if (pageCount<1)
			return 1;
		return pageCount;
	}

	public boolean isDocOpened() {
		return docOpened;
	}

	public void docOpenStart() {
		log("Doc open start");
	}

	public void docOpenEnd() {
		docOpened=true;
		if (updatePageCount)
			fireDocumentLoaded(getPageCount());
		log("Doc open end - pagecount "+getPageCount()+", document truncated: "+isTruncated());
	}

	public void paginationStart(int pageNumber) {
		if (jiLogManager.isTrace(jiLogManager.TRACE))
			log("Pagination start - page "+pageNumber);
	}

	public void paginationEnd(int pageNumber) {
		// The reported page number becomes the new page count.
		pageCount=pageNumber;
		if (updatePageCount)
			firePageCountChanged(pageNumber);
	}

	/**
	 * This method is called when an error occurs during pagination.
	 * @param pageNumber
	 * @param errorCode
	 */
	public void paginationError(int pageNumber, int errorCode) {
		pageCount=pageNumber;
		log("Pagination error - page "+pageNumber+", error "+errorCode);
		// Fires even when updatePageCount is off.
		firePageCountChanged(pageNumber);
	}

	public void renderingStart(int pageNumber) {
	}

	public void renderingEnd(int pageNumber) {
	}

	/**
	 * This method is called when an error occurs during rendering.
	 * @param pageNumber
	 * @param errorCode
	 */
	public void renderingError(int pageNumber, int errorCode) {
		log("Rendering error: "+errorCode+" on page "+pageNumber);
	}
	
	public void pageUpdate(int pageNumber) {
		log("Page update - page "+pageNumber);
		firePageUpdated(pageNumber);
	}

	/**
	 * The current page count of the document has changed.
	 */
	public void firePageCountChanged(int pageCount) {
		synchronized(documentListeners) {
			for (int index=0;index<documentListeners.size();index++) {
				jiDocumentListener listener=((jiDocumentListener)documentListeners.elementAt(index));
				if (listener!=null) {
					listener.onDocumentChange(new DocumentEvent2(this,10,pageCount,-1));
				}
			}
		}
	}

	/**
	 * The document has been opened, and the page count is provided.
	 */
	public void fireDocumentLoaded(int pageCount) {
		synchronized(documentListeners) {
			for (int index=0;index<documentListeners.size();index++) {
				DocumentEvent2 de=new DocumentEvent2(this,11,pageCount,-1);
				((jiDocumentListener)documentListeners.elementAt(index)).onDocumentChange(de);
			}
		}
	}

	/**
	 * One of the previously generated pages has been updated.
	 */
	public void firePageUpdated(int pageNumber) {
		synchronized(documentListeners) {
			for (int index=0;index<documentListeners.size();index++) 
				((jiDocumentListener)documentListeners.elementAt(index)).onDocumentChange(new DocumentEvent2(this,12,pageCount,pageNumber));
		}
	}

	public void addDocumentListener(jiDocumentListener listener) {
		synchronized(documentListeners) {
			// A listener is added only once, however often documents open.
			if (!documentListeners.contains(listener))
				documentListeners.addElement(listener);
		}
	}

	public OfficeRenderer getRenderer() {
		return renderer;
	}
	
	/**
	 * Throwing is how the renderer is told to stop. Once the document is truncated, every further
	 * call throws with error 1851.
	 */
	public void onFontSubstitution(String fontName, String substituteName, String fontStatus, int substitutionType) throws Exception {
		log("Font "+fontName+" requested");
		if (isTruncated()) {//Document was truncated, no need checking for fonts or showing further messages
			setErrorCode(1851);
			log("Last page error already set");
			throw new Exception("Last page error already set");
		}
			
		//Show the missing fonts message once
		if (DocumentSettings.getBooleanSetting(DocumentFlags.SHOW_FONT_WARNING,sourceName)&&!fontWarningShown) {
			String msg=null;
			fontWarningShown=true;
			if (DocumentSettings.getBooleanSetting(DocumentFlags.ALLOW_FONT_SUBSTITUTION,sourceName))
				msg=MessageResources.getString(new int[]{1787,246},sourceName);
			else
				msg=MessageResources.getMessage(1852,sourceName);
			String format=AppUtil.wrapText(msg,80);
			DialogUtil.showMessage(format,document,sourceName);
		}
			
		if (DocumentSettings.getBooleanSetting(DocumentFlags.ALLOW_FONT_SUBSTITUTION,sourceName)) {
			logWithPrefix("Font "+fontName+" "+fontStatus+" - substituting "+substituteName);
			//Record each font only once, keeping the first substitute
			if (substitutionType==0) {
				if (!substitutedFonts.containsKey(fontName)) {
					substitutedFonts.put(fontName,substituteName);
				}
			} else {
				if (!fontSubstitutions.containsKey(fontName)) {
					fontSubstitutions.put(fontName,substituteName);
				}
			}
			return;
		}
		logWithPrefix("Font "+fontName+" "+fontStatus);
		log("Throwing exception: Document contains font substitutions and will be truncated");
		// Without substitution allowed, the document is cut at the current page count. Type 0 sets
		// error 1852 and other types set 1851.
		setTruncated(true);
		setLastPage(pageCount);
		if (substitutionType==0) {
			setErrorCode(1852);
		} else {
			setErrorCode(1851);
		}
		throw new Exception("Document contains font substitutions and will be truncated");
	}
	
	/**
	 * Records the file name of a requested font, once per font name.
	 */
	public void recordRequestedFont(String fontName, String fileName) {
		if (!requestedFonts.containsKey(fontName)) {
			log("Requested font: "+fontName+"- filename: "+fileName);
			requestedFonts.put(fontName,fileName);
		}
	}
	
	public Hashtable getSubstitutedFonts() {
		return substitutedFonts;
	}
	
	public Hashtable getRequestedFonts() {
		return requestedFonts;
	}

	
	public Hashtable getFontSubstitutions() {
		return fontSubstitutions;
	}

	
	/**
	 * Sets the pageStatus member, although any thread may do this, it is intended to be used by
	 * the PageWaiter thread.
	 * @param status
	 */
	synchronized private void setPageStatus(int status) {
		pageStatus=status;
	}

	public void addUpdatedPage(int n) {
		updatedPages.add(new Integer(n));
		log("Added page "+n+" to update list");
	}

	/**
	 * Returns false once the list has been released.
	 */
	public boolean isPageUpdated(int n) {
		boolean found=false;
		if (updatedPages!=null&&updatedPages.size()>0) {
			for (int i=0;i<updatedPages.size();i++) {
				if (n==((Integer)updatedPages.get(i)).intValue()) {
					found=true;
					break;
				}
			}
		}
		return found;
	}

	public void removeUpdatedPage(int n) {
		if (updatedPages!=null) {
			for (int i=0;i<updatedPages.size();i++) {
				if (n==((Integer)updatedPages.get(i)).intValue()) {
					updatedPages.remove(i);
					log("Removed page "+n+" from update list");
					return;
				}
			}
		}
	}
	
	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public boolean isTruncated() {
		return truncated;
	}

	public void setTruncated(boolean truncated) {
		this.truncated = truncated;
	}

	public int getLastPage() {
		return lastPage;
	}

	public void setLastPage(int lastPage) {
		this.lastPage = lastPage;
	}
	
	static int peekPageCount(OfficeDocument cdj) {
		return cdj.pageCount;
	}

	static void setPageStatusOf(OfficeDocument cdj, int n) {
		cdj.setPageStatus(n);
	}

	
	/**
	 * Waits for the renderer to process a page and records the resulting page status.
	 */
	private class PageWaiter extends Thread {
		private int pageNumber=-1;
		
		public PageWaiter(int pageNumber) {
			this.pageNumber=pageNumber;
		}
		
		/**
		 * Any exception ends the main wait loop with status 1. An interrupt while the page status
		 * is still unset also sets the abort flag, so renderPage returns null.
		 */
		public void run() {
			try {
				log("Waiting for page "+pageNumber);
				setPageStatus(renderer.blockForPage(pageNumber));
			} catch (Exception e) {
				boolean stillWaiting=(pageStatus==-1);
				setPageStatus(1);
				if (e instanceof InterruptedException) {
					if (stillWaiting) {
						try {
							abort();
						} catch (Exception e1) {
							jiLogManager.handleException(sourceName, e1);
						}
					}
	        	} else
	        		jiLogManager.handleException(sourceName,e);
			}
		}
	}
	
	private class DocumentOpener extends Thread {

		private String fileName=null;
		private DocumentSource source=null;
		private ActivationListener listener=null;
		private boolean pending=false;
		private jiLogger logger=null;
		private FilterContext options=null;
		public DocumentOpener(DocumentSource source, String fileName, ActivationListener listener, jiLogger logger, FilterContext options) {
			this.source=source;
			this.fileName=fileName;
			this.listener=listener;
			this.logger=logger;
			this.options=options;
		}

		/**
		 * Status convention: 0 is clean, below 32 is non-fatal, 32 and above is fatal. An
		 * exception from the renderer is mapped to 32, so it counts as fatal.
		 */
		public void run() {
			int errorCode=-1;
			// Stays true until releaseResources, so renderPage won't start another open while it
			// is set.
			documentOpening=true;
			reportProgress(listener,MessageResources.getMessage(1504,sourceName),-1,options);
			try {
				errorCode = renderer.callWithStream(new FileStreamAdapter(source),fileName);
			} catch (Exception e) {
				jiLogManager.handleException(sourceName,e);
				errorCode=32;
			}
			reportProgress(listener,"",-1,options);
			if (errorCode==0) {
				logger.log("Document opened without errors");
			} else if (errorCode<32)
				logger.log("******** Document contained non-fatal errors, status: "+errorCode);
			else {
				if (errorCode==1024)
					logger.log("******** Document open aborted, last page processed: "+peekPageCount(OfficeDocument.this));
				else if (errorCode==2048)
					logger.log("******** Document contains invalid fonts, last page processed: "+peekPageCount(OfficeDocument.this));
				else if (officeFilter instanceof AsposeFilter) {
					logger.log("******** Could not open doc, status: "+errorCode+", last page processed: "+peekPageCount(OfficeDocument.this));
					setErrorCode(1853);
				} else
					logger.log("******** Status: "+errorCode+", last page processed: "+peekPageCount(OfficeDocument.this));
			}
			// For the Aspose filter every fatal status truncates the document, 1024 and 2048
			// included, but only the other statuses set error 1853.
			if (errorCode>=32&&(officeFilter instanceof AsposeFilter)) {
				setTruncated(true);
				setLastPage(peekPageCount(OfficeDocument.this));
				try {
					stopPageWait();//Stop waiting for more pages since we will never get any
				} catch (Exception e) {
					jiLogManager.handleException(sourceName,e);
				}
			}
		}
	}
	
	class ProgressReporter implements Runnable {
		private Object source;
		private String logSource;
		private String statusText;
		private boolean initial;
		private ActivationListener listener;
		private boolean stopped=false;
		private int increment=10;
		private int sleepMillis=300;
		public ProgressReporter(Object source, ActivationListener listener, boolean initial, String logSource) {
			this.source=source;
			this.logSource=logSource;
			this.initial=initial;
			this.listener=listener;
		}
		
		synchronized void setStatusText(String text) {
			statusText=text;
		}
		
		synchronized String getStatusText() {
			return statusText;
		}
		
		synchronized void stop() {
			stopped=true;
		}
		
		synchronized boolean isStopped() {
			return stopped;
		}
		
		/**
		 * Cycles the value 0, 10 ... 100 and back to 0 every 300 ms, resending one reused event
		 * with the latest status text until stop() is called.
		 */
		public void run() {
			int value=0;
			Event evt=new Event(source,17,getStatusText(),value);
			while(!isStopped()) {
				if (listener!=null)
					listener.onActivate(evt);
				StartupUtil.pause(sleepMillis,99999,logSource);
				value+=increment;
				if (value>100) {
					value=0;
				}
				evt.setValue(value);
				evt.setValue(getStatusText());
			}
		}
	}

}
