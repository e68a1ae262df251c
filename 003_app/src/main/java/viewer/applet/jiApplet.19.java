package viewer.applet;

import java.util.Vector;
import app.awt.NamedThread;
import app.document.DocumentArray;
import app.document.DocumentEvent2;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import ji.document.pool.DocumentPools;
import ji.pool.ObjectPool;
import app.util.AppUtil;
import app.util.DocumentSettings;
import app.util.Platform;
import ji.v1base.jiAppletContainer;
import ji.v1event.SelectionListener;
import netscape.javascript.JSObject;

import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ScriptStateListener;

public class jiApplet extends jiAppletContainer implements SelectionListener, ScriptStateListener, jiTraceParameterProvider
{
    private int browserType = 0;
    private final int noValue = -1;

    // Panels
	private DocumentPanel document = null;
	
	// Document Pool
	static DocumentPools.DocumentPool documentPool;
	private boolean documentPoolEnabled = false;

    private String baseName = null;
    private String archiveName = null;
    private String appletName2 = null;
    private String fileName = null;

    private String docRefs[] = null;
    private String appletTitle = null;
    private String paramNames[] = null;
    private String mayscriptTag = null;
    private String optionNames[] = null;
    private String fileTypes[] = null;
    private String fillColorKeys[] = null;
    private String location = null;
    private String helpUrl = null;

    private String statusText = null;
    private String contentType = null;

    private String pendingName = null;
    private boolean eventsDisabled = false;
    
    private String argList[] = null;
    
    private String defaultPath = null;

    private DocumentSettings settings = null;
	
	// General Variables
	private boolean instanceId = false;
	private boolean commandsActive = true;
	private boolean stopCalled= false;
	private boolean destroyCalled= false;
	private String listTitles[];
	
	private NamedThread commandLock = null;
	private CommandProcessor commandProcessor = null;
	
	// Logging
	String logName=null;

	DocumentArray docList;
	
	/**
	 * Serializes command processing and OpenTask, so opening a document never overlaps with a
	 * running command.
	 */
	private final Object dispatchLock = new Object();
	boolean autoLayout = true;
	
    /**
     * This flag is static and applies to every applet instance. When it is false, OpenTask runs
     * openDocAction without taking dispatchLock.
     */
    private static boolean dispatchLockEnabled = true;

    /**
     * Reads document.cookie from the browser window through JSObject and stores it in settings.
     * NoClassDefFoundError is caught separately because it is an Error, not an Exception, and the
     * Exception handler would not catch it.
     */
    private void loadCookies()
    {
        try
        {
            if(jiLogManager.isTrace(11))
                jiLogManager.logText(logName, "Obtaining cookies via JS");

            Object obj = getJSWindow();
            if( obj instanceof JSObject )
            {
                // Any cast or lookup failure here ends up in the Exception handler. Cookies are
                // then left unset.
                JSObject doc = (JSObject)((JSObject)obj).getMember("document");
                String cookie = (String)doc.getMember("cookie");
                // A null cookie value leaves the cookie setting untouched.
                if( cookie != null )
                    settings.set(DocumentFlags.cookies, new String(cookie));
                else if(jiLogManager.isTrace(11))
                    jiLogManager.logText(logName, "No value for document.cookie");
            }
            else
            {
                if(jiLogManager.isTrace(11))
                    jiLogManager.logText(logName, "JS window is: "+obj);
            }
        }
        catch (Exception exc)
        {
            if(jiLogManager.isTrace(11))
                jiLogManager.logText(logName, "A failure was detected when trying to obtain them from the parent browser window: "+exc.getMessage());
            jiLogManager.handleException(logName, exc);
        }
        catch (NoClassDefFoundError exc)
        {
            jiLogManager.logText(logName, "getCookies failed: "+exc.getMessage());
            jiLogManager.handleException(logName, exc);
        }

    }

	public final void setAppletEnabled(boolean enabled)
	{
	    if(jiLogManager.isTrace(31))
	        jiLogManager.logText(logName, instanceId+">JS: setAppletEnabled("+enabled+")");
	    // The call is ignored until isReady7 is true and a document panel exists.
	    if ((!isReady7())||(document==null))
			return;

		if (enabled)
			document.closeDocument();
		else
			document.openDocument();
	}

	public final void regenerateImage()
	{
	    if(jiLogManager.isTrace(31))
	        jiLogManager.logText(logName, ""+instanceId+">JS: regenerateImage()");
	    // The call is ignored until isReady7 is true and a document panel exists.
	    if ((!isReady7())||(document==null))
			return;

		document.refreshView();
	}
	
    // Pool initiatilization method
    private static synchronized DocumentPools.DocumentPool getDocumentPool()
    {
        // The pool is created once, on first use, and is then shared by all applet instances. The
        // synchronized static method stops two threads from both creating it.
        if (documentPool == null)
        {
            DocumentPools docPool = new DocumentPools("appletpool");
            ObjectPool newPool = new ObjectPool(120000L, 0L, docPool);

            documentPool = new DocumentPools.DocumentPool("global-appletpool", newPool);
        }
        return documentPool;

    }
		
	public DocumentArray getDocN( )
	{
	    return docList;
	}

	public void evaluateCustomButtons()
	{
	    if(jiLogManager.isTrace(31))
	        jiLogManager.logText(logName, ""+instanceId+">JS: evaluateCustomButtons()");
	    if (isReady7())
			document.evaluateCustomButtons();
	}
	
	public void setViewerActive(boolean active)
	{
        if(jiLogManager.isTrace(31))
            jiLogManager.logText(logName, ""+instanceId+">JS: setViewerActive("+active+")");

		// autoLayout follows the active state, and it changes only after the document has been
		// notified.
		if (isReady7()){
			document.notifyAppletEvent(active,logName,getJSWindow());
			autoLayout=active;
		}
	}
	
	public void setBase64Supported(boolean active)
	{
        if(jiLogManager.isTrace(31))
            jiLogManager.logText(logName, ""+instanceId+">JS: setBase64Supported("+active+")");

        if (isReady7())
			document.setSnapshotEnabled(active);
	}

    /**
     * Does nothing while events are disabled. Otherwise focus goes to the document panel, or falls
     * back to the container when the applet is not ready or has no document.
     */
    final class FocusTask implements Runnable
    {
        public void run()
        {
            if (!eventsDisabled)
            {
    			if (!isReady7())
    				jiApplet.super.requestFocus();
    			else
    			{
    				if (document!=null)
    					document.requestFocus();
    				else
    					jiApplet.super.requestFocus();
    			}
            }

        }
        
    }

    /**
     * Runs openDocAction with the given flag. It holds dispatchLock when locking is enabled.
     * Exceptions are logged and are not rethrown.
     */
    class OpenTask implements Runnable
    {
        boolean openFlag = true;

        public OpenTask(boolean flag)
        {
            openFlag = flag;
        }

        public void run()
        {
            try
            {
                if(jiLogManager.isTrace(11) ||
                        jiLogManager.showAppletSynchronize||
                        jiLogManager.showClose||
                        jiLogManager.isTrace(33)||
                        jiLogManager.isTrace(4))
                    jiLogManager.logText(logName, "OpenDoc synchronizing...");

                if (dispatchLockEnabled)
                {
                    synchronized (dispatchLock)
                    {
                        if(jiLogManager.isTrace(11) ||
                                jiLogManager.showAppletSynchronize||
                                jiLogManager.showClose||
                                jiLogManager.isTrace(33)||
                                jiLogManager.isTrace(4))
                            jiLogManager.logText(logName, "OpenDoc synchronized");

                        openDocAction(openFlag);

                        if(jiLogManager.isTrace(11) ||
                                jiLogManager.showAppletSynchronize||
                                jiLogManager.showClose||
                                jiLogManager.isTrace(33)||
                                jiLogManager.isTrace(4))
                            jiLogManager.logText(logName, "OpenDoc complete..");

                    }
                }
                else
                {
                    if(jiLogManager.isTrace(11) ||
                            jiLogManager.showAppletSynchronize||
                            jiLogManager.showClose||
                            jiLogManager.isTrace(33))
                        jiLogManager.logText(logName, "OpenDoc pre-start..");

                    openDocAction(openFlag);
                    if(jiLogManager.isTrace(11) ||
                            jiLogManager.showAppletSynchronize||
                            jiLogManager.showClose||
                            jiLogManager.isTrace(33)||
                            jiLogManager.isTrace(4))
                        jiLogManager.logText(logName, "OpenDoc complete..");
                }

            }
            catch (Exception exc)
            {
                jiLogManager.handleException(logName, exc);
            }
            finally
            {
                if(jiLogManager.isTrace(11) ||
                        jiLogManager.showAppletSynchronize||
                        jiLogManager.showClose||
                        jiLogManager.isTrace(33))
                    jiLogManager.logText(logName, "OpenDoc finally complete..");
            }
        }
    }

	// Command processing routines

    public interface DocumentCallback
    {
        public void onDocument(DocumentEvent2 evt);
    }

    private class CommandProcessor implements Runnable, DocumentCallback
    {
        jiApplet applet;
        public CommandProcessor(jiApplet applet)
        {
            this.applet = applet;
        }
        
        private boolean stopRequested = false;

        /**
         * Holds DocumentEvent2 commands in arrival order. The head is the command that is running
         * or due to run next.
         */
        private Vector queue = new Vector(3);

        /**
         * Adds the command to the tail of the queue and wakes the processor. wakeUp takes the same
         * queue monitor again, which Java allows.
         */
        public void onDocument(DocumentEvent2 command)
        {
            try
            {
                synchronized(queue)
                {
                    queue.addElement(command);
                    wakeUp();
                }
            }
            catch (Exception exc)
            {
                jiLogManager.handleException(logName, exc);
            }
        }

        private void wakeUp()
        {
            if (queue == null)
                return;
            synchronized (queue)
            {
                queue.notify();
            }
        }

        private boolean processing = false;

        public void run()
        {
            DocumentEvent2 docEvt = null;
            try
            {
                // Only commandsActive or AppUtil.headless ends this loop. stopRequested does not
                // end it; it only makes later commands be cancelled.
                while ((commandsActive)&&(!AppUtil.headless))
                {
                    // The head command stays in the queue while it runs and is only removed
                    // afterwards. So queue.size() stays above zero until the command ends, and
                    // awaitIdle relies on that.
                    while (queue.size() > 0)
                    {
                        try
                        {
                            processing = true;
                            docEvt = (DocumentEvent2)queue.elementAt(0);
                            processCommand(docEvt);
                        }
                        catch (Exception exc)
                        {
                            exc.printStackTrace();
                        }
                        finally
                        {
                            processing = false;
                        }

                        try
                        {
                            // Removal happens only after processing. If processCommand throws, the
                            // command is still removed, so the loop cannot get stuck on it.
                            queue.removeElementAt(0);
                        }
                        catch (Exception exc)
                        {
                            exc.printStackTrace();
                        }
                        try
                        {
                            // The event is released after it leaves the queue. A failure during
                            // release is ignored so the next command can still run.
                            if (docEvt != null) docEvt.release();
                        }
                        catch (Exception exc)
                        {
                        }

                    }
                    if (commandsActive && queue != null)
                    {
                        synchronized(queue)
                        {
                            try
                            {
                                // The timed wait means the loop checks commandsActive and the
                                // queue again at least every 5 seconds, even if no notify arrives.
                                queue.wait(5000);
                            }
                            catch(InterruptedException exc)
                            {
                            }
                        }
                    }
                }
            }
            catch (Exception exc)
            {
                jiLogManager.handleException(logName, exc);
            }
            catch (Error r)
            {
            	jiLogManager.handleException(logName, r);
            }
            finally
            {
                // When the processor ends, every command left in the queue is marked cancelled and
                // finished instead of being left pending.
                try
                {
                    if (queue != null)
                    {
                        while (queue.size() > 0)
                        {
                            processing = true;
                            try
                            {
                                DocumentEvent2 cmd = (DocumentEvent2)queue.elementAt(0);
                                // The command's monitor is held while its cancelled and finished
                                // state is set, the same as the close and shutdown branches do.
                                synchronized(cmd)
                                {
                                    cmd.setCancelled(true);
                                    cmd.setFinished();
                                }
                            }
                            finally
                            {
                                queue.removeElementAt(0);
                            }
                        }
                    }
                }
                catch (Exception exc)
                {
                    jiLogManager.handleException(logName, exc);
                }

                // cleanup client
                applet = null;
                if (queue != null)
                {
                    synchronized(queue)
                    {
                    	if (jiLogManager.isTrace(4)) jiLogManager.logText(logName,"notifyAll monitor");
                        // Wakes every thread that is waiting on the queue monitor once the
                        // processor has finished.
                        queue.notifyAll();
                    }
                }
                // AppUtil.headless is static and shared. It is reset here so that later code does
                // not see it still set after this processor ends.
                AppUtil.headless = false;

                commandLock = null;
                if (jiLogManager.isTrace(4)) jiLogManager.logText(logName,"command queue finished");
            }
        }

        /**
         * Waits by polling every 10 ms until the queue is empty and no command is running. It
         * returns at once if there is no queue or the platform is stopping. It must not be called
         * on the processor's own thread, because the queue would then never drain.
         */
        private final void awaitIdle()
        {
            if (queue == null || Platform.isStopping())
                return;

            if (commandProcessor != null)
            {
                if (jiLogManager.isTrace(11) || jiLogManager.isTrace(4)) jiLogManager.logText(logName,"Applet command processor waiting for commands");

                commandProcessor.wakeUp();
                if (queue.size() > 0)
                {
                    while (queue.size() > 0)
                    {
                    	valritor.util.StartupUtil.pause(10,0,logName);
                    }
                }
            }
            while (processing)
            {
            	valritor.util.StartupUtil.pause(10,0,logName);
            }
        }

        /**
         * On finalization the processor sets stopRequested and wakes the queue, so any command
         * that is processed afterwards is cancelled.
         */
        protected void finalize() throws Throwable
        {
            try
            {
                if (queue != null)
                {
                    synchronized(queue)
                    {
                        stopRequested = true;
                        queue.notify();
                    }
                }
            }
            catch (Exception exc)
            {
                jiLogManager.handleException(logName, exc);
            }
            finally
            {
                super.finalize();
            }
        }

        private final void processCommand(DocumentEvent2 command)
        {
            try
            {
                // A null command returns at once, without locking or logging.
                if(null==command) return;

                if(jiLogManager.isTraceNet() ||
                	jiLogManager.showAppletMethods ||
                        jiLogManager.showClose ||
                        jiLogManager.isTraceTime())
                    jiLogManager.logText(logName, "Applet processing command: "+command);
                if(jiLogManager.isTrace(11) ||
                        jiLogManager.showAppletSynchronize||
                        jiLogManager.showClose||
                        jiLogManager.isTrace(33))
                    jiLogManager.logText(logName, "command "+command+" synchronizing...");

                // Commands take two locks in a fixed order: the container's dispatch lock, then
                // this applet's own dispatchLock. Any other path that takes both must use the same
                // order, or it can deadlock with this one.
                synchronized (getDispatchLock())
                {
                    synchronized (dispatchLock)
                    {
                        if(jiLogManager.isTrace(11) ||
                                jiLogManager.showAppletSynchronize||
                                jiLogManager.showClose||
                                jiLogManager.isTrace(33))
                            jiLogManager.logText(logName, "command = "+command+" synchronized");
                        // 47 is the destroy command; the panel flag decides whether it still runs after a stop
                        boolean shouldRun = (!stopRequested && command.code != 47);
                        // When the panel flag is set, the rule becomes the opposite one: code 47
                        // always runs, and any other code runs only while no stop has been
                        // requested.
                        if (DocumentPanel.allowDestroyAfterStop)
                            shouldRun=(!stopRequested || command.code == 47);

                        if (shouldRun)
                        {
                            if (command.code == 47 )
                            {
                                if (jiLogManager.isTrace(4))
                                    jiLogManager.logText(logName,"cmdAppletDestroy start "+Thread.currentThread().getName()+" "+logName);
                            }
                            else if( command.code == 46)
                            {
                                if (jiLogManager.isTrace(4))
                                    jiLogManager.logText(logName,"cmdAppletStop start "+Thread.currentThread().getName()+" "+logName);
                            }
                            if(jiLogManager.isTrace(11) ||
                                    jiLogManager.showAppletSynchronize||
                                    jiLogManager.showClose||
                                    jiLogManager.isTrace(33))
                                jiLogManager.logText(logName, "command "+command+" starting..");
                            runCommand(command);
                            if(jiLogManager.isTrace(11) ||
                                    jiLogManager.showAppletSynchronize||
                                    jiLogManager.showClose||
                                    jiLogManager.isTrace(33))
                                jiLogManager.logText(logName, "command "+command+" complete..");
                            if (command.code == 47)
                            {
                                if (jiLogManager.isTrace(4))
                                    jiLogManager.logText(logName,"cmdAppletDestroy end "+Thread.currentThread().getName()+" "+logName);
                            }
                            else if (command.code == 46)
                            {
                                if (jiLogManager.isTrace(4))
                                    jiLogManager.logText(logName,"cmdAppletStop end "+Thread.currentThread().getName()+" "+logName);
                            }
                        }
                        else
                        {
                            // A skipped command is still marked cancelled and finished, so it ends
                            // in a settled state.
                            if(null!=command)
                            {
                                command.setCancelled(true);
                                command.setFinished();
                            }
                            if(jiLogManager.isTrace(11) ||
                                    jiLogManager.showAppletSynchronize||
                                    jiLogManager.showClose||
                                    jiLogManager.isTrace(33)||
                                    jiLogManager.isTrace(4))
                                jiLogManager.logText(logName, "command "+command+" not executed because stop already called");
                        }
                    }
                }
                if(jiLogManager.isTrace(33) || jiLogManager.showClose)
                    jiLogManager.logText(logName, "process released dispatch lock");
                if(jiLogManager.isTraceNet() ||
                        jiLogManager.showAppletMethods ||
                        jiLogManager.showClose ||
                        jiLogManager.isTraceTime())
                    jiLogManager.logText(logName, "Applet processed command: "+command);
            }
            catch (Exception exc)
            {
                jiLogManager.handleException(logName, exc);
            }
        }

        /**
         * This does not end the run loop. It only makes later commands be cancelled, and wakes the
         * processor so it sees the request.
         */
        public void requestStop()
        {
            if (jiLogManager.isTrace(11) || jiLogManager.isTrace(4)) jiLogManager.logText(logName,"Applet command processor stop request");
            stopRequested = true;
            wakeUp();
        }

        /*Process a single command*/
        private final void runCommand(DocumentEvent2 cmd)
        {
            try
            {
                switch (cmd.code)
                {
                    // These commands do not call setFinished here. Only the close and shutdown
                    // branches below set the finished or failed state themselves.
                    case 44 /* init */     : applet.initParameters(); break;
                    case 45 /* start */    : applet.startApplet(); break;
                    // stopRequested is set before stopApplet runs. From then on, every command
                    // still in the queue is cancelled in processCommand.
                    case 46 /* stop */     : stopRequested=true; applet.stopApplet(); break;
                    case 47 /* destroy */  : applet.destroyApplet(false); break;
                    case 93 /* open */     : applet.openCurrentDoc();  break;

                    // Closes all documents and then marks the command finished. Any Throwable is
                    // recorded on the command with setFailed instead of being propagated.
                    case 0 /* close */:
                    {
                        if(jiLogManager.isTrace(4))jiLogManager.logText(logName,"processing close");
                        try
                        {
                            if (document != null)
                            {
                                document.closeAll();
                            }
                            if(jiLogManager.isTrace(4))jiLogManager.logText(logName,"setting close finished");
                            synchronized (cmd)
                            {
                                cmd.setFinished();
                            }

                        }
                        catch (Throwable t)
                        {
                            cmd.setFailed(t);
                        }
                        break;
                    }
                    // The order is close all documents, then stop, then destroy. stopCalled and
                    // destroyCalled are each set before the matching call is made.
                    case 156 /* shutdown */ :
                    {
                        if(jiLogManager.isTrace(4))jiLogManager.logText(logName,"processing close cmdShutdownApplet");
                        try
                        {
                            if (document != null)
                            {
                                document.closeAll();
                            }

                            if(jiLogManager.isTrace(4))jiLogManager.logText(logName,"stopping client");
                            jiApplet sa = jiApplet.this;
                            sa.stopCalled = true;
                            applet.stopApplet();
                            if(jiLogManager.isTrace(4))jiLogManager.logText(logName,"stopped client");
                            if(jiLogManager.isTrace(4))jiLogManager.logText(logName,"destroying client");
                            sa.destroyCalled = true;
                            applet.destroyApplet(false);
                            if(jiLogManager.isTrace(4))jiLogManager.logText(logName,"destroyed client");
                            synchronized (cmd)
                            {
                                if(jiLogManager.isTrace(4))jiLogManager.logText(logName,"setting close finished cmdShutdownApplet");
                                cmd.setFinished();
                            }

                        }
                        catch (Throwable t)
                        {
                            cmd.setFailed(t);
                        }
                        break;
                    }

                    // The URL setup is repeated for the sub-window viewer, but only when one
                    // exists.
                    case 88 /* open requested file */ :
                        loadDocument((DocumentArray) cmd.data,cmd.index);
                        configureDocumentUrls(getCodeBase(),document);
                        if (document.getSubWindowViewer()!=null)
                        	configureDocumentUrls(getCodeBase(),document.getSubWindowViewer());
                        break;
                }
            }
            finally
            {
                if(jiLogManager.isTrace(11) ||
                        jiLogManager.showAppletMethods ||
                        jiLogManager.showClose ||
                        jiLogManager.isTraceTime())
                    jiLogManager.logText(logName, "Processed: "+cmd);
            }

        }
    }

    private class ParamHolder
    {
        String value = null;

        private ParamHolder()
        {
        }
    }
}
