package viewer.applet;
import java.awt.Point;
import java.net.URL;
import app.document.DocumentPanel;
import app.document.DocumentFlags;
import app.util.AppUtil;
import app.util.DocumentSettings;
import ji.v1base.jiAppletContainer;
import ji.v1event.SelectionListener;

import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ScriptStateListener;

/**
 * jiApplet is an applet which displays documents and exposes its viewer
 * functions to JavaScript.
 *
 */
public class jiApplet extends jiAppletContainer
	implements SelectionListener, ScriptStateListener, jiTraceParameterProvider
{
	/**
	 * Most entry points use this only after isReady7() passes.
	 */
	private DocumentPanel document = null;

	private String baseName = null;
	private String fileName = null;
	private String[] optionNames = null;
	private String[] argList = null;

	private SecurityChecker permissions;

	/**
	 * Filled by script calls. When both are set, pages and itemCache are paired by index when
	 * opened.
	 */
	Object[] pages = null;
	/**
	 * Must be allocated before setSeparatorArray can store anything; the index is the page the
	 * separator is shown before.
	 */
	URL[] separatorUrls = null;
	Object[] itemCache = null;
	int[] rotations = null;

	/**
	 * Printed at the start of every trace line and also required before getPageObjects returns
	 * anything.
	 */
	private boolean instanceId=false;

	private String [] listTitles;
	private String [] listUrls;

	String logName=null;

	/**
	 * called from javascript to attach an image file as a separator which will
	 * be displayed before this page
	 * @param file filename on the server to display
	 * @param page index of the page to display it before
	 */
	public void setSeparatorArray(String file, int page){
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setSeparatorArray("+file+", "+page+")");
		if (!isReady7()) return;

		if (separatorUrls==null) {
			jiLogManager.logText(logName,"Could not set separator "+page+" as the separator array has not been initialized.");
			return;
		} else if (page<0 || page>=separatorUrls.length) {
			jiLogManager.logText(logName,"Could not set separator "+page+" as the separator index is outside the size of the initialized array.");
			return;
		}

		try {
			Object rsFile=AppUtil.openResource(getCodeBase(),file,logName);
			// Only URL results are stored; any other resource type is dropped without a log entry.
			if (rsFile!=null && rsFile instanceof URL) {
				(separatorUrls)[page] = (URL)rsFile;
			}
		} catch(Exception e) {
			jiLogManager.logText(logName,"Could not set separator "+page+" because "+e.toString());
		}
	}

	/**
	 * called from javascript to attach an small image file to associate
	 * with the page being loaded
	 * @param file filename on the server to attach to this page
	 * @param page index of the page to associate with the image
	 */
	public void setThumbsArray(String file, int page){
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setThumbsArray("+file+", "+page+")");
		// Thumbs need security level 2 as well as readiness.
		if (!isReady7() || !permissions.checkSecurity("setThumbsArray",2))return;

		if (itemCache==null) {
			jiLogManager.logText(logName,"Could not set thumb "+page+" as the thumbs array has not been initialized.");
			return;
		} else if (page<0 || page>=itemCache.length) {
			jiLogManager.logText(logName,"Could not set thumb "+page+" as the thumb index is outside the size of the initialized array.");
			return;
		}

		try {
			Object rsFile=AppUtil.openResource(getCodeBase(),file,logName);
			// Unlike separators, any non-null resource is accepted as a thumb.
			if (rsFile!=null) {
				(itemCache)[page] = rsFile;
			}
		} catch(Exception e) {
			jiLogManager.logText(logName,"Could not set thumb "+page+" because "+e.toString());
		}
	}

	/**
	 * opens the pages set up in the page array.
	 * @param pageToLoad the page which should be opened initially
	 */
	public void openPageArray(int pageToLoad) {
		try {
			if(jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: openPageArray("+pageToLoad+")");
			// Opening needs security level 2. Any exception is printed rather than passed back to
			// the script.
			if (!isReady7() || !permissions.checkSecurity("openPageArray",2))return;

			// Dual-page display is switched off before opening whenever navigation is enabled.
			if (document.isNavigationEnabled()) document.setDualPage(false);
			// With no thumbs, only the pages are opened; with no pages, nothing is opened; with
			// both, pages and thumbs are paired by index.
			if (pages==null || itemCache==null) {
				if (pages != null)
					document.openObjects(pages,pageToLoad);
			} else
				document.openObjectPairs(pages,itemCache,pageToLoad);
			// The bulk queue runs only after the open calls, and only when the flag is set.
			if (document.getBooleanOption(DocumentFlags.BULK_QUEUE_ON_OPEN))
				document.executeBulkQueue(false);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/** <JScript>
	 *  Advanced function used to open a document which has more than one
	 *  separator image to be displayed on the initial load of the document.
	 *  This function will only work if the separator array has been
	 *  initialized and filled using the setSeparatorArray function.
	 </JScript> */
	public void openSeparatorArray() {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: openSeparatorArray()");
		if (isReady7() && separatorUrls!=null)
			document.openSeparators(separatorUrls);
	}

	public final void makeThumbnailVisible(int thisPage) {
		if(jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: makeThumbnailVisible("+thisPage+")");
		// Failures are swallowed so a script call never sees an exception.
		if (isReady7())
			try {document.showThumbnail(thisPage);} catch(Exception e){}
	}
	public void selectPage(int thisPage) {
		if(jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: selectPage("+thisPage+")");
		if (isReady7())
			try {document.selectPage(thisPage);} catch(Exception e){}
	}
	public final int getPrefetchPages() {
		if(jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: getPrefetchPages()");
		if (isReady7())
			try {return document.getIntOption(DocumentFlags.PREFETCH_PAGES);} catch(Exception e){}
		return 0;
	}
	public void setPrefetchPages(int pages) {
		if(jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setPrefetchPages("+pages+")");
		if (isReady7())
			try {document.setIntOption(DocumentFlags.PREFETCH_PAGES,pages);}catch(Exception e){}
	}
	public final int getPrefetchThumbs() {
		if(jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: getPrefetchThumbs()");
		if (isReady7())
			try { return document.getIntOption(DocumentFlags.PREFETCH_THUMBS); } catch(Exception e){}
		return 0;
	}
	public void setPrefetchThumbs(int thumbs) {
		if(jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setPrefetchThumbs("+thumbs+")");
		if (isReady7())
			try {document.setIntOption(DocumentFlags.PREFETCH_THUMBS,thumbs);}catch(Exception e){}
	}

	/** <JScript>
	 * Loads the page #page in the current document.
	 <Input>
	 <Para value="page"><Number/></Para><Para>the page number to load</Para>
	 </Input>
	 </JScript> */
	public void setPage(int page) {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setPage("+page+")");
		if (isReady7()) {
			try {
				// Marks a new request and display start and zeroes both end times before the page
				// change, so the timings measure this request. nextPage and previousPage do the
				// same.
				AppUtil.stats.requestStart=System.currentTimeMillis();
				AppUtil.stats.requestEnd=0L;
				AppUtil.stats.displayStart=System.currentTimeMillis();
				AppUtil.stats.displayEnd=0L;
				document.setPageNumber(page);
			}
			catch(Exception e){}}
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setPage("+page+") finished");
	}
	/** <JScript>
	 * Loads the next page in the current document.
	 <Input>
	 NONE<Br/>
	 </Input>
	 </JScript> */
	public void nextPage() {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: nextPage()");
		if (isReady7()) {
			try {
				AppUtil.stats.requestStart=System.currentTimeMillis();
				AppUtil.stats.requestEnd=0L;
				AppUtil.stats.displayStart=System.currentTimeMillis();
				AppUtil.stats.displayEnd=0L;
				// No bounds check on the next index here; a range outside the document is left to
				// setPageNumber.
				document.setPageNumber(document.getPageIndex2()+1);
			}
			catch(Exception e){}}
	}
	/** <JScript>
	 * Loads the previous page in the current document.
	 <Input>
	 NONE<Br/>
	 </Input>
	 </JScript> */
	public void previousPage() {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: previousPage()");
		if (isReady7()) {
			try {
				AppUtil.stats.requestStart=System.currentTimeMillis();
				AppUtil.stats.requestEnd=0L;
				AppUtil.stats.displayStart=System.currentTimeMillis();
				AppUtil.stats.displayEnd=0L;
				document.setPageNumber(document.getPageIndex2()-1);
			}
			catch(Exception e){}}
	}
	/** <JScript>
	 * Gets the current page which is loaded.
	 <Input>
	 NONE<Br/>
	 </Input>
	 <Output>
	 page:<Number/><Br/>
	 <Para>The current page in the document loaded by the viewer, at least 1 while a document is ready. Will return 0 if there is no document.</Para>
	 </Output>
	 </JScript> */
	public int getPage() {
		if(jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: getPage()");
		int a=0;
		if (isReady7()) {
			int p = document.getMaxPages();
			a = document.getPageIndex2();
			if(jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: p="+p+", a="+a);
			// While ready the result is at least 1, even if the page index is 0.
			a = Math.max(a,1);
		} else if (document.getSavedValue() != null) {
			a=1;
		}
		if(jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: getPage() result "+a);
		return a;
	}

	public final String getPageObject() {
		if(jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: getPageObject()");
		// "unknown" means the viewer is not ready, while null means it is ready but has no page
		// state, so callers can tell the two apart.
		if (!isReady7()) return "unknown";

		Object pg = document.getPageState();
		if (pg==null) return null;

		return pg.toString();
	}

	public final String[] getPageObjects() {
		if(jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: getPageObjects()");

		// Gated on instanceId and AppUtil.isSecondFlag, then on security level 9, but not on
		// isReady7().
		if (!instanceId || AppUtil.isSecondFlag(logName)) return null;
		if (!permissions.checkSecurity("getPageObjects",9)) return null;

		return document.getPageStates();
	}

	public void setHyperlink(String link, boolean newWindow) {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setHyperlink("+link+", "+newWindow+")");
		if (!isReady7()) return;

		Object rsFile=AppUtil.openResource(getCodeBase(),link,logName);
		if (rsFile!=null)
			document.setHyperlink((URL)rsFile,getAppletContext(),newWindow);
		return;
	}

	/**
	 * returns a comma seperated list of the selected/highlighted pages or ""
	 * if there are none. First page has number 1.
	 * @return a comma seperated list of the selected pages
	 */
	public String getSelection(){
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: getSelection()");
		String out="";
		try{if (isReady7()){
			boolean [] pps=document.getHighlights();
			if (pps!=null)
				for (int i=0;i<pps.length; ++i){
					if (pps[i]){
						if (out.length()>0)out+=",";
						// Indexes are 0-based and the output is 1-based: highlights
						// {false,true,true} give "2,3". An exception drops the rest of the list
						// but still returns what was built.
						out+=""+(i+1);
					}
				}
		}
		}catch(Exception e){}
		return out;
	}

	public void clearHyperlink() {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: clearHyperlink()");
		if (!isReady7()) return;
		// A null URL removes the current hyperlink.
		document.setHyperlink((URL)null,getAppletContext(),false);
		return;
	}

	public void invert() {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: invert()");
		if (!isReady7()) return;
		// Toggles using isViewChanged(), the same value isInverted() reports.
		document.setInverted(!document.isViewChanged());
	}

	public void setInverted(boolean isInverted) {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setInverted()");
		if (!isReady7()) return;
		document.setInverted(isInverted);
	}

	public boolean isInverted() {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: isInverted()");
		if (!isReady7()) return false;
		return document.isViewChanged();
	}

	public void toggleAdjustTool() {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: toggleAdjustTool()");
		if (!isReady7()) return;
		document.toggleAdjustTool(new Point(0,0));
	}



	public boolean isAdjustToolVisible() {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: isAdjustTool()");
		if (!isReady7()) return false;
		return document.isPointMode();
	}

	public void setAdjustToolVisible(boolean show) {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setAdjustToolVisible("+show+")");
		if (!isReady7()) return;
		document.handlePoint(show, new Point(0,0));
	}

	public void setEnhance(boolean enhance) {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setEnhance("+enhance+")");
		if (!isReady7()) return;
		document.setEnhance(enhance);
	}

	public boolean isEnhance() {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: isEnhance()");
		if (!isReady7()) return false;
		return document.isEnhance();
	}

	public void setEnhanceMode(int mode) {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setEnhance("+mode+")");
		// Clamps mode to 0..3, so 7 becomes 3 and -5 becomes 0. With the extended-modes setting,
		// -1 turns enhancement on with mode 0; otherwise any value that ends up 0 turns
		// enhancement off.
		if (isReady7()) {
			// with the extended modes, -1 selects enhancement with mode 0
			boolean allowUnenhanced = DocumentSettings.getBooleanSetting(DocumentFlags.EXTENDED_ENHANCE_MODES,logName) &&
				(mode == -1);
			if (mode < 0 ) mode = 0;
			if (mode > 3 ) mode = 3;
			if (allowUnenhanced || mode != 0)
				document.setEnhanceMode(true,mode);
			else
				document.setEnhanceMode(false,0);
		}

		// The view is refreshed only while the extended-modes setting is on, and this check sits
		// outside the isReady7() block.
		if (DocumentSettings.getBooleanSetting(DocumentFlags.EXTENDED_ENHANCE_MODES, logName)) {
			document.refreshView();
			if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setEnhance("+mode+") finished");
		}
	}

	public int getEnhanceMode() {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: getEnhanceMode()");
		int ret;
		// Reports 1 when not ready but 0 when ready and enhancement is off, so callers cannot read
		// 1 as "enhanced".
		if (!isReady7()) ret = 1; else {
			ret = 0;
			if (document.isEnhance()) {
				ret = document.getEnhanceMode();
				// With extended modes, an enhanced mode 0 is reported as -1, matching the -1 that
				// setEnhanceMode accepts.
				if (DocumentSettings.getBooleanSetting(DocumentFlags.EXTENDED_ENHANCE_MODES, logName) && ret == 0)
					ret = -1;
			}
		}
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: getEnhanceMode() returning "+ret);
		return ret;
	}

	public void setFlip(int flip) {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setFlip("+flip+")");
		if (!isReady7())return;
		document.setOrientation(flip);
	}

	public int getFlip() {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: getFlip()");
		if (!isReady7())return 0;
		return document.getOrientation();
	}

	public void setDocumentId(String documentId) {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setDocumentId("+documentId+")");
		if (!isReady7()) return;
		document.setDefaultPath(documentId);
	}

	public String getDocumentId() {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: getDocumentId()");
		if (!isReady7()) return "";
		return document.getDefaultPath();
	}

	public void setAllowTextRubberband(boolean b) {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setAllowTextRubberband("+b+")");
		if (!isReady7()) return;
		document.getAnnotation(DocumentFlags.ALLOW_TEXT_RUBBERBAND,b);
	}

	public void setShowExternalEmailImages(boolean b) {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setShowExternalEmailImages("+b+")");
		if (!isReady7()) return;
		document.setShowExternalEmailImages(b);
	}

	public void setRotationAll(int rotation) {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setRotationAll("+rotation+")");
		if (!isReady7()) return;
		document.setRotationAll(rotation);
	}

	public void setRotation(int rotation) {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setRotation("+rotation+")");
		if (!isReady7()) return;
		document.setRotation(rotation);
	}

	public final void setShowAnnotations(boolean showAnno) {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setShowAnnotations("+showAnno+")");
		if (!isReady7()) return;
		document.setShowAnnotations(showAnno);
	}

	public final boolean isShowAnnotations() {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: isShowAnnotations()");
		// Defaults to true when not ready, unlike the other boolean getters, which return false.
		if (!isReady7()) return true;
		return document.isShowAnnotations();
	}

	public void initializeRotationArray(int maxPages) {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: initializeRotationArray("+maxPages+")");
		if (!isReady7()) return;
		// A new array replaces any earlier one and starts with every rotation at 0. A negative
		// size throws, the exception is swallowed, and the previous array stays.
		try {rotations=new int [maxPages];}catch(Exception e){}
	}

	public boolean setRotationArray(int rotation,int index) {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setRotation("+rotation+","+index+")");
		if (!isReady7()) return false;

		boolean success=false;
		try {
			// An index at or past the length returns false without logging. A negative index
			// throws, is logged below, and also returns false.
			if (rotations!=null && rotations.length>index) {
				(rotations)[index]=rotation;
				success=true;
			}
		} catch(Exception e) {
			jiLogManager.logText(logName,"Could not set rotation for "+index+" because "+e.toString());
		}

		return success;
	}

	public void applyRotationArray() {
		try {
			// An empty or missing array is skipped. This method has no trace line and no
			// isReady7() check.
			if (rotations!=null && rotations.length>0 && document!=null)
				document.applyRotations(rotations);
		}  catch(Exception e) {}
	}

	public int getRotation() {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: getRotation()");
		if(isReady7()) return document.getRotation();
		return 0;
	}

	public final int getRotationTransformation(int theRotation) {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: getRotationTransformation()");
		if(isReady7()) return document.getRotationTransformation(theRotation);
		return 0;
	}

	public final void rotateClockwise() {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: rotateClockwise()");
		if (!isReady7()) return;

		// "+ +90" is a unary plus, so this adds 90. The sum is not wrapped here, so keeping it in
		// range is left to setRotation.
		document.setRotation(document.getRotation() + +90);
		return;
	}

	public final void rotateAnticlockwise() {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: rotateAnticlockwise()");
		if (!isReady7()) return;

		document.setRotation(document.getRotation() - 90);
		return;
	}

	public final void rotateCounterclockwise() {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: rotateCounterclockwise()");
		// Alias kept for scripts; the ready check happens in rotateAnticlockwise.
		rotateAnticlockwise();
		return;
	}

	public final void rotate180() {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: rotate180()");
		if (!isReady7()) return;
		document.rotate180();
		return;
	}

	public void setScale(int scale) {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setScale("+scale+")");
		if (!isReady7()) return;
		// The script scale values do not match the internal modes: 1 stays 1, 2 becomes 0, and any
		// other value becomes 2.
		switch(scale) {
			case 1: document.setScaleMode(1); break;
			case 2: document.setScaleMode(0); break;
			default: document.setScaleMode(2); break;
		}

		if (DocumentSettings.getBooleanSetting(DocumentFlags.EXTENDED_ENHANCE_MODES, logName)) {
			document.refreshView();
			if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: setScale("+scale+") finished");
		}
	}

	public int getScale() {
		if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId+">JS: getScale()");
		if (!isReady7()) return 0;

		// Reverses the swap done in setScale: 1 reports 1, 0 reports 2, and every other value
		// reports 0.
		int a = document.getPageNumber();
		if (a==1) return 1;
		if (a==0) return 2;

		return 0;
	}
	// EOF
}
