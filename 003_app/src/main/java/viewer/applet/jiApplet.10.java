package viewer.applet;
import java.awt.Container;
import java.awt.Window;
import java.util.Hashtable;

import app.awt.ItemList;
import app.awt.NamedThread;
import app.document.DocumentArray;
import app.document.DocumentPanel;
import app.util.Platform;
import app.util.OrderedProperties;
import app.util.AppUtil;
import ji.document.pool.DocumentPools;
import ji.v1base.jiAppletContainer;
import ji.v1event.SelectionListener;

import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ScriptStateListener;

/**
 * The jiApplet class is the main applet class.
 * Most processing is handled by the <code>DocumentPanel</code> that it
 * holds.
 */

public class jiApplet extends jiAppletContainer
  implements SelectionListener, ScriptStateListener, jiTraceParameterProvider {

    private Window parentWindow = null;

    private DocumentPanel document = null;
    private DocumentPools.DocumentPoolItem cachedDocument = null;
    static DocumentPools.DocumentPool documentPool = null;
    private boolean documentPoolEnabled = false;

    private String fileName = null;
    private MainFrame lifecycleLock = new MainFrame();

    private String[] argList = null;
    private boolean instanceId = false;

    private boolean destroyed = false;
    private boolean commandsActive = true;
    private boolean destroying = false;
    private String[] listLabels;

    private NamedThread commandLock = null;
    private CommandProcessor commandProcessor = null;

    private OrderedProperties objectCache = null;

    private ItemList eventFilter = null;
    private ItemList eventSelector = null;
    public Hashtable htmlParamsList = new Hashtable();

    /**
     * This is shared by all instances and is disposed by the first one destroyed.
     */
    private static ItemList appletDispatcher = new ItemList("jiApplet1");

    String logName = null;
    DocumentArray docList;


 /**
  * Gives focus to the document panel when the applet allows it, and
  * falls back to the other focus handlers otherwise.
  */

  final class FocusTask implements Runnable {

    private final jiApplet applet;

    FocusTask(){
      applet = jiApplet.this;
    }

    public void run() {
      // The blocked check comes first. A focusable applet with no document panel uses
      // focusWithoutDocument, and a non-focusable one uses focusFallback.
      if(!isFocusBlocked(applet))
        if(isDocumentFocusable(applet))
          if(applet.document != null)
            applet.document.requestFocus();
          else
            focusWithoutDocument(applet);
        else
          focusFallback(applet);
    }

  }

 /**
  * Cleans up after the applet: releases the document panel, the cached
  * data, the dispatcher and the command processor.
  */

  private void destroyApplet(boolean sync) {

    try {

      if(jiLogManager.isTrace(4))
        jiLogManager.logText(logName, "jiDestroy start " +
                Thread.currentThread().getName() + " " + logName);

      if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
              jiLogManager.showClose || jiLogManager.isTraceTime())
              jiLogManager.logText(logName, "jiDestroy1a23");

      AppUtil.startMonitor(logName);

      if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
              jiLogManager.showClose || jiLogManager.isTraceTime())
                jiLogManager.logText(logName, "jiDestroy1b");

      try {

        // This is set before the destroyed check and is never reset, so it stays true after
        // repeated calls.
        destroying = true;

        if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "jiDestroy2");

        // The image teardown runs once per instance. The finally cleanup below still runs on every
        // call, and its null checks make a repeated pass do nothing.
        if(destroyed == false) {

          if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
                  jiLogManager.showClose || jiLogManager.isTraceTime())
                    jiLogManager.logText(logName, "jiDestroy3");

          if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
                  jiLogManager.showClose || jiLogManager.isTraceTime())
                    jiLogManager.logText(logName, "jiDestroy7");

          AppUtil.startMonitor(logName);

          if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
                  jiLogManager.showClose || jiLogManager.isTraceTime())
                    jiLogManager.logText(logName, "jiDestroy8");

          destroyImages();

          if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
                  jiLogManager.showClose || jiLogManager.isTraceTime())
                    jiLogManager.logText(logName, "jiDestroy9");

          // This is set only after destroyImages returns normally. If an exception escapes it,
          // destroyed stays false and a later call tries the teardown again.
          destroyed = true;

        }

      } catch (Exception exception) {
        exception.printStackTrace();

      } finally {

        if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "jiDestroy9a");

        // Each release has its own try with an empty catch, so one failing release does not stop
        // the ones after it.
        try {
          if (docList != null)
              docList.release();
          docList = null;
        } catch (Exception exception) {}

        try {
          if (objectCache != null) {
              objectCache.clear();
              objectCache = null;
          }
        } catch (Exception exception) {}

        if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "jiDestroy9b");

        try {
          if (htmlParamsList != null) {
              htmlParamsList.clear();
              htmlParamsList = null;
          }
        } catch (Exception exception) {}

        if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "jiDestroy9c");

        try {
          // appletDispatcher is static, so disposing it here and setting it to null affects every
          // jiApplet loaded by the same class loader. Any instance destroyed later finds it null
          // and skips this step.
          if(appletDispatcher != null) {
              appletDispatcher.dispose();
              appletDispatcher = null;
          }
        } catch (Exception exception) {}

        if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "jiDestroy9d");

        // This is in the finally block, so the command processor is stopped even if the image
        // teardown throws.
        releaseCommands(sync);

        if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "jiDestroy10");

      }

      if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
              jiLogManager.showClose || jiLogManager.isTraceTime())
                jiLogManager.logText(logName, "jiDestroy11");

      AppUtil.startMonitor(logName);

      if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
              jiLogManager.showClose || jiLogManager.isTraceTime())
                jiLogManager.logText(logName, "jiDestroy12");

      if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
              jiLogManager.showClose || jiLogManager.isTraceTime())
                jiLogManager.logText(logName, "jiDestroy13");

      clearEventInterest2(-1, eventFilter);
      clearEventInterest2(1, eventSelector);

      if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
              jiLogManager.showClose || jiLogManager.isTraceTime())
                jiLogManager.logText(logName, "jiDestroy14");

    } finally {

      // This is in the outer finally, so the end trace pairs with the start trace even when the
      // body throws.
      if(jiLogManager.isTrace(4))
        jiLogManager.logText(logName, "jiDestroy end " +
                Thread.currentThread().getName() + " " + logName);

    }

  }

  private final void releaseCommands(boolean sync) {

    try {

     // This is cleared before the processor is stopped, so commandsActive reads false from the
     // moment stopping begins.
     commandsActive = false;

    if(jiLogManager.isTrace(11) || jiLogManager.isTrace(4))
          jiLogManager.logText(logName, "Applet command processor releasing commands: " +
                  (sync));

      if(commandProcessor != null)
        commandProcessor.stop();

  if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
          jiLogManager.showClose || jiLogManager.isTraceTime())
            jiLogManager.logText(logName, "set commandLock to null in releaseCommands");

      // The wait happens only when the caller asked for a synchronous release and a command thread
      // exists. An interrupt ends the wait without being rethrown.
      if((commandLock != null) && sync)
        try {
          AppUtil.joinThread(commandLock, logName);
        } catch (InterruptedException exception) {}

    } catch (Exception e) {}

  }


  /**
  * When asked for a zero size, waits briefly for the parent window to get
  * its size and uses that instead. Otherwise use the superclass.
  */
  public void resize(int width, int height) {

    // The fallback applies only when both requested sizes are zero, a parent window is known, the
    // platform reports sizes late and the window itself is still 0x0.
    if(width == 0 && height == 0 && (parentWindow != null) && Platform.hasDelayedWindowSize() &&
      (parentWindow.getSize().width == 0 && parentWindow.getSize().height == 0)) {

        parentWindow.validate();

        int count = 0;

        // This polls at most 10 times at 50 ms, so it waits about half a second at most. If the
        // window is still 0x0, zero is passed on unchanged. An interrupt only cuts one sleep
        // short.
        while(parentWindow.getSize().width == 0 && parentWindow.getSize().height == 0 && count++ < 10)
          try {
            Thread.sleep(50);
          } catch (InterruptedException _ex) {}

        width = parentWindow.getSize().width;
        height = parentWindow.getSize().height;

    }

    super.resize(width, height);

  }

  /**
  * Detaches and releases the document panel and clears the cached data.
  */
  private void destroyImages() {

    AppUtil.startMonitor(logName);

    if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
            jiLogManager.showClose || jiLogManager.isTraceTime())
              jiLogManager.logText(logName, "A-DestroyImage1");

    // This is cleared even when there is no document panel.
    instanceId = false;

    try {

      if(document != null) {

        if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "A-DestroyImage2");

        document.loadSource(this);

        if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "A-DestroyImage3-1");
        // The refresh and the running-state change are each guarded, so a failure in either still
        // lets the panel be detached.
        try {
        document.refreshFull();
        } catch (Exception e) {
        e.printStackTrace();
        }

        if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "A-DestroyImage3-2");

        try {
          document.setRunning2(!documentPoolEnabled);
        } catch (Exception e) {
        e.printStackTrace();
        }

        if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "A-DestroyImage4");

        remove(document);

        // documentPool is static and shared between instances, and it must be set whenever pooling
        // is on. A NullPointerException here is swallowed by the catch below and leaves document
        // non-null.
        if(documentPoolEnabled)
          documentPool.getItem(cachedDocument);

        if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "A-DestroyImage4a");

        AppUtil.removeAll((Container) this, logName);

        if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "A-DestroyImage5");

        AppUtil.startMonitor(logName);

        if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "A-DestroyImage7");

        // These two are also cleared in destroyApplet's finally block. That covers the case where
        // there is no document, and the null checks make the second clear do nothing.
        if (objectCache != null) {
          objectCache.clear();
          objectCache = null;
        }
        if (htmlParamsList != null) {
          htmlParamsList.clear();
          htmlParamsList = null;
        }

        if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "A-DestroyImage8");

        // This is cleared last, so document stays set if any earlier step in this block throws.
        document = null;

      }

    } catch (Exception exception) {
    } finally {
      // Runs whether or not the teardown threw.
      AppUtil.startMonitor(logName);
    }

    if(jiLogManager.isTrace(11) || jiLogManager.showAppletMethods ||
            jiLogManager.showClose || jiLogManager.isTraceTime())
              jiLogManager.logText(logName, "A-DestroyImage9");

  }


}
