package viewer.applet;

import java.applet.Applet;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Hashtable;

import ji.applet.support.ShutdownHandler;
import app.awt.ItemList;
import app.awt.NamedThread;
import app.document.DocumentArray;
import app.document.DocumentEvent2;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import ji.document.pool.DocumentPools;
import app.io.DataSource;
import ji.sec.SecurityHelper;
import ji.secure.EncryptedParameters;
import app.util.AppUtil;
import app.util.DocumentSettings;
import app.util.OrderedProperties;
import ji.v1base.jiAppletContainer;
import ji.v1event.DocumentEvent3;
import ji.v1event.SelectionListener;
import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ScriptStateListener;

public class jiApplet extends jiAppletContainer implements
  SelectionListener,
  ScriptStateListener,
  jiTraceParameterProvider
{

  private Window parentWindow = null;
  private DocumentPanel document = null;
  private boolean documentPoolEnabled = false;
  private Applet delegateApplet = null;

  private String baseName = null;
  private String archiveName = null;
  private String archiveUrl = null;
  private String fileName = null;
  private String[] docRefs = null;
  private String archiveId = null;
  private String[] argList = null;

  private String appletName = null;
  private SecurityChecker permissions;
  private DocumentSettings settings = null;

  private boolean linkEnabled = false;
  private boolean instanceId = false;
  private boolean destroyCalled = false;

  private NamedThread commandLock = null;
  private CommandProcessor commandProcessor = null;
  private FocusHandler focusTask = null;
  private boolean commandQueueMode = true;
  private boolean previousVersionRemoved = false;

  private OrderedProperties objectCache = null;

  public Hashtable htmlParamsList = new Hashtable();
  private boolean docLoaded = false;
  private static boolean traceParams = false;

  private static ItemList appletDispatcher = new ItemList("jiApplet1");
  private ShutdownHandler shutdownHandler;

  private EncryptedParameters encryptedParams;
  private boolean encryptedParamsEnabled = false;
  String logName = null;
  DocumentArray docList;
  private final Object dispatchLock = new Object();
  private static boolean dispatchLockEnabled = true;
  
   
  private class ParamHolder{
    private ParamHolder(){value = null;}
    String value;
  }
   

  final class FocusTask implements Runnable{
    private final jiApplet target;
    FocusTask(){
      target = jiApplet.this;
    }

    /**
     * Does nothing after destroy. Otherwise it focuses the focus component, or reopens the
     * document when there is none, and resets focus when focusing is not possible.
     */
    public void run() {
      if(isDestroyed(target))
        return;
      if(canFocus(target)){
        if (getFocusComponent(target) != null)
          getFocusComponent(target).requestFocus();
        else
          reopenDocument(target);
      }
      else
        resetFocus(target);
    }
  }
  
  /**
   * Drops references to the window, the command processor, the focus task and the delegate so a
   * destroyed instance does not hold them.
   */
  private void clearReferences(){
    parentWindow = null;
    commandProcessor = null;
    focusTask = null;
    delegateApplet = null;
  }

  public void destroy() {
    try {
      if (jiLogManager.isTraceNet() || jiLogManager.showClose)
        jiLogManager.logText(logName, "Applet Destroy");
      if (jiLogManager.isTrace(4))
        jiLogManager.logText(logName, "destroy start "+Thread.currentThread().getName()+" "+logName);
      // The early return still runs the finally block below, so the shutdown handler notice,
      // session release and settings release happen even when no parent window was ever set.
      if (null == parentWindow){
        if (jiLogManager.isTrace(4))
          jiLogManager.logText(logName, "parent container null, aborting");
        return;
      }
      // Makes destroy run its main part at most once per instance. A repeat call still passes
      // through the finally block, but by then shutdownHandler is null, so destroyFinished is not
      // sent again.
      if (destroyCalled){
        if(jiLogManager.isTrace(4))
          jiLogManager.logText(logName, "destroy already called, returning");
        return;
      }
      destroyCalled = true;
      if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
        jiLogManager.logText(logName, "JVM-destroy1");
      if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose
        || jiLogManager.isTrace(33)
        || jiLogManager.isTrace(4)){
        if(dispatchLockEnabled)
          jiLogManager.logText(logName, "destroy synchronizing...");
        else
          jiLogManager.logText(logName, "destroy pre-start..");
      }

      // dispatchLockEnabled is static, so switching it changes how every instance in the JVM is
      // destroyed.
      if(dispatchLockEnabled){
        if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
          jiLogManager.logText(logName, "JVM-destroy2");
        // Takes the lock from getDispatchLock() before this instance's dispatchLock. Any other
        // code that holds both must take them in the same order, or the two threads can deadlock.
        synchronized (getDispatchLock()) {
          if(jiLogManager.isTrace(33) || jiLogManager.showClose)
            jiLogManager.logText(logName, "destroy synchronized 1");
          synchronized (dispatchLock) {
            if(jiLogManager.isTrace(33) || jiLogManager.showClose || jiLogManager.isTrace(4))
              jiLogManager.logText(logName, "destroy synchronized 2");
            stopApplet(true);
            if(jiLogManager.isTrace(33) || jiLogManager.showClose || jiLogManager.isTrace(4))
              jiLogManager.logText(logName, "destroy end synchronized");
          }
        }
        if(jiLogManager.isTrace(33) || jiLogManager.showClose)
          jiLogManager.logText(logName, "destroy released dispatch lock");
      }
      else{
        stopApplet(true);
      }
      if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
        jiLogManager.logText(logName, "JVM-destroy3");
    } catch (Throwable t) {
      jiLogManager.handleException(logName, t);
    }
    finally{
      // Each cleanup step below has its own try block, so a failure in one step does not skip the
      // ones after it.
      try{
        if(null != shutdownHandler){
          if(jiLogManager.isTrace(4))
            jiLogManager.logText(logName, "notifying shutdown object destroyFinished");
          shutdownHandler.destroyFinished();
        }
        else{
          if(jiLogManager.isTrace(4))
            jiLogManager.logText(logName, "not notifying shutdown object destroyFinished (null)");
        }
      }
      catch(Exception x){
        jiLogManager.handleException(logName, x);
      }
      finally{
        shutdownHandler = null;
        try{
          clearReferences();
        }
        catch(Throwable x){
          // ignore
        }
      }
      
      try{
        if(DocumentSettings.getBooleanSetting(DocumentFlags.SECURE_MODE, logName)){
          SecurityHelper.clearSession(this,logName);
        }
        try{
          if(DocumentPools.isGlobalPoolCreated())
            DocumentPools.getGlobalPool().clear();
        }
        catch(Throwable x){
          // ignore
        }
        try{
          DataSource source = DataSource.lookup(logName);
          if(null != source)
            source.close();
        }
        catch(Throwable x){
          // ignore
        }
      }
      finally{
        // With the document pool enabled, the session and settings stay alive for reuse. They are
        // released only when pooling is off.
        if(!documentPoolEnabled){
          try{
            AppUtil.releaseSession(logName);
          }
          catch(Throwable x){
            // ignore
          }
        }
        try{
          AppUtil.setParentObject((Object)null,logName);
        }
        catch(Throwable x){
          // ignore
        }
        delegateApplet = null;
        if(null != settings && !documentPoolEnabled){
          settings.release();
          settings = null;
        }
      }
      if (jiLogManager.isTraceNet() || jiLogManager.showClose)
        jiLogManager.logText(logName, "Applet Destroy done");
      if (jiLogManager.isTrace(4))
        jiLogManager.logText(logName, "destroy end "+Thread.currentThread().getName()+" "+logName);
    }//finally
  }//destroy

  private void stopApplet(boolean inDestroy) {
    try {
      // Only acts while no document is loaded. In queue mode the teardown is sent as event 47 to
      // the command thread instead of running on the caller's thread.
      if (!previousVersionRemoved) {
        if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
          jiLogManager.logText(logName, "A-Destroy");
        if (!docLoaded) {
          if(!commandQueueMode)
            destroyApplet(inDestroy);
          else
            addCommand(new DocumentEvent2(47));
        }
        if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose)
          jiLogManager.logText(logName, "A-Destroyed");
      }
    } catch (Exception x) {
      //keep going
    }
    if (jiLogManager.isTrace(11) || jiLogManager.showAppletSynchronize || jiLogManager.showClose
      || jiLogManager.isTrace(33))
      jiLogManager.logText(logName, "destroy complete.");
  }

  /**
   * Sends the link event to the main panel. If a sub-window is open, the event is sent again to
   * the sub-window viewer under appletName instead of the caller's name.
   */
  public final void performLinkCommand(Object event, String myName) {
    DocumentPanel target;
    if (document != null) {
      DocumentEvent3 ev = (DocumentEvent3) event;
      if (linkEnabled) {
        target = document;
        dispatchLinkEvent(ev, myName, target);
        if (target.isSubWindowOpen()) {
          myName = appletName;
          target =  document.getSubWindowViewer();
          dispatchLinkEvent(ev, myName, target);
        }
      }
    }
  }

  public final String getRenderedImageChecksum() {
    if (jiLogManager.isTrace(31))
      jiLogManager.logText(logName, instanceId + ">JS: getRenderedImageChecksum()");
    String checksum = null;
    long value;
    // instanceId acts as a ready flag here. The result is null until it is set, and also while the
    // second flag is raised.
    if (!instanceId || AppUtil.isSecondFlag(logName)) {
      if (jiLogManager.isTrace(31))
        jiLogManager.logText(logName, instanceId + ">JS: getRenderedImageChecksum() no init");
      return null;
    }
    if (document != null) {
      try {
        value = document.getMemorySize();
        // -1 means no size is available, so the method returns null rather than "-1".
        if (value != -1l)
          checksum = String.valueOf(value);
      } catch (Exception x) {
        if (jiLogManager.isTrace(31))
          jiLogManager.logText(logName, instanceId + ">JS: getRenderedImageChecksum() failed " + x.getMessage());
      }
      if (jiLogManager.isTrace(31))
        jiLogManager.logText(logName, instanceId + ">JS: getRenderedImageChecksum() returning " + checksum);
    } else {
      if (jiLogManager.isTrace(31))
        jiLogManager.logText(logName, instanceId + ">JS: getRenderedImageChecksum() null image");
    }
    return checksum;
  }

  private final void dispatchLinkEvent(DocumentEvent3 event, String myName,
    DocumentPanel target) {
    int cmd;

    try {
      if (target == null)
        return;
      if (instanceId) {
        cmd = event.getKind();
        // Only kind 49 events are link events. Any other kind, or a target that is not linked, is
        // ignored.
        if (cmd != 49)
          return;
        if (!target.isLinked())
          return;
        if (jiLogManager.isTrace(31))
          jiLogManager.logText(logName, instanceId + ">JS: Event link = " +
            event.getCommand());
        cmd = event.getCommand();
        // Unknown command codes fall through the switch and do nothing.
        switch (cmd) {
          case 1:
            target.setScrollPosition(event.getIndex(), event.getAmount());
            break; 
          case 2:
            target.setPageLabel(event.getText());
            break; 
          case 3:
            target.setRotation(event.getIndex(), event.getFlag());
            break;
          case 4:
            target.setInversion(event.getIndex());
            break;
          case 5:
            target.setScale(event.getIndex());
            break; 
          case 6:
            target.setShade(event.getIndex());
            break;
          case 7:
            target.setTextMode(event.getFlag());
            break; 
          case 8:
            target.resetSmoothing();
            break;
          case 9:
            target.setZoom(event.getIndex());
            break;
          case 10:
            target.fitWidth();
            break;
          case 11:
            target.fitHeight();
            break;
          case 12:
            target.goNextPage();
            break;
          case 13:
            target.goPreviousPage();
            break;
          case 14:
            target.goHome();
            break;
          case 15:
            target.setCropArea(event.getIndex(), event.getAmount(), event.getX(), event.getY());
            break;
          case 16:
            target.setTrim(event.getIndex());
            break;
          case 17:
            target.setNavigationControls(event.getFlag(), event.isEnabledFlag());
            break;
          case 18:
            target.setRgbTrim(event.getIndex(), event.getAmount());
            
            break;
          case 19:
          // Commands 19 to 26 share one handler, which gets the command code to tell them apart.
          case 20:
          case 21:
          case 22:
          case 23:
          case 24:
          case 25:
          case 26: 
            target.applyLinkOption(event.getCommand(),event.getIndex(), event.getText());
            break;
          case 27:
            target.setGain(event.getIndex());
            break;
          case 28:
            target.increaseGamma();
            break;
          case 29:
            target.decreaseGamma();
            break;
          case 30:
            target.increaseBrightness();
            break;
          case 31:
            target.setDocTypeFlag(event.getFlag());
            break; 
          case 32:
            target.setRgbMode(event.getIndex());
            break;
          case 33:
            target.applyObject(event.getIndex(),event.getPayload());
            break;
          case 34:
            target.setRenderType(event.getIndex());
            break;
          case 35:
            target.setDepth(event.getIndex());
            break;
          case 36:
            target.setFileMenuVisible(event.getFlag());
          break;
        }//switch
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public String getParameterDecode(String paramName){
    // In encrypted mode a missing EncryptedParameters object makes every non-reserved parameter
    // read as null.
    if(encryptedParams != null)
      return encryptedParams.getParameter(paramName);
    return null;
  }

  /**
   * Determine whether the parameter is a reserved parameter name.
   * Reserved names are never read from the encrypted parameters.
   * @param paramName Name of parameter
   * @return Returns whether this is a reserved parameter name
   */
  private boolean isReservedParam(String paramName)
  {
    // Names are compared without regard to case. Reserved names always come from the normal applet
    // parameters, even when encrypted parameters are enabled.
    if(paramName.equalsIgnoreCase("encConfig"))
      return true;
    if(paramName.equalsIgnoreCase("resourcePath"))
      return true;
    if(paramName.equalsIgnoreCase("mayscript"))
      return true;
    if(paramName.equalsIgnoreCase("cabbase"))
      return true;
    if(paramName.equalsIgnoreCase("archive"))
      return true;
    if(paramName.equalsIgnoreCase("doc"))
      return true;
    if(paramName.equalsIgnoreCase("docRef"))
      return true;
    if(paramName.equalsIgnoreCase("customResource"))
      return true;
    return false;
  }

  public String getParameter(String name) {
    String retVal;
    try {
      if(encryptedParamsEnabled && !isReservedParam(name)){
        retVal = getParameterDecode(name);
      }
      else if(null == delegateApplet){
        // With no delegate, or a delegate that is this instance, the lookup goes to the
        // container's own parameters.
        retVal = super.getParameter(name);
      }
      else if (delegateApplet != this) {
        retVal = delegateApplet.getParameter(name);
      } else {
        retVal = super.getParameter(name);
      }
    } catch (Exception x) {
      // a failed lookup is attempted once more
      if(encryptedParamsEnabled && !isReservedParam(name)){
        retVal = getParameterDecode(name);
      }
      else if(null == delegateApplet){
        retVal = super.getParameter(name);
      }
      else if (delegateApplet != this) {
        retVal = delegateApplet.getParameter(name);
      } else {
        retVal = super.getParameter(name);
      }
    }
    //Logging parameters
      try {
        // appletDispatcher is static, so each parameter name is logged only once per JVM, across
        // all instances.
        if (traceParams) {
          if (retVal != null && appletDispatcher != null && !appletDispatcher.contains((Object) name)) {
            jiLogManager.logText(logName, "TAG: " + name + " = " + retVal);
            appletDispatcher.add(name);
          }
        }
      } catch (Exception x) {
      }
      return retVal;
  }

  public String getParameterWithDefault(String name, String defaultVal) {
    return resolveParameter(name, defaultVal, true);
  }

  private String resolveParameter(String name, String defaultVal, boolean trace) {
    String retVal = null;
    try {
      // A value in objectCache overrides the tag parameter. A cached value that is not a String
      // causes a cast failure, which falls through to getParameter.
      if(objectCache != null)
        retVal = (String) objectCache.get(name);
    } catch (Exception ignore) {retVal = null;}
    if (retVal == null) {
      retVal = getParameter(name);
      if (retVal == null)
        retVal = defaultVal;
    }
    try {
      // The resolved value is recorded even when it is the default. An empty value is recorded
      // too, although the caller receives null for it.
      if (retVal != null && trace)
        htmlParamsList.put(name, retVal);
    } catch (Exception x) {
    }
    try {
      if (traceParams) {
        if (retVal != null && trace) {
          if (!appletDispatcher.contains((Object) name)) {
            jiLogManager.logText(logName, "TAGL: " + name + " = " + retVal);
            appletDispatcher.add(name);
          }
        }
      }
    } catch (Exception x) {
    }
    // The default also goes through this check, so an empty default comes back as null.
    if(AppUtil.isEmptyValue(retVal))
      return null;
    return retVal;
  }

  private final void addCommand(DocumentEvent2 cmd) {
    if (jiLogManager.isTrace(33))
      jiLogManager.logText(logName, "add command synchronizing");
    // Synchronizes on this, the same monitor ensureCommandThread uses. The nested lock is taken
    // again by the same thread, and thread creation stays atomic with the submit.
    synchronized (this) {
      if (jiLogManager.isTrace(33))
        jiLogManager.logText(logName, "add command synchronized");
      queueCommand(cmd);
      if (jiLogManager.isTrace(33))
        jiLogManager.logText(logName, "add command end synchronized");
    }
  }
  private synchronized void ensureCommandThread() {
    if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
      || jiLogManager.isTraceTime())
      jiLogManager.logText(logName, "Queue Thread: " +commandLock);
    // The command thread is created on first use only. The processor is reused if one already
    // exists.
    if (null == commandLock) {
      if (jiLogManager.isTrace(4))
        jiLogManager.logText(logName, "Creating new applet command processor thread");
      if(commandProcessor == null){
        if (jiLogManager.isTrace(4))
          jiLogManager.logText(logName, "Creating new applet command processor");
        commandProcessor = new CommandProcessor(jiApplet.this);
      }
      commandLock = new NamedThread(logName, commandProcessor);
      commandLock.start();
    }
  }
  private final void queueCommand(DocumentEvent2 cmd) {
    try{
      ensureCommandThread();
      if(commandProcessor != null){
        commandProcessor.submit(cmd);
      }
    } catch(Exception ex){
      ex.printStackTrace();
    }
  }

  public final String getMyName() {
    return appletName;
  }


  private final void openCurrentDoc() {
    try {
      if (jiLogManager.isTraceTime())
        jiLogManager.logTime(logName, "jiJustOPenDocument Open doc");
      startOpenDoc(false);
      if (jiLogManager.isTraceTime())
        jiLogManager.logTime(logName, "jiJustOPenDocument Done");
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  public final void nextDoc() {
    if (jiLogManager.isTrace(31))
      jiLogManager.logText(logName, instanceId + ">JS: nextDoc()");
    try{
      // Routed through the panel's command handler with a fixed point and a synthetic action
      // event, not by calling the goto method directly. Failures are ignored.
      if(document != null)
        document.runCommand("nextd", 0, new Point(10, 10), new ActionEvent(this, ActionEvent.ACTION_PERFORMED,"nextd"));
    }
    catch(Exception x){
      //ignore
    }
  }
  /**
   * The goto methods expect a multi-document setup. The index they pass is range-checked by
   * openDoc. Index + 1 past the end, or -1, is ignored there.
   */
  private final void gotoNextDoc() {
    if (null == docList) {
      if (jiLogManager.isTrace(31))
        jiLogManager.logText(logName, "Attempt to use nextDocAction() method without a multiple document setup");
      return;
    }
    document.clearSource((Object) null);
    openDoc(docList.getIndex() + 1);
  }

  public final void prevDoc() {
    if (jiLogManager.isTrace(31))
      jiLogManager.logText(logName, instanceId + ">JS: prevDoc()");
    try{
      if(document != null)
        document.runCommand("prevd", 0, new Point(10, 10), new ActionEvent(this, ActionEvent.ACTION_PERFORMED,"prevd"));
    }
    catch(Exception x){
      //ignore
    }
  }
  private final void gotoPrevDoc() {
    if (null == docList) {
      if (jiLogManager.isTrace(31))
        jiLogManager.logText(logName, "Attempt to use prevDocAction() method without a multiple document setup");
      return;
    }
    document.clearSource((Object) null);
    openDoc(docList.getIndex() - 1);
  }

  public final void firstDoc() {
    if (jiLogManager.isTrace(31))
      jiLogManager.logText(logName, instanceId + ">JS: firstDoc()");
    try{
      if(document != null)
        document.runCommand("firstd", 0, new Point(10, 10), new ActionEvent(this, ActionEvent.ACTION_PERFORMED,"firstd"));
    }
    catch(Exception x){
      //ignore
    }
  }
  private final void gotoFirstDoc() {
    if (null == docList) {
      if (jiLogManager.isTrace(31))
        jiLogManager.logText(logName, "Attempt to use firstDocAction() method without a multiple document setup");
      return;
    }
    document.clearSource((Object) null);
    openDoc(0);
  }

  public final void lastDoc() {
    if (jiLogManager.isTrace(31))
      jiLogManager.logText(logName, instanceId + ">JS: lastDoc()");
    try{
      if(document != null)
        document.runCommand("lastd", 0, new Point(10, 10), new ActionEvent(this, ActionEvent.ACTION_PERFORMED,"lastd"));
    }
    catch(Exception x){
      //ignore
    }
  }
  private final void gotoLastDoc() {
    if (null == docList) {
      if (jiLogManager.isTrace(31))
        jiLogManager.logText(logName, "Attempt to use lastDocAction() method without a multiple document setup");
      return;
    }
    document.clearSource((Object) null);
    // For an empty list this passes -1, which openDoc ignores.
    openDoc(docList.getCount()-1);
  }

  public final void openDoc(int n) {
    boolean reload;
    if (jiLogManager.isTrace(31))
      jiLogManager.logText(logName, instanceId + ">JS: openDoc(" + n + ")");
    // Security level 2 is required. If the check fails, the call returns silently.
    if (!permissions.checkSecurity("openDoc", 2))
      return;
    if (null == docList) {
      if (jiLogManager.isTrace(31))
        jiLogManager.logText(logName, "Attempt to use openDoc(" + n + ") method without a multiple document setup");
      return;
    }
    try {
      if (docList.isMultiDoc() && n >= 0) {
        boolean animated = false;
        if (settings.isPrefetchEnabled(DocumentFlags.PREFETCH_MODE)) 
          animated = document.hasLoadedDocument();
        boolean closed = false;
        if (document != null)
          closed = document.isOpen();
        reload = false;
        // A reload is needed when nothing is open, or when a different index is requested. Asking
        // for the index that is already open does nothing.
        if (closed) {
          if (n != docList.getIndex())
            reload = true;
        } else
          reload = true;
        if (reload) {
          // Out-of-range indexes are ignored silently. An index below the count but not defined in
          // the list is logged.
          if (n < docList.getCount()) {
            document.refreshFull();
            if (docList.hasIndex(n)) {
              if (!document.isNavigationEnabled())
                document.setMagnifyEnabled(true);
              // Event 88 carries the list and the index and is queued before event 93. The command
              // thread handles them in that order.
              addCommand(new DocumentEvent2(88, docList,n));
              addCommand(new DocumentEvent2(93));
            } else {
              jiLogManager.logText(logName, instanceId + ">JS: Error openDoc(" + n + ") not defined.");
            }
          }
        }
      }
    }
    catch (Exception ex) {
      jiLogManager.handleException(logName, ex);
    }
  }

  /**
   * Returns a 1-based index: an internal index of 0 gives 1. The result is also 1 when there is no
   * list or the lookup fails.
   */
  public final int getDocIndex() {
    if (jiLogManager.isTrace(31))
      jiLogManager.logText(logName, instanceId + ">JS: getDocIndex()");
    try {
      if (null == docList)
        return 1;
      return docList.getIndex() + 1; //0 based
    } catch (Exception x) {
    }
    return 1;
  }

  public final String getDocReference() {
    if (jiLogManager.isTrace(31))
      jiLogManager.logText(logName, instanceId + ">JS: getDocReference()");
    try {
      String refs[] = null;
      if (docList != null)
        refs = docList.getRefs();
      if (refs == null)
        return "";
      // An index outside the reference array throws, which is caught and turns into "".
      return refs[getDocIndex() - 1]; //0 based
    } catch (Exception x) {
    }
    return "";
  }
}
