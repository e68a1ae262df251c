package viewer.applet;

import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.util.AppUtil;
import app.util.DocumentSettings;
import ji.v1base.jiAppletContainer;
import ji.v1event.SelectionListener;

import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ScriptStateListener;

public class jiApplet extends jiAppletContainer
    implements SelectionListener, ScriptStateListener, jiTraceParameterProvider {

    /**
     * The panel that contains the document being viewed
     */
    private DocumentPanel document = null;

    private String appletName2 = null;

    private String fileName = null;

    private String[] optionNames = null;

    private String[] fileTypes = null;

    /**
     * Set while a group of annotations is being modified from JavaScript
     */
    private boolean modifying = false;

    /**
     * Has anything in the annotations changed during a group modification
     */
    private boolean annotationsChanged = false;

    /**
     * Checks whether a scripting call is permitted
     */
    private SecurityChecker permissions;

    /**
     * The unit of measurement for the rulers:
     * cm, mm, inchesandcm, anything else means inches
     */
    private String rulerUnits = null;

    private DocumentSettings settings = null;


    private String lessThanDelimiter = "<";
    private String greaterThanDelimiter = ">";
    private String equalsDelimiter = "=";
    private boolean useDefaultDelimiters = false;
    private boolean instanceId = false;
    String logName = null;

    final class FocusTask implements Runnable {
        private final jiApplet applet;

        FocusTask() {
            applet = jiApplet.this; // access outer this
        }

        public void run() {
            if (!jiApplet.isBusy(applet)) {
                if (jiApplet.canFocus(applet)) {
                    if (jiApplet.getFocusTarget(applet) != null) {
                        jiApplet.getFocusTarget(applet).requestFocus();
                    } else {
                        jiApplet.fallbackFocus(applet);
                    }
                } else {
                    // Release the focus.
                    jiApplet.resetFocus(applet);
                }
            }

        }
    }

    /**
     * Burn contents of annotations to page.
     * @param autoFlatten boolean turns on or off autoFlatten.
     */
    public final void burnAnnotations(boolean autoFlatten) {
        if (jiLogManager.isTrace(31)) jiLogManager.logText(logName,instanceId + ">JS: burnAnnotations(" + autoFlatten + ")");
        if (isReady7())
            document.burnAnnotated(autoFlatten);
    }

    /**
     * Have the annotations been updated?
     * @return True if the annotations have been updated.
     */
    public final boolean isAnnotationsUpdated() {
        boolean annotatationsWereUpdated = false;
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: isAnnotationsUpdated()");
        if (isReady7())
            annotatationsWereUpdated = document.isReady2();
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: isAnnotationsUpdated() returning " + annotatationsWereUpdated);
        return annotatationsWereUpdated;
    }

    /**
     * Set where annotations will be saved to.
     * @param a_fileName Where the annotations should be saved to.
     */
    public void setAnnotationSave(String a_fileName) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: setAnnotationSave(" + a_fileName + ")");
        if (isReady7())
            document.setSaveLocation(AppUtil.openResource(getCodeBase(), a_fileName, logName).toString());
    }

    /**
     * Set where annotations will be saved to, using the servlet save mode.
     * @param a_fileName Where the annotations should be saved to.
     */
    public void setAnnotationSaveServlet(String a_fileName) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: setAnnotationSaveServlet(" + a_fileName + ")");
        if (isReady7())
            document.saveWithMode(AppUtil.openResource(getCodeBase(), a_fileName, logName).toString(), "servlet");
    }

    public void setAnnotationSavePost(String a_fileName) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: setAnnotationSavePost(" + a_fileName + ")");
        if (isReady7())
            document.saveWithMode(AppUtil.openResource(getCodeBase(), a_fileName, logName).toString(), "post");
    }

    /**
     * Sets the prefix used when annotations are posted.
     *
     * @param a_prefix The prefix to use
     */
    public void setAnnotationPostPrefix(String a_prefix) {
        if (jiLogManager.isTrace(31)) jiLogManager.logText(logName,instanceId + ">JS: setAnnotationPostPrefix(" + a_prefix + ")");
        if (isReady7())
            document.setPostPrefix(a_prefix);
    }

    /**
     * Enable annotation editing.
     *
     * @param enabled If true the user will be able to update annotations, false otherwise.
     */
    public void setAnnotateEdit(boolean enabled) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: setAnnotateEdit(" + enabled + ")");
        if (isReady7()) {
            if (permissions.checkSecurity("setAnnotateEdit", 10))
                document.setModified(enabled, true, true);
        }
    }

    /**
     * Return true if the document allows the annotations to be edited.
     *
     * @return True if the user can update annotations.
     */
    public boolean isAnnotateEdit() {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: isAnnotateEdit()");
        if (isReady7())
            return document.canEdit();
        return false;
    }

    /**
     * Collapse the image tools.
     * @param v If true then it will be collapsed.
     */
    public void setImageToolbarCollapsed(boolean v) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: setImageToolbarCollapsed(" + v + ")");
        try {
            if (isReady7())
                document.setDrawing(v);
        } catch (Exception e) {
        }
    }

    /**
     * Collapse the view tools.
     * @param v If true then it will be collapsed.
     */
    public void setViewToolbarCollapsed(boolean v) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: setViewToolbarCollapsed(" + v + ")");
        try {
            if (isReady7())
                document.setHighlighting(v);
        } catch (Exception e) {
        }
    }

    /**
     * Shows or hides the annotation toolbar.
     *
     * @param v If true the toolbar will be visible.
     */
    public void showAnnotationToolbar(boolean v) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: showAnnotationToolbar(" + v + ")");
        try {
            if (isReady7())
                document.setGrid(v);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true if the annotation toolbar is visible.
     *
     * @return If the annotation toolbar is visible it will return true.
     */
    public boolean isAnnotationToolbar() {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: isAnnotationToolbar()");
        if (isReady7())
            return document.hasSelection();
        return false;
    }

    /**
     * Returns the number of annotations matching a name.
     * @param a_name The name of the annotation.
     * @param page The page to search.
     * @return The number of matching annotations.
     */
    public int getNumAnnotations(String a_name, int page) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: getNumAnnotations(" + a_name + ", " + page + ")");
        if (isReady7()) {
            if (permissions.checkSecurity("getNumAnnotations", 8))
                return document.countAnnotations(a_name, page);
        }
        return 0;
    }

    /**
     * Returns the labels of the annotations that matched a name on a selected page.
     * @param a_name The name of the annotation.
     * @param page The page to search.
     * @param index The index of the matching annotation that you want the labels for.
     * @return The labels, or null if the call is not available.
     */
    public String getAnnotationLabels(String a_name, int page, int index) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: getAnnotationLabels(" + a_name + ", "+
                                           page + ", " + index + ")");
        if (isReady7()) {
            if (permissions.checkSecurity("getAnnotationLabels", 8))
                return document.getLabels(a_name, page, index);
        }
        return null;
    }

    /**
     * Get the current value of an annotation.
     * @return the text of the annotation, NONE if the annotation was not found,
     *          OPTION DISABLED if the call is not permitted.
     */
    public String getAnnotation(String a_name) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: getAnnotation(" + a_name + ")");
        if (isReady7() && permissions.checkSecurity("getAnnotation", 8)) {
            String result = document.getAnnotationText(a_name);
            if (result != null)
                return result;
            return "NONE";
        }
        if (!isReady7())
            return "NONE";
        return "OPTION DISABLED";
    }


    /**
     * Returns the active annotation.
     *
     * @return The active annotation, NONE if there is none, OPTION DISABLED if the
     * call is not permitted.
     */
    public String getActiveAnnotation() {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: getActiveAnnotation()");
        if (isReady7() && permissions.checkSecurity("getActiveAnnotation", 8)) {
            String result = document.getActiveName();
            if (result == null)
                return "NONE";
            return result;
        }
        if (!isReady7())
            return "NONE";
        return "OPTION DISABLED";
    }

    private boolean isReady7() {
        boolean val = false;
        if (instanceId)
            val = instanceId && !AppUtil.isSecondFlag(logName);
        else
            val = document != null && !AppUtil.isSecondFlag(logName);
        if (!val) {
            if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: not ready");
        }
        return val;
    }

    /**
     * Returns the annotation of a type on a page.
     *
     * @param type The type of annotation.
     * @param page The page number.
     * @return The annotation, NONE if there is none, OPTION DISABLED if the
     * call is not permitted.
     */
    public String getAnnotationOnPage(String type, int page) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: getAnnotationOnPage(" + type + ", " + page + ")");
        if (isReady7() && permissions.checkSecurity("getAnnotationOnPage", 8)) {
            String result = document.getAnnotationOnPage(type, page);
            if (result != null)
                return result;
            return "NONE";
        }
        if (!isReady7())
            return "NONE";
        return "OPTION DISABLED";
    }

    /**
     * Tells the viewer to repaint once it is able to process this request.
     */
    public void signalRender() {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: signalRender()");
        if (isReady7()) {
            if (document != null)
                document.requestRefresh();
            else if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: signalRender(): Could not send signal to render.");
        } else if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: signalRender(): JavaScript is not ready");
    }

    /**
     * Add an annotation to the document.
     * @param url The annotation to add.
     * @return true if the annotations were modified as a result of this action, false otherwise.
     */
    public boolean addAnnotation(String url) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: addAnnotation(" + url + ")");
        boolean result = false;
        if (isReady7()) {
            if (permissions.checkSecurity("addAnnotation", 8))
                result = document.openUrl(url);
        }
        return result;
    }

    /**
     * Signifies the start of a group of annotations to be modified.
     */
    public void startModifyAnnotations() {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: startModifyAnnotation()");
        if (isReady7()) {
            if (permissions.checkSecurity("startModifyAnnotation", 8))
                modifying = true;
        }
        annotationsChanged = false;
    }

    /**
     * End a modified set of annotations and apply the changes
     * in the viewer.
     */
    public void endModifyAnnotations() {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: endModifyAnnotation()");
        if (isReady7()) {
            if (permissions.checkSecurity("endModifyAnnotations", 8)) {
                if (modifying && annotationsChanged) {
                    document.confirmChange();
                }
            }
        }
        modifying = false;
    }

    /**
     * Modify or add an annotation.
     * @param name The name of the annotation.
     * @param text The value of the annotation.
     * @return True if the annotation was modified or added, false otherwise.
     */
    public boolean modifyAnnotation(String name, String text) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: modifyAnnotation(" + name + ", "+ text + ")");
        boolean result = false;
        if (isReady7()) {
            if (permissions.checkSecurity("modifyAnnotation", 8)) {
                if (modifying)
                    result = document.addTextEntry(name, text, false);
                else
                    result = document.addTextEntry(name, text, true);
            }
        }
        if (result && modifying)
            annotationsChanged = true;
        return result;
    }

    /**
     * Modify or add an annotation without applying the change immediately.
     * @param name The name of the annotation.
     * @param text The value of the annotation.
     * @return True if the annotation was modified or added, false otherwise.
     */
    public boolean modifyMultipleAnnotation(String name, String text) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: modifyAnnotation(" + name + ", "+ text + ")");
        boolean result = false;
        if (isReady7()) {
            if (permissions.checkSecurity("modifyMultipleAnnotation", 8)) {
                    result = document.addTextEntry(name, text, false);
            }
        }
        return result;
    }

    /**
     * Delete an annotation.
     * @param name The name of the annotation
     * @return true if the annotation was deleted, false otherwise.
     */
    public boolean deleteAnnotation(String name) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: deleteAnnotation(" + name + ")");
        boolean result = false;
        if (isReady7()) {
            if (permissions.checkSecurity("deleteAnnotation", 8))
                result = document.findText(name);
        }
        return result;
    }

    /**
     * Delete all annotations of a certain type.
     * @param a_name The type of annotation to delete.
     * @return True if anything was deleted.
     */
    public boolean deleteAllAnnotations(String a_name, int page) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: deleteAllAnnotations(" + a_name + ", " + page + ")");
        boolean result = false;
        if (isReady7()) {
            if (permissions.checkSecurity("deleteAllAnnotations", 8))
                result = document.goToDestination(a_name, page);
        }
        return result;
    }

    /**
     * Start creating new annotations of a type.
     *
     * @param type The type of annotation.
     *
     */
    public void startAnnotation(String type) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: startAnnotation(" + type + ")");
        if (isReady7()) {
            if (permissions.checkSecurity("startAnnotation", 8)) {
                if (app.annotate.Annotation.isValidType(type) == false) {
                    jiLogManager.logJavascriptText(logName,type + " is an invalid annotation type.");
                    return;
                }
                document.addAnnotation(type, (app.annotate.Annotation2)null);
            }
        }
    }

    /**
     * If true the default property delimiters will be used instead of the configured ones.
     * @param val If true the default property delimiters will be used.
     */
    public void setUseDefaultAnnotationPropertyDelimiters(boolean val) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: useDefaultAnnotationPropertyDelimiters(" + val + ")");
        if (isReady7()) {
            if (permissions.checkSecurity("useDefaultAnnotationPropertyDelimiters", 8))
                useDefaultDelimiters = val;
        }
    }

    // Returns the property delimiter of the given kind (1 less-than, 2 greater-than, 3 equals),
    // falling back to the built-in one when defaults are requested.
    private String delimiterFor(int kind) {
        switch (kind) {
            case 1:
                return (useDefaultDelimiters || AppUtil.isValidDelimiter(lessThanDelimiter)) ?
                        "<" : lessThanDelimiter;
            case 2:
                return (useDefaultDelimiters || AppUtil.isValidDelimiter(greaterThanDelimiter)) ?
                        ">" : greaterThanDelimiter;
            case 3:
                return ((useDefaultDelimiters || AppUtil.isValidDelimiter(equalsDelimiter)) ?
                        "=" : equalsDelimiter);
            default:
                return null;
        }
    }


    /**
     * Start creating new annotations of a type with properties.
     *
     * @param type The type of annotation.
     * @param a_properties A string that has properties.
     */
    public void startAnnotationWithProperties(String type, String a_properties) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: startAnnotationWithProperties(" + type + ")");
        if (isReady7()) {
            if (permissions.checkSecurity("startAnnotationWithProperties", 8)) {
                if (app.annotate.Annotation.isValidType(type) == false) {
                    jiLogManager.logJavascriptText(logName,type + " is an invalid annotation type.");
                    return;
                }

                String less = delimiterFor(1);
                String greater = delimiterFor(2);
                String equals = delimiterFor(3);
                document.addStamp(type, a_properties, less, greater, equals);
            }
        }
    }

    /**
     * End annotation creation.
     */
    public void endAnnotation() {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: endAnnotation()");
        if (isReady7()) {
            if (permissions.checkSecurity("endAnnotation", 8))
                document.flushEdits();
        }
    }

    /**
     * Add another menu item for adding stamps.
     * @param a_description The description of the stamp.
     * @param a_url The URL of the stamp.
     */
    public void addAnnotationStamp(String a_description, String a_url) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: addAnnotationStamp(" + a_description + ","+ a_url + ")");
        if (permissions.checkSecurity("addAnnotationStamp", 8))
            document.addStampMenu(a_description, a_url, /*filter*/null, /*delim*/null, null, null);
    }

    /**
     * Change the text of a stamp menu item.
     * @param a_description The new text of the stamp.
     * @param a_index The index of the stamp.
     * @return True if the stamp text was changed.
     */
    public boolean setAnnotationStampText(String a_description, int a_index) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: setAnnotationStampText(" + a_description + ","+ a_index + ")");
        return document.setStampText(a_description, a_index);
    }

    /**
     * Clear all menu items for stamps.
     */
    public void clearAnnotationStamps() {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: clearAnnotationStamps");
        document.clearStamps();
    }

    public boolean insertAnnotationStamp(String a_description, int a_index, String a_url) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: insertAnnotationStamp(" + a_description + ","+ a_index + ")");
        String less = delimiterFor(1);
        String greater = delimiterFor(2);
        String equals = delimiterFor(3);
        return document.insertStamp(a_description, a_index, a_url, less, greater, equals);
    }

    /**
     * Remove a stamp from the stamp list.
     */
    public boolean removeAnnotationStamp(int a_index) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: insertAnnotationStamp(" + a_index + ")");
        return document.removeStamp(a_index);
    }

    /**
     * Add another menu item for adding stamps.
     * @param a_description The description of the stamp.
     * @param a_url The URL of the stamp.
     * @param a_filter The properties of the stamp.
     */
    public void addAnnotationStampWithProperties(String a_description, String a_url, String a_filter) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: addAnnotationStamp(" + a_description + ","+ a_url + ")");
        if (permissions.checkSecurity("addAnnotationStampWithProperties", 8)) {
            String less = delimiterFor(1);
            String greater = delimiterFor(2);
            String equals = delimiterFor(3);
            document.addStampMenu(a_description, a_url, a_filter, less, greater, equals);
        }
    }

    /**
     * Get the annotation error message.
     * @return The error message, or OPTION DISABLED if the call is not permitted.
     */
    public final String getAnnotationError() {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: getAnnotationError()");
        if (permissions.checkSecurity("getAnnotationError", 8)) {
            return document.getErrorMessage();
        } else
            return "OPTION DISABLED";
    }

    /**
     * Get the annotations that are selected.
     * @return The names of the selected annotations, or an empty string.
     */
    public final String getSelectedAnnotations() {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: getSelectedAnnotations()");
        if (isReady7()) {
            if (permissions.checkSecurity("getSelectedAnnotations", 8)) {
                return document.getDocumentName();
            }
        }
        return "";
    }

    /**
     * Selects an annotation.
     * @param a_annotation The full annotation name.
     * @return True if the annotation was found.
     */
    public boolean selectAnnotation(String a_annotation) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: selectAnnotation(" + a_annotation + ")");
        if (isReady7()) {
            if (permissions.checkSecurity("selectAnnotation", 8)) {
                return document.addNote(a_annotation);
            }
        }
        return false;
    }

    /**
     * Set the default annotation selection mode.
     * @param a_selection The default selection mode.
     */
    public void setDefaultSelectAnnotation(boolean a_selection) {
       if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: setDefaultSelectAnnotation(" + a_selection + ")");
       if (isReady7()) {
            if (permissions.checkSecurity("setDefaultSelectAnnotation", 8))
                document.setPrinting(a_selection);
       }
    }

     /**
     * Parses a property value.
     *
     * @param name The name of the property.
     * @param convertTo The value that we will convert the property to.
     * @return The property value.
     */
    public final String parseProperty(String name, String convertTo) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: parseProperty(" + name + ", " + convertTo + ")");
        return AppUtil.findHtmlParam(name, convertTo);
    }

    public final void setDelimiter(String delim) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: setDelimiter(" + delim + ")");
        settings.setText(DocumentFlags.DELIMITER_KEY, delim);
    }

    public final String getDelimiter() {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: getDelimiter()");
        return settings.getText(DocumentFlags.DELIMITER_KEY);
    }

    /**
     * Count the number of pages of the document.
     *
     * @return The number of pages in the document.
     */
    public final int getNumPages() {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: getNumPages()");
        if (isReady7())
            return document.countPages(true);
        return 0;
    }

    public final void setRulerScale(double scale) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: setRulerScale(" + scale + ")");
        if (document != null)
            document.setRulerScale(DocumentFlags.RULER_SCALE_KEY, scale);
    }

    public final void setRulerUnits(String a_units) {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: setRulerUnits(" + a_units + ")");
        applyRulerUnits(a_units);
    }


    private final void applyRulerUnits(String a_units) {
        rulerUnits = a_units;
        if (rulerUnits.startsWith("cm"))
            AppUtil.setRulerMode(1);
        else if (rulerUnits.startsWith("mm"))
            AppUtil.setRulerMode(2);
        else if (rulerUnits.startsWith("inchesandcm"))
            AppUtil.setRulerMode(3);
        else
            AppUtil.setRulerMode(0);
    }

    /**
     * Refresh the browser cookies used by the viewer.
     */
    public void refreshBrowserCookies() {
        if (jiLogManager.isTrace(31))jiLogManager.logText(logName,instanceId + ">JS: refreshBrowserCookies()");
        if (isReady7() && permissions.checkSecurity("refreshBrowserCookies", 9)) {
            refreshCookies();
        }
    }

}
