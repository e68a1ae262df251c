package viewer.applet;

import app.awt.ItemList;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.io.DataSource;
import app.util.DocumentSettings;
import ji.v1base.jiAppletContainer;
import ji.v1event.SelectionListener;

import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ScriptStateListener;

/**
 * Script-facing facade over DocumentPanel. Each public entry point first traces at level 31 with a
 * ">JS: " prefix. Most then act only when isReady7 holds. Until then, getters return false, "" or
 * a fixed default, so a script cannot tell a disabled option from a document that is not ready
 * yet.
 */
public class jiApplet extends jiAppletContainer implements SelectionListener, ScriptStateListener, jiTraceParameterProvider {
    private DocumentPanel document = null;
    private String fileName = null;
    private String documentId = null;
    private String[] optionNames = null;
    private String location = null;
    private String serverEventHandler = null;
    private String archiveId = null;
    private SecurityChecker permissions;
    private DocumentSettings settings = null;
    private boolean instanceId = false;
    String logName = null;

    /**
     * Focus handler bound to the enclosing applet. It reaches the applet's state only through the
     * static accessors.
     */
    final class FocusTask implements Runnable {
        private final jiApplet applet = jiApplet.this;
        
	public void run() {
	    // Does nothing while the applet is starting. When focus is enabled, the focus target takes
	    // precedence over the document; otherwise focus returns to the applet.
	    if (!jiApplet.isStarting(applet)) {
		if (jiApplet.isFocusEnabled(applet)) {
		    if (jiApplet.getFocusTarget(applet) != null) {
			jiApplet.getFocusTarget(applet).requestFocus();
		    } else {
			jiApplet.restoreDocumentFocus(applet);
		    }
		} else {
		    jiApplet.restoreAppletFocus(applet);
		}
	    }
	}
    }

    // mode -1 traces a script call, mode 1 an internal call
    private void clearEventInterest2(int mode, ItemList items) {
        // Any exception from tracing or from clear is swallowed, so the caller is never told that
        // clearing failed.
        try {
	    // A null list is ignored.
	    if (items != null) {
		// An empty list is not traced but is still cleared.
		if (items.getCount() > 0) {
                    // Mode -1 traces at level 31 with the script prefix, and mode 1 traces at
                    // level 43 without it. Any other mode clears the list without tracing.
                    if (mode == -1 && jiLogManager.isTrace(31)) {
			jiLogManager.logText(logName, instanceId + ">JS: " + "clearEventInterest(" + items.toString() + ")");
		    }
		    if (mode == 1 && jiLogManager.isTrace(43)) {
			jiLogManager.logText(logName, instanceId + "> clearEventInterest(" + items.toString() + ")");
		    }
		}
		items.clear();
	    }
	} catch (Exception e) {
	}
    }

    /**
     * No readiness check here: the handler is stored even before the document exists, and null is
     * accepted.
     */
    public void setServerEventHandler(String eventTarget) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setServerEventHandler(" + eventTarget + ")");
	}
	serverEventHandler = eventTarget;	
    }
 
    public void setNewWindowVisible(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setNewWindowVisible(" + flag + ")");
	}
	if (isReady7()) {
	    document.setDisplayMode(flag, null, -1, false);
	}
    } 
       
    public boolean isNewWindowVisible() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isNewWindowVisible()");
	}
	if (isReady7()) {
	    return document.isSubWindowOpen();
	}    
	return false;	    
    } 
    
    public void setNewWindowButtons(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setNewWindowButtons(" + flag + ")");
	}
	if (isReady7()) {
	    document.setAnnotationsHidden(flag);
	}
   
    } 
   
    public boolean isNewWindowButtons() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isNewWindowButtons()");
	}
	if (isReady7()) {
	    return document.getRefreshFlag();
	}
	return false;	    
    } 
    
    public void setViewButtons(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setViewButtons(" + flag + ")");
	}
	if (isReady7()) {
	    // The flags are set first and then applied with the same value.
	    document.setAllFlags(flag);
	    document.applyFlags(flag);
	}
    } 
    
    public boolean isViewButtons() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isViewButtons()");
	}
	if (isReady7()) {
	    return document.isAhFlag();
	}    
	return false;	    
    } 

    public void setAllButtons(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setAllButtons(" + flag + ")");
	}
        if (isReady7()) {
	    // Both permission checks must pass, level 4 and then level 9, or the call is ignored
	    // without any signal. They run only after isReady7, so a call made before the document is
	    // ready never consults permissions. The other guarded setters follow the same rule.
	    if (permissions.checkSecurity("setAllButtons", 4)) {
		if (permissions.checkSecurity("setAllButtons", 9)) {
		    document.setAllButtonState(flag);
		}
	    }
	}
    } 

    public boolean isAllButtons() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isAllButtons()");
	}
	if (isReady7()) {
	    return document.allFlagsSet();
	}
	return false;	
    } 

    public void setPageButtons(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setPageButtons(" + flag + ")");
	}
	if (isReady7()) {
	    document.setPageButtonsEnabled(flag);
	}
    }

    public boolean isPageButtons() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isPageButtons()");
	}
	if (isReady7()) {
	    return document.isPageButtonsEnabled();
	}
	return false;		
    } 
    
    public void setFileKeys(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setFileKeys(" + flag + ")");
	}
	if (isReady7()) {
	    if (permissions.checkSecurity("setFileKeys", 4)) {
		if (permissions.checkSecurity("setFileKeys", 9)) {
		    document.setFileEnabled(flag);
		}
	    }
	}
    } 
   
    public boolean isFileKeys() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isFileKeys()");
	}
	if (isReady7()) {
	    return document.isFileEnabled();
	}
	return false;			
    } 

    public void setPrintKeys(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setPrintKeys(" + flag + ")");
	}
	if (isReady7()) {	
	    if (permissions.checkSecurity("setPrintKeys", 4)) {
		if (permissions.checkSecurity("setPrintKeys", 9)) {
		    document.setPrintEnabled(flag);
		}
	    }
	}
    } 

    public boolean isPrintKeys() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isPrintKeys()");
	}
	if (isReady7()) {
	    return document.isPrintEnabled2();
	}
	return false;		
    } 
    
    public void setImageKeys(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setImageKeys(" + flag + ")");
	}
	if (isReady7()) {
	    document.setZoomEnabled(flag);
	}
    } 

    public boolean isImageKeys() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isImageKeys()");
	}
	if (isReady7()) {
	    return document.isZoomEnabled();
	}
	return false;	
    } 

    public void setPageKeys(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setPageKeys(" + flag + ")");
	}
	if (isReady7()) {
	    document.setPageNavEnabled(flag);
	}
    } 

    public boolean isPageKeys() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isPageKeys()");
	}
	if (isReady7()) {
	    return document.isPageNavEnabled();
	}
	return false;		
    } 
    
    public void setSelectKeys(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setSelectKeys(" + flag + ")");
	}
	if (isReady7()) {	
	    document.setSelectEnabled(flag);
	}
    
    } 
   
    public boolean isSelectKeys() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isSelectKeys()");
	}
	if (isReady7()) {
	    return document.isSelectEnabled();
	}
	return false;			
    } 

    public void setViewKeys(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setViewKeys(" + flag + ")");
	}
	if (isReady7()) {
	    document.setViewEnabled(flag);
	}
    } 

    public boolean isViewKeys() { 
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isViewKeys()");
	}
	if (isReady7()) {
	    return document.isViewEnabled();
	}
	return false;			
    } 

    public void setAllKeys(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setAllKeys(" + flag + ")");
	}
	if (isReady7()) {	
	    if (permissions.checkSecurity("setAllKeys", 4)) {
		if (permissions.checkSecurity("setAllKeys", 9)) {
		    document.setAllKeysEnabled(flag);
		}
	    }
	}
    } 

    public boolean isAllKeys() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isAllKeys()");
	}
	if (isReady7()) {
	    return document.allViewOptionsSet();
	}
	return false;			
    } 

    public void setFileMenus(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setFileMenus(" + flag + ")");
	}
	if (isReady7()) {
	    if (permissions.checkSecurity("setFileMenus", 4)) {
		if (permissions.checkSecurity("setFileMenus", 9)) {
		    document.setFileMenusEnabled(flag);
		}
	    }
	}		
    } 

    public boolean isFileMenus() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isFileMenus()");
	}
	if (isReady7()) {
	    return document.isAllFeaturesOn();
	}
	return false;		
    } 

    public void setPreferenceMenus(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setPreferenceMenus(" + flag + ")");
	}
	if (isReady7()) {
	    document.setPreferenceMenusEnabled(flag);
	}
    }

    public boolean isPreferenceMenus() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isPreferenceMenus()");
	}
	if (isReady7()) {
	    return document.isPreferenceMenusEnabled();
	}
	return false;		
    } 
    
    public void setPrintMonoAllowed(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setPrintMonoAllowed(" + flag + ")");
	}
	if (isReady7()) {
	    document.setColorPrint(flag);
	}
    } 

    public boolean isPrintMonoAllowed() { 
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isPrintMonoAllowed()");
	}
	if (isReady7()) {
	    return document.isColorPrint();
	}
	return false;		
    } 

    public void setPrintMenus(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setPrintMenus(" + flag + ")");
	}
	if (isReady7()) {
	    if (permissions.checkSecurity("setPrintMenus", 4)) {
		if (permissions.checkSecurity("setPrintMenus", 9)) {
		    document.setPrintMenusEnabled(flag);
		}
	    }
	}
    } 

    public boolean isPrintMenus() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isPrintMenus()");
	}
	if (isReady7()) {
	    return document.isPrintMenusEnabled();
	}
	return false;		
    } 

    public void setCacheMenus(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setCacheMenus(" + flag +")");
	}
	if (isReady7()) {
	    if (permissions.checkSecurity("setCacheMenus", 4)) {
		if (permissions.checkSecurity("setCacheMenus", 9)) {
		    document.setCacheMenusEnabled(flag);
		}
	    }
	}
    }

    public boolean isCacheMenus() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isCacheMenus()");
	}
	if (isReady7()) {
	    return document.isCacheMenusEnabled();
	}
	return false;		
    }
    
    public void setImageMenus(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setImageMenus(" + flag + ")");
	}
	if (isReady7()) {
	    document.setImageMenusEnabled(flag);
	}
    } 

    public boolean isImageMenus() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isImageMenus()");
	}
	if (isReady7()) {
	    return document.isImageMenusEnabled();
	}
	return false;
    } 

    public void setViewMenus(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setViewMenus(" + flag + ")");
	}
	if (isReady7()) {
		document.setViewMenusEnabled(flag);
	}
    } 

    public boolean isViewMenus() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isViewMenus()");
	}
	if (isReady7()) {
	    return document.isViewMenusEnabled();
	}
	return false;
    } 

    public void setPageMenus(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setPageMenus(" + flag + ")");
	}
	if (isReady7()) {
	    document.setPageMenusEnabled(flag);
	}
    } 

    public boolean isPageMenus() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isPageMenus()");
	}
	if (isReady7()) {
	    return document.isPageMenusEnabled();
	}
	return false;
    } 
   
    public void setSelectMenus(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setSelectMenus(" + flag + ")");
	}
	if (isReady7()) {
	    document.setSelectMenusEnabled(flag);
	}
    } 

    public boolean isSelectMenus() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isSelectMenus()");
	}
	if (isReady7()) {
	    return document.isSelectMenusEnabled();
	}
	return false;
    } 

    public void setAllMenus(boolean flag) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setAllMenus(" + flag + ")");
	}
        if (isReady7()) {
	    if (permissions.checkSecurity("setAllMenus", 4)) {
		if (permissions.checkSecurity("setAllMenus", 9)) {
		    document.setAllMenusEnabled(flag);
		}
	    }
	}
    } 

    public boolean isAllMenus() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isAllMenus()");
	}
	if (isReady7()) {
	    return document.allAdjustmentsSet();
	}
	return false;
    } 

    public final String getVersion() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "getVersion()");
	}
	// Until the document is ready this returns "" rather than null, unlike getCacheRoot.
	if (isReady7()) {
	    return document.getTitle(true);
	}
	return "";
    } 
    
    public final String getCompany() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "getCompany()");
	}
	if (isReady7()) {
	    return document.getResourceText(true);
	}
	return "";
    }

    public final String getCopyright() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "getCopyright()");
	}
	if (isReady7()) {
	    return document.getTitleWithVersion(true);
	}
	return "";
    } 
  
 
    public final String getCacheFile() {    
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "getCacheFile()");
	}
	if (isReady7()) {
	    // Permission level 1 gates the cache file. "" is returned both when the document is not
	    // ready and when permission is refused.
	    if (permissions.checkSecurity("getCacheFile", 1)) {
		return document.getStatusText();
	    }
	}
	return "";
    } 
    
    public final String getCacheRoot() {    
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "getCacheRoot()");
	}
	// Returns null, not "", in three cases: the document is not ready, permission level 1 is
	// refused, or no DataSource exists for logName. Callers must accept null.
	String result = null;
	if (isReady7()) {
	    if (permissions.checkSecurity("getCacheRoot", 1)) {
		DataSource source = DataSource.forLogName(logName);
		if (source != null) {
		    result = source.getRootPath();
		}
	    }
	}
        // The result is traced as well as the call, so a trace also records the null case.
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "getCacheRoot() result: " + result);
	}
	return result;
    } 
   
    public void setAppletBorder(boolean flag) {	  
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setAppletBorder(" + flag + ")");
	}
	if (isReady7()) {
	    document.setModified(flag);
	}
    } 
   
    public boolean isAppletBorder() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isAppletBorder()");
	}
	if (isReady7()) {
	    return document.isModified();
	}
	return false;			
    }

    /**
     * Unlike the other script entry points, getXScroll, getYScroll and setYScroll skip the
     * isReady7 check. They need document to be set already; before that they throw
     * NullPointerException.
     */
    public int getXScroll() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "getXScroll()");
	}
        return  document.getDpi();
    }

    public int getYScroll() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "getYScroll()");
	}
	return  document.getPageMode();	
    }
    
    public void setYScroll(int value) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setYScroll(" + value + ")");
	}
	document.setPageMode(value);
    }

    public void setXYScroll(int newX, int newY) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setXYScroll(" + newX +", " + newY + ")");
	}
	if (isReady7()) {
	    // settings must be non-null once isReady7 holds. XY_SCROLL_OPTION is read on every call,
	    // so a change to that flag applies to the next scroll.
	    boolean optOn = settings.getFlagSetting(DocumentFlags.XY_SCROLL_OPTION);
	    // Re-reading the current scale makes this call move the scroll position only.
	    // setZoomAndXYScroll is the variant that also changes the zoom.
	    double scale = document.getScale(); // keep scale
	    int encoded = document.encodeStateRange(scale, newX, newY, optOn);
	    document.invokeFx(encoded, true);
	}
    }
	
    public void setZoomAndXYScroll(double newZoom, int newX, int newY) {           
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setZoomAndXYScroll(" + newZoom +", " + newX + ", " + newY + ")");
	}
	if (isReady7()) {
	    boolean optOn = settings.getFlagSetting(DocumentFlags.XY_SCROLL_OPTION);
	    int encoded = document.encodeStateRange(newZoom, newX, newY, optOn);
	    document.invokeFx(encoded, true);
	}    
    }

    public final void setZoomRate(double newrate) { 
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setZoomRate(" + newrate + ")");
	}
	if (isReady7()) {
	    document.setZoomValue(newrate);
	}
   }
   
    public final double getZoomRate() {  	
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "getZoomRate()");
	}
        if (isReady7()) {
	    return document.getZoomValue();
	}
	// Until the document is ready this returns a fixed 25.0 rather than a document value.
	return 25.0;	
    }  

    public final void setZoom(double newZoom) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setZoom(" + newZoom + ")");
	}    
	if (isReady7()) {
	    document.setScale2(newZoom);  
	}
    } 

        
    public final double getZoom() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "getZoom()");
	}
	if (isReady7()) {
            return document.getScale();           
	}
	// Before the document is ready this returns 0.0, unlike the 25.0 default of getZoomRate.
	return 0.0;
    }        

    public final void zoomIn() {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "zoomIn()");
	}
	if (isReady7()) {
	    document.fitToWindow();
	}
    }   
    
    public final void zoomArea(int x1, int y1, int x2, int y2, boolean mirror,
			       int rotate) {
        if (jiLogManager.isTrace(31)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "zoomArea(" + x1 + ", " + y1 + ", " + x2 + ", " + y2 +
				 ", " + mirror + ", " + rotate + ")");
	}
	if (isReady7()) {
	    // A negative rotate is clamped to 0 before it reaches showRegion, so -90 becomes 0 while
	    // 270 passes unchanged. The mirror flag and the corner coordinates are passed as given.
	    document.showRegion(x1, y1, x2, y2, mirror, Math.max(rotate, 0));
        }
    }
}
