package viewer.applet;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Window;
import ji.applet.support.JavaShutdownHandler;
import ji.applet.support.JsLog;
import ji.applet.support.JsShutdownHandler;
import ji.applet.support.ShutdownHandler;
import app.document.DocumentEvent2;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import ji.ext.ExtensionHelper;
import ji.ext.IEShutdownHandler;
import ji.res.ResourceUtil;
import app.util.AppUtil;
import app.util.DocumentSettings;
import app.util.Platform;
import ji.v1base.jiAppletContainer;
import ji.v1event.SelectionListener;

import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ScriptStateListener;

public class jiApplet extends jiAppletContainer implements SelectionListener, ScriptStateListener, jiTraceParameterProvider
{
    /**
     * These command codes are queued through addCommand when commandQueueMode is on. Init, start
     * and stop each enqueue their own code instead of running inline.
     */
    private final static int COMMAND_INIT = 44;
    private final static int COMMAND_START = 45;
    private final static int COMMAND_STOP = 46;

    private ShutdownHandler shutdownHandler;

    private static boolean timingEnabled = false;

    public ExtensionHelper java_1_3_hangEventQueuePatch;

    public static boolean USE_STATIC_APPLET_DISPATCH_LOCK = false;

    private int browserType = 0;
    private int containerKind = 0;

    private Window parentWindow = null;

    private final int noValue = -1;

    private DocumentPanel document = null;
    private boolean documentPoolEnabled = false;

    private String baseName = null;
    private String appletName2 = null;
    private String fileName = null;
    private String appletTitle = null;

    private String[] paramNames = null;

    private String archiveId = null;

    private boolean disableShutdownDialogs = false;
    private boolean disableShutdownFix = false;
    private boolean eventsDisabled = false;

    private String[] argList = null;

    private boolean instanceId = false;

    private boolean commandsActive = true;
    private boolean stopCalled = false;         //used to ensure stop is called only once

    private String[] listTitles;
    private CommandProcessor commandProcessor = null;
    private FocusTracker focusTask = null;

    /**
     * Starts true, and within this class only initCore clears it; nothing sets it back.
     */
    private boolean commandQueueMode = true;

    private boolean previousVersionRemoved = false;
    private boolean docLoaded = false;

    String logName = null;

    /**
     * A per-instance lock that is always taken inside the shared one from getDispatchLock.
     */
    private final Object dispatchLock = new Object();
    /**
     * When false, init, start and stop run without either dispatch lock, and stop passes true to
     * stopWorker so it destroys the command processor itself.
     */
    private static boolean dispatchLockEnabled = true;

    final class FocusTask implements Runnable
    {
        private final jiApplet applet;

        FocusTask()
        {
            applet = jiApplet.this;
        }

        public void run()
        {
            // Once shutting down, the task does nothing. Before that, when isStopCalled is true it
            // focuses the focus target, or the applet if there is none; otherwise it focuses the
            // viewer.
            if (!jiApplet.isShuttingDown(applet))
            {
                if (jiApplet.isStopCalled(applet))
                {
                    if (jiApplet.getFocusTarget(applet) != null)
                    {
                        jiApplet.getFocusTarget(applet).requestFocus();
                    }
                    else
                    {
                        jiApplet.focusApplet(applet);
                    }
                }
                else
                {
                    jiApplet.focusViewer(applet);
                }
            }
        }
    }

    public interface CommandHandler
    {
        void handleCommand(DocumentEvent2 command);
    }

    private class ParamHolder
    {
        String value = null;
    }

    private void installShutdownHandlers()
    {
        boolean jsHandlerInstalled = false;

        if (!disableShutdownFix && DocumentSettings.getBooleanSetting(DocumentFlags.JS_SHUTDOWN_ENABLED, logName))
        {
            // An existing handler is kept; a JS handler is never installed over it.
            if (shutdownHandler != null)
            {
                JsLog.log(logName, "Not installing JS shutdown handler - something already registered");
            }
            else
            {
                Applet applet = getActualApplet();

                // The type check also fails when getActualApplet returns null, since instanceof is
                // false for null.
                if (applet instanceof Applet)
                {
                    Object win = getJSWindow();

                    shutdownHandler = JsLog.createJsShutdownHandler(logName, applet, this, win, containerKind);

                    // The command thread is started only once a JS handler has been obtained. A
                    // null handler leaves it unstarted.
                    if (shutdownHandler != null)
                    {
                        JsLog.log(logName, "JS shutdown handler installed successfully");
                        ensureCommandThread();
                        jsHandlerInstalled = true;
                    }
                    else
                    {
                        JsLog.log(logName, "Problem with JS shutdown handler - null");
                    }
                }
                else
                {
                    JsLog.log(logName, "Problem with JS shutdown handler - can't obtain parent applet");
                }
            }
        }
        else
        {
            JsLog.log(logName, "Not installing JS shutdown handler - not enabled");
        }

        // The Java handler is only a fallback. It is created only when no JS handler was installed
        // above, the applet is not already shutting down, and stop has not run since the last
        // start.
        if (!isAppletShuttingDown() && !stopCalled)
        {
            if (!disableShutdownDialogs && !disableShutdownFix && shutdownHandler == null)
            {
                if (JavaShutdownHandler.isSupported(browserType, containerKind, logName))
                {
                    JsLog.log(logName, "Installing Java shutdown handler");

                    shutdownHandler = new JavaShutdownHandler(logName, parentWindow, browserType, containerKind);

                    if (java_1_3_hangEventQueuePatch != null)
                    {
                        JsLog.log(logName, "Setting shutdown listener");

                        shutdownHandler.setShutdownListener(java_1_3_hangEventQueuePatch);
                    }
                }
                else
                {
                    JsLog.log(logName, "Not installing Java shutdown handler - invalid container type");
                }
            }

            if (disableShutdownFix)
            {
                JsLog.log(logName, "Not installing shutdown fix - disabled by parameter");
            }
        }
        else
        {
            JsLog.log(logName, "Not installing Java shutdown handler - applet is already shutting down");
        }

        // How the dialog flag is decided: disableShutdownDialogs forces false, the override forces
        // true, and otherwise the handler decides. With no handler the flag stays false.
        boolean result = false;

        if (disableShutdownDialogs)
        {
            JsLog.log(logName, "Shutdown dialog: all shutdown dialogs disabled");
            result = false;
        }
        else
        {
            if (DocumentSettings.getBooleanSetting(DocumentFlags.SHUTDOWN_DIALOGS_OVERRIDE, logName))
            {
                JsLog.log(logName, "Shutdown dialog: all shutdown dialogs enabled override");

                JsLog.log(logName, "Shutdown dialog: answer would have been " + (shutdownHandler == null ? false : shutdownHandler.isDialogEnabled()));

                result = true;
            }
            else if (shutdownHandler != null)
            {
                result = shutdownHandler.isDialogEnabled();
            }
        }

        // This is checked after the override, so a viewer that is already shutting down never gets
        // shutdown dialogs, even when SHUTDOWN_DIALOGS_OVERRIDE is set.
        if (isAppletShuttingDown())
        {
            JsLog.log(logName, "Turning off shutdown dialogs - viewer is already shutting down");
            result = false;
        }

        AppUtil.setFirstFlag(logName, result);

        // When eventsDisabled is set, the IE handler is skipped entirely; the log calls such an
        // instance a quickstart instance.
        if (!eventsDisabled)
        {
            if (DocumentSettings.getBooleanSetting(DocumentFlags.IE_SHUTDOWN_ENABLED, logName))
            {
                // Only browser types 5 and 3, as reported by JsLog.getBrowserType, get the IE
                // handler.
                if ((browserType == 5) || (browserType == 3))
                {
                    if(jiLogManager.isTrace(11) || jiLogManager.isTrace(4))
                    {
                        jiLogManager.logText(logName, "Attempting to install IE shutdown handler");
                    }

                    try
                    {
                        // The IE handler is attached to whichever handler was installed above. If
                        // there is none, nothing is attached and nothing is logged. Any exception
                        // is logged only under trace and is otherwise ignored.
                        if(shutdownHandler != null)
                        {
                            if(jiLogManager.isTrace(11) || jiLogManager.isTrace(4))
                            {
                                jiLogManager.logText(logName, "Setting IE shutdown handler on EP4");
                            }

                            IEShutdownHandler ih = new IEShutdownHandler(this, logName);
                            shutdownHandler.setIEShutdownHandler(ih);
                        }
                    }
                    catch (Exception e)
                    {
                        if(jiLogManager.isTrace(11) || jiLogManager.isTrace(4))
                        {
                            jiLogManager.logText(logName, "Unable to install IE shutdown handler: " + e.getMessage());
                        }
                    }
                }
            }

        }
        else
        {
            if(jiLogManager.isTrace(2) || jiLogManager.isTrace(4))
            {
                jiLogManager.logText(logName, "Not installing IE shutdown handler, this is a quickstart instance");
            }
        }
    }

    public void init()
    {
        try
        {
            // The thread name gets the worker id and log name appended so log lines show which
            // instance the thread serves. If the worker id can't be obtained, it is simply left
            // out.
            String threadName = Thread.currentThread().getName();
            try
            {
                String workerId = ResourceUtil.getWorkerId(logName, false);
                threadName = threadName + " " + workerId;
            }
            catch (Throwable t)
            {
            }
            Thread.currentThread().setName(threadName + " " + logName);

            readParameters();
            registerDefaults();

            // Only the exact strings "true" and "false" change the flag; any other value, or a
            // missing parameter, leaves it as it was. The flag is static, so the last applet to
            // run init in this JVM sets it for every instance.
            String u = getParameterWithDefault("useStaticAppletDispatchLock", null);

            if ("false".equals(u))
            {
                USE_STATIC_APPLET_DISPATCH_LOCK = false;
            }
            else if ("true".equals(u))
            {
                USE_STATIC_APPLET_DISPATCH_LOCK = true;
            }

            if (jiLogManager.isTrace(4))
            {
                jiLogManager.logText(logName, "init start " + Thread.currentThread().getName() + " " + logName);
            }

            if (jiLogManager.isTraceNet() || jiLogManager.isTrace(18))
            {
                jiLogManager.logText(logName, "Applet Init");
            }

            parentWindow = JsLog.findParentWindow(logName, getActualApplet());

            // With no parent window, init stops here. Start and stop check the same field and also
            // return early, so such an applet does no lifecycle work.
            if (parentWindow == null)
            {
                if (jiLogManager.isTrace(4))
                {
                    jiLogManager.logText(logName, "parent container null, aborting");
                }
                return;
            }

            browserType = JsLog.getBrowserType(logName, parentWindow);
            containerKind = JsLog.getContainerType(browserType, parentWindow, logName);

            if (disableShutdownFix || !JsLog.needsHangFix(browserType, containerKind))
            {
                if (jiLogManager.isTrace(4))
                {
                    jiLogManager.logText(logName, "Not installing 1.3 hang fix - disabled by disableShutdownFix=true");
                }
            }
            else
            {
                if (parentWindow != null)
                {
                    if (jiLogManager.isTrace(4))
                    {
                        jiLogManager.logText(logName, "Installing 1.3 hang fix");
                    }

                    JsLog.installHangFix(logName, browserType, parentWindow, this);
                }
            }

            commandsActive = true;

            if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33) || jiLogManager.isTrace(4))
            {
                if (dispatchLockEnabled)
                {
                    jiLogManager.logText(logName, "init synchronizing...");
                }
                else
                {
                    jiLogManager.logText(logName, "init pre-start...");
                }
            }

            if (dispatchLockEnabled)
            {
                synchronized (getDispatchLock())
                {
                    if (jiLogManager.isTrace(33))
                    {
                        jiLogManager.logText(logName, "init synchronized 1");
                    }

                    synchronized (dispatchLock)
                    {
                        if (jiLogManager.isTrace(33) || jiLogManager.isTrace(4))
                        {
                            jiLogManager.logText(logName, "init synchronized 2");
                        }

                        initCore();

                        if (jiLogManager.isTrace(33) || jiLogManager.isTrace(4))
                        {
                            jiLogManager.logText(logName, "init end synchronized");
                        }
                    }
                }

                if (jiLogManager.isTrace(33) || jiLogManager.showClose)
                {
                    jiLogManager.logText(logName, "init released dispatch lock");
                }
            }
            else
            {
                initCore();
            }
        }
        catch (Exception e)
        {
            jiLogManager.handleException(logName, e);
        }
        finally
        {
            if (jiLogManager.isTraceNet())
            {
                jiLogManager.logText(logName, "Applet Init done");
            }

            if (jiLogManager.isTrace(4))
            {
                jiLogManager.logText(logName, "init end " + Thread.currentThread().getName() + " " + logName);
            }
        }
    }

    private void initCore()
    {
        try
        {
            AppUtil.setReady(true);
            AppUtil.incrementNesting();

            previousVersionRemoved = false;

            if (timingEnabled)
            {
                jiLogManager.setTrace(39, true);
                jiLogManager.logTime(logName, "Start1");
            }

            if (!previousVersionRemoved)
            {
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                {
                    jiLogManager.logText(logName, "initA shuttingDown=" + AppUtil.isSecondFlag(logName));
                }

                // With the workaround flag, each lifecycle step runs directly on the calling
                // thread instead of being queued as a command event. The same choice applies in
                // startWorker and stopWorker.
                if (AppUtil.hasWorkaroundFlag())
                {
                    commandQueueMode = false;
                }

                // docLoaded chooses how stopWorker stops. True takes the full path, which also
                // notifies the document and destroys the applet. False only stops the applet or
                // queues COMMAND_STOP.
                docLoaded = true;

                if(Platform.requiresFullStop())
                {
                    docLoaded = false;
                }
            
                if (!commandQueueMode)
                {
                    initParameters();
                }
                else
                {
                    addCommand(new DocumentEvent2(COMMAND_INIT));
                }
            }
            else
            {
                setLayout(new BorderLayout());
                TextArea ta = new TextArea("A previous version of viewONE needed to be removed which has just been completed.\n" + "Please restart your browser to use viewONE", 2, 1, TextArea.SCROLLBARS_NONE);
                ta.setEditable(false);
                add(ta, BorderLayout.CENTER);
                validate();
            }

            if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
            {
                jiLogManager.logText(logName, "initC shuttingDown=" + AppUtil.isSecondFlag(logName));
            }
        }
        catch (Throwable t)
        {
            throw t;
        }

        if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33))
        {
            jiLogManager.logText(logName, "init complete.");
        }
    }

    public String onBeforeUnload(String message)
    {
        try
        {
            JsLog.log(logName, ">JS: onBeforeUnload()");

            // Both JS callbacks answer only when instanceId is set and the installed handler is
            // the JS kind. Otherwise, and on any failure, they return an empty string, so no
            // exception reaches the script caller.
            if (instanceId && (shutdownHandler instanceof JsShutdownHandler))
            {
                return (((JsShutdownHandler) shutdownHandler).onBeforeUnload(message, commandProcessor, !disableShutdownDialogs));
            }
            else
            {
                return ("");
            }
        }
        catch (Throwable t)
        {
            JsLog.log(logName, ">JS: onBeforeUnload() FAILED: " + t.getMessage());

            return ("");
        }
    }

    public String onBeforeUnloadResponse(boolean answer)
    {
        try
        {
            JsLog.log(logName, ">JS: onBeforeUnloadResponse(" + answer + ")");

            if (instanceId && (shutdownHandler instanceof JsShutdownHandler))
            {
                return (((JsShutdownHandler) shutdownHandler).answerDialog(answer));
            }
            else
            {
                return ("");
            }
        }
        catch (Throwable t)
        {
            JsLog.log(logName, ">JS: onBeforeUnloadResponse(" + answer + ") FAILED: " + t.getMessage());
            return ("");
        }
    }

    public void start()
    {
        try
        {
            // Clearing the flag lets the next stop run again, so stop does its work at most once
            // per start.
            stopCalled = false;
            // Parameters and defaults are read again on every start, not only in init.
            readParameters();
            registerDefaults();

            if (jiLogManager.isTrace(4))
            {
                jiLogManager.logText(logName, "start start " + Thread.currentThread().getName() + " " + logName);
            }

            if (parentWindow == null)
            {
                if (jiLogManager.isTrace(4))
                {
                    jiLogManager.logText(logName, "parent container null, aborting");
                }

                return;
            }

            if (jiLogManager.isTraceNet())
            {
                jiLogManager.logText(logName, "Applet Start");
            }

            AppUtil.onAppletStart(logName);

            if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33) || jiLogManager.isTrace(4))
            {
                if (dispatchLockEnabled)
                {
                    jiLogManager.logText(logName, "start synchronizing...");
                }
                else
                {
                    jiLogManager.logText(logName, "start pre-start...");
                }
            }

            if (dispatchLockEnabled)
            {
                synchronized (getDispatchLock())
                {
                    synchronized (dispatchLock)
                    {
                        if (jiLogManager.isTrace(33) || jiLogManager.isTrace(4))
                        {
                            jiLogManager.logText(logName, "start synchronized");
                        }

                        startWorker();

                        if (jiLogManager.isTrace(33) || jiLogManager.isTrace(4))
                        {
                            jiLogManager.logText(logName, "start end synchronized");
                        }
                    }
                }

                if (jiLogManager.isTrace(33) || jiLogManager.showClose)
                {
                    jiLogManager.logText(logName, "start released dispatch lock");
                }
            }
            else
            {
                startWorker();
            }
        }
        catch (Exception e)
        {
            // Unlike in init, a failure in start is only printed and is not passed to
            // handleException.
            e.printStackTrace();
        }
        finally
        {
            if (jiLogManager.isTraceNet())
            {
                jiLogManager.logText(logName, "Applet Start done");
            }

            if (jiLogManager.isTrace(4))
            {
                jiLogManager.logText(logName, "start end " + Thread.currentThread().getName() + " " + logName);
            }
        }
    }

    private void startWorker()
    {
        if (jiLogManager.isTrace(11))
        {
            jiLogManager.logText(logName, "startWorker called");
        }

        // Any exception from starting is swallowed here, so start's own handler never sees it.
        try
        {
            try
            {
                // This clears the mark that stop sets. A failure here is ignored so the rest of
                // start still runs.
                if (document != null)
                {
                    document.setHasMarks(false);
                }
            }
            catch (Exception e)
            {
            }

            if (!previousVersionRemoved)
            {
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                {
                    jiLogManager.logText(logName, "start");
                }

                if (!commandQueueMode)
                {
                    startApplet();
                }
                else
                {
                    addCommand(new DocumentEvent2(COMMAND_START));
                }

                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                {
                    jiLogManager.logText(logName, "start done");
                }
            }
        }
        catch (Exception e)
        {
        }

        if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33))
        {
            jiLogManager.logText(logName, "start complete.");
        }
    }

    /**
     * Init may have found no parent window, or stop may have already run since the last start;
     * either returns early, but the finally block below still runs, so the command processor, the
     * focus task and stopFinished are reached on every call.
     */
    public void stop()
    {
        try
        {
            if (jiLogManager.isTraceNet())
            {
                jiLogManager.logText(logName, "Applet Stop");
            }

            if (jiLogManager.isTrace(4))
            {
                jiLogManager.logText(logName, "stop start " + Thread.currentThread().getName() + " " + logName);
            }

            if (parentWindow == null)
            {
                if (jiLogManager.isTrace(4))
                {
                    jiLogManager.logText(logName, "parent container null, aborting");
                }

                return;
            }

            if (stopCalled)
            {
                if (jiLogManager.isTrace(4))
                {
                    jiLogManager.logText(logName, "stop already called, returning");
                }
                return;
            }

            stopCalled = true;

            // With the document pool enabled, the second flag is left unset; notifyAppletStopped
            // likewise skips handleAppletStopped in that case.
            if (!documentPoolEnabled)
            {
                AppUtil.setSecondFlag(logName, true);
            }

            // The handler is marked as stopping before any stop work begins, so the mark is set
            // even if the steps below throw.
            if (shutdownHandler != null)
            {
                shutdownHandler.setStopping(true);
            }

            try
            {
                if (document != null)
                {
                    document.setHasMarks(true);
                }
            }
            catch (Exception e)
            {
                jiLogManager.handleException(logName, e);
            }


            if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33) || jiLogManager.isTrace(4))
            {
                jiLogManager.logText(logName, "stop pre-start...");
            }

            if (dispatchLockEnabled)
            {
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33) || jiLogManager.isTrace(4))
                {
                    jiLogManager.logText(logName, "stop synchronizing...");
                }

                // The lock from getDispatchLock is taken before this instance's dispatchLock here
                // and in init and start. Keeping one order in all three means two threads can
                // never each hold one lock while waiting for the other.
                synchronized (getDispatchLock())
                {
                    synchronized (dispatchLock)
                    {
                        if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33) || jiLogManager.isTrace(4))
                        {
                            jiLogManager.logText(logName, "stop synchronized");
                        }

                        stopWorker(false);

                        if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33) || jiLogManager.isTrace(4))
                        {
                            jiLogManager.logText(logName, "stop end synchronized");
                        }
                    }
                }

                if (jiLogManager.isTrace(33) || jiLogManager.showClose)
                {
                    jiLogManager.logText(logName, "stop released dispatch lock");
                }
            }
            else
            {
                // Without the dispatch locks, stopWorker destroys the command processor itself.
                // The locked path passes false and relies on stopProcessing in the finally block
                // instead.
                stopWorker(true);
            }
        }
        catch (Throwable t)
        {
            jiLogManager.handleException(logName, t);
        }
        finally
        {
            if (commandProcessor != null)
            {
                commandProcessor.stopProcessing();
            }

            if (focusTask != null)
            {
                focusTask.shutdown();
            }

            if (jiLogManager.isTrace(4))
            {
                jiLogManager.logText(logName, "stopFinished called in stop()");
            }

            // On the normal path stopWorker's finally block has already called stopFinished, so
            // one completed stop calls it twice; the handler must tolerate being called more than
            // once.
            if (shutdownHandler != null)
            {
                shutdownHandler.stopFinished();
            }

            if (jiLogManager.isTraceNet())
            {
                jiLogManager.logText(logName, "Applet Stop Done");
            }

            if (jiLogManager.isTrace(4))
            {
                jiLogManager.logText(logName, "stop end " + Thread.currentThread().getName() + " " + logName);
            }
        }
    }

    private void stopWorker(boolean addDestroy)
    {
        try
        {
            // Only the unlocked path destroys the command processor, and it does so before any
            // other stop step.
            if (addDestroy && commandProcessor != null)
            {
                CommandProcessor.destroy(commandProcessor);
            }

            if (!previousVersionRemoved)
            {
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime() || jiLogManager.isTrace(2) || jiLogManager.isTrace(4))
                {
                    jiLogManager.logText(logName, "stop quick=" + docLoaded);
                    jiLogManager.logText(logName, "stop useCommandQueue=" + commandQueueMode);
                }

                // Pending events are flushed before either stop path.
                AppUtil.flushEvents();

                // When docLoaded is false, the applet is only stopped, or COMMAND_STOP is queued.
                // The document is not notified and destroyApplet is not called.
                if (!docLoaded)
                {
                    if (!commandQueueMode)
                    {
                        new Frame("test").setBounds(100, 100, 300, 100);
                        stopApplet();
                    }
                    else
                    {
                        addCommand(new DocumentEvent2(COMMAND_STOP));
                    }
                }
                else
                {
                    if (commandProcessor != null)
                    {
                        commandProcessor.stopProcessing();
                    }

                    if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
                    {
                        jiLogManager.logText(logName, "A-Stop1");
                    }

                    if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
                    {
                        jiLogManager.logText(logName, "A-Stop2");
                    }

                    if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
                    {
                        jiLogManager.logText(logName, "A-Stop3");
                    }

                    stopApplet();

                    if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
                    {
                        jiLogManager.logText(logName, "A-Stop4");
                    }

                    boolean hasDoc = (document != null);

                    // keepDocumentOnStop suppresses the stop notification to the document even
                    // when one is open.
                    if (DocumentPanel.keepDocumentOnStop)
                    {
                        hasDoc = false;
                    }

                    if (hasDoc)
                    {
                        notifyAppletStopped();
                    }

                    if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
                    {
                        jiLogManager.logText(logName, "A-Stop5");
                    }

                    // destroyApplet receives the same addDestroy value that was passed to this
                    // method.
                    destroyApplet(addDestroy);

                    if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
                    {
                        jiLogManager.logText(logName, "A-Stop6");
                    }

                    if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
                    {
                        jiLogManager.logText(logName, "A-Stop7");
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (jiLogManager.isTrace(4))
            {
                jiLogManager.logText(logName, "stopFinished called in stopWorker");
            }

            // This runs whether or not the stop steps threw, and stop calls stopFinished again
            // afterwards.
            if (shutdownHandler != null)
            {
                shutdownHandler.stopFinished();
            }
        }

        if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(33))
        {
            jiLogManager.logText(logName, "stop complete.");
        }
    }

    /** Notifies the document being viewed that the applet has been stopped. */
    private final void notifyAppletStopped()
    {
        try
        {
            // A document that already reports itself stopped is not notified again, so a repeated
            // call does nothing to it.
            if (document != null && !document.isStopped())
            {
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
                {
                    jiLogManager.logText(logName, "doAppletStopped3 ");
                }

                if (!documentPoolEnabled)
                {
                    document.handleAppletStopped();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
