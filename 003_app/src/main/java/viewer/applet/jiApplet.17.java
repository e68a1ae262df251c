package viewer.applet;

import java.net.URL;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.io.DataSource;
import app.util.AppUtil;
import app.util.Config;
import app.util.UrlCodec;
import ji.v1base.jiAppletContainer;
import ji.v1event.SelectionListener;

import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ScriptStateListener;

/**
 * Script-facing facade over the DocumentPanel. Each public method first writes a trace line when
 * trace level 31 is on. Before touching the document it checks isReady7(), a non-null document, or
 * ScriptSecurity rights, depending on the call.
 */
public class jiApplet extends jiAppletContainer implements SelectionListener, ScriptStateListener, jiTraceParameterProvider
{
    private DocumentPanel document = null;
    private String savedText = null;
    private String savedValue = null;
    private String[] savedNames = null;
    private String[] savedValues = null;
    private ScriptSecurity permissions;
    /**
     * Log lines start with this flag's value, for example "false>JS: zoomOut()".
     */
    private boolean instanceId = false;
    String logName = null;

    public final void zoomOut()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: zoomOut()");

        if (isReady7())
            document.fitToPage();
    }

    public final void zoom100()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: zoom100()");

        if (isReady7())
            document.fitToHeight2();
    }

    public final void printDocument()
    {
        final String met = "printDocument";
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: printDocument()");

        // Both rights 6 and 9 are required. Because && short-circuits, right 9 is not checked at
        // all when 6 is refused.
        if (permissions.checkSecurity(met, 6) && permissions.checkSecurity(met, 9))
            document.printAll();
    }

    public final void printTransformed()
    {
        final String met = "printTransformed";
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: printTransformed()");

        if (permissions.checkSecurity(met, 6) && permissions.checkSecurity(met, 9))
            document.printTransformedDoc();
    }

    public final void printPage()
    {
        final String met = "printPage";
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: printPage()");

        if (permissions.checkSecurity(met, 6) && permissions.checkSecurity(met, 9))
            document.printCurrentPage();
    }

    public final void setPrintCopies(int mode)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setPrintCopies(" + mode + ")");
        AppUtil.setMode(mode);
    }

    public final void clearSelections()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: clearSelections()");

        if (isReady7())
            document.clearSelection();
    }

    public final void printSelected()
    {
        final String met = "printSelected";
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: printSelected()");

        if (permissions.checkSecurity(met, 6) && permissions.checkSecurity(met, 9))
            document.printSelectedPages();
    }

    public final void printRange()
    {
        final String met = "printRange";
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: printRange()");

        if (permissions.checkSecurity(met, 6) && permissions.checkSecurity(met, 9))
            document.printRangePages();
    }

    public final void printVisible()
    {
        final String met = "printVisible";
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: printVisible()");

        // Only right 9 is checked here, unlike the other print calls, which also need right 6.
        if (permissions.checkSecurity(met, 9))
            document.printVisiblePages();
    }

    public final void setPrintHeader(String text)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setPrintHeader(" + text + ")");

        final String m = "setPrintHeader";
        // Unlike the image-too-large header below, this header needs print rights as well as a
        // ready document.
        if (permissions.checkSecurity(m, 6) && permissions.checkSecurity(m, 9))
            document.setFlagText(DocumentFlags.PRINT_HEADER, text);
    }

    public final void setImageTooLargePrintHeader(String text)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setIMageTooLargePrintHeader(" + text + ")");

        if (isReady7())
            document.setFlagText(DocumentFlags.IMAGE_TOO_LARGE_PRINT_HEADER, text);
    }

    public final String getTransformation()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: getTransformation()");

        // An empty string stands for "no value" when the document is not ready.
        return isReady7() ? document.getLabel2() : "";
    }


    public final void setBrightness(int percent)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, (instanceId + ">JS: setBrightness(" + percent + ")"));

        // Maps a percent onto a 0..512 scale using integer math. For example, 50 gives 256 and 33
        // gives 168 (16896 / 100, truncated). Percents above about 4,194,303 overflow int before
        // the division.
        if (isReady7())
            document.gotoPage2((percent * 512 / 100));
    }

    public final void resetBrightness()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: resetBrightness()");

        if (isReady7())
            document.fitToWidth();
    }

    public final int getBrightness()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, (instanceId + ">JS: getBrightness()"));

        // This is the reverse of the setter's scale, and it also truncates. Setting 33 stores 168,
        // which reads back as 168 * 100 / 512 = 32. So a set/get round trip can lose one point.
        // Returns 50 when not ready.
        if (isReady7())
            return (document.getDisplayWidth() * 100 / 512);
        else
            return 50;
    }

    public final void setContrast(int percent)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setContrast(" + percent + ")");

        // Same 0..512 scaling and truncation as setBrightness, for example 75 gives 384.
        if (isReady7())
            document.setVerticalZoom((percent * 512 / 100));
    }

    public final void resetContrast()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: resetContrast()");

        if (isReady7())
            document.fitToHeight();
    }

    public final int getContrast()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: getContrast()");

        // Reads back as a percent of 512 and returns 50 when not ready. As with brightness, 33 set
        // reads back as 32.
        if (isReady7())
            return (document.getDisplayHeight() * 100 / 512);
        else
            return 50;
    }

    public final void setLuminance(int percent)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, (instanceId + ">JS: setLuminance(" + percent + ")"));

        // Same 0..512 scaling as the other setters, for example 100 gives 512.
        if (isReady7())
            document.setDepthZoom((percent * 512 / 100));
    }

    public final void resetLuminance()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, (instanceId + ">JS: resetLuminance()"));

        if (isReady7())
            document.fitToDepth();
    }

    public final void wakeUp()
    {
        final String m = "wakeUp";
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: wakeUp()");

        // The timer calls need only an existing document, not isReady7(). They therefore still act
        // while the document is not ready.
        if (permissions.checkSecurity(m, 9) && document != null)
            document.resumeDisplay();
    }

    public final boolean isTimedOut()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, (instanceId + ">JS: isTimedOut()"));

        if (isReady7())
            return document.hasTimedOut();
        else
            return false;
    }

    public final void setTimeout(int seconds)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setTimeout(" + seconds + ")");

        final String m = "setTimeout";
        // The seconds value is passed through unchecked.
        if (permissions.checkSecurity(m, 9) && document != null)
            document.setTimeoutValue(seconds);
    }

    public final int getTimeout()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, (instanceId + ">JS: getTimeout()"));

        // Returns 0 when there is no document. getTimeLeft below returns -1 instead when not
        // ready.
        if (document != null)
            return document.getTimeoutValue();
        else
            return 0;
    }

    public final void stopTimeout()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, (instanceId + ">JS: stopTimeout()"));

        final String m = "stopTimeout";
        if (permissions.checkSecurity(m, 9) && document != null)
            document.stopTimer();
    }

    public final int getTimeLeft()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, (instanceId + ">JS: getTimeLeft()"));

        if (isReady7())
            return document.getTimeRemaining();
        else
            return (-1);
    }

    public final int getLuminance()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, (instanceId + ">JS: getLuminance()"));

        // Same percent-of-512 reading as getBrightness, with a default of 50.
        if (isReady7())
            return document.getDisplayDepth() * 100 / 512;
        else
            return 50;
    }

    public final void setMagOptions(boolean state)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, (instanceId + ">JS: setMagOptions(" + state + ")"));

        if (isReady7())
            document.setMagnify(state);
    }

    public boolean isMagOptions()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: isMagOptions()");

        return isReady7() ? document.isMagnifyEnabled() : false;
    }

    public final void setZoom100Options(boolean state)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, (instanceId + ">JS: setZoom100Options(" + state + ")"));

        if (isReady7())
            document.setZoom100(state);
    }

    public boolean isZoom100Options()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: isZoom100Options()");

        return isReady7() ? document.isZoom100() : false;
    }

    public final void setFlipOptions(boolean state)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, (instanceId + ">JS: setFlipOptions(" + state + ")"));

        if (isReady7())
            document.setFlipEnabled(state);
    }

    public boolean isFlipOptions()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: isFlipOptions()");

        return isReady7() ? document.isFlipped() : false;
    }

    public final void setInfoOptions(boolean state)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, (instanceId + ">JS: setInfoOptions(" + state + ")"));

        if (isReady7())
            document.setInfoEnabled(state);
    }

    public boolean isInfoOptions()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: isInfoOptions()");

        return isReady7() ? document.isInfoEnabled() : false;
    }

    public final void setClipOptions(boolean state)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, (instanceId + ">JS: setClipOptions(" + state + ")"));

        if (isReady7())
        {
            // The flag is stored before refreshClip runs, so the refresh sees the new value.
            document.setFlagBoolean(DocumentFlags.CLIP_OPTIONS, state);
            document.refreshClip();
        }
    }

    public boolean isClipOptions()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: isClipOptions()");

        return isReady7() ? document.getFlag(DocumentFlags.CLIP_OPTIONS) : false;
    }

    public final void setAdjustOptions(boolean state)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, (instanceId + ">JS: setAdjustOptions(" + state + ")"));

        if (isReady7())
            document.setAdjustEnabled(state);
    }

    public boolean isAdjustOptions()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: isAdjustOptions()");

        return isReady7() ? document.isAdjustEnabled() : false;
    }

    public final void setInvertButtons(boolean state)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, (instanceId + ">JS: setInvertButtons(" + state + ")"));

        if (isReady7())
            document.setInvertTool(state);
    }

    public final void setInvertMenus(boolean state)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, (instanceId + ">JS: setInvertMenus(" + state + ")"));

        if (isReady7())
            document.setInvertMenuEnabled(state);
    }

    public final void setInvertKeys(boolean state)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, (instanceId + ">JS: setInvertKeys(" + state + ")"));

        if (isReady7())
            document.setInvertEnabled(state);
    }

    public boolean isInvertButtons()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: isInvertButtons()");

        return isReady7() ? document.isInvertActive() : false;
    }

    public boolean isInvertKeys()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: isInvertKeys()");

        return isReady7() ? document.isInvertEnabled() : false;
    }

    public boolean isInvertMenus()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: isInvertMenus()");

        return isReady7() ? document.isInvertMenuEnabled() : false;
    }

    /**
     * Returns false when not ready or when there is no page source. Otherwise it blocks the
     * calling thread until rendering is ready.
     */
    public boolean isImageOK()
    {
        boolean rc;

        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: isImageOK()");
        if (isReady7())
        {
            if (document.getPageSource() == null)
                rc = false;
            else
            {
                // Wait until rendering has finished before checking the image
                try
                {
                    // Polls every 100 ms with no upper bound. Any exception, including an
                    // interrupt, ends the wait silently and falls through to the idle check.
                    while (!document.isRenderReady())
                        Thread.sleep(100);
                } catch (Exception e)
                {
                }
                rc = document.waitAndCheckIdle();

            }
        } else
            rc = false;

        return rc;
    }

    public void requestFocus()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: requestFocus()");

        try
        {
            // Focus handling runs asynchronously through Config.runAsync. Any failure to schedule
            // it is swallowed, so the script call never throws.
            Config.runAsync(new FocusTask(), logName);
        } catch (Exception e)
        {
        }
    }

    /**
     * Captures the enclosing applet so the deferred run works on the instance that asked for
     * focus.
     */
    final class FocusTask implements Runnable
    {
        private final jiApplet applet;

        FocusTask()
        {
            applet = jiApplet.this;
        }

        public void run()
        {
            // A blocked applet does nothing. Otherwise it takes focus through its focus component,
            // shows the startup message when there is none, or restores the previous focus when
            // focus is not wanted.
            if (isFocusBlocked(applet))
                return;

            if (wantsFocus(applet))
            {
                if (getFocusComponent(applet) != null)
                    getFocusComponent(applet).requestFocus();
                else
                    showStartupMessage(applet);
            } else
                restoreFocus(applet);
        }
    }

    public boolean isCacheAccessFailed()
    {
        boolean rc;

        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: isCacheAccessFailed()");

        // When no data source is found, this reports "not failed".
        DataSource src = DataSource.open(logName);
        if (src != null)
            rc = src.isFailed();
        else
            rc = false;

        return rc;
    }

    public void setImageForeColor(String foreColor)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setImageForeColor(" + foreColor + ")");

        if (isReady7())
        {
            // Blank colors are ignored, so the current color stays. There is no way to reset it
            // from here.
            if (!AppUtil.isBlank(foreColor))
                document.setLineColor(AppUtil.parseColor(foreColor));
        }
    }

    public void setImageBackColor(String backColor)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setImageBackColor(" + backColor + ")");

        if (isReady7())
        {
            if (!AppUtil.isBlank(backColor))
                document.setFillColor(AppUtil.parseColor(backColor));
        }
    }

    public void addDocumentIndexItem(String title, int page)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: addDocumentIndexItem(" +
                    title + ", " + page + ")");

        if (isReady7())
        {
            // Exceptions are printed and swallowed so they do not propagate to the script caller.
            // The same holds for the index methods below.
            try
            {
                document.addIndexItem(title, page);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void removeDocumentIndexItem(String title)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: removeDocumentIndexItem(" + title + ")");

        if (isReady7())
        {
            try
            {
                document.removeIndexItem(title);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void setIndexListFile(String resource)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setIndexListFile(" + resource + ")");

        // A null resource is ignored. Only a non-null result from openResource replaces the index
        // list.
        if (isReady7() && (resource != null))
        {
            try
            {
                Object indexSource = AppUtil.openResource(getCodeBase(), resource, logName);
                if (indexSource != null)
                    document.setIndexList(indexSource);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void setDocumentIndexListFile(String resource)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setDocumentIndexListFile(" + resource + ")");

        if (isReady7() && (resource != null))
        {
            try
            {
                Object indexSource = AppUtil.openResource(getCodeBase(), resource, logName);
                if (indexSource != null)
                    document.setDocumentIndexList(indexSource);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void setAnnotationBurnURL(String serverURL)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setAnnotationBurnURL(" + serverURL + ")");

        final String m = "setAnnotationBurnURL";
        // Needs right 8. The result of openResource is used through toString() as the burn target.
        if (isReady7() && permissions.checkSecurity(m, 8))
            document.burnToUrl(AppUtil.openResource(getCodeBase(), serverURL, logName).toString(), true);
    }

    public void setFileNetCOLDTemplateResource(String resource)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setFileNetCOLDTemplateResource(" + resource + ")");

        // The value is stored on the document's state, not through setFlagText.
        if (isReady7())
            DocumentFlags.FILENET_COLD_TEMPLATE.setValue(resource, document.getState());
    }


    public void setStreamerURL(String url)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setStreamerURL(" + url + ")");

        final String m = "setAnnotationFile";
        if (isReady7() && permissions.checkSecurity(m, 1))
        {
            // A blank URL clears the streamer setting by storing null.
            if (AppUtil.isBlank(url))
                document.setFlagText(DocumentFlags.STREAMER_URL, null);
            else
            {
                String slimmer = UrlCodec.resolveUrl(getCodeBase(), url);
                // A URL that cannot be resolved leaves the previous setting unchanged and is only
                // traced.
                if (slimmer != null)
                    document.setFlagText(DocumentFlags.STREAMER_URL, slimmer);
                else
                if (jiLogManager.isTrace(31))
                    jiLogManager.logText(logName, (instanceId + ">JS: invalid Streamer URL specified"));
            }
        }
    }


    public void setStreamerEnabled(boolean state)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setStreamerEnabled(" + state + ")");

        final String m = "setStreamerEnabled";
        // Uses right 1, the same as setStreamerURL.
        if (isReady7() && permissions.checkSecurity(m, 1))
            document.setFlagBoolean(DocumentFlags.STREAMER_ENABLED, state);
    }

    public void setAnnotationFile(String source)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setAnnotationFile(" + source + ")");

        final String m = "setAnnotationFile";
        // A null source is ignored. An empty string loads null, which clears the annotations
        // instead of opening a resource.
        if (isReady7() && permissions.checkSecurity(m, 8) && source != null)
        {
            if (source.length() == 0)
                document.loadAnnotationFile((Object) null);
            else
            {
                Object annotationSource = AppUtil.openResource(getCodeBase(), source, logName);
                if (annotationSource != null)
                {
                    // openResource is expected to return either a String or a URL. Any non-String
                    // result is cast to URL.
                    if (annotationSource instanceof String)
                        document.loadAnnotationFile((String) annotationSource);
                    else
                        document.loadAnnotationFile((URL) annotationSource);
                }
            }
        }
    }

    public void setAnnotationTemplate(String source)
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: setAnnotationTemplate(" + source + ")");

        // Unlike setAnnotationFile, there is no permission check, and an empty string is passed on
        // to openResource.
        if (isReady7() && source != null)
        {
            Object annotationSource = AppUtil.openResource(getCodeBase(), source, logName);
            if (annotationSource != null)
            {
                if (annotationSource instanceof String)
                    document.setTemplateSource((String) annotationSource);
                else
                    document.setTemplateSource((URL) annotationSource);
            }
        }
    }

    public void reloadAnnotations()
    {
        final String m = "reloadAnnotations";
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, instanceId + ">JS: reloadAnnotations()");

        // Needs right 8 and then calls requestSave on the document.
        if (isReady7() && permissions.checkSecurity(m, 8))
            document.requestSave();
    }

    public void saveAnnotations()
    {
        if (jiLogManager.isTrace(31))
            jiLogManager.logText(logName, (instanceId + ">JS: saveAnnotations()"));

        // No permission check, only readiness.
        if (isReady7())
            document.burnCurrent();
    }
}
