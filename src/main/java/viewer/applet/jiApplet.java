package viewer.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.net.URL;
import java.util.Hashtable;

import ji.applet.support.ShutdownHandler;
import app.awt.ItemList;
import app.awt.NamedThread;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.document.DocumentView;
import app.document.SettingKey;
import ji.document.pool.core.PoolConnection;
import ji.document.pool.core.PoolRegistry;
import ji.ext.ExtensionHelper;
import ji.ext.jiQuickStart;
import app.graphic.AnchorState;
import app.graphic.DialogUtil;
import app.io.DocumentSource;
import app.io.StreamHandle;
import app.io.UserPreferences;
import ji.res.ResourceUtil;
import ji.secure.EncryptedParameters;
import app.util.AppUtil;
import app.util.Config;
import app.util.DocumentSettings;
import app.util.OrderedProperties;
import app.util.Platform;
import ji.v1base.jiAppletContainer;
import ji.v1event.SelectionListener;

import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.CodecSettings;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.TextArea;
import ji.applet.support.JavaShutdownHandler;
import ji.applet.support.JsLog;
import ji.applet.support.JsShutdownHandler;
import app.document.DocumentEvent2;
import ji.ext.IEShutdownHandler;
import valritor.util.ScriptStateListener;
import java.awt.Point;
import java.awt.event.ActionEvent;
import app.document.DocumentArray;
import ji.document.pool.DocumentPools;
import app.io.DataSource;
import ji.sec.SecurityHelper;
import ji.v1event.DocumentEvent3;
import app.document.DocumentContext;
import ji.res.AppResources;
import ji.res.LanguageBundle;
import ji.res.MessageResources;
import ji.res.jiRepository;
import app.util.Environment;
import app.util.UrlCodec;
import valritor.util.SecurityDialogs;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Vector;
import app.io.IoHelper;
import ji.res.MessageBundle;
import app.util.CacheCleaner;
import ji.v1event.ActivationListener;
import valritor.util.ProductInfo;
import java.util.Locale;
import ji.logging.jiLogger;
import app.util.ColorScheme2;
import java.awt.Graphics;
import java.util.StringTokenizer;
import ji.adjustment.AdjustmentDefaults;
import app.io.IoSource;
import app.util.ReflectiveTarget;
import java.lang.reflect.Method;
import java.util.Enumeration;
import app.util.CommonUtil;
import app.util.DocumentOpener;
import app.util.FormatUtil;
import netscape.javascript.JSException;
import netscape.javascript.JSObject;
import valritor.util.StartupUtil;
import java.awt.Container;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import app.util.TraceSettings;
import app.util.UrlPathUtils;
import valritor.io.DirectoryUtils;
import app.util.ViewerDefaults;
import ji.pool.ObjectPool;
import ji.applet.support.JsBridge;
import app.document.DocumentConfig;

public class jiApplet extends jiAppletContainer
implements SelectionListener,
ScriptStateListener,
jiTraceParameterProvider {

    /**
     * Runnable that moves keyboard focus to this applet. It does nothing while focus is blocked.
     * If focus is not ready yet, it reschedules itself instead of requesting focus early.
     */
    final class FocusRequester implements Runnable {

        FocusRequester() {
        }

        public void run() {
            if (!jiApplet.isFocusBlocked(jiApplet.this)) {
                if (jiApplet.isFocusReady(jiApplet.this)) {
                    if (jiApplet.getFocusTarget(jiApplet.this) != null) {
                        // A focus target takes precedence. The default focus request is only the
                        // fallback when no target is set.
                        jiApplet.getFocusTarget(jiApplet.this).requestFocus();
                    } else {
                        jiApplet.requestDefaultFocus(jiApplet.this);
                    }
                } else {
                    // Not ready yet, so the attempt is deferred rather than dropped. The next run
                    // checks the blocked and ready states again.
                    jiApplet.scheduleFocus(jiApplet.this);
                }
            }
        }
    }

    /**
     * State read by FocusRequester and the security message listener, the same that FocusTask
     * reads directly: focus is blocked while events are disabled, ready once the viewer is, and
     * goes to the document panel.
     */
    static boolean isFocusBlocked(jiApplet applet) {
        return applet.eventsDisabled;
    }

    static boolean isFocusReady(jiApplet applet) {
        return applet.isViewerReady();
    }

    static DocumentPanel getFocusTarget(jiApplet applet) {
        return applet.document;
    }

    /**
     * Without a focus target FocusTask gives the focus to the container.
     */
    static void requestDefaultFocus(jiApplet applet) {
        applet.new FocusTask().run();
    }

    /**
     * Tries again later, through requestFocus, which runs a FocusTask asynchronously.
     */
    static void scheduleFocus(jiApplet applet) {
        applet.requestFocus();
    }

    public interface SettingHandler {
        void handleSetting(SettingKey key);
    }

    // Holds the reference of the document whose parameters were read last.
    private class ParamHolder {
        String value;
        private final jiApplet owner;

        private ParamHolder() {
            this.owner = jiApplet.this;
            // Starts as null, so the first load always reads its parameters.
            this.value = null;
        }
    }

    /**
     * Compass positions, 0 to 3 in clockwise order.
     */
    public static final boolean SHUTDOWN_DIALOG_CODE_ON = true;
    public static final int NORTH = 0;
    public static final int EAST = 1;
    public static final int SOUTH = 2;
    public static final int WEST = 3;
    /**
     * Public and static, so changing it affects every instance at once. Callers that ask for the
     * dispatch lock after the change get the lock shared by all instances, not their own.
     */
    public static boolean USE_STATIC_APPLET_DISPATCH_LOCK = false;
    private int browserType = 0;
    private int containerKind = 0;
    private Window parentWindow = null;
    private static StreamHandle sharedStream;
    public static final Object EventProcessorLOCK = new Object();
    /**
     * View layouts, numbered 0 to 6. Values 1 to 4 place the thumbnails on one side of the page.
     */
    public static final int FULLPAGE = 0;
    public static final int THUMBS_WEST = 1;
    public static final int THUMBS_NORTH = 2;
    public static final int THUMBS_EAST = 3;
    public static final int THUMBS_SOUTH = 4;
    public static final int THUMBS_ONLY = 5;
    public static final int TWO_PAGE = 6;
    public static final String PARAM_ENCRYPTED_PARAMETERS = "encConfig";
    /**
     * Scale modes, numbered 0 to 3.
     */
    public static final int SCALE_FTOH = 0;
    public static final int SCALE_FTOW = 1;
    public static final int SCALE_BEST_FIT = 2;
    public static final int SCALE_ZOOM = 3;
    /**
     * Both values are fixed per instance and never reassigned.
     */
    private final int unsetValue = -1;
    private final int unitValue = 1;
    private DocumentPanel documentPanel = null;
    private PoolConnection poolConnection = null;
    static PoolRegistry poolRegistry;
    /** if true use document pool for document pages, default is false */
    private boolean documentPoolEnabled = false;
    private Applet delegateApplet = null;
    /**
     * Parameter values kept as raw text. Null means the parameter was not given, and
     * initializeImage then leaves the matching setting alone or applies its own default.
     */
    private String localeName = null;
    private String baseUrlParam = null;
    private String scriptParam = null;
    private String baseName = null;
    private String archiveName = null;
    private String serverParam = null;
    private String portParam = null;
    private String appletName2 = null;
    private String documentName = null;
    private String productTitle;
    private String archiveUrl = null;
    private String imageAllowed = null;
    private String fileName = null;
    private String[] docRefs = null;
    private String[] layerNames = null;
    private String[] extraParams = null;
    private String[] documentNames = null;
    private String[] documentUrls = null;
    private String documentTitle = null;
    private String documentId = null;
    private String backgroundImageSpec = null;
    private String[] backgroundImages = null;
    private String appletTitle = null;
    private String[] paramNames = null;
    /**
     * Starts with a null value.
     */
    private ParamHolder lifecycleLock = new ParamHolder();
    private String mayscriptTag = null;
    private String[] optionNames = null;
    private String[] fileTypes = null;
    private String[] fillColorKeys = null;
    private String defaultFileType = null;
    private String[] optionValues = null;
    private String[] fileTypeLabels = null;
    private String fillColorSpec = null;
    private String lineColorSpec = null;
    private String textColorSpec = null;
    private String[] fillColorStrings = null;
    private String[] lineColorKeys = null;
    private String[] colorDescriptors = null;
    private String[] lineColorStrings = null;
    private String[] textColorStrings = null;
    private String[] textColorKeys = null;
    private String[] fontNames = null;
    private String[] fontSizes = null;
    private String[] fontStyles = null;
    private String location = null;
    private String targetFrame = null;
    private String statusText = null;
    private String startupMessage = null;
    private String pageParam = null;
    private String scaleParam = null;
    private String zoomParam = null;
    private String rotationParam = null;
    private String viewModeParam = null;
    private String layoutParam = null;
    private String thumbnailParam = null;
    private String toolbarParam = null;
    private String menuParam = null;
    private String statusBarParam = null;
    private String borderParam = null;
    private String backColorParam = null;
    private String[] buttonNames = null;
    private String buttonSpec = null;
    private String printParam = null;
    private String printHeader = null;
    private String printFooter = null;
    private String printMargins = null;
    private String printScale = null;
    private String printOrientation = null;
    private String exportParam = null;
    private String saveParam = null;
    private String saveUrl = null;
    private String loadUrl = null;
    private String annotationParam = null;
    private String annotationUrl = null;
    private String annotationSaveUrl = null;
    private String annotationStyle = null;
    private String annotationAuthor = null;
    private String annotationSecurity = null;
    private String annotationTemplate = null;
    private String stampParam = null;
    private String stampList = null;
    private String helpUrl = null;
    private String helpTarget = null;
    private String aboutText = null;
    private String versionText = null;
    private String booleanSetting = null;
    private String textSetting = null;
    private String numberSetting = null;
    private String eventHandlerName = null;
    private String eventHandler = null;
    private String eventFilterSpec = null;
    private String keyHandler = null;
    private String mouseHandler = null;
    private String focusHandler = null;
    private String loadHandler = null;
    private String imageUrl = null;
    private String imageType = null;
    private String imageTarget = null;
    private String baseDir = null;
    private String tempDir = null;
    private String logDir = null;
    private String logFile = null;
    private String traceParam = null;
    private String debugParam = null;
    private String proxyHost = null;
    private String proxyPort = null;
    private String connectTimeout = null;
    private String readTimeout = null;
    private String imageSizeSpec = null;
    private String imageQuality = null;
    private String imageFormat = null;
    private String colorDepth = null;
    private String cachePath = null;
    private String cacheSize = null;
    private String cacheMode = null;
    private String cacheExpiry = null;
    private String prefetchParam = null;
    private String streamingParam = null;
    private String contentType = null;
    private String encoding = null;
    private String charset = null;
    private String languageParam = null;
    private String countryParam = null;
    private String dateFormat = null;
    private String timeFormat = null;
    private String numberFormat = null;
    private String unitsParam = null;
    private String gridParam = null;
    private String snapParam = null;
    private String rulerParam = null;
    private String magnifierParam = null;
    private String panParam = null;
    private String selectParam = null;
    private String searchParam = null;
    private String highlightColor = null;
    private String selectionColor = null;
    private String linkColor = null;
    private String visitedColor = null;
    private String fontName = null;
    private String fontSize = null;
    private String fontStyle = null;
    private String titleFont = null;
    private String captionFont = null;
    private String captionText = null;
    private String dataSource = null;
    private String dataFormat = null;
    private String dataFilter = null;
    private String sortOrder = null;
    private String pageRange = null;
    private String pageCount = null;
    private String pageSize = null;
    private String pageOrientation = null;
    private String pageMargins = null;
    private String pageBackground = null;
    private String archiveId = null;
    private String archiveType = null;
    private String archiveVersion = null;
    private String archivePath = null;
    private String signatureParam = null;
    private String watermarkText = null;
    private String watermarkFont = null;
    private String watermarkColor = null;
    private String redactionParam = null;
    private String redactionColor = null;
    private String exportFormat = null;
    private String exportTarget = null;
    private String quickStartSpec = null;
    private boolean started = false;
    private boolean disableShutdownDialogs = false;
    private boolean disableShutdownFix = false;
    private boolean eventsDisabled = false;
    private int launchHandle = 0;
    private String onLoadScript = null;
    private String onUnloadScript = null;
    private String onPageChangeScript = null;
    private String onZoomScript = null;
    private String onSaveScript = null;
    private String onPrintScript = null;
    private String onErrorScript = null;
    private String onSelectScript = null;
    private String onAnnotateScript = null;
    private String onCloseScript = null;
    private String onOpenScript = null;
    private String onReadyScript = null;
    private String onResizeScript = null;
    private String onScrollScript = null;
    private String onRotateScript = null;
    private String onSearchScript = null;
    private String onExportScript = null;
    private String onStatusScript = null;
    private String onMessageScript = null;
    private String[] argList = null;
    private String argSeparator = null;
    private String foreColorSpec = null;
    private String overrideForeColorSpec = null;
    /**
     * Set while a group of annotations is being modified from JavaScript
     */
    private boolean modifying = false;
    /**
     * Has anything in the annotations changed during a group modification
     */
    private boolean annotationsChanged = false;
    private String mayScript = null;
    private String jsObjectName = null;
    private String jsCallback = null;
    private String jsErrorCallback = null;
    private String frameName = null;
    private String windowName = null;
    private String windowFeatures = null;
    private String windowTitle = null;
    private String appletName = null;
    private String appletVersion = null;
    private String appletCodebase = null;
    private String appletArchive = null;
    private String licenseFile = null;
    private String licenseUrl = null;
    private String userParam = null;
    private String groupParam = null;
    private String roleParam = null;
    private String sessionParam = null;
    private String tokenParam = null;
    private String securityParam = null;
    private String permissionsParam = null;
    private String accessLevel = null;
    private String readOnlyParam = null;
    private String editableParam = null;
    /**
     * Checks whether a scripting call is permitted
     */
    private SecurityChecker permissions;
    private String keyboardParam = null;
    private String shortcutParam = null;
    private String tooltipParam = null;
    private String popupParam = null;
    private String contextMenuParam = null;
    private String companyName = null;
    private String productNameInfo = null;
    private String productUrl = null;
    private String supportEmail = null;
    private String eventHandlerError = null;
    private String cabBase = null;
    private String archive = null;
    /**
     * The unit of measurement for the rulers:
     * cm, mm, inchesandcm, anything else means inches
     */
    private String rulerUnits = null;
    private String measureUnits = null;
    private String measurePrecision = null;
    private String initialPage = null;
    private String initialZoom = null;
    private String initialScale = null;
    private String initialRotation = null;
    private String initialView = null;
    private String initialLayout = null;
    private String initialTool = null;
    private DocumentSettings settings = null;
    private String settingsFile = null;
    private String settingsUrl = null;
    private String profileName = null;
    private String profileUrl = null;
    private String redirectUrl = null;
    private String servletUrl = null;
    private String postUrl = null;
    private String cookieHeader = null;
    private String requestHeaders = null;
    private String requestMethod = null;
    private String responseType = null;
    private boolean linkEnabled = false;
    private String linkTarget = null;
    private String[] linkNames = null;
    private String[] linkUrls = null;
    private String bookmarkParam = null;
    private String bookmarkUrl = null;
    private String[] bookmarkNames = null;
    private String outlineParam = null;
    private String outlineUrl = null;
    private String[] outlineEntries = null;
    private String[] outlineLinks = null;
    private String navigationParam = null;
    private String navigationTarget = null;
    private boolean navigationEnabled = false;
    private String historyParam = null;
    private String historySize = null;
    private String recentFiles = null;
    private String recentFolder = null;
    AppletCommandProcessor commandProcessor = null;
    AnchorState anchorState = null;
    private Rectangle initialBounds = null;
    Object[] menuItems = null;
    URL[] menuUrls = null;
    String[] menuTargets = null;
    String[] menuLabels = null;
    Object[] toolbarItems = null;
    String[] toolbarLabels = null;
    Color[] toolbarColors = null;
    String[] statusLabels = null;
    Color[] statusColors = null;
    String[] tabLabels = null;
    Color[] tabColors = null;
    int[] tabWidths = null;
    private String listSeparator = null;
    private String valueSeparator = null;
    private String openDelimiter = "<";
    private String closeDelimiter = ">";
    private String assignDelimiter = "=";
    private boolean stopped = false;
    private boolean destroyed = false;
    private boolean initializing = false;
    private boolean painted = false;
    private int paintCount = 0;
    private boolean firstPaint = true;
    private boolean resized = false;
    private Dimension lastSize = null;
    private boolean visibleSet = false;
    private boolean focusRequested = false;
    private boolean hasFocus = false;
    private boolean focusPending = false;
    private static boolean globalInit = false;
    private boolean shuttingDown = false;
    private boolean shutdownComplete = false;
    private String statusMessage = null;
    private String errorMessage = null;
    private String warningMessage = null;
    private String infoMessage = null;
    private String lastCommand = null;
    private String lastResult = null;
    private String lastError = null;
    private String pendingCommand = null;
    private String pendingArgs = null;
    private String scriptResult = null;
    private String scriptError = null;
    private String callbackName = null;
    private String callbackArgs = null;
    private String returnValue = null;
    private String inputValue = null;
    private String outputValue = null;
    private String queryValue = null;
    private String filterValue = null;
    private String sortValue = null;
    private String selectionValue = null;
    private String clipboardValue = null;
    private String[] commandNames;
    private String[] commandArgs;
    private String[] commandResults;
    private String[] scriptNames;
    private String[] scriptArgs;
    private String[] callbackNames;
    private String[] callbackValues;
    private String[] eventNames;
    private String[] eventHandlers;
    private String[] propertyNames;
    private String[] propertyValues;
    private String[] attributeNames;
    private String[] attributeValues;
    private String[] headerNames;
    private String[] headerValues;
    private String[] cookieNames;
    private String[] cookieValues;
    private String[] filterNames;
    private String[] filterValues;
    private String[] sortKeys;
    private NamedThread workerThread = null;
    private SettingWorker settingWorker = null;
    private AppletController appletController = null;
    /**
     * Starts true, and within this class only initCore clears it; nothing sets it back.
     */
    private boolean commandQueueMode = true;
    private boolean repaintEnabled = true;
    private boolean repaintPending = false;
    private OrderedProperties objectCache = null;
    private ItemList eventFilter = null;
    private ItemList eventSelector = null;
    public Hashtable htmlParamsList = new Hashtable();
    private boolean docLoaded = false;
    private boolean installed = false;
    private static boolean timingEnabled = false;
    private static boolean traceParams = false;
    private static boolean sharedInitDone = false;
    private static String sharedText = null;
    /**
     * Static, so one list is shared by every instance in the VM.
     * This is shared by all instances and is disposed by the first one destroyed.
     */
    private static ItemList appletDispatcher = new ItemList("jiApplet1");
    private static int debugLevel = 0;
    /**
     * Next number to hand out, not a live count. It starts at 1, and the no-arg constructor takes
     * it and then increments it.
     */
    private static int instanceCounter = 1;
    private boolean embedded = false;
    private String handlerResponse = null;
    private jiQuickStart quickStart = null;
    private ShutdownHandler shutdownHandler;
    public ExtensionHelper java_1_3_hangEventQueuePatch;
    private EncryptedParameters encryptedParams;
    private boolean encryptedParamsEnabled = false;
    /**
     * Used both as the log channel and as the key for the setting read in setStates.
     */
    String logName = null;
    private ParamHolder currentDocument = new ParamHolder();
    /**
     * A per-instance lock that is always taken inside the shared one from getDispatchLock.
     * Serializes command processing and OpenTask, so opening a document never overlaps with a
     * running command.
     */
    private final Object dispatchLock = new Object();
    static final Object staticDispatchLock = new Object();
    final Object dispatchLock2 = new Object();
    static final Object constructLock = new Object();
    boolean acceptingEvents = true;
    /**
     * When false, init, start and stop run without either dispatch lock, and stop passes true to
     * stopWorker so it destroys the command processor itself.
     * This flag is static and applies to every applet instance. When it is false, OpenTask runs
     * openDocAction without taking dispatchLock.
     */
    private static boolean dispatchLockEnabled = true;
    private boolean startupDone = false;
    Rectangle paintBounds = new Rectangle();
    Rectangle clipBounds = new Rectangle();
    static Class serverProcessorClass;

    public boolean isInterfaceOK() {
        return true;
    }

    /**
     * Chooses the dispatch lock at call time. When the static flag is on, all instances serialize
     * on one shared monitor. Otherwise each instance uses its own. A caller that holds one lock
     * and later asks again after the flag has changed gets a different object.
     */
    private Object getDispatchLock() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) {
            jiLogManager.logText(this.logName, "Requesting dispatch lock");
        }
        if (USE_STATIC_APPLET_DISPATCH_LOCK) {
            return staticDispatchLock;
        }
        return this.dispatchLock2;
    }

    /**
     * Writes one line to the given stream when there is one, prefixed with system info and ended
     * with CRLF. Otherwise it goes to the instance log. Any failure while writing is swallowed, so
     * logging can never abort the caller.
     */
    private static final void logMessage(String instanceId, DocumentSource stream, String info) {
        try {
            if (stream != null) {
                stream.write(new StringBuffer().append(AppUtil.getSystemInfo()).append(": ").append(info).append("\r\n").toString().getBytes());
            } else {
                jiLogManager.logText(instanceId, info);
            }
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Runs at most once per instance. The done flag is set even when reading or applying the
     * platform setting throws, so a failed attempt is not retried.
     */
    private final void applyStartupSettings() {
        if (!this.startupDone) {
            try {
                // Both settings are passed through applyParameter before they are read below.
                this.applyParameter(DocumentFlags.APPLY_PLATFORM_SETTING);
                this.applyParameter(DocumentFlags.PLATFORM_SETTING);
                // The platform setting is applied only when the apply flag is true for this
                // instance's log name.
                if (DocumentSettings.getBooleanSetting(DocumentFlags.APPLY_PLATFORM_SETTING, this.logName)) {
                    Platform.applySetting(DocumentSettings.getStringSetting(DocumentFlags.PLATFORM_SETTING, this.logName));
                }
            }
            catch (Exception exception) {
            }
            this.startupDone = true;
        }
    }

    /**
     * The counter is read and then incremented, so the first no-arg instance gets 1, the next 2,
     * and so on. The increment happens before constructLock is taken.
     */
    public jiApplet() {
        this(instanceCounter++);
    }

    /**
     * Construction is serialized on a class-wide lock, so two instances never run these
     * registration steps at the same time.
     */
    public jiApplet(int instanceNum) {
        Object object = constructLock;
        synchronized (object) {
            // The log name doubles as the per-instance key in the shared utilities. For example,
            // instance 3 becomes "-a3", and settings, keys and flags below are all stored under
            // it.
            this.logName = new StringBuffer().append("-a").append(instanceNum).toString();
            this.settings = DocumentFlags.forKey(this.logName);
            AppUtil.setParentObject(this, this.logName);
            // This static flag is cleared for all instances, not just this one, as soon as any
            // instance finds itself on a restricted or legacy VM. Nothing here ever sets it back.
            if (Platform.isRestrictedVm() || Platform.isLegacyVm()) {
                dispatchLockEnabled = false;
            }
            jiLogManager.resetLogTimes(this.logName);
            // Until setParentApplet is called with another applet, this instance is its own
            // delegate.
            this.setParentApplet(this);
            AppUtil.addKey(this.logName);
            // A false second flag lets showStatus pass messages through.
            AppUtil.setSecondFlag(this.logName, false);
            this.permissions = new SecurityChecker(this.logName, new SecurityChecker.MessageListener(){

                public void onMessage(String message) {
                    // Security messages are shown in a dialog that gets the current focus target
                    // and this instance's log name.
                    DialogUtil.showMessage(message, jiApplet.getFocusTarget(jiApplet.this), jiApplet.this.logName);
                }
            });
        }
    }

    /**
     * Returns the next number the no-arg constructor would assign. After two no-arg constructions
     * it returns 3, and instances built with an explicit number are not counted.
     */
    public final int getInstanceCount() {
        return instanceCounter;
    }

    public final String getInstanceId() {
        return this.logName;
    }

    public void setInstallationPath(String installationPath) {
        AppUtil.setParentName(installationPath);
    }

    /**
     * The cast means only an Applet may be passed. Any other object throws ClassCastException.
     */
    public void setParentApplet(Object applet) {
        this.delegateApplet = (Applet)applet;
    }

    public final void setUsingCustomClassLoader(boolean f) {
        AppUtil.setUsingCustomClassLoader(f);
    }

    /**
     * Creates the quickstart helper once, and only when quickstart is enabled for this instance.
     * If the preference cannot be read, the helper is created with the preference treated as
     * false. If creation itself throws, the helper stays null.
     */
    public void initQuickstart() {
        if (jiQuickStart.isEnabled(this.logName)) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_QUICK)) {
                jiLogManager.logText(this.logName, "QuickStart Applet: initQuickstart");
            }
            try {
                if (this.quickStart == null) {
                    boolean shown = false;
                    try {
                        shown = new UserPreferences(this.logName).getQuickstartPreference(false);
                    }
                    catch (Exception ex) {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_QUICK)) {
                            jiLogManager.logText(this.logName, "QuickStart Applet: unable to read quickstart preference");
                        }
                    }
                    // The last argument is true unless this instance is the main quickstart
                    // window.
                    this.quickStart = new jiQuickStart(this, this.logName, shown, !this.eventsDisabled);
                }
            }
            catch (Exception ex) {
                this.quickStart = null;
                ex.printStackTrace();
            }
            if (jiLogManager.isTrace(jiLogManager.TRACE_QUICK)) {
                jiLogManager.logText(this.logName, new StringBuffer().append("QuickStart Applet: initQuickstart help = ").append(this.quickStart).toString());
            }
        }
    }

    public final jiQuickStart getQuickstart() {
        return this.quickStart;
    }

    /**
     * This is true only when the mainQuickstartWindow parameter was set and quickstart was enabled
     * while the parameters were read.
     */
    public final boolean isMainQuickstartWindow() {
        return this.eventsDisabled;
    }

    /**
     * Stays 0 unless the parameters supplied a handle.
     */
    public final int getQuickstartLaunchHandle() {
        return this.launchHandle;
    }

    /**
     * Releases the helper and clears it. If releaseResources throws, the reference is left in
     * place because the clearing line is skipped.
     */
    public void shutdownQuickstart() {
        if (jiQuickStart.isEnabled(this.logName)) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_QUICK)) {
                jiLogManager.logText(this.logName, new StringBuffer().append("QuickStart Applet: shutdownQuickstart help = ").append(this.quickStart).toString());
            }
            try {
                if (this.quickStart != null) {
                    this.quickStart.releaseResources(this.logName);
                }
                this.quickStart = null;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Never returns null. With no delegate set, the applet itself is returned.
     */
    public final Applet getActualApplet() {
        if (this.delegateApplet != null) {
            return this.delegateApplet;
        }
        return this;
    }

    public static void setCachedMessageInfo(byte[] data, String instanceId) {
        AppUtil.setBundle(data, instanceId);
    }

    public static void setCachedLocalsInfo(byte[] data) {
        AppUtil.setArchive(data);
    }

    public static void setCachedVersionInfo(byte[] data) {
        ResourceUtil.setVersionInfo(data);
    }

    public static void setCachedLicInfo(byte[] data) {
        AppUtil.setResources(data);
    }

    /**
     * When this instance is its own delegate, the call goes to the superclass. Calling the
     * delegate's method would re-enter this override and never end.
     */
    public URL getCodeBase() {
        Applet delegate = this.getActualApplet();
        if (delegate == this) {
            return super.getCodeBase();
        }
        if (delegate != null) {
            return delegate.getCodeBase();
        }
        if (jiLogManager.isTrace(jiLogManager.TRACE)) {
            jiLogManager.logText(this.logName, "Unable to retrieve codebase");
        }
        return null;
    }

    public AppletContext getAppletContext() {
        Applet delegate = this.getActualApplet();
        if (delegate == this) {
            return super.getAppletContext();
        }
        if (delegate != null) {
            return delegate.getAppletContext();
        }
        return null;
    }

    public URL getDocumentBase() {
        Applet delegate = this.getActualApplet();
        if (delegate == this) {
            return super.getDocumentBase();
        }
        if (delegate != null) {
            return delegate.getDocumentBase();
        }
        return null;
    }

    /**
     * Status text is dropped entirely while the second flag is set for this instance. Otherwise it
     * goes to the delegate, or to the superclass when this instance is its own delegate.
     */
    public void showStatus(String s) {
        boolean secondFlag = AppUtil.isSecondFlag(this.logName);
        if (!secondFlag) {
            Applet delegate = this.getActualApplet();
            if (delegate == this) {
                super.showStatus(s);
            } else if (delegate != null) {
                delegate.showStatus(s);
            }
        }
    }

    /**
     * Clears the report panel a failed earlier start left in the applet (showStatusMessage) before
     * the document panel is set up again.
     */
    private void setupDocument() {
        if (messagePanel != null) {
            remove(messagePanel);
            messagePanel = null;
        }
    }

    /** The annotation template the page gives as parameter annotationTemplate1, 2 or 3. */
    private String getAnnotationTemplate(int n) {
        return getParameterWithDefault("annotationTemplate" + n, null);
    }

    /**
     * The filter factory recognises documents by their content and names, and keeps no table of
     * MIME type aliases or extensions to add to, so these register nothing.
     */
    private void registerMimeTypes(DocumentPanel panel) {
    }

    private void registerFileExtensions(DocumentPanel panel) {
    }

    /** Lays the started applet out again and repaints it, on the event thread. */
    static void finishStartup(jiApplet applet) {
        applet.validate();
        applet.repaint();
    }

    /**
     * Startup settings are applied first. An exception from the print options step is tolerated,
     * but one from any other step propagates to the caller.
     */
    private final void registerDefaults() {
        this.applyStartupSettings();
        this.applyParameter(DocumentFlags.VIEW_MODE);
        this.applyParameter(DocumentFlags.SCALE_MODE);
        this.applyParameter(DocumentFlags.PAGE_LAYOUT);
        this.applyParameter(DocumentFlags.THUMBNAIL_POSITION);
        this.applyParameter(DocumentFlags.BACKGROUND_COLOR);
        this.applyParameter(DocumentFlags.TOOLBAR_VISIBLE);
        this.applyParameter(DocumentFlags.STATUS_BAR_VISIBLE);
        this.applyParameter(DocumentFlags.MENU_VISIBLE);
        try {
            this.applyParameter(DocumentFlags.PRINT_OPTIONS);
        }
        catch (Exception exception) {
        }
        this.applyParameter(DocumentFlags.ANNOTATION_OPTIONS);
        this.applyParameter(DocumentFlags.CACHE_ENABLED);
        this.applyParameter(DocumentFlags.CACHE_LIMIT);
        this.applyParameter(DocumentFlags.LOCALE_SETTING);
        this.applyParameter(DocumentFlags.FONT_SETTING);
        this.applyParameter(DocumentFlags.LICENSE_SETTING);
        this.applyParameter(DocumentFlags.LOOK_AND_FEEL);
    }

    /**
     * Reads one option, under its name and aliases, from the applet parameters into this
     * instance's settings.
     */
    private final void applyParameter(DocumentConfig.Option option) {
        option.apply(this, this.settings);
    }

    private final void readParameters() {
        try {
            // A missing or unparsable documentPool parameter is ignored and leaves pooling off.
            String documentPoolSpec = this.getParameterWithDefault("documentPool", null);
            this.documentPoolEnabled = jiApplet.parseFlag(documentPoolSpec);
        }
        catch (Exception exception) {
        }
        // Trace is set up after the document pool flag and before the trace options are passed
        // through applyParameter.
        jiLogManager.initTrace(this.logName, this);
        this.applyParameter(DocumentFlags.TRACE_OPTIONS);
        // The rights of page script (javascriptExtensions...) come from the parameters as well.
        this.permissions.loadSettings(this);
        try {
            // The value goes into a static field, so the last instance to read its parameters
            // decides it for all panels. An empty or missing parameter turns it off.
            String param = this.getParameter("shutdownDialogCode");
            boolean valIsNull = AppUtil.isBlank(param);
            if (!valIsNull) {
                DocumentPanel.shutdownDialogCodeEnabled = jiApplet.parseFlag(param);
            } else {
                DocumentPanel.shutdownDialogCodeEnabled = false;
            }
            if (DocumentPanel.shutdownDialogCodeEnabled) {
                jiLogManager.logText(this.logName, "Shutdown dialog code enabled");
            }
        }
        catch (Exception exception) {
        }
        try {
            // An empty or missing value means false. Any exception leaves the current value in
            // place.
            String param2 = this.getParameterWithDefault("disableShutdownDialogs", null);
            if (param2 == null || param2.length() <= 0) {
                this.disableShutdownDialogs = false;
            } else {
                this.disableShutdownDialogs = jiApplet.parseFlag(param2);
            }
        }
        catch (Exception param2) {
        }
        try {
            String param2 = this.getParameterWithDefault("disableShutdownFix", null);
            if (param2 == null || param2.length() <= 0) {
                this.disableShutdownFix = false;
            } else {
                this.disableShutdownFix = jiApplet.parseFlag(param2);
            }
        }
        catch (Exception param2) {
        }
        // This must run before the runtime config block below, because it is what sets
        // eventsDisabled.
        this.readQuickstartParameters();
        // The main quickstart window skips runtime config initialization.
        if (!this.eventsDisabled) {
            Config runtimeConfig = Config.getInstance();
            runtimeConfig.init();
        }
        this.applyParameter(DocumentFlags.SHUTDOWN_OPTIONS);
    }

    /**
     * Handles the mainQuickstartWindow parameter. Any exception here is swallowed, so parameter
     * reading continues.
     */
    private final void readQuickstartParameters() {
        try {
            String mainwin = this.getParameterWithDefault("mainQuickstartWindow", null);
            if (mainwin != null && jiApplet.parseFlag(mainwin)) {
                if (jiLogManager.isTrace(jiLogManager.TRACE_QUICK)) {
                    jiLogManager.logText(this.logName, "QuickStart Applet: enabling (mainwin)");
                }
                // The main-window setting is stored even when quickstart turns out to be disabled.
                // Events are disabled and quickstart activated only when it is enabled.
                DocumentSettings.setBooleanSetting(DocumentFlags.QUICKSTART_MAIN_WINDOW, true, this.logName);
                if (jiQuickStart.isEnabled(this.logName)) {
                    this.eventsDisabled = true;
                    // An explicit launchHandle parameter takes precedence over the document URL.
                    String handle = this.getParameterWithDefault("launchHandle", null);
                    if (handle != null) {
                        this.launchHandle = jiApplet.parseIntParam(handle);
                    } else {
                        this.launchHandle = 0;
                        // fall back to the launchHandle query value of the document URL
                        try {
                            URL url = this.getDocumentBase();
                            if (url != null) {
                                // If the URL text cannot be read or has no handle, the value stays
                                // 0. Exceptions are logged, not rethrown.
                                String url_ = Config.getUrlText(url, this.logName);
                                if (url_ != null) {
                                    String handleSpec = "launchHandle=";
                                    // This matches the first "launchHandle=" anywhere in the URL
                                    // text, not only a whole query key.
                                    int n = url_.indexOf(handleSpec);
                                    if (n > -1) {
                                        // Java evaluates the arguments left to right. The first
                                        // one moves n past "launchHandle=" and supplies the start
                                        // index, and the second then sets n to the next "&". For
                                        // "...?launchHandle=42&x=1" this takes "42", and with no
                                        // "&" after it the text runs to the end.
                                        String param2 = url_.substring(n += handleSpec.length(), (n = url_.indexOf("&", n)) == -1 ? url_.length() : n);
                                        this.launchHandle = jiApplet.parseIntParam(param2);
                                    }
                                }
                            }
                        }
                        catch (Exception e3) {
                            jiLogManager.handleException(this.logName, e3);
                        }
                    }
                    // Activation happens whether the handle came from the parameter, from the URL,
                    // or stayed 0.
                    jiQuickStart.activate(this.logName);
                }
            }
        }
        catch (Exception exception) {
        }
    }
    /**
     * These command codes are queued through addCommand when commandQueueMode is on. Init, start
     * and stop each enqueue their own code instead of running inline.
     */
    private final static int COMMAND_INIT = 44;
    private final static int COMMAND_START = 45;
    private final static int COMMAND_STOP = 46;
    /**
     * -1 is also the index passed to loadDocument when there is no document list.
     * used for integer values to indicate not set.
     * No value.
     */
    private final int noValue = -1;
    /**
     * The actual DocumentPanel that draws the document.
     * Internal document panel instance
     * Most entry points use this only after isViewerReady() passes.
     * The panel that contains the document being viewed
     */
    private DocumentPanel document = null;
    /**
     * Printed at the start of every trace line and also required before getPageObjects returns
     * anything.
     * Log lines start with this flag's value, for example "false>JS: zoomOut()".
     */
    private boolean instanceId = false;			// flag to indicate working status of jiApplet

    private boolean commandsActive = true;
    private boolean stopCalled = false;         //used to ensure stop is called only once

    private String[] listTitles;
	private CommandProcessor focusTask = null;

    private boolean previousVersionRemoved = false;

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
    			if (!isViewerReady())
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

    public interface CommandHandler
    {
        void handleCommand(DocumentEvent2 command);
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
                    if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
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
                            if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
                            {
                                jiLogManager.logText(logName, "Setting IE shutdown handler on EP4");
                            }

                            IEShutdownHandler ih = new IEShutdownHandler(this, logName);
                            shutdownHandler.setIEShutdownHandler(ih);
                        }
                    }
                    catch (Exception e)
                    {
                        if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
                        {
                            jiLogManager.logText(logName, "Unable to install IE shutdown handler: " + e.getMessage());
                        }
                    }
                }
            }

        }
        else
        {
            if(jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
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

            if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
            {
                jiLogManager.logText(logName, "init start " + Thread.currentThread().getName() + " " + logName);
            }

            if (jiLogManager.isTraceNet() || jiLogManager.isTrace(jiLogManager.TRACE_DECOMP))
            {
                jiLogManager.logText(logName, "Applet Init");
            }

            parentWindow = JsLog.findParentWindow(logName, getActualApplet());

            // With no parent window, init stops here. Start and stop check the same field and also
            // return early, so such an applet does no lifecycle work.
            if (parentWindow == null)
            {
                if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
                {
                    jiLogManager.logText(logName, "parent container null, aborting");
                }
                return;
            }

            browserType = JsLog.getBrowserType(logName, parentWindow);
            containerKind = JsLog.getContainerType(browserType, parentWindow, logName);

            if (disableShutdownFix || !JsLog.needsHangFix(browserType, containerKind))
            {
                if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
                {
                    jiLogManager.logText(logName, "Not installing 1.3 hang fix - disabled by disableShutdownFix=true");
                }
            }
            else
            {
                if (parentWindow != null)
                {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
                    {
                        jiLogManager.logText(logName, "Installing 1.3 hang fix");
                    }

                    JsLog.installHangFix(logName, browserType, parentWindow, this);
                }
            }

            commandsActive = true;

            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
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
                    if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
                    {
                        jiLogManager.logText(logName, "init synchronized 1");
                    }

                    synchronized (dispatchLock)
                    {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
                        {
                            jiLogManager.logText(logName, "init synchronized 2");
                        }

                        initCore();

                        if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
                        {
                            jiLogManager.logText(logName, "init end synchronized");
                        }
                    }
                }

                if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.showClose)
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

            if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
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
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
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

            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
            {
                jiLogManager.logText(logName, "initC shuttingDown=" + AppUtil.isSecondFlag(logName));
            }
        }
        catch (Throwable t)
        {
            throw t;
        }

        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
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

            if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
            {
                jiLogManager.logText(logName, "start start " + Thread.currentThread().getName() + " " + logName);
            }

            if (parentWindow == null)
            {
                if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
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

            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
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
                        if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
                        {
                            jiLogManager.logText(logName, "start synchronized");
                        }

                        startWorker();

                        if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
                        {
                            jiLogManager.logText(logName, "start end synchronized");
                        }
                    }
                }

                if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.showClose)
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

            if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
            {
                jiLogManager.logText(logName, "start end " + Thread.currentThread().getName() + " " + logName);
            }
        }
    }

    private void startWorker()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE))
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
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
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

                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                {
                    jiLogManager.logText(logName, "start done");
                }
            }
        }
        catch (Exception e)
        {
        }

        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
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

            if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
            {
                jiLogManager.logText(logName, "stop start " + Thread.currentThread().getName() + " " + logName);
            }

            if (parentWindow == null)
            {
                if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
                {
                    jiLogManager.logText(logName, "parent container null, aborting");
                }

                return;
            }

            if (stopCalled)
            {
                if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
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


            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
            {
                jiLogManager.logText(logName, "stop pre-start...");
            }

            if (dispatchLockEnabled)
            {
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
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
                        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
                        {
                            jiLogManager.logText(logName, "stop synchronized");
                        }

                        stopWorker(false);

                        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
                        {
                            jiLogManager.logText(logName, "stop end synchronized");
                        }
                    }
                }

                if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.showClose)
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
                commandProcessor.requestStop();
            }

            if (focusTask != null)
            {
                focusTask.requestStop();
            }

            if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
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

            if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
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
                commandProcessor.awaitIdle();
            }

            if (!previousVersionRemoved)
            {
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime() || jiLogManager.isTrace(jiLogManager.TRACE_SHUTDOWN_DIALOG) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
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
                        commandProcessor.requestStop();
                    }

                    if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
                    {
                        jiLogManager.logText(logName, "A-Stop1");
                    }

                    if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
                    {
                        jiLogManager.logText(logName, "A-Stop2");
                    }

                    if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
                    {
                        jiLogManager.logText(logName, "A-Stop3");
                    }

                    stopApplet();

                    if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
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

                    if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
                    {
                        jiLogManager.logText(logName, "A-Stop5");
                    }

                    // destroyApplet receives the same addDestroy value that was passed to this
                    // method.
                    destroyApplet(addDestroy);

                    if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
                    {
                        jiLogManager.logText(logName, "A-Stop6");
                    }

                    if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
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
            if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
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

        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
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
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose || jiLogManager.isTraceTime())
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
  private boolean destroyCalled = false;

  private NamedThread commandLock = null;
  /**
   * Entries for the document list; initializeImage uses it only when non-empty and locks it
   * while preloading entries.
   */
  DocumentArray docList;
  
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
      if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
        jiLogManager.logText(logName, "destroy start "+Thread.currentThread().getName()+" "+logName);
      // The early return still runs the finally block below, so the shutdown handler notice,
      // session release and settings release happen even when no parent window was ever set.
      if (null == parentWindow){
        if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
          jiLogManager.logText(logName, "parent container null, aborting");
        return;
      }
      // Makes destroy run its main part at most once per instance. A repeat call still passes
      // through the finally block, but by then shutdownHandler is null, so destroyFinished is not
      // sent again.
      if (destroyCalled){
        if(jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
          jiLogManager.logText(logName, "destroy already called, returning");
        return;
      }
      destroyCalled = true;
      if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
        jiLogManager.logText(logName, "JVM-destroy1");
      if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose
        || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED)
        || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)){
        if(dispatchLockEnabled)
          jiLogManager.logText(logName, "destroy synchronizing...");
        else
          jiLogManager.logText(logName, "destroy pre-start..");
      }

      // dispatchLockEnabled is static, so switching it changes how every instance in the JVM is
      // destroyed.
      if(dispatchLockEnabled){
        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
          jiLogManager.logText(logName, "JVM-destroy2");
        // Takes the lock from getDispatchLock() before this instance's dispatchLock. Any other
        // code that holds both must take them in the same order, or the two threads can deadlock.
        synchronized (getDispatchLock()) {
          if(jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.showClose)
            jiLogManager.logText(logName, "destroy synchronized 1");
          synchronized (dispatchLock) {
            if(jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
              jiLogManager.logText(logName, "destroy synchronized 2");
            stopApplet(true);
            if(jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.showClose || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
              jiLogManager.logText(logName, "destroy end synchronized");
          }
        }
        if(jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.showClose)
          jiLogManager.logText(logName, "destroy released dispatch lock");
      }
      else{
        stopApplet(true);
      }
      if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
        jiLogManager.logText(logName, "JVM-destroy3");
    } catch (Throwable t) {
      jiLogManager.handleException(logName, t);
    }
    finally{
      // Each cleanup step below has its own try block, so a failure in one step does not skip the
      // ones after it.
      try{
        if(null != shutdownHandler){
          if(jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
            jiLogManager.logText(logName, "notifying shutdown object destroyFinished");
          shutdownHandler.destroyFinished();
        }
        else{
          if(jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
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
          DataSource source = DataSource.getInstance(logName);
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
      if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
        jiLogManager.logText(logName, "destroy end "+Thread.currentThread().getName()+" "+logName);
    }//finally
  }//destroy

  private void stopApplet(boolean inDestroy) {
    try {
      // Only acts while no document is loaded. In queue mode the teardown is sent as event 47 to
      // the command thread instead of running on the caller's thread.
      if (!previousVersionRemoved) {
        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
          jiLogManager.logText(logName, "A-Destroy");
        if (!docLoaded) {
          if(!commandQueueMode)
            destroyApplet(inDestroy);
          else
            addCommand(new DocumentEvent2(47));
        }
        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
          jiLogManager.logText(logName, "A-Destroyed");
      }
    } catch (Exception x) {
      //keep going
    }
    if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletSynchronize || jiLogManager.showClose
      || jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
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
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, instanceId + ">JS: getRenderedImageChecksum()");
    String checksum = null;
    long value;
    // instanceId acts as a ready flag here. The result is null until it is set, and also while the
    // second flag is raised.
    if (!instanceId || AppUtil.isSecondFlag(logName)) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
          jiLogManager.logText(logName, instanceId + ">JS: getRenderedImageChecksum() failed " + x.getMessage());
      }
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        jiLogManager.logText(logName, instanceId + ">JS: getRenderedImageChecksum() returning " + checksum);
    } else {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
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
            target.setBrightness(event.getIndex());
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
            target.setContrast(event.getIndex());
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
    if(AppUtil.isBlank(retVal))
      return null;
    return retVal;
  }

  private final void addCommand(DocumentEvent2 cmd) {
    if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
      jiLogManager.logText(logName, "add command synchronizing");
    // Synchronizes on this, the same monitor ensureCommandThread uses. The nested lock is taken
    // again by the same thread, and thread creation stays atomic with the submit.
    synchronized (this) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
        jiLogManager.logText(logName, "add command synchronized");
      queueCommand(cmd);
      if (jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
        jiLogManager.logText(logName, "add command end synchronized");
    }
  }
  private synchronized void ensureCommandThread() {
    if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
      || jiLogManager.isTraceTime())
      jiLogManager.logText(logName, "Queue Thread: " +commandLock);
    // The command thread is created on first use only. The processor is reused if one already
    // exists.
    if (null == commandLock) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
        jiLogManager.logText(logName, "Creating new applet command processor thread");
      if(commandProcessor == null){
        if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
          jiLogManager.logText(logName, "Creating new applet command processor");
        commandProcessor = new AppletCommandProcessor(jiApplet.this);
      }
      commandLock = new NamedThread(logName, commandProcessor);
      commandLock.start();
    }
  }
  private final void queueCommand(DocumentEvent2 cmd) {
    try{
      ensureCommandThread();
      if(commandProcessor != null){
        commandProcessor.onDocument(cmd);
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
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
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
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        jiLogManager.logText(logName, "Attempt to use nextDocAction() method without a multiple document setup");
      return;
    }
    document.clearSource((Object) null);
    openDoc(docList.getIndex() + 1);
  }

  public final void prevDoc() {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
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
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        jiLogManager.logText(logName, "Attempt to use prevDocAction() method without a multiple document setup");
      return;
    }
    document.clearSource((Object) null);
    openDoc(docList.getIndex() - 1);
  }

  public final void firstDoc() {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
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
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        jiLogManager.logText(logName, "Attempt to use firstDocAction() method without a multiple document setup");
      return;
    }
    document.clearSource((Object) null);
    openDoc(0);
  }

  public final void lastDoc() {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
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
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        jiLogManager.logText(logName, "Attempt to use lastDocAction() method without a multiple document setup");
      return;
    }
    document.clearSource((Object) null);
    // For an empty list this passes -1, which openDoc ignores.
    openDoc(docList.size()-1);
  }

  public final void openDoc(int n) {
    boolean reload;
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
      jiLogManager.logText(logName, instanceId + ">JS: openDoc(" + n + ")");
    // Security level 2 is required. If the check fails, the call returns silently.
    if (!permissions.checkSecurity("openDoc", 2))
      return;
    if (null == docList) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
        jiLogManager.logText(logName, "Attempt to use openDoc(" + n + ") method without a multiple document setup");
      return;
    }
    try {
      if (docList.isMultiDoc() && n >= 0) {
        boolean animated = false;
        if (settings.getBoolOption(DocumentFlags.PREFETCH_MODE)) 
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
          if (n < docList.size()) {
            document.refreshView();
            if (docList.hasIndex(n)) {
              if (!document.isPageNavEnabled())
                document.setMagnifyEnabled(true);
              // Event 88 carries the list and the index and is queued before event 93. The command
              // thread handles them in that order. The entry opened becomes the list's current one.
              docList.select(n);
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
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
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
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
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
    private boolean mayScriptEnabled = false;
    private String filelistParam = null;
    private String fileDirParam = null;
    private String timeout = null;
    private String[] hyperlinks = null;

	/**
	 * Filled by script calls. When both are set, pages and itemCache are paired by index when
	 * opened.
	 */
	Object[] pages = null;
    private String[] thumbs = null;
    private String[] docThumbs = null;
    private String[] separators = null;
    private String backgroundImagePageNumber = null;
    private String backgroundOption = null;
    private String separatorAnnotationFile = null;
    private String[] documents = null;
    private String thumbsRetrieveOnView = null;
    private String[] pageColors = null;
    private String[] pageLabels = null;
    private String pageLabelNullifier = null;
    private String[] indexes = null;
    private String[] documentIndexes = null;
    private String indexList = null;
    private String documentIndexList = null;
    private String separatorList = null;
    private String[] pageLabelColors = null;
    private String[] thumbLabels = null;
    private String[] docThumbLabels = null;
    private String[] thumbLabelColors = null;
    private String[] docThumbLabelColors = null;
    private String[] bar1Buttons = null;
    private String[] bar2Buttons = null;
    private String[] bar3Buttons = null;
    private String[] bar4Buttons = null;
    private String printingFontSize = null;
    private String printingFontName = null;
    private String printingFontBold = null;
    private String printingNotesFontName = null;
    private String printingNotesFontSize = null;
    private String printingNotesTitleFontSize = null;
    private String printingColorHeader = null;
    private String printingNotesText = null;
    private String printNoteAnnotation = null;
    private String enhance = null;
    private String enhanceMode = null;
    private String enhanceOption = null;
    private String border = null;
    private String invert = null;
    private String rotation = null;
    private String[] pageRotations = null;
    private String annotationTextBold = null;
    private String thumbsWidth = null;
    private String thumbsHeight = null;
    private String thumbsText = null;
    private String flip = null;
    private String areaZoomEnabled = null;
    private String areaZoom = null;
    private String areaCrop = null;
    private String fileBase = null;
    private String docBase = null;
    private String xScroll = null;
    private String yScroll = null;
    private String keepAlive = null;
    private String keepAliveTime = null;
    private String emptyStickyNotesEnabled = null;
    private String areaZoomSticky = null;
    private String areaCropSticky = null;
    private String draggingEnabled = null;
    private String enhanceButton = null;
    private String newWindowButtons = null;
    private String imageForeColor = null;
    private String imageBackColor = null;
    private String allButtons = null;
    private String progressBar = null;
    private String hideAnnotationToolbar = null;
    private String allMenus = null;
    private String allKeys = null;
    private String serverEventInterest = null;
    private String serverEventHandler = null;
    private String serverFileMonitor = null;
    private String logHandler = null;
    private String documentIdParam = null;
    private String openOnClick = null;
    private String openOnClickKey = null;
    private String openOnClickTarget = null;
    private String serviceTransformation = null;
    private String annotationClip = null;
    private String autoScroll = null;
    private String adjustOptions = null;
    private String adjustControls1 = null;
    private String adjustControls4 = null;
    private String adjustControls8 = null;
    private String adjustControls24 = null;
    private String adjustBars = null;
    private String brightness = null;
    private String contrast = null;
    private String newWindow = null;
    private String luminance = null;
    private String keepPageAdjustments = null;
    private String keepDocumentAdjustments = null;
    private String defaultPrintDoc = null;
    private String defaultRotateDoc = null;
    private String defaultTransformDoc = null;
    private String defaultAutoLimitPDFResolution = null;
    private String autoLimitPDFResolutionValue = null;
    private String defaultPDFPixelDepth = null;
    private String defaultPDFResolution = null;
    private String textFileFont = null;
    private String adjustFontScale = null;
    private String defaultFontHeight = null;
    private String fileButtons = null;
    private String fileButtonOpen = null;
    private String fileButtonClose = null;
    private String fileButtonSave = null;
    private String fileKeys = null;
    private String fileKeyOpen = null;
    private String fileKeyClose = null;
    private String fileKeySave = null;
    private String cacheDecomp = null;
    private String newWindowKey = null;
    private String flipOptions = null;
    private String infoOptions = null;
    private String helpURL = null;
    private String saveAllOptions = null;
    private String magOptions = null;
    private String zoom100Options = null;
    private String zoom100 = null;
    private String zoom = null;
    private String fileMenus = null;
    private String fileMenuOpen = null;
    private String fileMenuClose = null;
    private String fileMenuSave = null;
    private String menuNewWindow = null;
    private String imageButtons = null;
    private String visibleImageButtons = null;
    private String imageKeys = null;
    private String visibleImageKeys = null;
    private String imageMenus = null;
    private String visibleImageMenus = null;
    private String invertButtons = null;
    private String invertKeys = null;
    private String invertMenus = null;
    private String pageButtons = null;
    private String pageKeys = null;
    private String selectKeys = null;
    private String pageMenus = null;
    private String selectMenus = null;
    private String quickStartAllowed = null;
    private boolean launchQuickstart = false;
    private String printOriginalSizeOverride = null;
    private String printButtons = null;
    private String printKeys = null;
    private String printMenus = null;
    private String printStickyMenus = null;
    private String printMonoAllowed = null;
    private String printMono = null;
    private String viewButtons = null;
    private String viewButtonsDetail = null;
    private String viewKeys = null;
    private String zoomKeys = null;
    private String viewMenus = null;
    private String cacheMenus = null;
    private String helpMenus = null;
    private String preferenceMenus = null;
    private String scrollbars = null;
    private String statusBar = null;
    private String backColor = null;
    private String[] overrideForeColors = null;
    private String activeColor = null;
    private String activeColor1 = null;
    private String activeColor2 = null;
    private String states = null;
    private String crc32checksumFile = null;
    private String emptyClipboardOnClose = null;
    private String traceFinalize = null;
    private String cabinets = null;
    private String cacheArchive = null;
    private String width = null;
    private String height = null;
    private String mode = null;
    private String combine = null;
    private String keepscroll = null;
    private String magFactor = null;
    private String magBounds = null;
    private String fullPrint = null;
    private String docCompare = null;
    private String defaultLinkViewer = null;
    private boolean instanceFlag = false;
    /**
     * Only incremented, once per initParameters call.
     * Only read through getLoadCount().
     */
    private int loadCount = 0;
    private boolean destroying = false;
    private boolean stopPending = false;

    /**
     * Parameter values that initParameters stores; no piece declared them.
     */
    private boolean encryptionErrorShown = false;
    private String showTags = null;
    private String annotationFile = null;
    private String annotationEncoding = null;
    private String annotationPropertyDelimiter1 = null;
    private String annotationPropertyDelimiter2 = null;
    private String annotationPropertyDelimiter3 = null;
    private String imageSave = null;
    private String imageSaveServlet = null;
    private String imageSavePost = null;
    private String saveButtonToServer = null;
    private String defaultAnnotationSelection = null;
    private String noDirectDraw = null;
    private String annotationCache = null;
    private String annotationLocalSave = null;
    private String newColor = null;
    private String annotateEdit = null;
    private String annotationFont = null;
    private String defaultAnnotationFont = null;
    private String annotationFontHeight = null;
    private String annotationStart = null;
    private String textFont = null;
    private String textFontHeight = null;
    private String retrievalMode = null;
    private String retrievalModeValuePair = null;
    private String angleUnits = null;
    private String annotationNoteSize = null;
    private String showPrintStatus = null;
    private String overlayAdjustmentX = null;
    private String overlayAdjustmentY = null;
    private String overlayRotationAdjustment = null;
    private String overlayBackgroundAdjustmentX = null;
    private String overlayBackgroundAdjustmentY = null;
    private String overlayBackgroundRotationAdjustment = null;
    private String overlayRotationOriginX = null;
    private String overlayRotationOriginY = null;
    private String overlayBackgroundRotationOriginX = null;
    private String overlayBackgroundRotationOriginY = null;
    private String overlayRotationDegrees = null;
    private String overlayBackgroundRotationDegrees = null;
    private String overlayAdjustmentUnits = null;
    private String overlayBackgroundAdjustmentUnits = null;
    private String overlayAdjustmentStep = null;
    private String overlayBackgroundAdjustmentStep = null;
    private String overlayRotationUnits = null;
    private String overlayBackgroundRotationUnits = null;
    private String overlayRotationCentre = null;
    private String overlayBackgroundRotationCentre = null;
    private String imageAdjustmentPermissions = null;
    private String[] overlayAdjustmentXList = null;
    private String[] overlayAdjustmentYList = null;
    private String[] overlayBackgroundAdjustmentXList = null;
    private String[] overlayBackgroundAdjustmentYList = null;
    private String[] overlayRotationAdjustmentList = null;
    private String[] overlayBackgroundRotationAdjustmentList = null;
    private String[] overlayRotationOriginXList = null;
    private String[] overlayRotationOriginYList = null;
    private String[] overlayBackgroundRotationOriginXList = null;
    private String[] overlayBackgroundRotationOriginYList = null;
    private String[] overlayRotationAngleList = null;
    private String[] overlayBackgroundRotationAngleList = null;
    private String[] overlayAdjustmentUnitsList = null;
    private String[] overlayBackgroundAdjustmentUnitsList = null;
    private String[] overlayAdjustmentStepList = null;
    private String[] overlayBackgroundAdjustmentStepList = null;
    private String[] overlayRotationCentreList = null;
    private String[] overlayBackgroundRotationCentreList = null;
    private String[] overlayRotationUnitsList = null;
    private String[] overlayBackgroundRotationUnitsList = null;
    private String[] replaceText = null;
    private String[] errorText = null;
    private String[] annotationStamps = null;
    private String[] annotationStampProperties = null;
    private String[] annotationDefaultLineColors = null;
    private String[] annotationDefaultFillColors = null;
    private String[] annotationInputKeyMappings = null;
    private String printAcceleratorSuppressMessages = null;
    private String firstKeyedOption = null;
    private String secondKeyedOption = null;
    private String processKeys = null;
    private String toolbarStyle = null;
    private String autoPaging = null;
    private String autoPagingAlways = null;
    private String autoPagingTime = null;
    private String resCompany = null;
    private String resProduct = null;
    private String resWebSite = null;
    private String resEmail = null;
    private String annotationDblClick = null;
    private String userId = null;
    private String userAdmin = null;
    private String rightMouseEmulator = null;
    private String printJobName = null;
    private String annotationSave = null;
    private String annotationSaveServlet = null;
    private String annotationSavePost = null;
    private String annotationPostPrefix = null;
    private String annotationAllowHideAll = null;
    private String securityDialogJar = null;
    /**
     * Parameter values and start-up state that initializeImage reads; no piece declared them.
     */
    private String[] resourceOverrides = null;
    private boolean initFailed = false;
    private boolean reinitRequested = false;
    // The first init is pending until the document attaches; initializeImage clears it then.
    private boolean initPending = true;
    private boolean documentOptions = false;
    private String[] documentCommands = null;
    private String fontDirectory = null;
    private String fontCacheSize = null;
    private String statusBarText = null;
    private String[] hiddenButtons = null;
    private String[] disabledButtons = null;
    private String popupIncludes = null;
    private String contextMenuSpec = null;
    private boolean annotationMode = false;
    private String antialiasSpec = null;
    private String minimumTextSize = null;
    private String defaultPageSize = null;
    private String threadCountSpec = null;
    private boolean magnifierEnabled = false;
    private String helpPage = null;
    private String magnifierSpec = null;
    private String autoCropSpec = null;
    private String hidePageBorderSpec = null;
    private String annotationOverrides = null;
    private String annotationDefaults = null;
    private boolean documentRequested = false;
    private boolean readyForCommands = false;

    /**
     * Always returns at least 1. A null list, an empty list, and any exception while counting all
     * yield 1.
     */
    public final int getNumDocs() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(this.logName, new StringBuffer().append(this.instanceFlag).append(">JS: getNumDocs()").toString());
        }
        int numDocs;
        try {
            if (this.docList == null) {
                numDocs = 1;
                return numDocs;
            }
            numDocs = this.docList.size();
            if (numDocs == 0) {
                numDocs = 1;
            }
        } catch (Exception e) {
            numDocs = 1;
        }
        return numDocs;
    }

    /**
     * Resets the lifecycle flags, reads the parameters that persist across documents, rebuilds the
     * document list when one is given, and then loads the parameters of the current document.
     */
    private void initParameters() {
        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose) {
            jiLogManager.logText(this.logName, "jiInit");
        }
        // Only the exact, case-sensitive value "true" sets the global flag. Nothing here ever
        // clears it.
        if ("true".equals(getParameterWithDefault("globalconfig", null))) {
            DocumentSettings.initialized = true;
        }
        // Each call counts as another load and clears the destroy and stop state left by an
        // earlier cycle.
        this.loadCount++;
        this.destroying = false;
        this.stopPending = false;
        this.destroyed = false;
        try {
            // These fields are read only while still null, so repeated initialisation keeps the
            // first values found.
            if (this.cabBase == null) {
                this.cabBase = getParameterWithDefault("cabbase", "");
            }
        } catch (Exception ex) {
        }
        try {
            if (this.archive == null) {
                this.archive = getParameterWithDefault("archive", "");
            }
        } catch (Exception ex) {
        }
        try {
            if (this.mayScript == null) {
                this.mayScript = getParameterWithDefault("mayscript", null);
            }
        } catch (Exception ex) {
        }
        try {
            if (this.baseDir == null) {
                this.baseDir = getParameterWithDefault("resourcePath", null);
            }
            if (this.baseDir != null) {
                Config.setResourcePath(this.baseDir);
            }
        } catch (Exception ex) {
        }
        // After this point cabBase and archive always hold a string, never null.
        if (AppUtil.isEmpty(this.cabBase)) {
            this.cabBase = "";
        }
        if (AppUtil.isEmpty(this.archive)) {
            this.archive = "";
        }
        try {
            String[] docs = parseList("doc");
            String[] docRefList = parseList("docRef");
            // The list is rebuilt only when a "doc" or "docRef" list is present. Otherwise any
            // existing docList is kept.
            if (docs != null || docRefList != null) {
                if (this.docList != null) {
                    // The old list is disposed before it is replaced.
                    this.docList.dispose();
                }
                this.docList = new DocumentArray(docs, docRefList);
            }
        } catch (Exception ex) {
        }
        try {
            this.optionNames = parseList("customResource");
        } catch (Exception ex) {
        }
        try {
            if (this.docList != null) {
                // Loads the list's current document. Without a list, -1 marks the absence of one.
                loadDocument(this.docList, this.docList.getIndex());
            } else {
                loadDocument(null, -1);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Any failure is printed and swallowed, so initialisation continues with whatever fields were
     * set before the failure.
     */
    private void loadDocument(DocumentArray documentArray, int i) {
        try {
            loadDocumentParameters(documentArray, i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyDocumentEvent(app.document.DocumentConfig.Option option) {
        option.apply(this, this.settings);
    }

    /**
     * Reads every parameter for the document at index i of documentArray into this applet's
     * fields. Some steps are order-dependent: the cache path must be known before DataSource.init,
     * and encryption is set up before any other parameter is read.
     */
    private void loadDocumentParameters(DocumentArray documentArray, int i) throws Exception {
        String reference = null;
        // reference stays null when there is no array or the index is -1, which is the index used
        // when no document list exists.
        if (documentArray != null && i != -1) {
            reference = documentArray.getReference(i);
        }
        if (!DocumentFlags.getBoolOptionValue(this.logName, DocumentFlags.cacheDocumentParameters)) {
            // Skip the reload when the same document was read last time.
            synchronized (this.currentDocument) {
                // When the cacheDocumentParameters flag is off, a call for the same reference as
                // the previous one returns here before anything is read. A null reference never
                // matches, so calls made without a document list always read everything.
                if (reference != null && this.currentDocument.value != null && this.currentDocument.value.equals(reference)) {
                    return;
                }
                // The reference is stored before the read below. A second call with the same
                // reference therefore returns early even if the first read failed. Storing null
                // clears the memory, so the next real reference is read again.
                this.currentDocument.value = reference;
            }
        }
        // baseDir is read only while it is unset, so the first value found sticks. It is pushed to
        // Config on every call.
        if (this.baseDir == null) {
            try {
                this.baseDir = getParameterWithDefault("resourcePath", null);
            } catch (Exception ex) {
            }
        }
        if (this.baseDir != null) {
            Config.setResourcePath(this.baseDir);
        }
        try {
            this.cachePath = getParameterWithDefault("cachePath", null);
        } catch (Exception ex) {
        }
        if (this.cachePath != null) {
            // Trailing slashes are stripped first, then trailing backslashes. "/var/cache//"
            // becomes "/var/cache" and "C:\cache\" becomes "C:\cache". A value made only of
            // slashes ends as the empty string, not null.
            while (this.cachePath.endsWith("/")) {
                this.cachePath = this.cachePath.substring(0, this.cachePath.length() - 1);
            }
            while (this.cachePath.endsWith("\\")) {
                this.cachePath = this.cachePath.substring(0, this.cachePath.length() - 1);
            }
        }
        readQuickstartParameters();
        String str = null;
        if (Platform.usesLauncherResources()) {
            str = start.ViewerRuntime.repositoryDir(this.logName);
        }
        // The launcher resource path is passed only when the platform uses launcher resources;
        // otherwise null is passed.
        Environment.getOrCreate(this.logName, true, DocumentFlags.getBoolOptionValue(this.logName, DocumentFlags.environmentOption), false, str);
        DataSource.init(this.logName, this.cachePath, this.productTitle, DocumentFlags.getBoolOptionValue(this.logName, DocumentFlags.cacheOption), DocumentFlags.getBoolOptionValue(this.logName, DocumentFlags.localCacheOption), new DocumentContext(this.logName));
        MessageResources.setBundle(LanguageBundle.getDefault());
        if (getParameter("encConfig") != null) {
            // Any encConfig value, even an empty one, turns on encrypted mode and bypasses the
            // per-document parameter file in the else branch. Only a non-empty value is parsed.
            this.encryptedParamsEnabled = true;
            String parameter = getParameter("encConfig");
            if (parameter != null && parameter.length() > 0) {
                try {
                    this.encryptedParams = new EncryptedParameters(parameter);
                    if (this.encryptedParams.getParameter(DocumentFlags.encryptedFlagKey.getName()) == null) {
                        // A missing flag key is stored as "false", so later lookups of that key
                        // find a value instead of null.
                        this.encryptedParams.setParameter(DocumentFlags.encryptedFlagKey.getName(), "false");
                    }
                } catch (Exception ex) {
                    if (!this.encryptionErrorShown) {
                        this.encryptionErrorShown = true;
                        DialogUtil.showError(AppResources.getTitle(this.logName), MessageResources.getMessage(1010, this.logName), getActualApplet(), null, null, this.logName, false);
                        // Only the first parse failure shows the dialog and throws. The exception
                        // leaves this method, so none of the remaining parameters are read for
                        // that call, and loadDocument prints it. Later failures fall through
                        // silently and keep whatever encryptedParams already held.
                        throw new Exception("Encrypted parameter string invalid");
                    }
                }
            }
        } else if (reference != null) {
            try {
                try {
                    this.docBase = getParameterWithDefault("docBase", null);
                } catch (Exception ex) {
                }
                if (DocumentFlags.getBoolOptionValue(this.logName, DocumentFlags.cacheDocumentParameters)) {
                    // reference is non-null only when documentArray is, so this lock target
                    // exists. Locking the array serialises loadCachedParameters calls made on the
                    // same list.
                    synchronized (documentArray) {
                        this.objectCache = readDocument(documentArray, i, true);
                    }
                } else {
                    CodecSettings codecSetting = new CodecSettings();
                    if (jiLogManager.isTrace(jiLogManager.TRACE_NET)) {
                        jiLogManager.logText(this.logName, new StringBuffer().append("Reading document parameters from: ").append(reference).toString());
                    }
                    byte[] data = jiRepository.readBytes(9, reference, getDocumentBaseValue(), 3, null, null, this.logName, codecSetting);
                    // Parsing runs before the null check, so parseParameters is also called with
                    // null when the read returned nothing.
                    this.objectCache = AppUtil.parseParameters(data, this.logName, DocumentFlags.getBoolOptionValue(this.logName, DocumentFlags.parameterDecodeOption));
                    if (data == null) {
                        String path = AppUtil.getLastUrl();
                        if (path == null) {
                            // The reported path falls back to baseDir plus the reference, or to a
                            // leading slash alone. With baseDir "res" and reference "doc1.prm" it
                            // shows "res/doc1.prm"; with no baseDir it shows "/doc1.prm".
                            path = this.baseDir != null ? new StringBuffer().append(this.baseDir).append("/").append(reference).toString() : new StringBuffer().append("/").append(reference).toString();
                        }
                        DialogUtil.showTimedMessage(AppResources.getTitle(this.logName), new StringBuffer().append(reference).append("\n ----- ").append(MessageResources.getMessage(260, this.logName)).append(" -----\n").append(path).toString(), this, 30, null, null, this.logName);
                    }
                }
            } catch (Exception e6) {
                e6.printStackTrace();
            }
        }
        // This method only ever sets encryptedParamsEnabled to true. Once one document enables it,
        // the static mirror stays true for every later load.
        AppUtil.encryptedConfig = this.encryptedParamsEnabled;
        try {
            this.showTags = getParameterWithDefault("showtags", null);
        } catch (Exception ex) {
        }
        // When showtags is absent, traceParams keeps the value from the previous load.
        if (this.showTags != null) {
            this.traceParams = parseFlag(this.showTags);
        }
        try {
            this.localeName = getParameterWithDefault("language", null);
        } catch (Exception ex) {
        }
        applyProductInfo();
        // With events disabled, only the resource path, cache, environment, encryption, showtags,
        // language and product information are handled. The trace provider at the end is not
        // registered on this path.
        if (this.eventsDisabled) {
            return;
        }
        // Each lookup has its own try block, so a failing parameter leaves only its own field
        // unchanged and the rest still load. Lookups with a null default overwrite the field, so a
        // value from the previous document does not survive when the new one omits it.
        try {
            this.baseUrlParam = getParameterWithDefault("description", null);
        } catch (Exception ex) {
        }
        try {
            this.scriptParam = getParameterWithDefault("filename", null);
        } catch (Exception ex) {
        }
        try {
            this.baseName = getParameterWithDefault("basefilename", null);
        } catch (Exception ex) {
        }
        try {
            this.backgroundOption = getParameterWithDefault("backgroundOption", null);
        } catch (Exception ex) {
        }
        try {
            this.backgroundImagePageNumber = getParameterWithDefault("backgroundImagePageNumber", null);
        } catch (Exception ex) {
        }
        try {
            this.backgroundImageSpec = getParameterWithDefault("backgroundImage", null);
        } catch (Exception ex) {
        }
        try {
            this.archiveName = getParameterWithDefault("pagecount", null);
        } catch (Exception ex) {
        }
        try {
            this.fileBase = getParameterWithDefault("filebase", null);
        } catch (Exception ex) {
        }
        try {
            this.keepAlive = getParameterWithDefault("keepAlive", null);
        } catch (Exception ex) {
        }
        try {
            this.keepAliveTime = getParameterWithDefault("keepAliveTime", null);
        } catch (Exception ex) {
        }
        try {
            this.fileDirParam = getParameterWithDefault("fileDir", null);
        } catch (Exception ex) {
        }
        try {
            this.filelistParam = getParameterWithDefault("filelist", null);
        } catch (Exception ex) {
        }
        try {
            this.archiveUrl = getParameterWithDefault("hyperlink", null);
        } catch (Exception ex) {
        }
        try {
            this.timeout = getParameterWithDefault("timeout", null);
        } catch (Exception ex) {
        }
        try {
            this.fileName = getParameterWithDefault("pagenumber", null);
        } catch (Exception ex) {
        }
        try {
            this.documentName = getParameterWithDefault("zoomRate", null);
        } catch (Exception ex) {
        }
        try {
            this.emptyClipboardOnClose = getParameterWithDefault("emptyClipboardOnClose", null);
        } catch (Exception ex) {
        }
        try {
            this.keepscroll = getParameterWithDefault("keepscroll", null);
        } catch (Exception ex) {
        }
        try {
            this.annotationFile = getParameterWithDefault("annotationFile", null);
        } catch (Exception ex) {
        }
        try {
            this.annotationTemplate = getParameterWithDefault("annotationTemplate", null);
        } catch (Exception ex) {
        }
        try {
            this.separatorAnnotationFile = getParameterWithDefault("separatorAnnotationFile", null);
        } catch (Exception ex) {
        }
        try {
            this.annotationEncoding = getParameterWithDefault("annotationEncoding", null);
        } catch (Exception ex) {
        }
        try {
            this.annotationPropertyDelimiter1 = getParameterWithDefault("annotationPropertyDelimiter1", null);
        } catch (Exception ex) {
        }
        try {
            this.annotationPropertyDelimiter2 = getParameterWithDefault("annotationPropertyDelimiter2", null);
        } catch (Exception ex) {
        }
        try {
            this.annotationPropertyDelimiter3 = getParameterWithDefault("annotationPropertyDelimiter3", null);
        } catch (Exception ex) {
        }
        try {
            this.imageSave = getParameterWithDefault("imageSave", null);
        } catch (Exception ex) {
        }
        try {
            this.imageSaveServlet = getParameterWithDefault("imageSaveServlet", null);
        } catch (Exception ex) {
        }
        if (this.imageSaveServlet != null) {
            // A configured servlet value is resolved against the applet code base before it is
            // stored.
            this.imageSaveServlet = UrlCodec.resolveUrl(getCodeBase(), this.imageSaveServlet);
        }
        try {
            this.imageSavePost = getParameterWithDefault("imageSavePost", null);
        } catch (Exception ex) {
        }
        if (this.imageSavePost != null) {
            // A configured post target is resolved against the code base, the same way as
            // imageSaveServlet.
            this.imageSavePost = UrlCodec.resolveUrl(getCodeBase(), this.imageSavePost);
        }
        try {
            this.saveButtonToServer = getParameterWithDefault("saveButtonToServer", null);
        } catch (Exception ex) {
        }
        try {
            this.defaultAnnotationSelection = getParameterWithDefault("defaultAnnotationSelection", null);
        } catch (Exception ex) {
        }
        try {
            this.noDirectDraw = getParameterWithDefault("noDirectDraw", null);
        } catch (Exception ex) {
        }
        try {
            this.annotationCache = getParameterWithDefault("annotationCache", null);
        } catch (Exception ex) {
        }
        try {
            this.annotationLocalSave = getParameterWithDefault("annotationLocalSave", null);
        } catch (Exception ex) {
        }
        try {
            this.newColor = getParameterWithDefault("newColor", null);
        } catch (Exception ex) {
        }
        try {
            this.annotateEdit = getParameterWithDefault("annotateEdit", null);
        } catch (Exception ex) {
        }
        try {
            this.adjustFontScale = getParameterWithDefault("adjustFontScale", null);
        } catch (Exception ex) {
        }
        try {
            this.annotationFont = getParameterWithDefault("annotationFont", null);
        } catch (Exception ex) {
        }
        try {
            this.defaultAnnotationFont = getParameterWithDefault("defaultAnnotationFont", null);
        } catch (Exception ex) {
        }
        try {
            this.annotationFontHeight = getParameterWithDefault("annotationFontHeight", null);
        } catch (Exception ex) {
        }
        try {
            this.annotationStart = getParameterWithDefault("annotationStart", null);
        } catch (Exception ex) {
        }
        try {
            this.mode = getParameterWithDefault("mode", null);
        } catch (Exception ex) {
        }
        try {
            this.combine = getParameterWithDefault("combine", null);
        } catch (Exception ex) {
        }
        try {
            String useSystemColors = "";
            try {
                useSystemColors = getParameterWithDefault("useSystemColors", "");
            } catch (Exception ex) {
            }
            // Outcomes by useSystemColors value: the enabled value skips the colour lookups; the
            // disabled value always reads them; any other value, including the empty default,
            // reads them only when Config.isSystemColorsDefault() is false. When skipped, the four
            // colour fields keep their previous values.
            if (!DocumentFlags.systemColorValues.enabledValue.equalsIgnoreCase(useSystemColors) && (DocumentFlags.systemColorValues.disabledValue.equalsIgnoreCase(useSystemColors) || !Config.isSystemColorsDefault())) {
                try {
                    this.backColor = getParameterWithDefault("backColor", null);
                } catch (Exception ex) {
                }
                try {
                    this.activeColor = getParameterWithDefault("activeColor", null);
                } catch (Exception ex) {
                }
                try {
                    this.activeColor1 = getParameterWithDefault("activeColor1", null);
                } catch (Exception ex) {
                }
                try {
                    this.activeColor2 = getParameterWithDefault("activeColor2", null);
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
        try {
            this.overrideForeColorSpec = getParameterWithDefault("overrideImageForeColor", null);
        } catch (Exception ex) {
        }
        try {
            this.textFont = getParameterWithDefault("textFont", null);
        } catch (Exception ex) {
        }
        try {
            this.textFontHeight = getParameterWithDefault("textFontHeight", null);
        } catch (Exception ex) {
        }
        try {
            this.retrievalMode = getParameterWithDefault("retrievalMode", null);
        } catch (Exception ex) {
        }
        try {
            this.retrievalModeValuePair = getParameterWithDefault("retrievalModeValuePair", null);
        } catch (Exception ex) {
        }
        try {
            this.rotation = getParameterWithDefault("rotation", null);
        } catch (Exception ex) {
        }
        try {
            this.flip = getParameterWithDefault("flip", null);
        } catch (Exception ex) {
        }
        try {
            this.magFactor = getParameterWithDefault("magFactor", null);
        } catch (Exception ex) {
        }
        try {
            this.magBounds = getParameterWithDefault("magBounds", null);
        } catch (Exception ex) {
        }
        try {
            this.annotationTextBold = getParameterWithDefault("annotationTextBold", null);
        } catch (Exception ex) {
        }
        try {
            this.rulerUnits = getParameterWithDefault("rulerUnits", null);
        } catch (Exception ex) {
        }
        try {
            this.angleUnits = getParameterWithDefault("angleUnits", null);
        } catch (Exception ex) {
        }
        try {
            this.pageLabelNullifier = getParameterWithDefault("pageLabelNullifier", null);
        } catch (Exception ex) {
        }
        try {
            this.thumbsWidth = getParameterWithDefault("thumbsWidth", null);
        } catch (Exception ex) {
        }
        try {
            this.thumbsHeight = getParameterWithDefault("thumbsHeight", null);
        } catch (Exception ex) {
        }
        try {
            this.thumbsText = getParameterWithDefault("thumbsText", null);
        } catch (Exception ex) {
        }
        try {
            this.annotationNoteSize = getParameterWithDefault("annotationNoteSize", null);
        } catch (Exception ex) {
        }
        try {
            this.showPrintStatus = getParameterWithDefault("showPrintStatus", null);
        } catch (Exception ex) {
        }
        try {
            this.imageForeColor = getParameterWithDefault("imageForeColor", null);
        } catch (Exception ex) {
        }
        try {
            this.imageBackColor = getParameterWithDefault("imageBackColor", null);
        } catch (Exception ex) {
        }
        try {
            this.width = getParameterWithDefault("width", null);
        } catch (Exception ex) {
        }
        try {
            this.height = getParameterWithDefault("height", null);
        } catch (Exception ex) {
        }
        try {
            // The value is looked up but not kept.
            getParameterWithDefault("useImageHeaderDIB", null);
        } catch (Exception ex) {
        }
        try {
            this.overlayAdjustmentX = getParameterWithDefault("overlayAdjustmentX", null);
        } catch (Exception ex) {
        }
        try {
            this.overlayAdjustmentY = getParameterWithDefault("overlayAdjustmentY", null);
        } catch (Exception ex) {
        }
        try {
            this.overlayRotationAdjustment = getParameterWithDefault("overlayRotationAdjustment", null);
        } catch (Exception ex) {
        }
        try {
            this.overlayBackgroundAdjustmentX = getParameterWithDefault("overlayBackgroundAdjustmentX", null);
        } catch (Exception ex) {
        }
        try {
            this.overlayBackgroundAdjustmentY = getParameterWithDefault("overlayBackgroundAdjustmentY", null);
        } catch (Exception ex) {
        }
        try {
            this.overlayBackgroundRotationAdjustment = getParameterWithDefault("overlayBackgroundRotationAdjustment", null);
        } catch (Exception ex) {
        }
        try {
            this.overlayRotationOriginX = getParameterWithDefault("overlayRotationOriginX", null);
        } catch (Exception ex) {
        }
        try {
            this.overlayRotationOriginY = getParameterWithDefault("overlayRotationOriginY", null);
        } catch (Exception ex) {
        }
        try {
            this.overlayBackgroundRotationOriginX = getParameterWithDefault("overlayBackgroundRotationOriginX", null);
        } catch (Exception ex) {
        }
        try {
            this.overlayBackgroundRotationOriginY = getParameterWithDefault("overlayBackgroundRotationOriginY", null);
        } catch (Exception ex) {
        }
        try {
            this.overlayRotationDegrees = getParameterWithDefault("overlayRotationDegrees", null);
        } catch (Exception ex) {
        }
        try {
            this.overlayBackgroundRotationDegrees = getParameterWithDefault("overlayBackgroundRotationDegrees", null);
        } catch (Exception ex) {
        }
        try {
            this.overlayAdjustmentUnits = getParameterWithDefault("overlayAdjustmentUnits", null);
        } catch (Exception ex) {
        }
        try {
            this.overlayBackgroundAdjustmentUnits = getParameterWithDefault("overlayBackgroundAdjustmentUnits", null);
        } catch (Exception ex) {
        }
        try {
            this.overlayAdjustmentStep = getParameterWithDefault("overlayAdjustmentStep", null);
        } catch (Exception ex) {
        }
        try {
            this.overlayBackgroundAdjustmentStep = getParameterWithDefault("overlayBackgroundAdjustmentStep", null);
        } catch (Exception ex) {
        }
        try {
            this.overlayRotationUnits = getParameterWithDefault("overlayRotationUnits", null);
        } catch (Exception ex) {
        }
        try {
            this.overlayBackgroundRotationUnits = getParameterWithDefault("overlayBackgroundRotationUnits", null);
        } catch (Exception ex) {
        }
        try {
            this.overlayRotationCentre = getParameterWithDefault("overlayRotationCentre", null);
        } catch (Exception ex) {
        }
        try {
            this.overlayBackgroundRotationCentre = getParameterWithDefault("overlayBackgroundRotationCentre", null);
        } catch (Exception ex) {
        }
        try {
            this.imageAdjustmentPermissions = getParameterWithDefault("imageAdjustmentPermissions", null);
        } catch (Exception ex) {
        }
        // These parseList calls have no try block. An exception from any of them ends the method
        // here and skips everything below, including setTraceParameterProvider; loadDocument then
        // prints it.
        this.overlayAdjustmentXList = parseList("overlayAdjustmentX");
        this.overlayAdjustmentYList = parseList("overlayAdjustmentY");
        this.overlayBackgroundAdjustmentXList = parseList("overlayBackgroundAdjustmentX");
        this.overlayBackgroundAdjustmentYList = parseList("overlayBackgroundAdjustmentY");
        this.overlayRotationAdjustmentList = parseList("overlayRotationAdjustment");
        this.overlayBackgroundRotationAdjustmentList = parseList("overlayBackgroundRotationAdjustment");
        this.overlayRotationOriginXList = parseList("overlayRotationOriginX");
        this.overlayRotationOriginYList = parseList("overlayRotationOriginY");
        this.overlayBackgroundRotationOriginXList = parseList("overlayBackgroundRotationOriginX");
        this.overlayBackgroundRotationOriginYList = parseList("overlayBackgroundRotationOriginY");
        this.overlayRotationAngleList = parseList("overlayRotationAngle");
        this.overlayBackgroundRotationAngleList = parseList("overlayBackgroundRotationAngle");
        this.overlayAdjustmentUnitsList = parseList("overlayAdjustmentUnits");
        this.overlayBackgroundAdjustmentUnitsList = parseList("overlayBackgroundAdjustmentUnits");
        this.overlayAdjustmentStepList = parseList("overlayAdjustmentStep");
        this.overlayBackgroundAdjustmentStepList = parseList("overlayBackgroundAdjustmentStep");
        this.overlayRotationCentreList = parseList("overlayRotationCentre");
        this.overlayBackgroundRotationCentreList = parseList("overlayBackgroundRotationCentre");
        this.overlayRotationUnitsList = parseList("overlayRotationUnits");
        this.overlayBackgroundRotationUnitsList = parseList("overlayBackgroundRotationUnits");
        this.replaceText = parseList("replaceText");
        this.errorText = parseList("errorText");
        this.pages = parseList("page");
        this.separators = parseList("separator");
        this.pageColors = parseList("pagecolor");
        this.thumbs = parseList("thumb");
        this.docThumbs = parseList("docThumb");
        // The "doc" list is copied into documents only. docList itself is rebuilt only in
        // initParameters.
        this.documents = parseList("doc");
        this.hyperlinks = parseList("hyperlink");
        this.pageLabels = parseList("pagelabel");
        this.pageLabelColors = parseList("pageLabelColor");
        this.thumbLabels = parseList("thumblabel");
        this.docThumbLabels = parseList("docThumbLabel");
        this.thumbLabelColors = parseList("thumbLabelColor");
        this.docThumbLabelColors = parseList("docThumbLabelColor");
        this.bar1Buttons = parseList("bar1button");
        this.bar2Buttons = parseList("bar2button");
        this.bar3Buttons = parseList("bar3button");
        this.bar4Buttons = parseList("bar4button");
        this.annotationStamps = parseList("annotationStamp");
        this.annotationStampProperties = parseList("annotationStampProperties");
        this.annotationDefaultLineColors = parseList("annotationDefaultLineColor");
        this.annotationDefaultFillColors = parseList("annotationDefaultFillColor");
        this.annotationInputKeyMappings = parseList("annotationInputKeyMapping");
        this.backgroundImages = parseList("backgroundImage");
        this.overrideForeColors = parseList("overrideImageForeColor");
        this.pageRotations = parseList("pageRotation");
        this.indexes = parseList("index");
        this.documentIndexes = parseList("documentIndex");
        try {
            this.traceFinalize = getParameterWithDefault("traceFinalize", null);
        } catch (Exception ex) {
        }
        try {
            this.printOriginalSizeOverride = getParameterWithDefault("printOriginalSizeOverride", null);
        } catch (Exception ex) {
        }
        try {
            this.indexList = getParameterWithDefault("indexList", null);
        } catch (Exception ex) {
        }
        try {
            this.documentIndexList = getParameterWithDefault("documentIndexList", null);
        } catch (Exception ex) {
        }
        try {
            this.separatorList = getParameterWithDefault("separatorList", null);
        } catch (Exception ex) {
        }
        try {
            this.quickStartAllowed = getParameterWithDefault("quickStartAllowed", null);
        } catch (Exception ex) {
        }
        try {
            this.quickStartSpec = getParameterWithDefault("quickstartURL", null);
            if (jiLogManager.isTrace(jiLogManager.TRACE_QUICK)) {
                if (this.quickStartSpec == null) {
                    jiLogManager.logText(this.logName, "QuickStart has not been enabled (no quickstartURL parameter set)");
                } else {
                    jiLogManager.logText(this.logName, new StringBuffer().append("QuickStart: quickstartURL set to ").append(this.quickStartSpec).toString());
                }
            }
        } catch (Exception ex) {
        }
        try {
            String parameterWithDefault = getParameterWithDefault("launchQuickstart", null);
            // A missing parameter resets launchQuickstart to false. An empty value leaves the
            // previous setting untouched. Any other value goes through parseFlag.
            if (parameterWithDefault == null) {
                this.launchQuickstart = false;
            } else if (parameterWithDefault.length() > 0) {
                this.launchQuickstart = parseFlag(parameterWithDefault);
            }
        } catch (Exception ex) {
        }
        // A quickstart URL without an explicit quickStartAllowed implies "true". An explicit
        // value, including "false", is kept.
        if (this.quickStartSpec != null && this.quickStartAllowed == null) {
            this.quickStartAllowed = "true";
        }
        try {
            this.printAcceleratorSuppressMessages = getParameterWithDefault("printAcceleratorSuppressMessages", null);
        } catch (Exception ex) {
        }
        try {
            this.firstKeyedOption = getParameterWithDefault(DocumentFlags.firstOptionKey.getName(), null);
        } catch (Exception ex) {
        }
        try {
            this.secondKeyedOption = getParameterWithDefault(DocumentFlags.secondOptionKey.getName(), null);
        } catch (Exception ex) {
        }
        try {
            this.processKeys = getParameterWithDefault("ProcessKeys", null);
        } catch (Exception ex) {
        }
        // The second call runs after quickStartAllowed, quickStartSpec and launchQuickstart have
        // been read for this document. The first call ran before any of them.
        readQuickstartParameters();
        try {
            this.toolbarStyle = getParameterWithDefault("toolbarStyle", null);
        } catch (Exception ex) {
        }
        try {
            this.autoPaging = getParameterWithDefault("autoPaging", null);
        } catch (Exception ex) {
        }
        try {
            this.autoPagingAlways = getParameterWithDefault("autoPagingAlways", null);
        } catch (Exception ex) {
        }
        try {
            this.autoPagingTime = getParameterWithDefault("autoPagingTime", null);
        } catch (Exception ex) {
        }
        // quickStartConfig is applied after the second readQuickstartParameters and the toolbar
        // and autoPaging reads.
        if (this.quickStart != null) {
            this.quickStart.applyTo(this);
        }
        try {
            this.resCompany = getParameterWithDefault("resCompany", null);
        } catch (Exception ex) {
        }
        try {
            this.resProduct = getParameterWithDefault("resProduct", null);
        } catch (Exception ex) {
        }
        try {
            this.resWebSite = getParameterWithDefault("resWebSite", null);
        } catch (Exception ex) {
        }
        try {
            this.resEmail = getParameterWithDefault("resEmail", null);
        } catch (Exception ex) {
        }
        try {
            this.imageAllowed = getParameterWithDefault("hyperlinkDblClick", null);
        } catch (Exception ex) {
        }
        try {
            this.annotationDblClick = getParameterWithDefault("annotationDblClick", null);
        } catch (Exception ex) {
        }
        try {
            this.userId = getParameterWithDefault("userId", null);
        } catch (Exception ex) {
        }
        try {
            this.userAdmin = getParameterWithDefault("userAdmin", null);
        } catch (Exception ex) {
        }
        try {
            this.enhance = getParameterWithDefault("enhance", null);
        } catch (Exception ex) {
        }
        try {
            this.enhanceMode = getParameterWithDefault("enhanceMode", null);
        } catch (Exception ex) {
        }
        try {
            this.enhanceOption = getParameterWithDefault(DocumentFlags.enhanceOptionKey.getName(), null);
        } catch (Exception ex) {
        }
        try {
            this.thumbsRetrieveOnView = getParameterWithDefault("thumbsRetrieveOnView", null);
        } catch (Exception ex) {
        }
        try {
            this.location = getParameterWithDefault("printLabels", null);
        } catch (Exception ex) {
        }
        try {
            this.printingFontName = getParameterWithDefault("printingFontName", null);
        } catch (Exception ex) {
        }
        try {
            this.printingFontSize = getParameterWithDefault("printingFontSize", null);
        } catch (Exception ex) {
        }
        try {
            this.printingFontBold = getParameterWithDefault("printingFontBold", null);
        } catch (Exception ex) {
        }
        try {
            this.printingNotesFontName = getParameterWithDefault("printingNotesFontName", null);
        } catch (Exception ex) {
        }
        try {
            this.printingNotesFontSize = getParameterWithDefault("printingNotesFontSize", null);
        } catch (Exception ex) {
        }
        try {
            this.printingColorHeader = getParameterWithDefault("printingColorHeader", null);
        } catch (Exception ex) {
        }
        try {
            this.printingNotesText = getParameterWithDefault("printingNotesText", null);
        } catch (Exception ex) {
        }
        // defaultPrintingNotesText applies only when printingNotesText is absent or its lookup
        // failed.
        if (this.printingNotesText == null) {
            try {
                this.printingNotesText = getParameterWithDefault("defaultPrintingNotesText", null);
            } catch (Exception ex) {
            }
        }
        try {
            this.printNoteAnnotation = getParameterWithDefault("printNoteAnnotation", null);
        } catch (Exception ex) {
        }
        // defaultPrintNoteAnnotation applies only when printNoteAnnotation is absent or its lookup
        // failed.
        if (this.printNoteAnnotation == null) {
            try {
                this.printNoteAnnotation = getParameterWithDefault("defaultPrintNoteAnnotation", null);
            } catch (Exception ex) {
            }
        }
        try {
            this.printingNotesTitleFontSize = getParameterWithDefault("printingNotesTitleFontSize", null);
        } catch (Exception ex) {
        }
        try {
            this.docCompare = getParameterWithDefault("docCompare", null);
        } catch (Exception ex) {
        }
        try {
            this.defaultLinkViewer = getParameterWithDefault("defaultLinkViewer", null);
        } catch (Exception ex) {
        }
        try {
            this.border = getParameterWithDefault("border", null);
        } catch (Exception ex) {
        }
        try {
            this.invert = getParameterWithDefault("invert", null);
        } catch (Exception ex) {
        }
        try {
            this.fullPrint = getParameterWithDefault("fullPrint", null);
        } catch (Exception ex) {
        }
        try {
            this.rightMouseEmulator = getParameterWithDefault("rightMouseEmulator", null);
        } catch (Exception ex) {
        }
        try {
            this.printJobName = getParameterWithDefault("printJobName", null);
        } catch (Exception ex) {
        }
        try {
            this.xScroll = getParameterWithDefault("xScroll", null);
        } catch (Exception ex) {
        }
        try {
            this.yScroll = getParameterWithDefault("yScroll", null);
        } catch (Exception ex) {
        }
        try {
            this.areaZoom = getParameterWithDefault("areaZoom", null);
        } catch (Exception ex) {
        }
        try {
            this.emptyStickyNotesEnabled = getParameterWithDefault("emptyStickyNotesEnabled", null);
        } catch (Exception ex) {
        }
        try {
            this.areaZoomSticky = getParameterWithDefault("areaZoomSticky", null);
        } catch (Exception ex) {
        }
        try {
            this.areaZoomEnabled = getParameterWithDefault("areaZoomEnabled", null);
        } catch (Exception ex) {
        }
        try {
            this.draggingEnabled = getParameterWithDefault("draggingEnabled", null);
        } catch (Exception ex) {
        }
        try {
            this.newWindowButtons = getParameterWithDefault("newWindowButtons", null);
        } catch (Exception ex) {
        }
        try {
            this.newWindow = getParameterWithDefault("newWindow", null);
        } catch (Exception ex) {
        }
        try {
            this.enhanceButton = getParameterWithDefault("enhanceButton", null);
        } catch (Exception ex) {
        }
        try {
            this.areaCrop = getParameterWithDefault("areaCrop", null);
        } catch (Exception ex) {
        }
        try {
            this.areaCropSticky = getParameterWithDefault("areaCropSticky", null);
        } catch (Exception ex) {
        }
        try {
            this.cacheDecomp = getParameterWithDefault("cacheDecomp", null);
        } catch (Exception ex) {
        }
        try {
            this.progressBar = getParameterWithDefault("progressBar", null);
        } catch (Exception ex) {
        }
        try {
            this.hideAnnotationToolbar = getParameterWithDefault("hideAnnotationToolbar", null);
        } catch (Exception ex) {
        }
        try {
            this.allButtons = getParameterWithDefault("allButtons", null);
        } catch (Exception ex) {
        }
        try {
            this.allMenus = getParameterWithDefault("allMenus", null);
        } catch (Exception ex) {
        }
        try {
            this.allKeys = getParameterWithDefault("allKeys", null);
        } catch (Exception ex) {
        }
        try {
            this.eventHandlerName = getParameterWithDefault("eventHandler", null);
        } catch (Exception ex) {
        }
        try {
            this.eventHandler = getParameterWithDefault("eventInterest", null);
        } catch (Exception ex) {
        }
        try {
            this.serverEventInterest = getParameterWithDefault("serverEventInterest", null);
        } catch (Exception ex) {
        }
        try {
            this.annotationSave = getParameterWithDefault("annotationSave", null);
        } catch (Exception ex) {
        }
        try {
            this.annotationSaveServlet = getParameterWithDefault("annotationSaveServlet", null);
        } catch (Exception ex) {
        }
        try {
            this.annotationSavePost = getParameterWithDefault("annotationSavePost", null);
        } catch (Exception ex) {
        }
        try {
            this.annotationPostPrefix = getParameterWithDefault("annotationPostPrefix", null);
        } catch (Exception ex) {
        }
        try {
            this.serverEventHandler = getParameterWithDefault("serverEventHandler", null);
        } catch (Exception ex) {
        }
        try {
            this.serverFileMonitor = getParameterWithDefault("serverFileMonitor", null);
        } catch (Exception ex) {
        }
        try {
            this.documentIdParam = getParameterWithDefault("documentId", null);
        } catch (Exception ex) {
        }
        try {
            this.logHandler = getParameterWithDefault("logHandler", null);
        } catch (Exception ex) {
        }
        try {
            this.openOnClick = getParameterWithDefault("openOnClick", null);
        } catch (Exception ex) {
        }
        try {
            this.openOnClickKey = getParameterWithDefault("openOnClickKey", null);
        } catch (Exception ex) {
        }
        try {
            this.openOnClickTarget = getParameterWithDefault("openOnClickTarget", null);
        } catch (Exception ex) {
        }
        try {
            this.autoScroll = getParameterWithDefault("autoScroll", null);
        } catch (Exception ex) {
        }
        try {
            this.serviceTransformation = getParameterWithDefault("serviceTransformation", null);
        } catch (Exception ex) {
        }
        try {
            this.defaultPrintDoc = getParameterWithDefault("defaultPrintDoc", null);
        } catch (Exception ex) {
        }
        try {
            this.defaultRotateDoc = getParameterWithDefault("defaultRotateDoc", null);
        } catch (Exception ex) {
        }
        try {
            this.defaultTransformDoc = getParameterWithDefault("defaultTransformDoc", null);
        } catch (Exception ex) {
        }
        try {
            this.textFileFont = getParameterWithDefault("textFileFont", null);
        } catch (Exception ex) {
        }
        try {
            this.defaultFontHeight = getParameterWithDefault("defaultFontHeight", null);
        } catch (Exception ex) {
        }
        try {
            this.defaultPDFPixelDepth = getParameterWithDefault("defaultPDFPixelDepth", null);
        } catch (Exception ex) {
        }
        try {
            this.defaultPDFResolution = getParameterWithDefault("defaultPDFResolution", null);
        } catch (Exception ex) {
        }
        try {
            this.defaultAutoLimitPDFResolution = getParameterWithDefault("defaultAutoLimitPDFResolution", null);
        } catch (Exception ex) {
        }
        try {
            this.autoLimitPDFResolutionValue = getParameterWithDefault("autoLimitPDFResolutionValue", null);
        } catch (Exception ex) {
        }
        try {
            this.annotationClip = getParameterWithDefault("annotationClip", null);
        } catch (Exception ex) {
        }
        try {
            this.adjustOptions = getParameterWithDefault("adjustOptions", null);
        } catch (Exception ex) {
        }
        try {
            this.adjustBars = getParameterWithDefault("adjustBars", null);
        } catch (Exception ex) {
        }
        try {
            this.brightness = getParameterWithDefault("brightness", null);
        } catch (Exception ex) {
        }
        try {
            this.contrast = getParameterWithDefault("contrast", null);
        } catch (Exception ex) {
        }
        try {
            this.luminance = getParameterWithDefault("luminance", null);
        } catch (Exception ex) {
        }
        try {
            this.keepPageAdjustments = getParameterWithDefault("keepPageAdjustments", null);
        } catch (Exception ex) {
        }
        try {
            this.keepDocumentAdjustments = getParameterWithDefault("keepDocumentAdjustments", null);
        } catch (Exception ex) {
        }
        try {
            this.adjustControls1 = getParameterWithDefault("adjustControls1", null);
        } catch (Exception ex) {
        }
        try {
            this.adjustControls4 = getParameterWithDefault("adjustControls4", null);
        } catch (Exception ex) {
        }
        try {
            this.adjustControls8 = getParameterWithDefault("adjustControls8", null);
        } catch (Exception ex) {
        }
        try {
            this.adjustControls24 = getParameterWithDefault("adjustControls24", null);
        } catch (Exception ex) {
        }
        try {
            this.fileButtons = getParameterWithDefault("fileButtons", null);
        } catch (Exception ex) {
        }
        try {
            this.fileButtonOpen = getParameterWithDefault("fileButtonOpen", null);
        } catch (Exception ex) {
        }
        try {
            this.fileButtonClose = getParameterWithDefault("fileButtonClose", null);
        } catch (Exception ex) {
        }
        try {
            this.fileButtonSave = getParameterWithDefault("fileButtonSave", null);
        } catch (Exception ex) {
        }
        try {
            this.fileKeys = getParameterWithDefault("fileKeys", null);
        } catch (Exception ex) {
        }
        try {
            this.fileKeyOpen = getParameterWithDefault("fileKeyOpen", null);
        } catch (Exception ex) {
        }
        try {
            this.fileKeyClose = getParameterWithDefault("fileKeyClose", null);
        } catch (Exception ex) {
        }
        try {
            this.fileKeySave = getParameterWithDefault("fileKeySave", null);
        } catch (Exception ex) {
        }
        try {
            this.newWindowKey = getParameterWithDefault("newWindowKey", null);
        } catch (Exception ex) {
        }
        try {
            this.fileMenus = getParameterWithDefault("fileMenus", null);
        } catch (Exception ex) {
        }
        try {
            this.fileMenuOpen = getParameterWithDefault("fileMenuOpen", null);
        } catch (Exception ex) {
        }
        try {
            this.fileMenuClose = getParameterWithDefault("fileMenuClose", null);
        } catch (Exception ex) {
        }
        try {
            this.fileMenuSave = getParameterWithDefault("fileMenuSave", null);
        } catch (Exception ex) {
        }
        try {
            this.menuNewWindow = getParameterWithDefault("menuNewWindow", null);
        } catch (Exception ex) {
        }
        try {
            this.infoOptions = getParameterWithDefault("infoOptions", null);
        } catch (Exception ex) {
        }
        try {
            this.flipOptions = getParameterWithDefault("flipOptions", null);
        } catch (Exception ex) {
        }
        try {
            this.helpURL = getParameterWithDefault("helpURL", null);
        } catch (Exception ex) {
        }
        try {
            this.helpTarget = getParameterWithDefault("helpTarget", null);
        } catch (Exception ex) {
        }
        try {
            this.saveAllOptions = getParameterWithDefault("saveAllOptions", null);
        } catch (Exception ex) {
        }
        try {
            this.magOptions = getParameterWithDefault("magOptions", null);
        } catch (Exception ex) {
        }
        try {
            this.zoom100Options = getParameterWithDefault("zoom100Options", null);
        } catch (Exception ex) {
        }
        try {
            this.zoom100 = getParameterWithDefault("zoom100", null);
        } catch (Exception ex) {
        }
        try {
            this.zoom = getParameterWithDefault("zoom", null);
        } catch (Exception ex) {
        }
        // cachePath is read and trimmed a second time. DataSource.init above already received the
        // earlier value, so this second read only updates the field.
        try {
            this.cachePath = getParameterWithDefault("cachePath", null);
        } catch (Exception ex) {
        }
        if (this.cachePath != null) {
            while (this.cachePath.endsWith("/")) {
                this.cachePath = this.cachePath.substring(0, this.cachePath.length() - 1);
            }
            while (this.cachePath.endsWith("\\")) {
                this.cachePath = this.cachePath.substring(0, this.cachePath.length() - 1);
            }
        }
        try {
            this.states = getParameterWithDefault("states", null);
        } catch (Exception ex) {
        }
        try {
            this.visibleImageButtons = getParameterWithDefault("visibleImageButtons", null);
        } catch (Exception ex) {
        }
        try {
            this.annotationAllowHideAll = getParameterWithDefault("annotationAllowHideAll", null);
        } catch (Exception ex) {
        }
        try {
            this.securityDialogJar = getParameterWithDefault("securityDialogJar", null);
        } catch (Exception ex) {
        }
        try {
            AppUtil.dotNetSecurityErrorURL = getParameterWithDefault("dotNetSecurityErrorURL", null);
        } catch (Exception ex) {
        }
        try {
            AppUtil.dotNetSecurityErrorText = getParameterWithDefault("dotNetSecurityErrorText", null);
        } catch (Exception ex) {
        }
        try {
            AppUtil.dotNetSecurityErrorFile = getParameterWithDefault("dotNetSecurityErrorFile", null);
        } catch (Exception ex) {
        }
        try {
            this.visibleImageKeys = getParameterWithDefault("visibleImageKeys", null);
        } catch (Exception ex) {
        }
        try {
            this.visibleImageMenus = getParameterWithDefault("visibleImageMenus", null);
        } catch (Exception ex) {
        }
        try {
            this.imageButtons = getParameterWithDefault("imageButtons", null);
        } catch (Exception ex) {
        }
        try {
            this.imageKeys = getParameterWithDefault("imageKeys", null);
        } catch (Exception ex) {
        }
        try {
            this.imageMenus = getParameterWithDefault("imageMenus", null);
        } catch (Exception ex) {
        }
        try {
            this.invertButtons = getParameterWithDefault("invertButtons", null);
        } catch (Exception ex) {
        }
        try {
            this.invertKeys = getParameterWithDefault("invertKeys", null);
        } catch (Exception ex) {
        }
        try {
            this.invertMenus = getParameterWithDefault("invertMenus", null);
        } catch (Exception ex) {
        }
        try {
            this.pageButtons = getParameterWithDefault("pageButtons", null);
        } catch (Exception ex) {
        }
        try {
            this.pageKeys = getParameterWithDefault("pageKeys", null);
        } catch (Exception ex) {
        }
        try {
            this.selectKeys = getParameterWithDefault("selectKeys", null);
        } catch (Exception ex) {
        }
        try {
            this.pageMenus = getParameterWithDefault("pageMenus", null);
        } catch (Exception ex) {
        }
        try {
            this.selectMenus = getParameterWithDefault("selectMenus", null);
        } catch (Exception ex) {
        }
        try {
            this.printButtons = getParameterWithDefault("printButtons", null);
        } catch (Exception ex) {
        }
        try {
            this.printKeys = getParameterWithDefault("printKeys", null);
        } catch (Exception ex) {
        }
        try {
            this.printMenus = getParameterWithDefault("printMenus", null);
        } catch (Exception ex) {
        }
        try {
            this.printMonoAllowed = getParameterWithDefault("printMonoAllowed", null);
        } catch (Exception ex) {
        }
        try {
            this.printMono = getParameterWithDefault("printMono", null);
        } catch (Exception ex) {
        }
        try {
            this.printStickyMenus = getParameterWithDefault("printStickyMenus", null);
        } catch (Exception ex) {
        }
        try {
            this.cacheMenus = getParameterWithDefault("cacheMenus", null);
        } catch (Exception ex) {
        }
        try {
            this.viewButtons = getParameterWithDefault("viewButtons", null);
        } catch (Exception ex) {
        }
        try {
            this.viewButtonsDetail = getParameterWithDefault("viewButtonsDetail", null);
        } catch (Exception ex) {
        }
        try {
            this.viewKeys = getParameterWithDefault("viewKeys", null);
        } catch (Exception ex) {
        }
        try {
            this.zoomKeys = getParameterWithDefault("zoomKeys", null);
        } catch (Exception ex) {
        }
        try {
            this.viewMenus = getParameterWithDefault("viewMenus", null);
        } catch (Exception ex) {
        }
        try {
            this.preferenceMenus = getParameterWithDefault("preferenceMenus", null);
        } catch (Exception ex) {
        }
        try {
            this.helpMenus = getParameterWithDefault("helpMenus", null);
        } catch (Exception ex) {
        }
        try {
            this.scrollbars = getParameterWithDefault("scrollbars", null);
        } catch (Exception ex) {
        }
        try {
            this.statusBar = getParameterWithDefault("statusBar", null);
        } catch (Exception ex) {
        }
        try {
            this.crc32checksumFile = getParameterWithDefault("crc32checksumFile", null);
        } catch (Exception ex) {
        }
        try {
            // "cabbase" takes precedence. "cabinets" is consulted only when it is absent.
            this.cabinets = getParameterWithDefault("cabbase", null);
        } catch (Exception ex) {
        }
        if (this.cabinets == null) {
            try {
                this.cabinets = getParameterWithDefault("cabinets", null);
            } catch (Exception ex) {
            }
        }
        try {
            // Lookup order is "archive", then "cache_archive", then "cache-archive"; the first
            // non-null value wins.
            this.cacheArchive = getParameterWithDefault("archive", null);
        } catch (Exception ex) {
        }
        if (this.cacheArchive == null) {
            try {
                this.cacheArchive = getParameterWithDefault("cache_archive", null);
            } catch (Exception ex) {
            }
        }
        if (this.cacheArchive == null) {
            try {
                this.cacheArchive = getParameterWithDefault("cache-archive", null);
            } catch (Exception ex) {
            }
        }
        try {
            // "name" takes precedence; "id" is used only when no name is given.
            this.appletName = getParameterWithDefault("name", null);
        } catch (Exception ex) {
        }
        if (this.appletName == null) {
            try {
                this.appletName = getParameterWithDefault("id", null);
            } catch (Exception ex) {
            }
        }
        // The archives are registered only after cabinets and cacheArchive have both fallen
        // through their alternate names. This happens before the security-dialog checks below read
        // AppUtil.archiveList.
        AppUtil.setArchives(this.cacheArchive, this.cabinets);
        if (this.eventHandlerName != null) {
            if (this.mayScript == null) {
                // A missing mayscript parameter and one that isMayScript rejects get separate
                // messages. No message is logged when there is no event handler.
                jiLogManager.logText(this.logName, new StringBuffer().append("The MayScript tag needs to be included in your HTML, and set to a value of 'TRUE' for your EventHandler to work (").append(this.eventHandlerName).append(").").toString());
            } else if (!isMayScript()) {
                jiLogManager.logText(this.logName, new StringBuffer().append("The MayScript tag needs to be set to a value of 'TRUE' for your EventHandler to work (").append(this.eventHandlerName).append(").").toString());
            }
        }
        // Sets the default for javaPdf before it is tested, so the check below never sees an unset
        // flag.
        applyParameter(DocumentFlags.javaPdf);
        if (this.settings.getBoolOption(DocumentFlags.javaPdf)) {
            ClassLoader classLoader = getClass().getClassLoader();
            // Probe for the JAI and JPEG 2000 libraries.
            try {
                Class loadClass = classLoader.loadClass("javax.media.jai.JAI");
                loadClass = classLoader.loadClass("com.sun.media.jai.codec.ImageCodec");
                loadClass = classLoader.loadClass("com.sun.media.imageio.plugins.jpeg2000.J2KImageWriteParam");
                loadClass = classLoader.loadClass("jj2000.j2k.IntegerSpec");
                // This line is reached only when all four classes load. A missing class throws
                // ClassNotFoundException, which is caught below. In that case the flag is left as
                // it was rather than set to false.
                this.settings.assignBool(DocumentFlags.jaiAvailable, true);
                jiLogManager.logText(this.logName, "JAVA PDF (J) can load JAI.");
            } catch (Exception ex) {
                jiLogManager.logText(this.logName, "Java PDF (J) cannot load JAI.");
            }
        }
        if (this.settings.getBoolOption(DocumentFlags.securityDialog)) {
            int dialogMode = this.settings.getIntFor(DocumentFlags.securityDialogMode);
            if (SecurityDialogs.isRequired(true, dialogMode)) {
                String str2 = this.securityDialogJar;
                if (AppUtil.isEmpty(str2)) {
                    // An explicit securityDialogJar takes precedence. Only an empty one falls back
                    // to the name derived from the dialog mode.
                    str2 = SecurityDialogs.getJarName(dialogMode);
                }
                if (!AppUtil.isEmpty(str2)) {
                    if (AppUtil.archiveList != null) {
                        // The match is a case-insensitive substring test. A jar name "dlg.jar" is
                        // also accepted when the ARCHIVE list holds "MyDlg.jar".
                        if (AppUtil.archiveList.toLowerCase().indexOf(str2.toLowerCase()) < 0) {
                            jiLogManager.logText(this.logName, new StringBuffer().append("*** ERROR IN HTML *** Missing \"").append(str2).append("\" value from ARCHIVE parameter! (\"").append(AppUtil.archiveList).append("\")").toString());
                        }
                    } else {
                        jiLogManager.logText(this.logName, "*** ERROR IN HTML *** Missing ARCHIVE parameter!");
                    }
                }
            }
        } else if (!AppUtil.isEmpty(this.settings.getStringFor(DocumentFlags.securityDialogClass))) {
            String str3 = this.securityDialogJar;
            if (AppUtil.isEmpty(str3)) {
                jiLogManager.logText(this.logName, "*** ERROR IN HTML *** HTML Parameter securityDialogJar has not been set.");
            } else if (AppUtil.archiveList != null) {
                if (AppUtil.archiveList.toLowerCase().indexOf(str3.toLowerCase()) < 0) {
                    jiLogManager.logText(this.logName, new StringBuffer().append("*** ERROR IN HTML *** Missing \"").append(str3).append("\" value from ARCHIVE parameter! (\"").append(AppUtil.archiveList).append("\")").toString());
                }
            } else {
                jiLogManager.logText(this.logName, "*** ERROR IN HTML *** Missing ARCHIVE parameter!");
            }
        }
        // Registered last. This is skipped when the method returns early or throws before reaching
        // it.
        this.settings.setTraceParameterProvider(this);
    }

    /**
     * One store is shared by every instance. getFileStore creates it on first use and hands each
     * caller a view for its logName.
     */
    private static IoHelper fileStore;
    
    private String[] fileNames = null;
    
    private String fileIndex = null;
    
    private String applicationName = null;

    private String applicationType = null;

    private String pageType = null;

    private String bookmarkSpec = null;

    private String[] commandList = null;

    /**
     * When true, updateViewerBounds leaves the document's bounds alone.
     */
    private boolean fixedSize = false;

    private Dimension appletSize = null;

    /**
     * Static, so it lasts across applet instances in the same VM. A later start after a cache
     * removal stops at the restart prompt instead of running.
     */
    private static boolean restartRequired = false;

    private String[] listUrls;

    private String[] listLabels;

    private String[] booleanAttrValues;

    private String[] fifthIntAttrs;

    private String[] listPaths;

    private String[] listValues;
    
    /**
     * Properties are read once per index and stored back in documents, so later calls skip I/O. On
     * a read failure the stored entry holds only "filename", wrapping a FileNotFoundException.
     * Later calls return that entry without retrying or showing the dialog again.
     */
    private OrderedProperties readDocument(DocumentArray documents, int index, boolean removeCache) throws Exception {
        OrderedProperties props = documents.getItem(index);
        if (props == null) {
            String name = documents.getPath(index);
            CodecSettings codec = new CodecSettings();
            if (jiLogManager.isTrace(jiLogManager.TRACE_NET)) {
                jiLogManager.logText(logName, "Reading document parameters from: " + name);
            }
            byte[] sB = jiRepository.readBytes(9, name, getDocumentBaseValue(), 3, null, null, logName, codec);
            if (sB == null) {
                // The path shown falls back from the output path to baseDir/name, then to /name.
                // For example, baseDir "/tmp/v" and name "a.txt" give "/tmp/v/a.txt".
                String defaultPath = AppUtil.getOutputPath();
                if (defaultPath == null) {
                    if (baseDir != null) {
                        defaultPath = baseDir+"/"+name;
                    } else {
                        defaultPath = "/"+name;
                    }
                }
                DialogUtil.showTimedMessage(AppResources.getTitle(logName),name+"\n ----- "+MessageResources.getMessage(260, logName)+" -----\n"+defaultPath, this, 30, null, null, logName);
				
                props = new OrderedProperties(false);
                props.put("filename", Config.wrapError(new FileNotFoundException(name), name, null, logName));
                documents.setItem(index, props);
            } else {
                    props = AppUtil.parseProperties(sB, logName, DocumentFlags.getBoolOptionValue(logName, DocumentFlags.readyFlag));
                documents.setItem(index, props);
            }
        }
        return props;
    }

    private String[] parseList(String arg) {
        return AppUtil.readParameterArray(arg, (ScriptStateListener) this);
    }

    public void finalize() {
        if (jiLogManager.isTraceFinalize() || jiLogManager.showAppletMethods || jiLogManager.showClose)
            jiLogManager.logText(logName,"finalize ---- applet "+logName+"/" + this);
    }

    /**
     * Exceptions from startViewer stop here. Errors and other Throwables are logged and rethrown.
     */
    private void startApplet() {
        try {
            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                jiLogManager.logText(logName,"jiStartAA1");
            startViewer();
            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                jiLogManager.logText(logName,"jiStartAA2");
            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                jiLogManager.logText(logName,"jiStartAA3");
        } catch (Exception ex) {
        } catch (Throwable ex) {
            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
                jiLogManager.logText(logName,"jiStartAA4");
            throw ex;
        }
        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
            jiLogManager.logText(logName,"jiStartAA4");
    }
    
    /**
     * The result is kept in installed. If the check throws, the previous value is returned, which
     * is false before any successful check.
     */
    private final boolean isLocalInstallPresent() {
        try {
            installed = CacheCleaner.checkLocalInstall(getCodeBase(), this, logName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return installed;
    }

    private final void removeLocalInstall() {
        try {
            jiLogManager.logText(logName,"Removing local installation...");
            CacheCleaner.removeLocalFiles(getCodeBase(), this, logName);
            jiLogManager.logText(logName,"Removed...");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startViewer() {
        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose)
            jiLogManager.logText(logName,"jiStart");

        // Both flags are cleared at the start. A stop or destroy that arrives during the dialogs
        // below then skips image setup at the check further down.
        destroying = false;
        stopPending = false;
        try {
            if (AppUtil.isNetscape(logName))
                initParameters();
            if (baseDir != null)
                Config.removeDir(baseDir);
            // This message is plain English because the local language files went away with the
            // removed install. The return runs when System.exit throws, for example when the VM
            // refuses to exit.
            if (restartRequired) {
                jiLogManager.logText(logName,"*** User did not restart all browser instances as requested before trying to use viewONE!");
                jiLogManager.logText(logName,"*** Re-promtping user (in English - because local langiage files have been removed)");
                DialogUtil.showMessage("Please restart your browser!", null, logName);
                try {
                    System.exit(0);
                } catch (Exception e1) {
                }
                return;
            }
            // The locale has to be set before any message lookup below.
            MessageResources.setLocale(localeName, logName);
            IoHelper fileStore = getFileStore(baseDir, logName);
            if (isLocalInstallPresent()) {
                // The cached install is removed only when this setting is true. Otherwise it is
                // logged and startup continues with it.
                if (DocumentSettings.getBooleanSetting(DocumentFlags.cacheRemovalFlag, logName)) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                        jiLogManager.logText(logName,"Local removal required....");
                    }
                    // Company and product names are set in MessageResources before the dialog
                    // texts are built.
                    applyProductInfo();
                    // Messages are loaded before removeLocalInstall because loadMessages reads the
                    // local translation file that the removal deletes.
                    MessageBundle msgBundle = loadMessages();
                    DialogUtil.showMessage(
                        MessageResources.getBundleMessage(684, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(685, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(686, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(687, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(688, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(689, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(690, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(691, logName, msgBundle),
                        null, logName);
                    removeLocalInstall();
                    jiLogManager.logText(logName,"Requesting user restarts browser.");
                    DialogUtil.showMessage(
                        MessageResources.getBundleMessage(692, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(693, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(694, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(695, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(696, logName, msgBundle) + "\n"
                            + MessageResources.getBundleMessage(697, logName, msgBundle),
                        null, logName);
                    // This is set before exiting, so if exit fails and a new instance starts in
                    // this VM, the restart check stops it.
                    restartRequired = true;
                    jiLogManager.logText(logName,"User clicked OK. Ending applet to permit restart.");
                    CacheCleaner.markRestart(getCodeBase(), logName);
                    try {
                        System.exit(0);
                    } catch (Exception e1) {
                    }
                    return;
                } else {
                    jiLogManager.logText(logName,"Unable to remove cached version due to ACMCanRemoveCachedVersion=FALSE");
                    jiLogManager.logText(logName,"Continuing...");
                }
            }
            if (!destroying && !stopPending) {
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose) {
                    jiLogManager.logText(logName,"jiStartA");
                }
                if (!fixedSize) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose) {
                        jiLogManager.logText(logName,"jiStartB");
                    }
                    // With a known applet size outside Netscape, only the bounds are updated here.
                    // Otherwise the image is initialized directly.
                    if (appletSize != null && !AppUtil.isNetscape(logName)) {
                        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose) {
                            jiLogManager.logText(logName,"jiStartD");
                        }
                        updateViewerBounds();
                    } else {
                        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose) {
                            jiLogManager.logText(logName,"jiStartC");
                        }
                        initializeImage(false, fileStore, settings);
                    }
                } else {
                    if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose) {
                        jiLogManager.logText(logName,"jiStartE1");
                    }
                    initializeImage(false, fileStore, settings);
                }
            }
            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose) {
                jiLogManager.logText(logName,"jiStartF");
            }
        } finally {
            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose) {
                jiLogManager.logText(logName,"jiStartD");
            }
        }
        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose) {
            jiLogManager.logText(logName,"jiStartE2");
        }
    }

    /**
     * The local copy "<baseName>.v1" is tried first. A null result only logs and leaves the bundle
     * empty. Only an exception falls back to downloading from the code base, and that data is
     * packed before loading. The bundle is returned even when nothing loaded.
     */
    private MessageBundle loadMessages() {
        String baseName = MessageResources.getBaseName(logName);
        LanguageBundle msgBundle = new LanguageBundle(logName, "lanMessages");
        String messages = baseName + "." + "v1";
        try {
            byte[] data = CacheCleaner.readLocalBytes(getCodeBase(), messages, this, logName);
            if (data != null) {
                msgBundle.load(null, data, null, false);
            } else {
                jiLogManager.logText(logName,"Local translation " + baseName + " not loaded, using server messages.");
            }
        } catch (Exception ex1) {
            // Fall back to the copy of the translation file on the server
            try {
                URL url = new URL(getCodeBase(), messages);
                byte[] data = downloadBytes(url, false);
                if (data != null) {
                    new CodecSettings();
                    data = valritor.util.StreamCodec.packNamed(data, messages, null, logName);
                    msgBundle.load(null, data, null, false);
                } else {
                    jiLogManager.logText(logName,"Server based, local translation " + baseName
                        + " not loaded, using server messages.");
                }
            } catch (Exception ex2) {
                // The local failure is printed. The server failure is dropped.
                ex1.printStackTrace();
            }
        }
        return msgBundle;
    }
    /**
     * Returns null on any exception. With a known length it reads exactly that many bytes into one
     * array. Without one it collects packets sized by available() and joins them at the end.
     */
    private final byte[] downloadBytes(URL url, boolean force) {
        try {
            byte[] data = null;
            int sizeInBytes = 0;
            int count = -1;
            URLConnection conn = AppUtil.openConnection(url, force, logName);
            sizeInBytes = conn.getContentLength();
            InputStream is = conn.getInputStream();
            boolean unsizedDownload = false;
            // When the server gives no Content-Length and available() is 0, one byte is read to
            // tell an empty body from a slow one. A -1 means the body is empty. Otherwise that
            // byte becomes the first packet. For example, a 3-byte body with no length reads 1
            // byte here, then available() reports 2, and the loop reads those 2, for a total of 3.
            if (sizeInBytes < 0) {
                sizeInBytes = is.available();
                if (sizeInBytes == 0) {
                    count = is.read();
                    if (count == -1)
                        sizeInBytes = 0;
                    else
                        sizeInBytes = is.available();
                }
                unsizedDownload = true;
            }
            int bytesAvailable = sizeInBytes;
            int bytesRead = 0;
            // settings must already be set here. A positive value pauses that many milliseconds
            // before every read in both modes.
            int delay = settings.getIntFor(DocumentFlags.simulatedDelayKey);
            if (unsizedDownload) {
                Vector dataPackets = new Vector();
                if (count != -1) {
                    byte[] packet = new byte[1];
                    packet[0] = (byte) count;
                    bytesRead++;
                    dataPackets.addElement(packet);
                }
                while (bytesAvailable > 0) {
                    if (delay > 0) {
                        jiLogManager.logText(logName,"> Net: Simulated delay(1) " + delay + " milliseconds: " + url);
                        valritor.util.StartupUtil.pause(delay, 3000, logName);
                    }
                    // The read buffer is reused and only grows. Each read is copied into its own
                    // exact-size packet because the next pass overwrites the buffer.
                    if (data == null || data.length < bytesAvailable)
                        data = new byte[bytesAvailable];
                    count = is.read(data, 0, bytesAvailable);
                    bytesRead += count;
                    if (count > 0) {
                        byte[] dataPacket = new byte[count];
                        System.arraycopy(data, 0, dataPacket, 0, count);
                        dataPackets.addElement(dataPacket);
                        bytesAvailable = is.available();
                    }
                }
                // bytesRead includes the probe byte, so the joined array holds every packet in
                // arrival order.
                data = new byte[bytesRead];
                int start = 0;
                while (dataPackets.size() > 0) {
                    byte[] packet = (byte[]) dataPackets.elementAt(0);
                    System.arraycopy(packet, 0, data, start, packet.length);
                    start += packet.length;
                    dataPackets.removeElementAt(0);
                }
            } else {
                data = new byte[sizeInBytes];
                int bytesLeft = sizeInBytes;
                int offset = 0;
                while (bytesLeft > 0) {
                    if (delay > 0) {
                        jiLogManager.logText(logName,"> Net: Simulated delay(2) " + delay + " milliseconds: " + url);
                        valritor.util.StartupUtil.pause(delay, 3001, logName);
                    }
                    count = is.read(data, offset, bytesLeft);
                    offset += count;
                    bytesLeft -= count;
                }
            }
            is.close();
            return data;
        } catch (Exception ex1) {
            ex1.printStackTrace();
            return null;
        } finally {
        }
    }
    
    /**
     * Exceptions while releasing are ignored, and document keeps its reference.
     */
    private final void releaseDocumentResources() {
        try {
            if (document != null)
                 document.releaseResources();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Each res parameter is read in its own try, so one failure does not skip the rest. The OEM
     * flag is set only when resCompany contains a specific name, compared case-insensitively.
     * Product id and edition default to 0 when they don't parse.
     */
    private final void applyProductInfo() {
        String productTitle = null;
        if (eventsDisabled) {
            String resProductId = null;
            String resEdition = null;
            try {
                companyName = getParameterWithDefault("resCompany", null);
            } catch (Exception ex) {
            }
            try {
                productNameInfo = getParameterWithDefault("resProduct", null);
            } catch (Exception ex) {
            }
            try {
                resProductId = getParameterWithDefault("resProductId", null);
            } catch (Exception ex) {
            }
            try {
                resEdition = getParameterWithDefault("resProductEdition", null);
            } catch (Exception ex) {
            }
            if (companyName != null || productNameInfo != null) {
                if (companyName != null && companyName.toLowerCase().indexOf("filenet") > -1) {
                    settings.assignBool(DocumentFlags.oemFlag, true);
                    if (resProductId != null)
                        settings.setIntOption(DocumentFlags.productIdKey, AppUtil.toInt(resProductId, 0));
                    if (resEdition != null)
                        settings.setIntOption(DocumentFlags.editionKey, AppUtil.toInt(resEdition, 0));
                }
            }
        } else {
            applyParameter(DocumentFlags.oemFlag);
            applyParameter(DocumentFlags.productIdKey);
            applyParameter(DocumentFlags.editionKey);
        }
        // With the OEM flag set, ProductInfo values replace whatever came from parameters.
        if (settings.getBoolOption(DocumentFlags.oemFlag)) {
            companyName = ProductInfo.getCompanyName();
            int productId = settings.getIntFor(DocumentFlags.productIdKey);
            int edition = settings.getIntFor(DocumentFlags.editionKey);
            productNameInfo = ProductInfo.getProductName(productId, edition);
            productTitle = ProductInfo.getProductTitle(productId, edition);
            productUrl = ProductInfo.getProductUrl();
            supportEmail = ProductInfo.getSupportEmail();
            MessageResources.enableOverride(true);
        }
        // This setting overrides both the parameter and OEM values because it runs last.
        if (DocumentSettings.getBooleanSetting(DocumentFlags.partnerBrandingFlag, logName)) {
            productNameInfo = "Example Reader";
            companyName = "Example Company";
            productUrl = "http://www.partner.example";
            supportEmail = "help@partner.example";
            MessageResources.enableOverride(true);
        }
        // Only non-null values reach MessageResources, so earlier names stay in place for any that
        // are missing.
        if (companyName != null) {
            MessageResources.setCompanyName(companyName);
        }
        if (productNameInfo != null) {
            MessageResources.setProductName(productNameInfo);
        }
        if (productUrl != null) {
            MessageResources.setProductUrl(productUrl);
        }
        if (supportEmail != null) {
            MessageResources.setSupportEmail(supportEmail);
        }
        // The field changes only on the OEM path. Otherwise the previous title is kept.
        if (productTitle != null) {
            this.productTitle = productTitle;
        }
    }

    /**
     * The first call fixes the license file and basePath. Later calls ignore basePath and only
     * return an instance for logName.
     */
    private synchronized IoHelper getFileStore(String basePath, String logName) {
        if (fileStore == null) {
            fileStore = new IoHelper(AppUtil.getLicenseFileName(logName), basePath, true);
            fileStore.open(logName, (ActivationListener) null, true);
        }
        if (fileStore != null) {
            IoHelper helper = fileStore.instanceFor(logName);
            return helper;
        }
        return null;
    }
    /**
     * cache for document pool, if applicable
     */
    private DocumentPools.DocumentPoolItem cachedDocument = null;
    /**
     * pool for documents. Only used if documentPoolEnabled is true
     */
    static DocumentPools.DocumentPool documentPool = null;
    private String scrollOffset = null;
    private String defaultZoom = null;
    private String[] preloadUrls = null;
    private String buildId = null;
    private String scriptableSpec = null;
    private String[] repositoryPaths = null;
    private String pageMode = null;
    private String[] layerSpec = null;
    private String[] colorSpec = null;
    private String layerSpecOverride = null;
    private String colorSpecOverride = null;
    private String pageTarget = null;
    private String[] primaryItems = null;
    private String[] secondaryItems = null;
    private String[] tertiaryItems = null;
    private String[] quaternaryItems = null;
    private String pageNumberSpec = null;
    private String fontScale = null;
    private String fontFamily = null;
    private String fontWeight = null;
    private String printEnabled = null;
    private String printShrink = null;
    private String pageSpec = null;
    private String pageIndexSpec = null;
    private String annotationsSpec = null;
    private String restoreSpec = null;
    private String viewSpec = null;
    private String renderSpec = null;
    private String[] rgbValueList = null;
    private String fontSmoothingSpec = null;
    private String widthSpec = null;
    private String heightSpec = null;
    private String textSpec = null;
    private String levelSpec = null;
    private String bookmarkMode = null;
    private String zoomEnabledSpec = null;
    private String rotateEnabledSpec = null;
    private String statusColor = null;
    private String fitWidthSpec = null;
    private String fitHeightSpec = null;
    private String markName = null;
    private String markIndex = null;
    private String editFlagSpec = null;
    private String zoomToolSpec = null;
    private String rotateToolSpec = null;
    private String viewStateSpec = null;
    private String autoScaleSpec = null;
    private String pageCountSpec = null;
    private String foregroundColorSpec = null;
    private String defaultColorSpec = null;
    private String menuBarSpec = null;
    private String statusBarSpec = null;
    private String annotationSetting = null;
    private String tooltipsSpec = null;
    private String busyCursorSpec = null;
    private String eventInterest = null;
    private String annotationUser = null;
    private String cacheSpec = null;
    private String viewerMode = null;
    private String smoothScrollSpec = null;
    private String invertAllowedSpec = null;
    private String annotationPanelSpec = null;
    private String brightnessOptions = null;
    private String contrastOptions = null;
    private String gammaOptions = null;
    private String colorOptions = null;
    private String adjustPanelSpec = null;
    private String brightnessSpec = null;
    private String contrastSpec = null;
    private String gammaSpec = null;
    private String viewerConfig = null;
    private String enhanceSpec = null;
    private String enhanceAutoSpec = null;
    private String rotationSpec = null;
    private String flipSpec = null;
    private String flipSpecAlt = null;
    private String annotationFillSpec = null;
    private String annotationFontSizeSpec = null;
    private String annotationSizeSpec = null;
    private String annotationWidthSpec = null;
    private String filterSpec = null;
    private String fontScaleFactor = null;
    private String minimumFontSize = null;
    private String listNamesSpec = null;
    private String listIconsSpec = null;
    private String listSortSpec = null;
    private String listSelectSpec = null;
    private String firstPageButtonSpec = null;
    private String lastPageButtonSpec = null;
    private String nextPageButtonSpec = null;
    private String previousPageButtonSpec = null;
    private String toolbarSpec = null;
    private String gotoPageButtonSpec = null;
    private String panSpec = null;
    private String magnifyToolSpec = null;
    private String dataSourceSpec = null;
    private String dataSourceName = null;
    private String invertSpec = null;
    private String pageButtonsSpec = null;
    private String zoomButtonsSpec = null;
    private String actualSizeSpec = null;
    private String zoomFactorSpec = null;
    private String zoomInButtonSpec = null;
    private String zoomOutButtonSpec = null;
    private String fitWidthButtonSpec = null;
    private String fitHeightButtonSpec = null;
    private String fitPageButtonSpec = null;
    private String floatingToolbarSpec = null;
    private String primaryButtonsSpec = null;
    private String rotateLeftButtonSpec = null;
    private String secondaryButtonsSpec = null;
    private String rotateRightButtonSpec = null;
    private String annotationButtonsSpec = null;
    private String flipButtonSpec = null;
    private String invertButtonSpec = null;
    private String thumbnailButtonSpec = null;
    private String magnifierButtonSpec = null;
    private String annotateButtonSpec = null;
    private String copyButtonSpec = null;
    private String helpButtonSpec = null;
    private String aboutButtonSpec = null;
    private String printButtonSpec = null;
    private String searchButtonSpec = null;
    private String saveButtonSpec = null;
    private String openButtonSpec = null;
    private String selectButtonSpec = null;
    private String emailButtonSpec = null;
    private String exportButtonSpec = null;
    private String fullScreenButtonSpec = null;
    private String layoutSpec = null;
    private String propertiesButtonSpec = null;
    private String undoButtonSpec = null;
    private String redoButtonSpec = null;
    private String panButtonSpec = null;
    private String closeButtonSpec = null;
    private String refreshButtonSpec = null;
    private String keyboardShortcutsSpec = null;
    private String autoFocusSpec = null;
    private String backgroundSpec = null;
    private String fallbackSpec = null;
    private String primarySpec = null;
    private String secondarySpec = null;
    private String saveSpec = null;
    private String fitSpec = null;
    private String traceFinalizeSpec = null;
    private String displayModeSpec = null;
    private String showIconsSpec = null;
    private String thumbnailSpec = null;
    private String scrollStepSpec = null;
    private String marginSpec = null;
    private String mouseWheelSpec = null;
    private String annotationModeSpec = null;
    private String annotationEditSpec = null;
    private String defaultTool = null;
    private String keyboardSpec = null;
    private String serverModeSpec = null;
    private String printHeaderSpec = null;
    private String printAnnotationsSpec = null;
    private String annotationsAllowedSpec = null;
    private String startupModeSpec = null;
    private String markupSpec = null;
    private String snapSpec = null;
    private String markupIndexSpec = null;
    private String tipSpec = null;
    private String coordinateFormat = null;
    private String fontEncoding = null;
    private String fallbackFont = null;

    /**
     * Builds and configures the viewer from the parameter fields. A document left from an earlier
     * call is reused; otherwise one is taken from the pool when enabled, or created. Most settings
     * apply only with events enabled and one of the triggers true (fresh creation, reload,
     * forceInit or re-init), and the one-time ones only while initPending is set. The document is
     * opened only after a successful attach and license check. On failure the image is destroyed,
     * initFailed is set and commandLock is released.
     */
    public void initializeImage(boolean forceInit, IoHelper ioHelper, DocumentFlags flags) {
        AppUtil.registerApplet(this);
        // Set only when events are enabled and the creation branch reached the end of its toolbar
        // setup; it is one of the four triggers for applying the full settings below.
        boolean parametersApplied = false;
        // Starts true and is cleared only when a document exists on entry or once the license
        // check passes; anything else counts as a failed start in the blocks at the end of the
        // method.
        boolean startFailed = true;
        // set while the document is being created, so a failure there shows the startup help text
        boolean creatingDocument = false;
        // Numbered jiStartInit checkpoints are logged under this same condition throughout the
        // method, so a trace shows how far startup got.
        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                || jiLogManager.isTraceTime()) {
            jiLogManager.logText(logName, "jiStartInit1");
        }
        try {
            applyStartupSettings();
            try {
                if (resourceOverrides != null) {
                    // Each entry has the form key=value and is split at the first '=', so the
                    // value may itself contain '='; both sides are trimmed. An entry without '='
                    // throws and is skipped alone, without affecting the others. Overrides are in
                    // place before any message lookup below.
                    for (int i = 0; i < resourceOverrides.length; i++) {
                        try {
                            int j = resourceOverrides[i].indexOf("=");
                            ji.res.MessageResources.setMessage(AppUtil.trimText(resourceOverrides[i].substring(0, j)),
                                    AppUtil.trimText(resourceOverrides[i].substring(j + 1)));
                        } catch (Exception e) {}
                    }
                }
            } catch (Exception e) {}
            // Reset here and set back to true by the failure paths at the end, on a failed start
            // or an exception.
            initFailed = false;
            URL codeBase = getCodeBase();
            try {
                if (noDirectDraw != null) {
                    // Java2D reads sun.java2d.noddraw when its rendering pipeline starts, so it is
                    // set before setupDocument() and any drawing; set later it may have no effect.
                    // A failure is printed and startup goes on.
                    System.getProperties().put("sun.java2d.noddraw", noDirectDraw);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            setupDocument();
            AppUtil.setStarting(true);
            // Sampled once, so the applet is traced further down only if tracing was on at this
            // point.
            boolean trace = jiLogManager.isTrace();
            if (traceFinalize != null) {
                jiLogManager.setTraceFinalize(parseFlag(traceFinalize));
            }
            // The look and feel is applied only when Swing is available; a failing parameter
            // lookup is ignored and leaves the default.
            String lookAndFeel = null;
            try {
                lookAndFeel = getParameterWithDefault("SwingLookAndFeel", null);
            } catch (Exception e) {}
            if (lookAndFeel != null && Platform.isSwingAvailable()) {
                applyLookAndFeel(lookAndFeel);
            }
            // With events disabled, none of the quick-start, profile, background or startup-mode
            // settings below are touched.
            if (!eventsDisabled) {
                // An explicit quickStart value is copied into the shared setting; without one,
                // quick start is switched off.
                if (quickStartSpec != null) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_QUICK)) {
                        jiLogManager.logText(logName, "QuickStart Applet: setting to " + parseFlag(quickStartSpec));
                    }
                    DocumentSettings.setBooleanSetting(DocumentFlags.QUICK_START_ALLOWED, parseFlag(quickStartSpec), logName);
                } else if (!eventsDisabled) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_QUICK)) {
                        jiLogManager.logText(logName, "QuickStart Applet: disabling qs");
                    }
                    DocumentSettings.setBooleanSetting(DocumentFlags.QUICK_START_ALLOWED, false, logName);
                }
                if (dataSourceSpec != null) {
                    settings.assignBool(DocumentFlags.USE_DEFAULT_DATA_SOURCE, false);
                }
                if (startupModeSpec != null) {
                    AppUtil.setStartupMode(parseIntParam(startupModeSpec));
                }
                // Runs after startupModeSpec, so when CREATE_DOCUMENT is false mode 2 replaces any
                // mode given by parameter.
                if (!settings.getBoolean(DocumentFlags.CREATE_DOCUMENT)) {
                    AppUtil.setStartupMode(2);
                }
                // Only the Config color changes here, plus the applet background for a
                // ColorScheme2 scheme; the document's own background is set near the end of
                // configuration. Parse errors are ignored.
                if (backColor != null && !eventsDisabled) {
                    try {
                        Config.getInstance().setBackgroundColor(backColor);
                        if (Config.getColorScheme(logName) instanceof ColorScheme2) {
                            setBackground(AppUtil.parseColor(backColor));
                        }
                    } catch (Exception e) {}
                }
                // primarySpec takes precedence and fallbackSpec is used only when it is absent;
                // the secondary profile applies independently of both.
                if (primarySpec != null) {
                    try {
                        Config.getInstance().applyProfile(primarySpec);
                    } catch (Exception e) {}
                } else if (fallbackSpec != null) {
                    try {
                        Config.getInstance().applyProfile(fallbackSpec);
                    } catch (Exception e) {}
                }
                if (secondarySpec != null) {
                    try {
                        Config.getInstance().applySecondaryProfile(secondarySpec);
                    } catch (Exception e) {}
                }
            }
            // A requested re-init marks initPending so the one-time layout, button and panel
            // settings guarded by it are applied again.
            if (reinitRequested) {
                initPending = true;
            }
            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                    || jiLogManager.isTraceTime()) {
                jiLogManager.logText(logName, "jiStartInit2");
            }
            // A document left from an earlier call is reused as is: no creation and no toolbar
            // setup, and the start counts as successful at once.
            if (document != null) {
                startFailed = false;
                if (displayModeSpec != null) {
                    document.setDisplayMode(parseIntParam(displayModeSpec));
                }
            } else {
                getSize();
                jiLogManager.showClose = jiLogManager.isTrace(jiLogManager.TRACE_CLOSE);
                jiLogManager.monitorWaitLoops = jiLogManager.isTrace(jiLogManager.TRACE_CLOSE);
                // The filter is created once and cleared before registering, so a repeated call
                // ends up with just the events of the eventInterest parameter instead of adding to the old list.
                if (eventHandler != null && !eventsDisabled) {
                    if (eventFilter == null) {
                        eventFilter = new ItemList("jiApplet-jsEventList");
                    }
                    clearEventList(-1, eventFilter);
                    registerEventsInterestInternal(eventHandler, -1, eventFilter);
                } else if (eventHandlerName != null && !eventsDisabled) {
                    jiLogManager.logText(logName,
                            "The eventHandler parameter has been set but no events have been registered as being of interest.");
                    jiLogManager.logText(logName,
                            "Use the eventInterest parameter to specify events you wish to register an interest in and receive events for.");
                }
                // Same for server events, kept in their own list.
                if (serverEventInterest != null && !eventsDisabled) {
                    if (eventSelector == null) {
                        eventSelector = new ItemList("jiApplet-serverEventList");
                    }
                    clearEventList(1, eventSelector);
                    registerEventsInterestInternal(serverEventInterest, 1, eventSelector);
                } else if (serverEventHandler != null && !eventsDisabled) {
                    jiLogManager.logText(logName,
                            "The serverEventHandler parameter has been set but no events have been registered as being of interest.");
                    jiLogManager.logText(logName,
                            "Use the serverEventInterest parameter to specify events you wish to register an interest in and receive events for.");
                }
                if (!eventsDisabled) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                            || jiLogManager.isTraceTime()) {
                        jiLogManager.logText(logName, "jiStartInit3");
                    }
                    if (jiLogManager.isTraceTime()) {
                        jiLogManager.logTime(logName, "Start2");
                    }
                    if (document != null) {
                        document.setRenderEvents(false);
                    }
                }
                creatingDocument = true;
                Applet actualApplet = getActualApplet();
                if (actualApplet == null && jiLogManager.isTrace(jiLogManager.TRACE_QUICK)) {
                    jiLogManager.logText(logName, "QuickStart Applet: actual applet is null");
                }
                // A pooled document is reused only if AwtUtil reports it usable. It is then taken
                // off the shutting-down list and registered again under its instance name. A
                // missing or unusable one leaves document null, so createDocument() below builds a
                // fresh one.
                if (documentPoolEnabled) {
                    app.io.DataSource loader = app.io.DataSource.getInstance(logName);
                    ji.document.pool.PoolRequest poolRequest = new ji.document.pool.PoolRequest(this, this, ioHelper,
                            viewerMode, loader, logName, null, false,
                            new jiLogger() {
                        public void log(String s) {
                            System.out.println(s);
                        }

                        public void log(String s, Throwable e) {
                            System.out.println(s);
                            e.printStackTrace();
                        }
                    }, documentOptions);
                    cachedDocument = getDocumentPool().acquire(poolRequest);
                    if (cachedDocument != null) {
                        document = cachedDocument.getDocument();
                        if (document != null) {
                            if (app.awt.AwtUtil.isUsable(logName, document)) {
                                document.invalidate();
                                String instanceName = document.getInstanceName();
                                if (AppUtil.isShuttingDown(instanceName)) {
                                    AppUtil.setShuttingDown(instanceName, false);
                                }
                                ji.v1event.EventDispatcher.register(document.getInstanceName());
                                AppUtil.setParentObject((Object) document, document.getInstanceName());
                            } else {
                                document = null;
                            }
                        }
                    } else if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                        jiLogManager.logText(logName, "Failure creating pooled document");
                    }
                }
                // With toolbars initialized early, an INTERFACE_STYLE of "modern" or "undefined"
                // selects the modern style before the document is created.
                if (!settings.getBoolean(DocumentFlags.LATE_TOOLBAR_INIT)) {
                    String style = settings.getStringFor(DocumentFlags.INTERFACE_STYLE);
                    if ("modern".equals(style) || "undefined".equals(style)) {
                        Config.getInstance().setModernStyle(true);
                    }
                }
                Config.registerApplet(this, logName);
                // The actual applet is registered as well when it is a different object from this
                // container.
                if (actualApplet != null && actualApplet != this) {
                    Config.registerApplet(actualApplet, logName);
                }
                if (document == null) {
                    document = createDocumentPanel(true, actualApplet, this, ioHelper, viewerMode, null, viewerConfig,
                            logName, documentOptions);
                }
                // initializing stays true until the license check and document open near the end,
                // where it is cleared before finishInitialization().
                document.setEventsDisabled(eventsDisabled);
                document.initializing = true;
                // Lower-cased with Locale.ENGLISH so the result does not depend on the default
                // locale; in a Turkish locale "I" would otherwise become a dotless i. setLanguage
                // is called again later with the LANGUAGE flag, which then takes over.
                if (localeName != null) {
                    document.setLanguage(localeName.toLowerCase(Locale.ENGLISH));
                }
                creatingDocument = false;
                if (DocumentSettings.getBooleanSetting(DocumentFlags.QUICK_START_ALLOWED, logName)) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE_QUICK)) {
                        jiLogManager.logText(logName, "QuickStart Applet: quickStartAllowed = "
                                + DocumentSettings.getBooleanSetting(DocumentFlags.QUICK_START_ALLOWED, logName));
                    }
                    if (jiQuickStart.isAvailable(logName)) {
                        if (jiLogManager.isTrace(jiLogManager.TRACE_QUICK)) {
                            jiLogManager.logText(logName, "QuickStart Applet: quickStartAvailable = true");
                        }
                        initQuickstart();
                    } else if (jiLogManager.isTrace(jiLogManager.TRACE_QUICK)) {
                        jiLogManager.logText(logName, "QuickStart Applet: quickStartAvailable = false");
                    }
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE_QUICK)) {
                    jiLogManager.logText(logName, "QuickStart Applet: helper = " + quickStart);
                }
                // With events disabled the document gets initEventsDisabled() instead of commands,
                // repositories and toolbars, and parametersApplied stays false.
                if (eventsDisabled) {
                    startQuickStart();
                } else {
                    if (jiLogManager.isTraceTime()) {
                        jiLogManager.logTime(logName, "Start3");
                    }
                    if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                            || jiLogManager.isTraceTime()) {
                        jiLogManager.logText(logName, "jiStartInit3A");
                    }
                    if (documentCommands != null) {
                        try {
                            for (int i = 0; i < documentCommands.length; i++) {
                                document.addCommand(documentCommands[i]);
                            }
                        } catch (Exception e) {}
                    }
                    if (repositoryPaths != null) {
                        // Each path is resolved against the resource base and passed on as a
                        // string.
                        String[] names = new String[repositoryPaths.length];
                        for (int i = 0; i < repositoryPaths.length; i++) {
                            names[i] = AppUtil.openResource(getResourceBase(), repositoryPaths[i], logName).toString();
                        }
                        jiRepository.setLocations(names);
                    }
                    // Rows 1 to 3 come from the three item lists and the fourth list goes to the
                    // context menu. The toolbars are rebuilt once, and only if at least one row
                    // was given.
                    boolean toolbarsAdded = false;
                    if (primaryItems != null) {
                        for (int i = 0; i < primaryItems.length; i++) {
                            document.addToolbarItems(primaryItems[i], 1);
                        }
                        toolbarsAdded = true;
                    }
                    if (secondaryItems != null) {
                        for (int i = 0; i < secondaryItems.length; i++) {
                            document.addToolbarItems(secondaryItems[i], 2);
                        }
                        toolbarsAdded = true;
                    }
                    if (tertiaryItems != null) {
                        for (int i = 0; i < tertiaryItems.length; i++) {
                            document.addToolbarItems(tertiaryItems[i], 3);
                        }
                        toolbarsAdded = true;
                    }
                    if (quaternaryItems != null) {
                        document.setContextMenuItems(quaternaryItems);
                    }
                    if (toolbarsAdded) {
                        document.rebuildToolbars();
                    }
                    parametersApplied = true;
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit4");
                }
                document.setResourceBase(getResourceBase());
                if (showIconsSpec != null) {
                    document.setIconsVisible(parseFlag(showIconsSpec));
                }
            }
            // With events disabled the document is only attached, and only while still pending;
            // none of the settings below apply.
            if (eventsDisabled) {
                if (initPending && document.attach(this)) {
                    initPending = false;
                }
            } else if (parametersApplied || AppUtil.isReload(logName) || forceInit || reinitRequested) {
                // The panel is added only on a pending init, either centered in a BorderLayout or
                // under a null layout, where Swing leaves the panel's bounds to be set elsewhere.
                if (initPending) {
                    fixedSize = AppUtil.useBorderLayout();
                    if (fixedSize) {
                        getContentPane().setLayout(new BorderLayout());
                        getContentPane().add(document, "Center");
                    } else {
                        getContentPane().setLayout(null);
                        getContentPane().add(document);
                    }
                    if (displayModeSpec != null) {
                        document.setDisplayMode(parseIntParam(displayModeSpec));
                        // Display mode 1 also sets MEMORY_LIMIT to 209715200, which is 200 * 1024
                        // * 1024.
                        if (parseIntParam(displayModeSpec) == 1) {
                            document.setLongSetting(DocumentFlags.MEMORY_LIMIT, 209715200L);
                        }
                    }
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit5");
                }
                if (appletName != null) {
                    document.setAppletName(appletName);
                }
                if (foregroundColorSpec != null && !AppUtil.isBlank(foregroundColorSpec)) {
                    document.setForegroundColor(AppUtil.parseColor(foregroundColorSpec));
                }
                if (defaultColorSpec != null && !AppUtil.isBlank(defaultColorSpec)) {
                    document.setDefaultColor(AppUtil.parseColor(defaultColorSpec));
                }
                if (serverModeSpec != null) {
                    document.setServerMode(parseFlag(serverModeSpec));
                }
                if (annotationsAllowedSpec != null) {
                    boolean allowed = parseFlag(annotationsAllowedSpec);
                    document.setAnnotationsAllowed(allowed);
                    // Only a refusal is copied into the shared setting; allowing does not clear an
                    // earlier false there.
                    if (!allowed) {
                        DocumentSettings.setBooleanSetting(DocumentFlags.ANNOTATIONS_ALLOWED, false, logName);
                    }
                }
                if (markupSpec != null) {
                    int markupIndex = 0;
                    if (markupIndexSpec != null) {
                        markupIndex = parseIntParam(markupIndexSpec);
                    }
                    document.setMarkupMode(parseFlag(markupSpec), markupIndex, false);
                }
                if (snapSpec != null) {
                    document.setSnap(parseFlag(snapSpec));
                }
                if (printAnnotationsSpec != null) {
                    document.setBooleanSetting(DocumentFlags.PRINT_ANNOTATIONS, parseFlag(printAnnotationsSpec));
                }
                if (printHeaderSpec != null) {
                    document.setBooleanSetting(DocumentFlags.PRINT_HEADER, parseFlag(printHeaderSpec));
                }
                // fitOverridden records whether the fit came from a parameter, and is reset when
                // the parameter is absent.
                if (fitSpec != null) {
                    document.setFitOverridden(true);
                    document.setFit(parseFlag(fitSpec));
                } else {
                    document.setFitOverridden(false);
                }
                if (fontDirectory != null) {
                    ji.font.FontSettings.setFontDirectory(fontDirectory);
                }
                if (fontCacheSize != null) {
                    ji.font.FontSettings.setCacheSize(parseIntParam(fontCacheSize));
                }
                if (filterSpec != null) {
                    DocumentPanel.setFilter(parseIntParam(filterSpec));
                }
                // minimumTextSize calls the same setter further down, so it wins when both are
                // given.
                if (minimumFontSize != null) {
                    ji.font.FontSettings.setMinimumSize(parseIntParam(minimumFontSize));
                }
                if (trace) {
                    AppUtil.traceApplet(this, null, null, logName);
                }
                // Runs after markupSpec, so with EDIT_MARKUP and MOUSE_TRACKING both on, markup
                // mode ends up on even if markupSpec said false; the index again defaults to 0.
                if (document.getBooleanSetting(DocumentFlags.EDIT_MARKUP)
                        && document.getBooleanSetting(DocumentFlags.MOUSE_TRACKING)) {
                    int markupIndex = 0;
                    if (markupIndexSpec != null) {
                        markupIndex = parseIntParam(markupIndexSpec);
                    }
                    document.setMarkupMode(true, markupIndex, false);
                }
                // With no toolbarStyle the style is reset to 0 on every configuring call rather
                // than left as it was.
                if (toolbarStyle != null) {
                    document.setToolbarStyle(parseIntParam(toolbarStyle));
                } else {
                    document.setToolbarStyle(0);
                }
                if (statusBarText != null) {
                    document.setStatusText(statusBarText);
                }
                if (hiddenButtons != null) {
                    for (int i = 0; i < hiddenButtons.length; i++) {
                        document.hideButton(hiddenButtons[i]);
                    }
                }
                if (disabledButtons != null) {
                    for (int i = 0; i < disabledButtons.length; i++) {
                        document.disableButton(disabledButtons[i]);
                    }
                }
                if (popupIncludes != null) {
                    AppUtil.setPopupIncludes(popupIncludes, logName);
                }
                if (contextMenuSpec != null) {
                    document.setContextMenuEnabled(parseFlag(contextMenuSpec));
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit6a");
                }
                if (DocumentSettings.getBooleanSetting(DocumentFlags.PRINTING_DISABLED, logName)) {
                    document.setPrintAllowed(false);
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit6b");
                }
                if (annotationSizeSpec != null) {
                    document.setAnnotationSize(parseIntParam(annotationSizeSpec));
                }
                if (annotationWidthSpec != null) {
                    document.setAnnotationWidth(parseIntParam(annotationWidthSpec));
                }
                if (annotationFillSpec != null) {
                    document.setAnnotationFill(parseFlag(annotationFillSpec));
                }
                if (annotationFontSizeSpec != null) {
                    document.setAnnotationFontSize(parseIntParam(annotationFontSizeSpec));
                }
                if (initPending) {
                    // Selection events are turned on when "68" is among the client events
                    // registered from eventInterest.
                    if (eventFilter != null && eventFilter.contains((Object) "68")) {
                        document.setSelectionEvents(true);
                    }
                    if (floatingToolbarSpec != null) {
                        document.setFloatingToolbar(parseFlag(floatingToolbarSpec));
                    }
                    if (primaryButtonsSpec != null) {
                        boolean[] bps = AppUtil.parseBooleans(primaryButtonsSpec);
                        if (bps != null) {
                            // Copied into a fixed 11-entry array, so missing trailing entries
                            // become false and extra ones are dropped. Example: "true,false" sets
                            // the first button true and the other ten false.
                            boolean[] bp2s = new boolean[11];
                            for (int i = 0; i < bps.length && i < bp2s.length; i++) {
                                bp2s[i] = bps[i];
                            }
                            document.setPrimaryButtons(bp2s[0], bp2s[1], bp2s[2], bp2s[3], bp2s[4], bp2s[5],
                                    bp2s[6], bp2s[7], bp2s[8], bp2s[9], bp2s[10]);
                        }
                    }
                    if (secondaryButtonsSpec != null) {
                        boolean[] bps = AppUtil.parseBooleans(secondaryButtonsSpec);
                        if (bps != null) {
                            boolean[] bp2s = new boolean[11];
                            for (int i = 0; i < bps.length && i < bp2s.length; i++) {
                                bp2s[i] = bps[i];
                            }
                            document.setSecondaryButtons(bp2s[0], bp2s[1], bp2s[2], bp2s[3], bp2s[4], bp2s[5],
                                    bp2s[6], bp2s[7], bp2s[8], bp2s[9], bp2s[10]);
                        }
                    }
                    if (annotationButtonsSpec != null) {
                        boolean[] bps = AppUtil.parseBooleans(annotationButtonsSpec);
                        if (bps != null) {
                            boolean[] bp2s = new boolean[11];
                            for (int i = 0; i < bps.length && i < bp2s.length; i++) {
                                bp2s[i] = bps[i];
                            }
                            document.setAnnotationButtons(bp2s[0], bp2s[1], bp2s[2], bp2s[3], bp2s[4], bp2s[5],
                                    bp2s[6], bp2s[7], bp2s[8], bp2s[9], bp2s[10]);
                        }
                    }
                }
                if (layoutSpec != null) {
                    String[] ib = AppUtil.splitList(layoutSpec);
                    if (ib != null) {
                        // One flag per known token, matched without regard to case, in argument
                        // order: page, thumbs, twopage, left, bottom, right, top. Unknown tokens
                        // are ignored and duplicates just set the same flag again. Tokens not in
                        // the list leave their flag false.
                        boolean[] cs = new boolean[7];
                        for (int i = 0; i < ib.length; i++) {
                            if (ib[i].toLowerCase(Locale.ENGLISH).equals("page")) {
                                cs[0] = true;
                            } else if (ib[i].toLowerCase(Locale.ENGLISH).equals("thumbs")) {
                                cs[1] = true;
                            } else if (ib[i].toLowerCase(Locale.ENGLISH).equals("twopage")) {
                                cs[2] = true;
                            } else if (ib[i].toLowerCase(Locale.ENGLISH).equals("left")) {
                                cs[3] = true;
                            } else if (ib[i].toLowerCase(Locale.ENGLISH).equals("bottom")) {
                                cs[4] = true;
                            } else if (ib[i].toLowerCase(Locale.ENGLISH).equals("right")) {
                                cs[5] = true;
                            } else if (ib[i].toLowerCase(Locale.ENGLISH).equals("top")) {
                                cs[6] = true;
                            }
                        }
                        document.setLayoutOptions(cs[0], cs[1], cs[2], cs[3], cs[4], cs[5], cs[6]);
                    }
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit7");
                }
                if (smoothScrollSpec != null) {
                    AppUtil.smoothScrolling = parseFlag(smoothScrollSpec);
                }
                if (annotationTemplate != null) {
                    document.setAnnotationTemplate(annotationTemplate);
                }
                configureServer(codeBase, document);
                if (rgbValueList != null) {
                    int[] nrgb = new int[rgbValueList.length];
                    for (int i = 0; i < rgbValueList.length; i++) {
                        nrgb[i] = AppUtil.toInt(rgbValueList[i], 0);
                    }
                    document.setCustomColors(nrgb);
                }
                if (defaultZoom != null) {
                    document.setDefaultZoom(AppUtil.parseDouble(defaultZoom, 25.0));
                }
                document.setToolbarVisible(flags.getBoolean(DocumentFlags.SHOW_TOOLBAR));
                document.setStatusBarEnabled(flags.getBoolean(DocumentFlags.SHOW_STATUS_BAR));
                // Applied on every configuring call and after the localeName value set at
                // creation, so this flag's language is the one that sticks.
                document.setLanguage(flags.getStringFor(DocumentFlags.LANGUAGE));
                if (initPending && restoreSpec != null) {
                    document.setRestoreView(parseFlag(restoreSpec));
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit9");
                }
                if (keyboardSpec != null) {
                    document.setKeyboardEnabled(parseFlag(keyboardSpec));
                }
                if (mouseWheelSpec != null) {
                    document.setMouseWheelZoom(parseFlag(mouseWheelSpec));
                }
                if (defaultTool != null) {
                    document.setDefaultTool(defaultTool);
                }
                // The annotation parameters read into fields are handed to the document.
                if (annotateEdit != null) {
                    document.setAnnotationMode(parseFlag(annotateEdit));
                }
                if (annotationFile != null) {
                    document.loadAnnotationFile(annotationFile);
                }
                if (annotationLocalSave != null) {
                    document.setAnnotationLocalSave(annotationLocalSave);
                }
                if (annotationEncoding != null) {
                    document.setAnnotationEncoding(annotationEncoding);
                }
                if (annotationSave != null) {
                    document.setAnnotationSave(annotationSave, "");
                }
                if (annotationSavePost != null) {
                    document.setAnnotationSave(annotationSavePost, "post");
                }
                if (annotationSaveServlet != null) {
                    document.setAnnotationSave(annotationSaveServlet, "servlet");
                }
                if (annotationModeSpec != null) {
                    annotationMode = parseFlag(annotationModeSpec);
                    document.setAnnotationMode(annotationMode);
                }
                // annotationEditSpec counts only while annotationMode is true, and that field
                // keeps its previous value when annotationModeSpec is absent.
                if (annotationEditSpec != null && annotationMode) {
                    document.setAnnotationListener((DocumentPanel.AnnotationListener) null);
                    document.setAnnotationEdit(parseFlag(annotationEditSpec));
                }
                if (thumbnailSpec != null) {
                    document.setThumbnailsEnabled(parseFlag(thumbnailSpec));
                }
                if (annotationsSpec != null) {
                    document.setBooleanSetting(DocumentFlags.SHOW_ANNOTATIONS, parseFlag(annotationsSpec));
                }
                // An index alone implies page display on; a flag alone uses index 0.
                if (pageSpec != null && pageIndexSpec != null) {
                    document.setPageDisplay(parseFlag(pageSpec), parseIntParam(pageIndexSpec));
                } else if (pageSpec != null) {
                    document.setPageDisplay(parseFlag(pageSpec), 0);
                } else if (pageIndexSpec != null) {
                    document.setPageDisplay(true, parseIntParam(pageIndexSpec));
                }
                if (pageNumberSpec != null) {
                    document.setPageNumberVisible(parseFlag(pageNumberSpec));
                }
                if (scriptableSpec != null) {
                    document.setScriptable(parseFlag(scriptableSpec));
                }
                if (fontFamily != null) {
                    ji.font.FontSettings.setFamily(fontFamily);
                }
                if (fontScale != null) {
                    ji.font.FontSettings.setScale(parseIntParam(fontScale));
                }
                if (fontStyle != null) {
                    ji.font.FontSettings.setBold(parseFlag(fontStyle));
                }
                if (fontName != null) {
                    ji.font.FontSettings.setFontName(fontName);
                }
                if (fontSize != null) {
                    ji.font.FontSettings.setSize(parseIntParam(fontSize));
                }
                if (fontWeight != null) {
                    ji.font.FontSettings.setWeight(parseIntParam(fontWeight));
                }
                // Printing and print shrinking default to true when their parameters are absent,
                // so each configuring call resets them.
                if (printEnabled != null) {
                    document.setPrintEnabled(parseFlag(printEnabled));
                } else {
                    document.setPrintEnabled(true);
                }
                if (printShrink != null) {
                    document.setPrintShrink(parseFlag(printShrink));
                } else {
                    document.setPrintShrink(true);
                }
                if (viewSpec != null) {
                    document.setViewOnly(parseFlag(viewSpec));
                }
                // A non-blank SERVER_KEY enables saving whatever saveSpec says; otherwise saveSpec
                // decides.
                if (saveSpec != null) {
                    if (!AppUtil.isBlank(document.getStringSetting(DocumentFlags.SERVER_KEY))) {
                        DocumentSettings.setBooleanSetting(DocumentFlags.SAVE_ENABLED, true, logName);
                    } else {
                        DocumentSettings.setBooleanSetting(DocumentFlags.SAVE_ENABLED, parseFlag(saveSpec), logName);
                    }
                }
                if (zoomEnabledSpec != null) {
                    document.setZoomEnabled(parseFlag(zoomEnabledSpec));
                }
                if (rotateEnabledSpec != null) {
                    document.setRotateEnabled(parseFlag(rotateEnabledSpec));
                }
                if (antialiasSpec != null) {
                    document.setAntialias(parseFlag(antialiasSpec));
                }
                if (fontScaleFactor != null) {
                    ji.font.FontSettings.setScaleFactor(parseDoubleParam(fontScaleFactor));
                }
                if (fallbackFont != null) {
                    ji.font.FontSettings.setFallbackFont(fallbackFont);
                }
                if (minimumTextSize != null) {
                    ji.font.FontSettings.setMinimumSize(parseIntParam(minimumTextSize));
                }
                if (fontEncoding != null) {
                    ji.font.FontSettings.setEncoding(fontEncoding);
                }
                if (initPending) {
                    // Only used with a non-empty document list. Given names are shown as they are.
                    // With preloading each entry is loaded first and the array handed over.
                    // Otherwise the raw entries are listed.
                    if (docList != null && docList.size() > 0) {
                        document.setDocumentListEnabled(true);
                        if (settings.getBoolean(DocumentFlags.DOCUMENT_LIST_SHOWN)) {
                            if (documentNames != null) {
                                document.setDocumentList((Object[]) documentNames, true);
                            } else if (settings.getBoolean(DocumentFlags.PRELOAD_DOCUMENT_LIST)) {
                                // Holds docList's monitor for the whole load, so other code that
                                // synchronizes on docList cannot change it between size() and the
                                // last load.
                                synchronized (docList) {
                                    int count = docList.size();
                                    for (int i = 0; i < count; i++) {
                                        readDocument(docList, i, true);
                                    }
                                }
                                document.setDocumentArray(docList, false);
                            } else {
                                document.setDocumentList(docList.toArray(), false);
                            }
                        }
                    }
                    if (listNamesSpec != null) {
                        document.setListNames(parseFlag(listNamesSpec));
                    }
                    if (listIconsSpec != null) {
                        document.setListIcons(parseFlag(listIconsSpec));
                    }
                    if (listSortSpec != null) {
                        document.setListSorted(parseFlag(listSortSpec));
                    }
                    if (listSelectSpec != null) {
                        document.setListSelectable(parseFlag(listSelectSpec));
                    }
                    if (autoScaleSpec != null) {
                        document.setAutoScale(parseFlag(autoScaleSpec));
                    }
                }
                if (editFlagSpec != null) {
                    AppUtil.editingAllowed = parseFlag(editFlagSpec);
                }
                // Hiding the zoom tool also disables zoom, overriding zoomEnabledSpec applied
                // earlier; showing it does not re-enable zoom. The rotate tool in the next block
                // behaves the same way.
                if (zoomToolSpec != null) {
                    boolean visible = parseFlag(zoomToolSpec);
                    if (!visible) {
                        document.setZoomEnabled(false);
                    }
                    document.setZoomToolVisible(visible);
                }
                if (rotateToolSpec != null) {
                    boolean visible = parseFlag(rotateToolSpec);
                    if (!visible) {
                        document.setRotateEnabled(false);
                    }
                    document.setRotateToolVisible(visible);
                }
                if (bookmarkMode != null) {
                    document.setBookmarks(parseFlag(bookmarkMode));
                }
                if (viewStateSpec != null) {
                    document.setViewState(parseFlag(viewStateSpec));
                }
                if (invert != null) {
                    document.setInvert(parseFlag(invert));
                }
                document.setScrollbarsVisible(document.getBooleanSetting(DocumentFlags.SHOW_SCROLLBARS));
                if (dataSourceSpec != null) {
                    try {
                        // A blank value clears the data source with a null URL; resolution errors
                        // are printed and configuration goes on.
                        if (AppUtil.isBlank(dataSourceSpec)) {
                            document.setDataSource((URL) null, dataSourceName);
                        } else {
                            document.setDataSource((URL) AppUtil.openResource(codeBase, dataSourceSpec, logName),
                                    dataSourceName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (initPending) {
                    if (magnifyToolSpec != null) {
                        document.setMagnifyTool(parseFlag(magnifyToolSpec));
                    }
                    if (panSpec != null) {
                        document.setPanEnabled(parseFlag(panSpec));
                    }
                    // Page and zoom buttons default to visible when their parameters are absent.
                    if (pageButtons != null) {
                        document.setPageButtonsVisible(parseFlag(pageButtons));
                    } else {
                        document.setPageButtonsVisible(true);
                    }
                    if (zoomButtonsSpec != null) {
                        document.setZoomButtonsVisible(parseFlag(zoomButtonsSpec));
                    } else {
                        document.setZoomButtonsVisible(true);
                    }
                    // The page count parameter counts only for viewer type 0.
                    if (document.getViewerType() == 0 && pageCountSpec != null) {
                        document.setPageCountVisible(parseFlag(pageCountSpec));
                    }
                }
                // An explicit printButton value fixes both the button and its visibility; without
                // it, visibility follows isPrintAvailable().
                if (printButtons != null) {
                    document.setPrintButtonOverridden(true);
                    document.setPrintButton(parseFlag(printButtons));
                    document.setPrintButtonVisible(parseFlag(printButtons));
                } else {
                    document.setPrintButtonOverridden(false);
                    document.setPrintButtonVisible(document.isPrintAvailable());
                }
                // Ignored unless the document's ALLOW_ROTATION setting is on.
                if (rotation != null && document.getBooleanSetting(DocumentFlags.ALLOW_ROTATION)) {
                    document.setRotationAllowed(parseFlag(rotation));
                }
                // flip takes precedence over flipSpecAlt.
                if (flip != null) {
                    document.setFlipAllowed(parseFlag(flip));
                } else if (flipSpecAlt != null) {
                    document.setFlipAllowed(parseFlag(flipSpecAlt));
                }
                if (invertAllowedSpec != null) {
                    document.setInvertAllowed(parseFlag(invertAllowedSpec));
                }
                if (rulerUnits != null) {
                    applyRulerUnits(AppUtil.trimText(rulerUnits.toLowerCase()));
                }
                if (coordinateFormat != null) {
                    // The field itself is replaced by its trimmed lower-case form. Matching is by
                    // prefix: "DMS" and "dms-long" give 1, "radians" gives 2, and anything else
                    // gives 0.
                    coordinateFormat = AppUtil.trimText(coordinateFormat.toLowerCase());
                    if (coordinateFormat.startsWith("dms")) {
                        AppUtil.setCoordinateFormat(1);
                    } else if (coordinateFormat.startsWith("rad")) {
                        AppUtil.setCoordinateFormat(2);
                    } else {
                        AppUtil.setCoordinateFormat(0);
                    }
                }
                if (defaultPageSize != null) {
                    // Expects "width,height" split at the first comma, e.g. "800,600"; a value
                    // without a comma is ignored altogether.
                    int index = defaultPageSize.indexOf(",");
                    if (index >= 0) {
                        String widthText = defaultPageSize.substring(0, index);
                        String heightText = defaultPageSize.substring(index + 1);
                        if (document.usesPhysicalUnits()) {
                            DocumentPanel.setPhysicalPageSize(parseDoubleParam(widthText), parseDoubleParam(heightText));
                        } else {
                            Dimension defaultSize = DocumentPanel.getDefaultPageSize();
                            Dimension size = new Dimension(parseIntParam(widthText), parseIntParam(heightText));
                            // In pixel mode a width or height of zero or below falls back to the
                            // current default, so "0,600" keeps the default width and sets the
                            // height to 600. The physical-unit branch passes the numbers on
                            // without this check.
                            if (size.width <= 0) {
                                size.width = defaultSize.width;
                            }
                            if (size.height <= 0) {
                                size.height = defaultSize.height;
                            }
                            DocumentPanel.setDefaultPageSize(size);
                        }
                    }
                }
                if (threadCountSpec != null) {
                    AppUtil.setThreadCount(parseIntParam(threadCountSpec));
                }
                if (DocumentSettings.getBooleanSetting(DocumentFlags.REGISTER_FILE_TYPES, logName)) {
                    // Install our MIME type aliases in ji
                    registerMimeTypes(document);
                    // Install our known file extensions
                    registerFileExtensions(document);
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit10");
                }
                if (initPending) {
                    if (annotationPanelSpec != null) {
                        document.setAnnotationPanel(parseFlag(annotationPanelSpec));
                    }
                    if (adjustPanelSpec != null) {
                        document.setAdjustPanel(parseFlag(adjustPanelSpec));
                    }
                    if (brightnessOptions != null) {
                        boolean[] bps = AppUtil.parseBooleans(brightnessOptions);
                        if (bps != null) {
                            // Unlike the 11-entry button arrays above, missing entries here
                            // default to true. Example: "false" gives {false, true, true}, and
                            // entries past the third are ignored.
                            boolean[] bp2s = new boolean[3];
                            bp2s[0] = true;
                            bp2s[1] = true;
                            bp2s[2] = true;
                            for (int i = 0; i < bps.length && i < 3; i++) {
                                bp2s[i] = bps[i];
                            }
                            document.setAdjustOptions(1, bp2s[0], bp2s[1], bp2s[2]);
                        }
                    }
                    if (contrastOptions != null) {
                        boolean[] bps = AppUtil.parseBooleans(contrastOptions);
                        if (bps != null) {
                            boolean[] bp2s = new boolean[3];
                            bp2s[0] = true;
                            bp2s[1] = true;
                            bp2s[2] = true;
                            for (int i = 0; i < bps.length && i < 3; i++) {
                                bp2s[i] = bps[i];
                            }
                            document.setAdjustOptions(4, bp2s[0], bp2s[1], bp2s[2]);
                        }
                    }
                    if (gammaOptions != null) {
                        boolean[] bps = AppUtil.parseBooleans(gammaOptions);
                        if (bps != null) {
                            boolean[] bp2s = new boolean[3];
                            bp2s[0] = true;
                            bp2s[1] = true;
                            bp2s[2] = true;
                            for (int i = 0; i < bps.length && i < 3; i++) {
                                bp2s[i] = bps[i];
                            }
                            document.setAdjustOptions(8, bp2s[0], bp2s[1], bp2s[2]);
                        }
                    }
                    if (colorOptions != null) {
                        boolean[] bps = AppUtil.parseBooleans(colorOptions);
                        if (bps != null) {
                            boolean[] bp2s = new boolean[3];
                            bp2s[0] = true;
                            bp2s[1] = true;
                            bp2s[2] = true;
                            for (int i = 0; i < bps.length && i < 3; i++) {
                                bp2s[i] = bps[i];
                            }
                            document.setAdjustOptions(24, bp2s[0], bp2s[1], bp2s[2]);
                        }
                    }
                }
                // percentages are scaled to the 0..512 range
                if (brightness != null) {
                    // Example: 50 gives 50 * 512 / 100 = 256, 100 gives 512, and 33 gives 16896 /
                    // 100 = 168 because integer division truncates.
                    document.setBrightness(parseIntParam(brightness) * 512 / 100);
                }
                if (contrast != null) {
                    document.setContrast(parseIntParam(contrast) * 512 / 100);
                }
                if (gammaSpec != null) {
                    document.setGamma(parseIntParam(gammaSpec) * 512 / 100);
                }
                if (enhance != null) {
                    document.setEnhanceEnabled(parseFlag(enhance));
                }
                if (enhanceAutoSpec != null) {
                    document.setEnhanceAuto(parseFlag(enhanceAutoSpec));
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit11");
                }
                // Any one of brightness, contrast or gamma forces enhancement on and automatic,
                // overriding enhance and enhanceAutoSpec applied just above; moving those
                // calls after this block would change the outcome.
                if (brightness != null || contrast != null || gammaSpec != null) {
                    document.setEnhanceEnabled(true);
                    document.setEnhanceAuto(true);
                }
                // Reset on each call, so magnifierEnabled is true only when magnifierSpec says so
                // in this call.
                magnifierEnabled = false;
                if (helpURL != null) {
                    document.setHelpPage(helpURL);
                }
                if (magnifierSpec != null) {
                    magnifierEnabled = parseFlag(magnifierSpec);
                    document.setMagnifier(magnifierEnabled);
                }
                if (initPending) {
                    if (firstPageButtonSpec != null) {
                        document.setFirstPageButton(parseFlag(firstPageButtonSpec));
                    }
                    if (lastPageButtonSpec != null) {
                        document.setLastPageButton(parseFlag(lastPageButtonSpec));
                    }
                    if (nextPageButtonSpec != null) {
                        document.setNextPageButton(parseFlag(nextPageButtonSpec));
                    }
                    if (previousPageButtonSpec != null) {
                        document.setPreviousPageButton(parseFlag(previousPageButtonSpec));
                    }
                    if (gotoPageButtonSpec != null) {
                        document.setGotoPageButton(parseFlag(gotoPageButtonSpec));
                    }
                    if (zoomInButtonSpec != null) {
                        document.setZoomInButton(parseFlag(zoomInButtonSpec));
                    }
                    if (zoomOutButtonSpec != null) {
                        document.setZoomOutButton(parseFlag(zoomOutButtonSpec));
                    }
                    if (fitWidthButtonSpec != null) {
                        document.setFitWidthButton(parseFlag(fitWidthButtonSpec));
                    }
                    if (fitHeightButtonSpec != null) {
                        document.setFitHeightButton(parseFlag(fitHeightButtonSpec));
                    }
                    // The fit-page button is forced off for any viewer type other than 0.
                    if (document.getViewerType() == 0) {
                        if (fitPageButtonSpec != null) {
                            document.setFitPageButton(parseFlag(fitPageButtonSpec));
                        }
                    } else {
                        document.setFitPageButton(false);
                    }
                    if (rotateLeftButtonSpec != null) {
                        document.setRotateLeftButton(parseFlag(rotateLeftButtonSpec));
                    }
                    if (rotateRightButtonSpec != null) {
                        document.setRotateRightButton(parseFlag(rotateRightButtonSpec));
                    }
                    if (flipButtonSpec != null) {
                        document.setFlipButton(parseFlag(flipButtonSpec));
                    }
                    if (invertButtons != null) {
                        document.setInvertButton(parseFlag(invertButtons));
                    }
                    if (thumbnailButtonSpec != null) {
                        document.setThumbnailButton(parseFlag(thumbnailButtonSpec));
                    }
                    if (magnifierButtonSpec != null) {
                        document.setMagnifierButton(parseFlag(magnifierButtonSpec));
                    }
                    if (annotateButtonSpec != null) {
                        document.setAnnotateButton(parseFlag(annotateButtonSpec));
                    }
                    if (copyButtonSpec != null) {
                        document.setCopyButton(parseFlag(copyButtonSpec));
                    }
                    if (helpButtonSpec != null) {
                        document.setHelpButton(parseFlag(helpButtonSpec));
                    }
                    if (aboutButtonSpec != null) {
                        document.setAboutButton(parseFlag(aboutButtonSpec));
                    }
                    if (searchButtonSpec != null) {
                        document.setSearchButton(parseFlag(searchButtonSpec));
                    }
                    if (saveButtonSpec != null) {
                        document.setSaveButton(parseFlag(saveButtonSpec));
                    }
                    if (openButtonSpec != null) {
                        document.setOpenButton(parseFlag(openButtonSpec));
                    }
                    if (emailButtonSpec != null) {
                        document.setEmailButton(parseFlag(emailButtonSpec));
                    }
                    if (exportButtonSpec != null) {
                        document.setExportButton(parseFlag(exportButtonSpec));
                    }
                    if (selectButtonSpec != null) {
                        document.setSelectButton(parseFlag(selectButtonSpec));
                    }
                    if (panButtonSpec != null) {
                        document.setPanButton(parseFlag(panButtonSpec));
                    }
                    if (fullScreenButtonSpec != null) {
                        document.setFullScreenButton(parseFlag(fullScreenButtonSpec));
                    }
                    if (propertiesButtonSpec != null) {
                        document.setPropertiesButton(parseFlag(propertiesButtonSpec));
                    }
                    if (undoButtonSpec != null) {
                        document.setUndoButton(parseFlag(undoButtonSpec));
                    }
                    if (redoButtonSpec != null) {
                        document.setRedoButton(parseFlag(redoButtonSpec));
                    }
                    if (refreshButtonSpec != null) {
                        document.setRefreshButton(parseFlag(refreshButtonSpec));
                    }
                    if (closeButtonSpec != null) {
                        document.setCloseButton(parseFlag(closeButtonSpec));
                    }
                    // Auto crop defaults to off when its parameter is absent.
                    if (autoCropSpec != null) {
                        document.setAutoCrop(parseFlag(autoCropSpec));
                    } else {
                        document.setAutoCrop(false);
                    }
                    if (hidePageBorderSpec != null) {
                        // The parameter names hiding, so its value is inverted.
                        document.setPageBorderVisible(!parseFlag(hidePageBorderSpec));
                    }
                    // Exactly one of the two initToolbar() calls runs: before the annotation
                    // settings when LATE_TOOLBAR_INIT is off, after them when it is on.
                    if (!settings.getBoolean(DocumentFlags.LATE_TOOLBAR_INIT)) {
                        document.initToolbar();
                    }
                    String template1 = getAnnotationTemplate(1);
                    String template2 = getAnnotationTemplate(2);
                    String template3 = getAnnotationTemplate(3);
                    // Annotation settings are applied twice: first from this applet's defaults and
                    // overrides, then from the document's own settings, with the last argument
                    // false and then true.
                    document.setAnnotationSettings(this.annotationDefaults, this.annotationOverrides, template1,
                            template2, template3, false);
                    document.setAnnotationSettings(document.getStringSetting(DocumentFlags.ANNOTATION_DEFAULTS),
                            document.getStringSetting(DocumentFlags.ANNOTATION_OVERRIDES), template1, template2,
                            template3, true);
                    if (settings.getBoolean(DocumentFlags.LATE_TOOLBAR_INIT)) {
                        document.initToolbar();
                    }
                    if (toolbarSpec != null) {
                        document.setToolbarEnabled(parseFlag(toolbarSpec));
                    }
                    if (statusBar != null) {
                        document.setStatusBarEnabled(parseFlag(statusBar));
                    }
                    if (menuBarSpec != null) {
                        document.setMenuBarEnabled(parseFlag(menuBarSpec));
                    }
                    document.setNavigationVisible(document.getBooleanSetting(DocumentFlags.SHOW_NAVIGATION));
                    if (tooltipsSpec != null) {
                        document.setTooltips(parseFlag(tooltipsSpec));
                    }
                    if (busyCursorSpec != null) {
                        document.setBusyCursor(parseFlag(busyCursorSpec));
                    }
                    if (keyboardShortcutsSpec != null) {
                        document.setKeyboardShortcuts(parseFlag(keyboardShortcutsSpec));
                    }
                    if (autoFocusSpec != null) {
                        document.setAutoFocus(parseFlag(autoFocusSpec));
                    }
                    if (logHandler != null) {
                        // A null result or a String from resolveUrl is treated as an invalid URL
                        // and reported in a dialog instead of being set.
                        Object xt = AppUtil.openResource(codeBase, logHandler, logName);
                        if (xt != null && !(xt instanceof String)) {
                            document.setLogHandler((URL) AppUtil.openResource(codeBase, logHandler, logName));
                        } else {
                            app.graphic.DialogUtil.showMessage("ViewONE Startup problem",
                                    "The logHandler parameter is an incorrect URL (" + logHandler + ")", null, logName);
                        }
                    }
                    if (serverFileMonitor != null) {
                        // Same rule as for logHandler: a null or String result is reported instead
                        // of set.
                        Object xt = AppUtil.openResource(codeBase, serverFileMonitor, logName);
                        if (xt != null && !(xt instanceof String)) {
                            document.setServerFileMonitor((URL) xt);
                        } else {
                            app.graphic.DialogUtil.showMessage("ViewONE Startup problem",
                                    "The serverFileMonitor parameter is an incorrect URL (" + serverFileMonitor + ")",
                                    null, logName);
                        }
                    }
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit12");
                }
                if (annotationUser != null) {
                    document.setAnnotationUser(annotationUser);
                }
                if (renderSpec != null) {
                    document.setRenderMode(parseIntParam(renderSpec));
                }
                if (levelSpec != null) {
                    document.setDetailLevel(parseIntParam(levelSpec));
                }
                if (scrollStepSpec != null) {
                    document.setScrollStep(parseIntParam(scrollStepSpec));
                }
                if (textSpec != null) {
                    document.setTextSelection(parseFlag(textSpec));
                }
                if (fontSmoothingSpec != null) {
                    // Exactly one rendering option ends up true: quality when smoothing is on,
                    // speed when off. balanced is always cleared.
                    if (parseFlag(fontSmoothingSpec)) {
                        ji.font.RenderingOptions.quality = true;
                        ji.font.RenderingOptions.balanced = false;
                        ji.font.RenderingOptions.speed = false;
                    } else {
                        ji.font.RenderingOptions.quality = false;
                        ji.font.RenderingOptions.balanced = false;
                        ji.font.RenderingOptions.speed = true;
                    }
                }
                if (initPending) {
                    // Width and height override the preferred size one at a time, so giving only
                    // width keeps the preferred height.
                    Dimension size = document.getPreferredViewSize();
                    if (width != null) {
                        size.width = parseIntParam(width);
                    }
                    if (height != null) {
                        size.height = parseIntParam(height);
                    }
                    document.setPreferredViewSize(size);
                    if (marginSpec != null) {
                        document.setMargins(parseRect(marginSpec));
                    }
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit12A1");
                }
                if (archiveUrl != null) {
                    Object oa = AppUtil.openResource(codeBase, archiveUrl, logName);
                    if (oa != null && oa instanceof URL) {
                        document.setArchive((URL) oa, getAppletContext(), parseFlag(imageAllowed));
                    }
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit12A2");
                }
                // Any failure in the startup script is swallowed so configuration goes on. Without
                // a STARTUP_SCRIPT flag the prepared script is cleared.
                try {
                    document.prepareStartupScript();
                    if (flags.getStringFor(DocumentFlags.STARTUP_SCRIPT) != null) {
                        Object obj = AppUtil.openResource(getResourceBase(),
                                AppUtil.trimText(flags.getStringFor(DocumentFlags.STARTUP_SCRIPT)), logName);
                        document.runStartupScript(obj);
                    } else {
                        document.clearStartupScript();
                    }
                } catch (Exception e) {}
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit12A3");
                }
                Config.invokeLater(new Runnable() {
                    public void run() {
                        jiApplet.finishStartup(jiApplet.this);
                    }
                }, logName);
                if (this.scrollOffset != null) {
                    document.setYScroll(parseIntParam(this.scrollOffset));
                }
                AppUtil.setInitialized(true);
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit12A4");
                }
                // The document background is replaced only when it is null or differs from the
                // parsed color; any parse or lookup error leaves it unchanged.
                if (backgroundSpec != null) {
                    try {
                        boolean backgroundDiffers = false;
                        Color color = AppUtil.parseColor(backgroundSpec);
                        try {
                            Color background = document.getBackground();
                            if (background == null) {
                                backgroundDiffers = true;
                            } else if (!background.equals(color)) {
                                backgroundDiffers = true;
                            }
                        } catch (Exception e) {}
                        if (backgroundDiffers) {
                            document.setBackground(AppUtil.parseColor(backgroundSpec));
                        }
                    } catch (Exception e) {}
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit12A5");
                }
                validate();
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit12A6");
                }
                if (document != null) {
                    document.setMark(markName, parseIntParam(markIndex));
                }
                if (initPending) {
                    if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                            || jiLogManager.isTraceTime()) {
                        jiLogManager.logText(logName, "jiStartInit12A7");
                    }
                    // Attach only while no stop, destroy or shutdown is under way. On success
                    // initPending is cleared, and that is what later lets the license check and
                    // openDocument run. On failure initPending stays set, that block is skipped
                    // and startFailed stays true.
                    if (!destroying && !stopPending && !AppUtil.isShuttingDown(logName)) {
                        if (document.attach(this)) {
                            initPending = false;
                            document.registerShutdown(this);
                            // Shutdown may have begun while attach() ran, so it is checked again
                            // before shutdown support is set up.
                            if (!AppUtil.isShuttingDown(logName)) {
                                installShutdownHandlers();
                            }
                        } else {
                            ji.applet.support.JsLog.log(logName, "Not initing shutdown support, startup was unsuccessful");
                            shutdownQuickstart();
                        }
                    }
                }
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit13");
                }
                if (jiLogManager.isTraceNet()) {
                    jiLogManager.logText(logName, "Applet paramaters processed");
                }
                // Marked as processed even when attach failed.
                document.setParametersProcessed(true);
                // Requires a completed attach, with initPending cleared in this or an earlier
                // call. After a failed attach the document gets no zoom, layers or colors, and no
                // document is opened.
                if (!initPending && !destroying && !stopPending) {
                    if (document.isLicensed()) {
                        if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                            jiLogManager.logText(logName, "jiStartInit license is ok");
                        }
                        startFailed = false;
                        // Zoom precedence: zoom wins outright. Otherwise a positive
                        // zoomFactorSpec is used, fitted to fitWidthSpec and fitHeightSpec only
                        // when both are given. Otherwise actualSizeSpec set to true gives zoom
                        // 1.0. A factor of zero or below is ignored and leaves the zoom unchanged.
                        if (zoom != null) {
                            document.setZoom(zoom);
                        } else {
                            boolean allowUpscaling = settings.getBoolean(DocumentFlags.ALLOW_UPSCALING);
                            if (zoomFactorSpec != null) {
                                double zoomFactor = parseDoubleParam(zoomFactorSpec);
                                if (zoomFactor > 0.0) {
                                    if (fitWidthSpec != null && fitHeightSpec != null) {
                                        document.setZoom(document.computeFitZoom(zoomFactor, parseIntParam(fitWidthSpec),
                                                parseIntParam(fitHeightSpec), allowUpscaling));
                                    } else {
                                        document.setZoom(document.computeZoom(zoomFactor, allowUpscaling));
                                    }
                                }
                            } else if (actualSizeSpec != null && parseFlag(actualSizeSpec)) {
                                document.setZoom(document.computeZoom(1.0, allowUpscaling));
                                document.applyActualSize();
                            }
                        }
                        if (pageMode != null) {
                            document.setPageMode(pageMode);
                        }
                        // Layers and colors from the parameter lists apply only when no override
                        // value is present.
                        if (layerSpec != null && layerSpecOverride == null) {
                            document.setLayers(layerSpec);
                        }
                        if (colorSpec != null && colorSpecOverride == null) {
                            document.setColors(colorSpec);
                        }
                        // Reached only after the license check passes, so this path marks the
                        // panel ready only when licensed, and always before openDocument().
                        document.setReady(true);
                        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                                || jiLogManager.isTraceTime()) {
                            jiLogManager.logText(logName, "jiStartInit12B");
                        }
                        if (jiLogManager.isTraceTime()) {
                            jiLogManager.logTime(logName, "Start Open doc");
                        }
                        openDocument(true);
                        if (jiLogManager.isTraceTime()) {
                            jiLogManager.logTime(logName, "Start Done 1");
                        }
                    } else {
                        if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                            jiLogManager.logText(logName, "jiStartInit license failure");
                        }
                        if (jiLogManager.isTraceTime()) {
                            jiLogManager.logTime(logName, "Start Done 2");
                        }
                    }
                    // Pairs with initializing = true set at creation, and is cleared whether or
                    // not the license check passed.
                    if (document != null) {
                        document.initializing = false;
                        document.finishInitialization();
                    }
                    // Entries that do not resolve to a URL stay null in the array handed to
                    // preloadDocuments(); the array keeps the parameter's length and order.
                    if (!destroying && !stopPending && preloadUrls != null) {
                        URL[] urls = new URL[preloadUrls.length];
                        for (int i = 0; i < preloadUrls.length; i++) {
                            Object oa = AppUtil.openResource(codeBase, preloadUrls[i], logName);
                            if (oa != null && oa instanceof URL) {
                                urls[i] = (URL) oa;
                            }
                        }
                        document.preloadDocuments(urls, getAppletContext(), parseFlag(imageAllowed));
                    }
                }
            }
            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                    || jiLogManager.isTraceTime()) {
                jiLogManager.logText(logName, "jiStartInit14");
            }
            if (!destroying && !stopPending && !eventsDisabled) {
                // Skipped while destroying or stopping and when events are disabled; in those
                // cases only the finally block reacts to a failed start.
                if (startFailed) {
                    // Read before destroyImages() so the grey fallback depends on the panel as it
                    // was before teardown. Both the Config default background and the applet's own
                    // are then set to grey (153, 153, 153).
                    boolean displayable = document.isDisplayable();
                    destroyImages();
                    initFailed = true;
                    if (!displayable) {
                        if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                            jiLogManager.logText(logName, "jiStartInit destroying image due to start failure");
                        }
                        Config.getInstance().setDefaultBackground(new Color(153, 153, 153));
                        setBackground(new Color(153, 153, 153));
                    }
                } else {
                    if (initPending && !eventsDisabled && flags.getBoolean(DocumentFlags.REQUEST_FOCUS)) {
                        document.requestFocus();
                    }
                    // readyForCommands is set only when no document was requested; otherwise it
                    // keeps its current value.
                    if (!documentRequested) {
                        readyForCommands = true;
                    }
                }
            }
        } catch (Exception e) {
            if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                jiLogManager.logText(logName, "jiStartInit exception occurred:" + e.getMessage());
            }
            e.printStackTrace();
            try {
                destroyImages();
                initFailed = true;
            } catch (Exception e2) {}
        } finally {
            // startFailed is cleared in only two places: when a document already existed on entry,
            // and when the license check passes. Every other exit ends up here, including an
            // attach that did not succeed and the events-disabled path. Here commandLock, when a
            // command thread exists, is released so it is not left held, and readyForCommands is
            // forced back to false.
            if (startFailed) {
                try {
                    if (jiLogManager.isTrace(jiLogManager.TRACE)) {
                        jiLogManager.logText(logName, "jiStartInit startFailed=" + startFailed);
                    }
                } catch (Exception e) {}
                if (commandLock != null)
                    commandLock.release();
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "set commandLock to null due to failed start");
                }
                readyForCommands = false;
                try {
                    // The help lines, messages 1124 to 1132, are shown only when the failure
                    // struck while the document was being created, between setting
                    // creatingDocument and clearing it after setLanguage. They are shown only in
                    // interactive mode, and are logged as well as shown.
                    if (creatingDocument && AppUtil.isInteractive()) {
                        String message = ji.res.MessageResources.getMessage(1124, logName) + "\n";
                        message = message + ji.res.MessageResources.getMessage(1125, logName) + "\n";
                        message = message + ji.res.MessageResources.getMessage(1126, logName) + "\n";
                        message = message + ji.res.MessageResources.getMessage(1127, logName) + "\n";
                        message = message + ji.res.MessageResources.getMessage(1128, logName) + "\n";
                        message = message + ji.res.MessageResources.getMessage(1129, logName) + "\n";
                        message = message + ji.res.MessageResources.getMessage(1130, logName) + "\n";
                        message = message + ji.res.MessageResources.getMessage(1131, logName) + "\n";
                        message = message + ji.res.MessageResources.getMessage(1132, logName) + "\n";
                        jiLogManager.logText(logName, message);
                        showStatusMessage(message, ji.res.MessageResources.getMessage(192, logName));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods || jiLogManager.showClose
                || jiLogManager.isTraceTime()) {
            jiLogManager.logText(logName, "jiStartInit15");
        }
    }
   StatusCanvas messagePanel = null;
   AnchorState busyIndicator = null;
   private String primaryIntAttr = null;
   private String secondaryIntAttr = null;
   private String tertiaryIntAttr = null;
   private String quaternaryIntAttr = null;
   private String primaryDoubleAttr = null;
   private String primaryIntAttrValue = null;
   private String secondaryIntAttrValue = null;
   private String primaryDoubleAttrValue = null;
   private String tertiaryIntAttrValue = null;
   private String quaternaryIntAttrValue = null;
   private String primaryPointX = null;
   private String primaryPointY = null;
   private String pointX = null;
   private String pointY = null;
   private String secondaryDoubleAttr = null;
   private String secondaryDoubleAttrValue = null;
   private String fifthIntAttr = null;
   private String sixthIntAttrValue = null;
   private String booleanAttr = null;
   private String booleanAttrValue = null;
   private String[] primaryIntAttrs;
   private String[] secondaryIntAttrs;
   private String[] primaryIntAttrValues;
   private String[] secondaryIntAttrValues;
   private String[] primaryDoubleAttrs;
   private String[] primaryDoubleAttrValues;
   private String[] primaryPointXs;
   private String[] primaryPointYs;
   private String[] listNotes;
   private String[] booleanAttrs;
   private String[] tertiaryIntAttrValues;
   private String[] quaternaryIntAttrs;
   private String[] quaternaryIntAttrValues;

    /**
     * Every panel built here gets false for the argument between secondValue and lastOption;
     * callers cannot change it.
     */
    private static DocumentPanel createDocumentPanel(boolean option, Applet applet, jiApplet owner, IoSource source,
            String name, DocumentPanel parent, String firstValue, String secondValue, boolean lastOption)
    {
        return new DocumentPanel(option, applet, owner, source, name, parent, firstValue, secondValue, false, lastOption);
    }

    public void setAppletMessage(String message, int style)
    {
        // The indicator is created on first use and reused afterwards, so its style and size carry
        // over from one message to the next.
        if (busyIndicator == null)
            busyIndicator = new AnchorState(true, getBackground(), logName, true, false, true);
        if (!AppUtil.isBlank(message))
        {
            // A negative style resets the style to 0 and clears it, rather than keeping the style
            // of the previous message.
            if (style > -1)
                busyIndicator.setStyle(style);
            else
            {
                busyIndicator.setStyle(0);
                busyIndicator.clearStyle();
            }
            busyIndicator.setMessage(message, getGraphics());
            // Adding only when the indicator is not already a child keeps repeated messages from
            // re-parenting it.
            if (busyIndicator.getParent() != this)
                add(busyIndicator);
            Dimension size = getSize();
            Dimension current = busyIndicator.getSize();
            int width = busyIndicator.getMessageWidth();
            int height = busyIndicator.getMessageHeight();
            // The indicator only ever grows. A message smaller than the current size keeps the
            // current size, so text from a longer message is still covered.
            if (current != null)
            {
                if (current.width > 0)
                    width = Math.max(current.width, width);
                if (current.height > 0)
                    height = Math.max(current.height, height);
            }
            // center the message inside the applet area
            Rectangle area = new Rectangle(0, 0, size.width, size.height);
            // The indicator is centered with no clamp at 0. For example, 120x20 in a 400x300
            // applet gives left 140 and top 140, but width 500 in a 400-wide applet gives left
            // -50.
            int left = area.x + (area.width - width) / 2;
            int top = area.y + (area.height - height) / 2;
            busyIndicator.setBounds(left, top, width, height);
            busyIndicator.repaint();
        }
        else
            remove(busyIndicator);
    }

    /**
     * Sets the Swing look and feel by name. "system" means the platform look and feel, "default"
     * means the cross-platform one, and any other name is matched case-insensitively against the
     * installed look and feels. Does nothing when Swing is not available.
     */
    private void applyLookAndFeel(String lookAndFeel)
    {
        if (Platform.isSwingAvailable())
        {
            try
            {
                // javax.swing.UIManager is reached by reflection
                Class managerClass = Class.forName("javax.swing.UIManager");
                ReflectiveTarget manager = new ReflectiveTarget(logName);
                manager.setTargetClass(managerClass);
                if (jiLogManager.isTrace(jiLogManager.TRACE))
                {
                    Object current = manager.call("getLookAndFeel");
                    jiLogManager.logText(logName, "Initial Look And Feel:" + current.toString());
                }
                String requested = lookAndFeel.toLowerCase();
                String className = null;
                if (requested.equals("system"))
                    className = (String) manager.call("getSystemLookAndFeelClassName");
                else if (!requested.equals("default"))
                {
                    Object[] installed = (Object[]) manager.call("getInstalledLookAndFeels");
                    // The first installed look and feel whose name matches wins. If none matches,
                    // className stays null and the look and feel is left unchanged.
                    for (int i = 0; i < installed.length; i++)
                    {
                        ReflectiveTarget info = new ReflectiveTarget(installed[i], logName);
                        if (((String) info.call("getName")).toLowerCase().equals(requested))
                        {
                            className = (String) info.call("getClassName");
                            break;
                        }
                    }
                }
                else
                    className = (String) manager.call("getCrossPlatformLookAndFeelClassName");
                if (className != null)
                {
                    manager.invoke(manager.findMethod("setLookAndFeel", new String[]{"java.lang.String"}), className);
                    if (jiLogManager.isTrace(jiLogManager.TRACE))
                        jiLogManager.logText(logName, "Look and Feel set to: " + className);
                }
                else if (jiLogManager.isTrace(jiLogManager.TRACE))
                    jiLogManager.logText(logName, "Could not find requested Look and Feel so left as default.");
            }
            catch (Exception e)
            {
                String message = e.getMessage();
                if (message == null)
                    message = e.toString();
                jiLogManager.logText(logName, "Could not set the system Look and Feel: " + message);
                jiLogManager.handleException(logName, e);
            }
        }
    }

    /**
     * Turns the color strings into Colors and hands them to the document. Each key array pairs by
     * index with its color array, and a null string array is passed on as a null color array.
     * Needs document to be set.
     */
    private void applyColors()
    {
        Color[] fillColors = null;
        Color[] lineColors = null;
        Color[] textColors = null;
        if (annotationDefaultFillColors != null)
        {
            fillColors = new Color[annotationDefaultFillColors.length];
            for (int i = 0; i < annotationDefaultFillColors.length; i++)
                fillColors[i] = AppUtil.parseColor(annotationDefaultFillColors[i]);
        }
        if (annotationDefaultLineColors != null)
        {
            lineColors = new Color[annotationDefaultLineColors.length];
            for (int i = 0; i < annotationDefaultLineColors.length; i++)
                lineColors[i] = AppUtil.parseColor(annotationDefaultLineColors[i]);
        }
        if (textColorStrings != null)
        {
            textColors = new Color[textColorStrings.length];
            for (int i = 0; i < textColorStrings.length; i++)
                textColors[i] = AppUtil.parseColor(textColorStrings[i]);
        }
        document.setColors(fillColorKeys, fillColors, lineColorKeys, lineColors);
        // The extra colors are sent only when there is something to send.
        if (colorDescriptors != null || textColors != null)
            document.setExtraColors(colorDescriptors, textColors);
    }

    /**
     * Applies the server and start-up settings to the panel. Only one server endpoint is used,
     * chosen in this order: post URL, then redirect URL, then servlet URL, each resolved against
     * base.
     */
    private final void configureServer(URL base, DocumentPanel panel)
    {
        // The cookie header is set before any server URL, so it is already in place when an
        // endpoint is configured.
        if (cookieHeader != null)
            panel.setCookieHeader(cookieHeader);
        if (postUrl != null)
            panel.setServerUrl(AppUtil.openResource(base, postUrl, logName).toString(), "post");
        else if (redirectUrl != null)
            panel.setRedirectUrl(AppUtil.openResource(base, redirectUrl, logName).toString());
        else if (servletUrl != null)
            panel.setServerUrl(AppUtil.openResource(base, servletUrl, logName).toString(), "servlet");
        if (!AppUtil.isBlank(panel.getStringSetting(DocumentFlags.startupValue)))
            panel.applyValue(panel.getStringSetting(DocumentFlags.startupValue), true);
        if (initialPage != null && panel != null)
            panel.openDocument(panel.getStringSetting(DocumentFlags.initialPage), false, false);
        if (booleanSetting != null)
        {
            // A true setting also clears dependentFlag globally before the panel receives the
            // value. A false setting leaves that flag as it is.
            if (parseFlag(booleanSetting))
                DocumentSettings.setFlag(DocumentFlags.dependentFlag, false, logName);
            panel.setBooleanSetting(parseFlag(booleanSetting));
        }
        // Unless refreshFlag is set, the document is marked for update so the settings above take
        // effect.
        if (!DocumentSettings.isFlagSet(DocumentFlags.refreshFlag, logName))
            document.setNeedsUpdate(true);
    }

    /**
     * Script entry point. It stores the value on the document and marks it for update. When the
     * script side or the document is not ready, the call is dropped and only logged at trace level
     * 31.
     */
    public void setAnnotationHideButtons(String buttons)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setAnnotationHideButtons(" + buttons + ")");
        if (isViewerReady())
        {
            if (document != null)
            {
                document.setProperty(DocumentFlags.annotationHideButtons, buttons);
                document.setNeedsUpdate(true);
            }
            else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                jiLogManager.logText(logName, instanceId + ">JS: setAnnotationHideButtons(" + buttons + ") failed - viewer not ready");
        }
        else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setAnnotationHideButtons(" + buttons + ") failed - JS not ready");
    }

    public void setAnnotationHideContextButtons(String buttons)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setAnnotationHideContextButtons(" + buttons + ")");
        if (isViewerReady())
        {
            DocumentFlags.annotationHideContextButtons.setValue(buttons, document.getViewerContext());
            if (document != null)
                document.setNeedsUpdate(true);
        }
    }

    public void setAnnotationHideContextButtonsIds(String ids)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setAnnotationHideContextButtonsIds(" + ids + ")");
        if (isViewerReady())
        {
            DocumentFlags.annotationHideContextButtonsIds.setValue(ids, document.getViewerContext());
            if (document != null)
                document.setNeedsUpdate(true);
        }
    }

    public void setDocumentCookies(String cookies)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setDocumentCookies(" + cookies + ")");
        if (isViewerReady())
        {
            if (document != null)
                document.setProperty(DocumentFlags.documentCookies, new String(cookies));
            else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                jiLogManager.logText(logName, instanceId + ">JS: setDocumentCookies(" + cookies + ") failed - image not ready");
        }
        else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setDocumentCookies(" + cookies + ") failed - JS not ready");
    }

    /**
     * Builds the per-item value attributes. For each attribute a single value wins over its list.
     * count is the longest of all the arrays, and shorter arrays are passed as they are, not
     * padded. For example, three primaryIntAttrValues and one primaryDoubleAttrValue give count 3
     * and a doubles array of length 1.
     */
    private void applyValueAttributes(DocumentPanel panel)
    {
        int[] firstInts;
        if (primaryIntAttrValue != null)
            firstInts = new int[]{parseIntParam(primaryIntAttrValue)};
        else if (primaryIntAttrValues != null)
        {
            firstInts = new int[primaryIntAttrValues.length];
            for (int i = 0; i < primaryIntAttrValues.length; i++)
                firstInts[i] = parseIntParam(primaryIntAttrValues[i]);
        }
        else
            firstInts = new int[0];
        int count = firstInts.length;

        int[] secondInts;
        if (secondaryIntAttrValue != null)
            secondInts = new int[]{parseIntParam(secondaryIntAttrValue)};
        else if (secondaryIntAttrValues != null)
        {
            secondInts = new int[secondaryIntAttrValues.length];
            for (int i = 0; i < secondaryIntAttrValues.length; i++)
                secondInts[i] = parseIntParam(secondaryIntAttrValues[i]);
        }
        else
            secondInts = new int[0];
        count = Math.max(count, secondInts.length);

        double[] doubles;
        if (primaryDoubleAttrValue != null)
            doubles = new double[]{parseDoubleParam(primaryDoubleAttrValue)};
        else if (primaryDoubleAttrValues != null)
        {
            doubles = new double[primaryDoubleAttrValues.length];
            for (int i = 0; i < primaryDoubleAttrValues.length; i++)
                doubles[i] = parseDoubleParam(primaryDoubleAttrValues[i]);
        }
        else
            doubles = new double[0];
        count = Math.max(count, doubles.length);

        Point[] points;
        if (pointX == null && pointY == null)
        {
            // X coordinates come from listTitles and Y coordinates from listUrls. The point count
            // is the longer of the two lists, and a coordinate with no entry stays 0. For example,
            // 2 titles and 3 urls give 3 points, and the third has x 0.
            if (listTitles == null && listUrls == null)
                points = new Point[0];
            else
            {
                int xCount = listTitles != null ? listTitles.length : 0;
                int yCount = listUrls != null ? listUrls.length : 0;
                int pointCount = xCount > yCount ? xCount : yCount;
                points = new Point[pointCount];
                for (int i = 0; i < pointCount; i++)
                {
                    points[i] = new Point();
                    if (listTitles != null && listTitles.length > i)
                        points[i].x = parseIntParam(listTitles[i]);
                    if (listUrls != null && listUrls.length > i)
                        points[i].y = parseIntParam(listUrls[i]);
                }
            }
        }
        else
        {
            // A single pointX or pointY produces exactly one point. The coordinate that is not
            // given keeps the value it has in AdjustmentDefaults.defaultPoint.
            points = new Point[]{AdjustmentDefaults.defaultPoint};
            if (pointX != null)
                points[0].x = parseIntParam(pointX);
            if (pointY != null)
                points[0].y = parseIntParam(pointY);
        }
        count = Math.max(count, points.length);

        double[] secondDoubles;
        if (secondaryDoubleAttrValue != null)
            secondDoubles = new double[]{parseDoubleParam(secondaryDoubleAttrValue)};
        else if (listNotes != null)
        {
            secondDoubles = new double[listNotes.length];
            for (int i = 0; i < listNotes.length; i++)
                secondDoubles[i] = parseDoubleParam(listNotes[i]);
        }
        else
            secondDoubles = new double[0];
        count = Math.max(count, secondDoubles.length);

        int[] thirdInts;
        if (tertiaryIntAttrValue != null)
            thirdInts = new int[]{parseIntParam(tertiaryIntAttrValue)};
        else if (tertiaryIntAttrValues != null)
        {
            thirdInts = new int[tertiaryIntAttrValues.length];
            for (int i = 0; i < tertiaryIntAttrValues.length; i++)
                thirdInts[i] = parseIntParam(tertiaryIntAttrValues[i]);
        }
        else
            thirdInts = new int[0];
        count = Math.max(count, thirdInts.length);

        int[] fourthInts;
        if (quaternaryIntAttrValue != null)
            fourthInts = new int[]{parseIntParam(quaternaryIntAttrValue)};
        else if (quaternaryIntAttrValues != null)
        {
            fourthInts = new int[quaternaryIntAttrValues.length];
            for (int i = 0; i < quaternaryIntAttrValues.length; i++)
                fourthInts[i] = parseIntParam(quaternaryIntAttrValues[i]);
        }
        else
            fourthInts = new int[0];
        count = Math.max(count, fourthInts.length);

        int[] extraInts;
        if (sixthIntAttrValue != null)
            extraInts = new int[]{parseIntParam(sixthIntAttrValue)};
        else if (listPaths != null)
        {
            extraInts = new int[listPaths.length];
            for (int i = 0; i < listPaths.length; i++)
                extraInts[i] = parseIntParam(listPaths[i]);
        }
        else
            extraInts = new int[0];
        count = Math.max(count, extraInts.length);

        boolean[] flags;
        if (booleanAttrValue != null)
            flags = new boolean[]{parseFlag(booleanAttrValue)};
        else if (booleanAttrValues != null)
        {
            flags = new boolean[booleanAttrValues.length];
            for (int i = 0; i < booleanAttrValues.length; i++)
                flags[i] = parseFlag(booleanAttrValues[i]);
        }
        else
            flags = new boolean[0];
        // fourthInts comes before thirdInts in this call. Keep this order in step with the
        // parameter order of setValueAttributes.
        panel.setValueAttributes(Math.max(count, flags.length), firstInts, secondInts, doubles, points, secondDoubles,
                fourthInts, thirdInts, extraInts, flags);
    }

    /**
     * Same scheme as applyValueAttributes, but for the attribute names. Singles win over lists,
     * count is the longest array, and points are built from primaryPointXs and primaryPointYs.
     */
    private void applyAttributes(DocumentPanel panel)
    {
        int[] firstInts;
        if (primaryIntAttr != null)
            firstInts = new int[]{parseIntParam(primaryIntAttr)};
        else if (primaryIntAttrs != null)
        {
            firstInts = new int[primaryIntAttrs.length];
            for (int i = 0; i < primaryIntAttrs.length; i++)
                firstInts[i] = parseIntParam(primaryIntAttrs[i]);
        }
        else
            firstInts = new int[0];
        int count = firstInts.length;

        int[] secondInts;
        if (secondaryIntAttr != null)
            secondInts = new int[]{parseIntParam(secondaryIntAttr)};
        else if (secondaryIntAttrs != null)
        {
            secondInts = new int[secondaryIntAttrs.length];
            for (int i = 0; i < secondaryIntAttrs.length; i++)
                secondInts[i] = parseIntParam(secondaryIntAttrs[i]);
        }
        else
            secondInts = new int[0];
        count = Math.max(count, secondInts.length);

        double[] doubles;
        if (primaryDoubleAttr != null)
            doubles = new double[]{parseDoubleParam(primaryDoubleAttr)};
        else if (primaryDoubleAttrs != null)
        {
            doubles = new double[primaryDoubleAttrs.length];
            for (int i = 0; i < primaryDoubleAttrs.length; i++)
                doubles[i] = parseDoubleParam(primaryDoubleAttrs[i]);
        }
        else
            doubles = new double[0];
        count = Math.max(count, doubles.length);

        Point[] points;
        if (primaryPointX == null && primaryPointY == null)
        {
            if (primaryPointXs == null && primaryPointYs == null)
                points = new Point[0];
            else
            {
                int xCount = primaryPointXs != null ? primaryPointXs.length : 0;
                int yCount = primaryPointYs != null ? primaryPointYs.length : 0;
                int pointCount = xCount > yCount ? xCount : yCount;
                points = new Point[pointCount];
                for (int i = 0; i < pointCount; i++)
                {
                    points[i] = new Point();
                    if (primaryPointXs != null && primaryPointXs.length > i)
                        points[i].x = parseIntParam(primaryPointXs[i]);
                    if (primaryPointYs != null && primaryPointYs.length > i)
                        points[i].y = parseIntParam(primaryPointYs[i]);
                }
            }
        }
        else
        {
            points = new Point[]{AdjustmentDefaults.defaultPoint};
            if (primaryPointX != null)
                points[0].x = parseIntParam(primaryPointX);
            if (primaryPointY != null)
                points[0].y = parseIntParam(primaryPointY);
        }
        count = Math.max(count, points.length);

        double[] secondDoubles;
        if (secondaryDoubleAttr != null)
            secondDoubles = new double[]{parseDoubleParam(secondaryDoubleAttr)};
        else if (listLabels != null)
        {
            secondDoubles = new double[listLabels.length];
            for (int i = 0; i < listLabels.length; i++)
                secondDoubles[i] = parseDoubleParam(listLabels[i]);
        }
        else
            secondDoubles = new double[0];
        count = Math.max(count, secondDoubles.length);

        int[] thirdInts;
        if (tertiaryIntAttr != null)
            thirdInts = new int[]{parseIntParam(tertiaryIntAttr)};
        else if (listValues != null)
        {
            thirdInts = new int[listValues.length];
            for (int i = 0; i < listValues.length; i++)
                thirdInts[i] = parseIntParam(listValues[i]);
        }
        else
            thirdInts = new int[0];
        count = Math.max(count, thirdInts.length);

        int[] fourthInts;
        if (quaternaryIntAttr != null)
            fourthInts = new int[]{parseIntParam(quaternaryIntAttr)};
        else if (quaternaryIntAttrs != null)
        {
            fourthInts = new int[quaternaryIntAttrs.length];
            for (int i = 0; i < quaternaryIntAttrs.length; i++)
                fourthInts[i] = parseIntParam(quaternaryIntAttrs[i]);
        }
        else
            fourthInts = new int[0];
        count = Math.max(count, fourthInts.length);

        int[] extraInts;
        if (fifthIntAttr != null)
            extraInts = new int[]{parseIntParam(fifthIntAttr)};
        else if (fifthIntAttrs != null)
        {
            extraInts = new int[fifthIntAttrs.length];
            for (int i = 0; i < fifthIntAttrs.length; i++)
                extraInts[i] = parseIntParam(fifthIntAttrs[i]);
        }
        else
            extraInts = new int[0];
        count = Math.max(count, extraInts.length);

        boolean[] flags;
        if (booleanAttr != null)
            flags = new boolean[]{parseFlag(booleanAttr)};
        else if (booleanAttrs != null)
        {
            flags = new boolean[booleanAttrs.length];
            for (int i = 0; i < booleanAttrs.length; i++)
                flags[i] = parseFlag(booleanAttrs[i]);
        }
        else
            flags = new boolean[0];
        // fourthInts comes before thirdInts here too, matching setAttributes.
        panel.setAttributes(Math.max(count, flags.length), firstInts, secondInts, doubles, points, secondDoubles,
                fourthInts, thirdInts, extraInts, flags);
    }

   /**
    * Replaces the document with a centered panel that shows a multi-line report. Any exception is
    * printed and the panel may not appear, for example when getGraphics returns null because the
    * applet is not displayed yet.
    */
   private final void showStatusMessage(String report, String title)
   {
       try
       {
           if(document != null)
               remove(document);
           // A null layout lets the setBounds call in centerMessagePanel fix the panel's position.
           setLayout(null);

           messagePanel = new StatusCanvas(title);

           Graphics g = getGraphics();
           //use the message string to determine width
           int width = 0, height = 0;
           int padding = 10;
           // Width starts at twice the padding, is raised to the widest line, and then gets the
           // padding again. Height is the line height times the line count plus 3. For example,
           // lines 150 and 90 pixels wide with a font height of 15 give a size of 170x75.
           width += 2*padding;
           StringTokenizer st = new StringTokenizer(report, "\n");
           int count = st.countTokens();
           int blankLine = g.getFontMetrics().getHeight();
           height = blankLine;
           for(int i=0; i<count; i++)
           {
               String line = st.nextToken();
               width = Math.max(width,g.getFontMetrics().stringWidth(line));
               height += blankLine;
           }
           height += 2*blankLine;
           width += 2*padding;

           messagePanel.getSize();

           //set size
           messagePanel.setText("", false);
           messagePanel.setWidth(width);
           messagePanel.setHeight(height);

           centerMessagePanel();
           add(messagePanel);
           validate();

           // The report text is set only after validate, once the panel is placed.
           messagePanel.setSecondaryText(report, true);
       }
       catch(Exception e) {
           e.printStackTrace();
       }
   }

    /**
     * Starts quick start only when the DLL is linked and the browser is supported. Otherwise it
     * only logs at trace level 1, and any exception is printed.
     */
    private final void startQuickStart()
    {
        try {
            initQuickstart();

            if (quickStart!=null)
            {
                if (quickStart.isDllLinked())
                {
                    if (quickStart.isBrowserSupported())
                    {
                        quickStart.start(false,eventsDisabled);
                    }
                    else if (jiLogManager.isTrace(jiLogManager.TRACE_QUICK))
                        jiLogManager.logText(logName, "QuickStart Applet: not starting quick start, because this browser is not supported");
                }
                else if (jiLogManager.isTrace(jiLogManager.TRACE_QUICK))
                    jiLogManager.logText(logName,"QuickStart Applet: not starting quick start, because this classloader is not linked to the DLL");
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

   /**
    * Centers the message panel and clamps it at 0, so a panel larger than the applet keeps its
    * top-left corner visible. For example, 170x75 in a 400x300 applet goes to 115,112. Failures
    * are ignored.
    */
   private final void centerMessagePanel()
   {
       try
       {
           Dimension size = getSize();
           Dimension msgDim = messagePanel.getSize();
           int top = Math.max((size.height-msgDim.height)/2,0);
           messagePanel.setBounds(Math.max(((size.width-msgDim.width)/2),0),top,msgDim.width,msgDim.height);
       }
       catch(Exception e)
       {}
   }

    public interface DocumentCallback {
        public void onDocument(DocumentEvent2 event);
    }	

   /**
    * Returns null when no quick-start spec is set or when it cannot be resolved against the code
    * base.
    */
   public String getQuickstartURL()    {
       try {
            if (quickStartSpec==null)
                return null;
            Object result = AppUtil.openResource(getCodeBase(),quickStartSpec, logName);
            // A String result from resolveUrl is treated as a failed resolution: it is logged and
            // null is returned.
            if (result instanceof String) {
                jiLogManager.logText(logName,"QuickStart URL is not valid: "+result);
                return null;
            }
            return result.toString();
        }
        catch (Exception e) {e.printStackTrace();return null;}
    }

	private String fileParam = null;

	private String rawParam = null;

	private String backgroundPageParam = null;

	private String sourceObjectParam = null;

	private String backgroundSourceParam = null;

	private String pageSourceParam = null;

	private String documentBase = null;

	private String outputParam = null;

	private boolean keepOpen = false;

	private String statusParam = null;

	private String openSourceA = null;

	private String openSourceB = null;

	private String fileSetting = null;

	private String primaryParam = null;

	private String secondaryParam = null;

	private String tertiaryParam = null;

	private String flagParam = null;

	private String modeParam = null;

	private boolean opening = false;

	private static boolean verboseShutdown = false;

	/**
	 * Sets opening and hands the open work to a NamedThread named after logName, so this returns
	 * before the document is loaded. If AppUtil.isSecondFlag reports a pending shutdown, no thread
	 * is started.
	 */
	private final void startOpenDoc(final boolean rendering) throws Exception {
		this.opening = true;

		if (jiLogManager.isTrace(jiLogManager.TRACE)
				|| jiLogManager.showAppletMethods
				|| jiLogManager.showClose
				|| jiLogManager.isTraceTime()) {
			jiLogManager.logText(this.logName, "A-doOpenDoc1");
		}
		if (AppUtil.isSecondFlag(this.logName)) {
			if (verboseShutdown
					|| jiLogManager.showAppletMethods) {
				jiLogManager
						.logText(
								this.logName,
								"doOpenDoc: task start-up aborted due to pending shutown for this task.");
			}
		} else if (!AppUtil.isSecondFlag(this.logName)) {
			NamedThread t = new NamedThread(this.logName, new OpenTask(
					rendering));
			t.start();
		}
		if (jiLogManager.isTrace(jiLogManager.TRACE)
				|| jiLogManager.showAppletMethods
				|| jiLogManager.showClose
				|| jiLogManager.isTraceTime()) {
			jiLogManager.logText(this.logName, "A-doOpenDoc2");
		}
	}

	public final boolean isAppletShuttingDown() {
		boolean result = AppUtil.isSecondFlag(this.logName);
		// Every call is logged through JsLog with the result.
		JsLog.log(logName, "isAppletShuttingDown("+this.logName+"): "+result);
		return result;
	}

	private final void openDocAction(boolean rendering) {
		try {
			if (AppUtil.isSecondFlag(this.logName)) {
				if (verboseShutdown
						|| jiLogManager.showAppletMethods) {
					jiLogManager
							.logText(this.logName,
									"OpenDocAction: task aborted due to pending shutown for this task.");
				}
			} else {
				if (jiLogManager.isTrace(jiLogManager.TRACE)
						|| jiLogManager.showAppletMethods
						|| jiLogManager.showClose
						|| jiLogManager.isTraceTime()) {
					jiLogManager.logText(this.logName, "A-jiOpenDoc1");
				}
				openDocument(rendering);
				if (jiLogManager.isTrace(jiLogManager.TRACE)
						|| jiLogManager.showAppletMethods
						|| jiLogManager.showClose
						|| jiLogManager.isTraceTime()) {
					jiLogManager.logText(this.logName, "A-jiOpenDoc2");
				}
			}
		} catch (Exception ex) {
			// No exception leaves this method. Exceptions whose text contains "null" are printed
			// only when trace level 11 is on; all others are always printed.
			if (ex.toString().toLowerCase().indexOf("null") < 0
					|| jiLogManager.isTrace(jiLogManager.TRACE)) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Applies page size, status, colours and template sources first, then issues at most one main
	 * open, then waits for rendering and applies display mode and open state. The main source is
	 * chosen in this order: filelistParam, fileParam, scriptParam, baseName with archiveName,
	 * pages (the page list). Only the first one set is used.
	 */
	private final void openDocument(final boolean rendering) throws Exception {
		try {
			boolean openIssued = false;
			String url = null;
			int pageWidth = -1;
			int pageHeight = -1;
			int pageNumber = 1;
			int i = 0;
			String s = null;
			String stringVal = null;
			// While destroying or a stop is pending, all loading is skipped, but the closing
			// section below still runs unless a shutdown is flagged.
			if (!this.destroying && !this.stopPending) {
				if (jiLogManager.isTrace(jiLogManager.TRACE)
						|| jiLogManager.showAppletMethods
						|| jiLogManager.showClose
						|| jiLogManager.isTraceTime()) {
					jiLogManager.logText(this.logName, "A-Open1");
				}
				if (this.docList != null) {
					if (jiLogManager.isTrace(jiLogManager.TRACE)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-Open2");
					}
					if (this.docList.isPageColorReset()) {
						this.document.clearPageColors(null);
					}

					pageWidth = this.docList.getPageWidth();
					pageHeight = this.docList.getPageHeight();
				}
				// Without a docList, both dimensions stay -1 when passed on.
				this.document.setPageSize(pageWidth, pageHeight);

				URL codebase = getCodeBase();
				if (this.baseUrlParam != null) {
					url = this.baseUrlParam;
					this.document.setStatusText(url);
				}

				if (this.fileSetting != null) {
					s = this.fileSetting;
					this.document.setPageLabel(s);
				}

				// The first status parameter that is set wins. primaryParam gives type 0,
				// secondaryParam type 2 and tertiaryParam type 1.
				if (this.primaryParam != null
						|| this.secondaryParam != null
						|| this.tertiaryParam != null) {
					String statusMessage = null;
					int statusType = 0;
					if (this.primaryParam != null) {
						statusMessage = this.primaryParam;
					} else if (this.secondaryParam != null) {
						statusType = 2;
						statusMessage = this.secondaryParam;
					} else if (this.tertiaryParam != null) {
						statusType = 1;
						statusMessage = this.tertiaryParam;
					}
					boolean alignRight = false;
					if (this.flagParam != null) {
						alignRight = parseFlag(this.flagParam);
					}
					this.document.setStatus(statusMessage, statusType,
							alignRight);
				}

				if (this.modeParam != null) {
					this.document.setFocusGrab(parseFlag(this.modeParam));
				}

				if (this.statusParam != null) {
					DocumentSettings.setBooleanSetting(DocumentFlags.STATUS_SETTING,
							parseFlag(this.statusParam), this.logName);
				}

				if (this.appletTitle != null) {
					stringVal = AppUtil.unwrapValue(this.appletTitle);
					Object hObj = AppUtil.openResource(getFileBase(),
							stringVal, this.logName);
					// openResource may return a String or something else. Anything that is not a
					// String is cast to URL, so any other type throws ClassCastException.
					if (hObj != null) {
						if (hObj instanceof String) {
							this.document.setValueSource((String) hObj);
						} else {
							this.document.setValueUrl((URL) hObj);
						}
					}
				}

				if (this.openSourceA != null) {
					if (jiLogManager.isTrace(jiLogManager.TRACE)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-Open3");
					}
					stringVal = AppUtil.unwrapValue(this.openSourceA);
					Object hObj = AppUtil.openResource(getFileBase(),
							stringVal, this.logName);
					if (hObj != null) {
						if (hObj instanceof String) {
							this.document.setOpenSource((String) hObj);
						} else {
							this.document.loadTemplateFile((URL) hObj);
						}
					}
				}

				if (this.openSourceB != null) {
					if (jiLogManager.isTrace(jiLogManager.TRACE)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-Open4");
					}
					stringVal = AppUtil.unwrapValue(this.openSourceB);
					Object hObj = AppUtil.openResource(getFileBase(),
							stringVal, this.logName);
					if (hObj != null) {
						if (hObj instanceof String) {
							this.document.setTemplateSource((String) hObj);
						} else {
							this.document.setTemplateUrl((URL) hObj);
						}
					}
				}

				int backgroundPage = 1;
				if (this.documentId != null) {
					int imageQuality = parseIntParam(this.documentId);
					this.document.setImageQuality(imageQuality);
				}

				if (this.backgroundImagePageNumber != null) {
					// The background page is clamped to at least 1, so "0" or "-3" both give page
					// 1.
					backgroundPage = Math.max(parseIntParam(this.backgroundImagePageNumber), 1);
				}

				// Backround image handling.
				if (this.backgroundImageSpec != null) {
					if (jiLogManager.isTrace(jiLogManager.TRACE)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-OpenBack1");
					}
					Object hObj = AppUtil.openResource(getFileBase(), this.backgroundImageSpec, this.logName);
					if (hObj != null) {
						openIssued = true;
						if (hObj instanceof String) {
							this.document.loadSourceAt((String) hObj,
									backgroundPage);
						} else {
							this.document
									.loadSourceAt((URL) hObj, backgroundPage);
						}
					}
				} else if (this.backgroundImages != null) {
					if (jiLogManager.isTrace(jiLogManager.TRACE)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-OpenBack2");
					}
					// All entries share one try block. If one lookup throws, that entry and every
					// later one stay null, and the array is still passed at full length. With
					// three names where the second throws, the result is [obj, null, null].
					Object hObjs[] = new Object[this.backgroundImages.length];
					try {
						for (i = 0; i < this.backgroundImages.length; i++) {
							hObjs[i] = AppUtil.openResource(getFileBase(),
									this.backgroundImages[i], this.logName);
						}
					} catch (Exception ex) {
					}
					this.document.loadObjectArray(hObjs, backgroundPage);
				}

				if (this.overrideForeColorSpec != null) {
					if (jiLogManager.isTrace(jiLogManager.TRACE)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-OpenForeCol1");
					}
					this.document.setForegroundColor(AppUtil
							.parseColor(this.overrideForeColorSpec));
				} else if (this.overrideForeColors != null) {
					if (jiLogManager.isTrace(jiLogManager.TRACE)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-OpenForeCol12");
					}
					// Same rule as the background list. A parse failure leaves that colour and the
					// later ones null, and the array keeps overrideForeColors's length.
					Color hObjs[] = new Color[this.overrideForeColors.length];
					try {
						for (i = 0; i < this.overrideForeColors.length; i++) {
							hObjs[i] = AppUtil.parseColor(this.overrideForeColors[i]);
						}
					} catch (Exception ex) {
					}
					this.document.setForegroundColors(hObjs);
				}

				if (this.fileName != null) {
					pageNumber = parseIntParam(this.fileName);
				}

				if (this.bookmarkParam != null) {
					this.document.setDocumentName(this.bookmarkParam);
				}

				if (this.sourceObjectParam != null) {
					if (jiLogManager.isTrace(jiLogManager.TRACE)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-Open5");
					}
					stringVal = this.sourceObjectParam;
					// This resource is resolved against the code base, not getFileBase(). The same
					// applies to backgroundSourceParam, fileParam and pageSourceParam.
					Object hObj = AppUtil.openResource(codebase, stringVal,
							this.logName);
					if (hObj != null) {
						this.document.setSourceObject(hObj);
					}
				}

				if (this.backgroundSourceParam != null) {
					if (jiLogManager.isTrace(jiLogManager.TRACE)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-Open5a");
					}
					stringVal = this.backgroundSourceParam;
					Object hObj = AppUtil.openResource(codebase, stringVal,
							this.logName);
					if (hObj != null) {
						this.document.setBackgroundSource(hObj);
					}
				}

				this.document.setRendering(rendering);

				// The shutdown flag is checked again here because it can become set while the
				// settings above are being applied on this thread. Once set, no open is issued and
				// no display state is applied.
				if (!AppUtil.isSecondFlag(this.logName)) {
					if (this.filelistParam != null) {
						if (jiLogManager.isTrace(jiLogManager.TRACE)
								|| jiLogManager.showAppletMethods
								|| jiLogManager.showClose
								|| jiLogManager.isTraceTime()) {
							jiLogManager.logText(this.logName, "A-Open6");
						}
						s = this.filelistParam;
						this.document.loadFileList(s, pageNumber);
						openIssued = true;
					} else if (this.fileParam != null) {
						if (jiLogManager.isTrace(jiLogManager.TRACE)
								|| jiLogManager.showAppletMethods
								|| jiLogManager.showClose
								|| jiLogManager.isTraceTime()) {
							jiLogManager.logText(this.logName, "A-Open7");
						}
						stringVal = this.fileParam;
						Object hObj = AppUtil.openResource(codebase, stringVal,
								this.logName);
						if (hObj != null) {
							openIssued = true;
							if (hObj instanceof String) {
								stringVal = (String) hObj;
								this.document.openSource(stringVal, pageNumber);
							} else {
								this.document.reloadUrl((URL) hObj, pageNumber);
							}
						}
					} else if (this.scriptParam != null) {
						if (jiLogManager.isTrace(jiLogManager.TRACE)
								|| jiLogManager.showAppletMethods
								|| jiLogManager.showClose
								|| jiLogManager.isTraceTime()) {
							jiLogManager.logText(this.logName, "A-Open8");
						}
						s = this.scriptParam;
						Object hObj = AppUtil
								.openResource(getFileBase(), s, this.logName);
						if (hObj != null) {
							openIssued = true;
							if (hObj instanceof String) {
								stringVal = (String) hObj;
								this.document.openPage(stringVal, pageNumber);
							} else {
								this.document.openUrl((URL) hObj, pageNumber);
							}
						}
					} else if (this.baseName != null && this.archiveName != null) {
						if (jiLogManager.isTrace(jiLogManager.TRACE)
								|| jiLogManager.showAppletMethods
								|| jiLogManager.showClose
								|| jiLogManager.isTraceTime()) {
							jiLogManager.logText(this.logName, "A-Open9");
						}
						// Segmented pages.
						i = parseIntParam(this.archiveName);
						// archiveName is read as a page count, and page n is requested as baseName
						// + "&page=" + n, starting at 1. A count of 3 requests base&page=1,
						// base&page=2 and base&page=3. A count of zero or less opens nothing and
						// leaves openIssued false.
						if (i > 0) {
							Object cObjs[] = new Object[i];
							try {
								for (int j = 0; j < i; j++) {
									stringVal = this.baseName + "&page=" + (j + 1);
									cObjs[j] = AppUtil.openResource(getFileBase(), stringVal, this.logName);
								}
							} catch (Exception ex) {
							}
							openIssued = true;
							this.document.openObjectsAt(this.baseName, cObjs,
									pageNumber);
							// Both fields are cleared, so a later openDocument call fails this
							// branch's condition and does not reload the segments.
							this.archiveName = null;
							this.baseName = null;
						}
					} else if (this.pages != null) {
						if (jiLogManager.isTrace(jiLogManager.TRACE)
								|| jiLogManager.showAppletMethods
								|| jiLogManager.showClose
								|| jiLogManager.isTraceTime()) {
							jiLogManager.logText(this.logName, "A-Open10");
						}
						applySizes();
						if (this.pages != null) {
							Object extObjs[] = null;
							if (this.thumbs != null) {
								extObjs = new Object[this.thumbs.length];
								try {
									for (int j = 0; j < this.thumbs.length; j++) {
										stringVal = this.thumbs[j];
										extObjs[j] = AppUtil.openResource(
												getFileBase(), stringVal,
												this.logName);
									}
								} catch (Exception ex) {
								}
							}
							Object cObjs[] = new Object[this.pages.length];
							try {
								for (int j = 0; j < this.pages.length; j++) {
									stringVal = (String) this.pages[j];
									cObjs[j] = AppUtil.openResource(
											getFileBase(), stringVal,
											this.logName);
								}
							} catch (Exception ex) {
							}
							// Open the document.
							openIssued = true;
							stringVal = null;
							if (this.docList != null) {
								stringVal = this.docList.getName();
							}
							if (extObjs != null) {
								this.document.openObjectPairsAt(stringVal, cObjs, extObjs,
										pageNumber);
							} else {
								this.document.openObjectsAt(stringVal, cObjs,
										pageNumber);
							}
						}
					}
					if (jiLogManager.isTrace(jiLogManager.TRACE)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-Open11");
					}
					// Display mode is applied once: here, before the render wait, when
					// EARLY_DISPLAY_MODE is on, or at the end when it is off. If the setting
					// changes between the two checks, the mode can be applied twice or not at all.
					if (this.outputParam != null
							&& DocumentSettings.getBooleanSetting(
									DocumentFlags.EARLY_DISPLAY_MODE, this.logName)) {
						this.document.setDisplayMode(parseFlag(this.outputParam),
								null, noValue, false);
					}

					this.document.waitUntilRenderDone();

					if (jiLogManager.isTrace(jiLogManager.TRACE)
							|| jiLogManager.showAppletMethods
							|| jiLogManager.showClose
							|| jiLogManager.isTraceTime()) {
						jiLogManager.logText(this.logName, "A-Open12");
					}
					applyColors();

					if (this.pageSourceParam != null) {
						if (jiLogManager.isTrace(jiLogManager.TRACE)
								|| jiLogManager.showAppletMethods
								|| jiLogManager.showClose
								|| jiLogManager.isTraceTime()) {
							jiLogManager.logText(this.logName, "A-Open13");
						}
						stringVal = this.pageSourceParam;
						Object hObj = AppUtil.openResource(codebase, stringVal,
								this.logName);
						if (hObj != null) {
							if (hObj instanceof String) {
								stringVal = (String) hObj;
								this.document.loadSource(stringVal);
							} else {
								this.document.loadSource((URL) hObj);
							}
						}
					} else if (this.documentUrls != null) {
						if (jiLogManager.isTrace(jiLogManager.TRACE)
								|| jiLogManager.showAppletMethods
								|| jiLogManager.showClose
								|| jiLogManager.isTraceTime()) {
							jiLogManager.logText(this.logName, "A-Open14");
						}
						// Add the document pages.
						Object cObjs[] = new Object[this.documentUrls.length];
						try {
							for (int j = 0; j < this.documentUrls.length; j++) {
								stringVal = this.documentUrls[j];
								cObjs[j] = AppUtil.openResource(getFileBase(),
										stringVal, this.logName);
							}
						} catch (Exception ex) {
						}
						this.document.setPageObjects(cObjs);
					}
				}
			}
			if (jiLogManager.isTrace(jiLogManager.TRACE)
					|| jiLogManager.showAppletMethods
					|| jiLogManager.showClose
					|| jiLogManager.isTraceTime()) {
				jiLogManager.logText(this.logName, "A-Open15 openIssued="
						+ openIssued);
			}

			if (!AppUtil.isSecondFlag(this.logName)) {
				// When no open was issued, nothing else has waited for rendering or marked the
				// document ready, so this path does both and refreshes the menus itself.
				if (!openIssued) {
					this.document.waitUntilRenderDone();
				}
				if (this.outputParam != null
						&& !DocumentSettings.getBooleanSetting(
								DocumentFlags.EARLY_DISPLAY_MODE, this.logName)) {
					this.document.setDisplayMode(parseFlag(this.outputParam),
							null, noValue, false);
				}
				if (!openIssued) {
					if (this.document != null) {
						this.document.setReady(true);
					}
					this.document.refreshView();
					this.document.repaintMenus();
				}
				this.document.applyOpenState(true, openIssued,
						this.keepOpen);
			}
			if (jiLogManager.isTrace(jiLogManager.TRACE)
					|| jiLogManager.showAppletMethods
					|| jiLogManager.showClose
					|| jiLogManager.isTraceTime()) {
				jiLogManager.logText(this.logName, "A-Open16");
			}

		} finally {
			// This always runs, including after an exception or when destroying/stopPending
			// skipped the work. It clears opening and sets instanceId, which handleLinkCommand
			// requires, then calls releaseDocumentResources.
			this.opening = false;
			this.instanceId = true;
			releaseDocumentResources();
		}
	}

	/** Returns the file base as a URL, resolving a &lt;documentbase&gt; token
	 * when that setting is on, or the code base when no file base is set.
	 *
	 * @return The file base URL. */
	private URL getFileBase() throws Exception {
		URL result;
		// With no file base set, the applet code base is used, and the RESOLVE_BASES setting is
		// not consulted.
		if (this.fileBase != null) {
			if (DocumentSettings.getBooleanSetting(
					DocumentFlags.RESOLVE_BASES, this.logName)) {
				result = resolveUrl(this.fileBase, true);
			} else {
				result = new URL(this.fileBase);
			}
			if (jiLogManager.isTrace(jiLogManager.TRACE_NET)) {
				jiLogManager.logText(this.logName, "FileBase Value: "
						+ result.toString());
			}
		} else {
			result = getCodeBase();
		}

		return result;
	}

	/** Returns the document base as a string, resolving a &lt;documentbase&gt;
	 * token when that setting is on, or the fallback base when no document
	 * base is set.
	 *
	 * @return The document base. */
	private String getDocumentBaseValue() throws Exception {
		String result;
		if (this.documentBase != null) {
			if (DocumentSettings.getBooleanSetting(
					DocumentFlags.RESOLVE_BASES, this.logName)) {
				result = resolveUrl(this.documentBase, false).toString();
			} else {
				result = this.documentBase;
			}
			if (jiLogManager.isTrace(jiLogManager.TRACE_NET)) {
				jiLogManager.logText(this.logName, "DocumentBase Value: "
						+ result);
			}
		} else {
			// With no document base set, baseDir is returned as is and may be null.
			result = this.baseDir;
		}

		return result;
	}

	/** Replaces a &lt;documentbase&gt; token in the given string with the
	 * parent of the document base, when one is found; otherwise builds the URL
	 * from the string as given.
	 *
	 * @param urlArg
	 *            The string URL to expand
	 * @param useOriginal
	 *            Passed on to the token replacement
	 * @return The expanded URL
	 * @exception Exception
	 *                If an error occurs. */
	private URL resolveUrl(final String urlArg,
			final boolean useOriginal) throws Exception {
		URL result;
		URL urlBase = null;
		// The token lookup is case-insensitive; the English locale keeps the lower-casing
		// independent of the default locale. The original string, not the lower-cased copy, is
		// passed on for replacement.
		String value = urlArg.toLowerCase(Locale.ENGLISH);
		int p = value.indexOf("<documentbase>");
		if (p != -1) {
			urlBase = AppUtil.getParentUrl(getDocumentBase(),
					this.logName);
			if (urlBase != null) {
				result = AppUtil.resolveUrl(urlArg,
						"<documentbase>", urlBase, useOriginal, this.logName);
			} else {
				// If no parent of the document base is found, the token is left in the string and
				// new URL parses it unchanged.
				result = new URL(urlArg);
			}
		} else {
			result = new URL(urlArg);
		}
		return result;
	}

	/** Parses the integer list values and hands them to the document. */
	private final void applySizes() {
		int[] dims = null;
		if (this.pageColors != null) {
			dims = new int[this.pageColors.length];
			try {
				for (int i = 0; i < this.pageColors.length; i++) {
					// Each entry that toInt cannot read becomes 0, because 0 is passed
					// as its default.
					dims[i] = AppUtil.toInt(this.pageColors[i],
							0);
				}
			} catch (Exception pe) {
			}
			this.document.setPageColors(dims);
		}
	}

	/** Passes a link event to this applet's viewers and, through
	 * performLinkCommand, to the other applets on the page.
	 *
	 * @param event
	 *            The link information. */
	private void handleLinkCommand(final DocumentEvent3 event) {
		// Links are handled only once linkEnabled is set and one openDocument call has finished.
		if (this.linkEnabled && this.instanceId) {
			try {
				if (this.getActualApplet() != null) {
					try {
						Enumeration applets = this.getAppletContext().getApplets();
						while (applets.hasMoreElements()) {
							Applet applet = (Applet) applets.nextElement();
							if (applet != null) {
								boolean processed = true;
								boolean primary = false;
								// The applet itself and its delegate are delivered to directly
								// through dispatchLinkEvent, not by reflection. A non-main-viewer
								// event with no sub window open reaches neither of them.
								if (applet.equals(this)) {
									primary = true;
								}
								if (this.delegateApplet != null
										&& applet.equals(this.delegateApplet)) {
									primary = true;
								}
								if (primary) {
									processed = false;
									if (event.isMainViewerEvent()) {
										this.dispatchLinkEvent(event,
												this.appletName, this.document);
									} else if (this.document.isSubWindowOpen()) {
										this.dispatchLinkEvent(event,
												this.appletName, this.document
														.getSubWindowViewer());
									}
								}
								// Every other applet on the page receives the event and appletName
								// through its performLinkCommand method, if it has one. An applet
								// without that method is skipped.
								if (processed) {
									// Other applets receive the event by reflection.
									ReflectiveTarget ot = null;
									try {
										ot = new ReflectiveTarget(applet, this.logName);
										Method method = ot.findMethod("performLinkCommand");
										if (method != null) {
											ot.invoke(method, event, this.appletName);
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									} finally {
										ot.dispose();
									}
								}
							}
						}
					} catch (Exception e) {
						jiLogManager.handleException(this.logName, e);
					}
				}
			} catch (Exception ex) {
				jiLogManager.handleException(this.logName, ex);
			}
		}
	}

    /**
     * Delegates to handleEvent and returns its result unchanged.
     */
    public final String javaScriptUpdate(final DocumentEvent3 event) {
        return handleEvent(event);
    }
	private boolean mayScript2 = false;
	private boolean mayScriptChecked = false;


	private final String handleEvent(DocumentEvent3 event) {
		String returnValue = "";
		try {
			if (eventsDisabled) {
				return returnValue;
			}
			
			if (event.getType() == 49) {
				handleLinkCommand(event);
			}
			else if (event.getType() == 16) {
				gotoNextDoc();
				event.setType(20);
				event.setText("Doc " + getDocIndex()+ " of " + getNumDocs());
			}
			else if (event.getType() == 17) {
				gotoPrevDoc();
				event.setType(20);
				event.setText("Doc " + getDocIndex() + " of " + getNumDocs());
			}
			else if (event.getType() == 18) {
				gotoFirstDoc();
				event.setType(20);
				event.setText("Doc " + getDocIndex() + " of " + getNumDocs());
			}
			else if (event.getType() == 19) {
				gotoLastDoc();
				event.setType(20);
				event.setText("Doc " + getDocIndex() + " of " + getNumDocs());
			}
			else if (event.getType() == 20) {
				openDoc(event.getIntValue());
			}

			boolean useWildCard = false;

			// Event 11 carries a script to run directly, or goes to the subclass hook for "*"
			if (event.getType() == 11) {
				if (eventHandlerName != null ) {
					if (eventHandlerName.equals("*")) {
						useWildCard = true;
					}
				}
				
				if (useWildCard) {
					defaultCustomResult(event.getText());
				}
				else {
					callCustomJSFunction(event.getText());
				}
				return returnValue;
			}

			if (eventHandlerName == null &&
					serverEventHandler == null &&
					eventHandler == null &&
					imageUrl == null) {
				return returnValue;
			}

			if (eventHandlerName == null &&
					serverEventHandler == null &&
					eventHandler != null &&
					imageUrl == null) {
				returnValue = "Javascript event handler has not been defined";
				return returnValue;
			}

			if (eventHandlerName == null &&
					serverEventHandler == null &&
					imageUrl == null) {
				return returnValue;
			}

			if (mayScript == null) {
				if (imageUrl == null || event.getType() == 23) {
					returnValue = "The MayScript tag needs to be included in your HTML, and set " +
												"to a value of 'TRUE' for your EventHandler to work (" +
												eventHandlerName + ").";

					jiLogManager.logText(logName, returnValue);
					return returnValue;
				}
			}
			else {
				if (isMayScript() == false) {
					returnValue = "The MayScript tag needs to be set to a value of 'TRUE' for your " +
												"EventHandler to work (" + eventHandlerName + ").";

					jiLogManager.logText(logName, returnValue);
					return returnValue;
				}
			
			}

			if (serverEventHandler != null) {
				if (event.getType() != 34 &&
						event.getType() != 44 &&
						event.getType() != 45) {
					boolean processServerEvent = true;
					if (eventSelector != null) {
						processServerEvent = false;
						if (eventSelector.contains("" + event.getType())) {
							processServerEvent = true;
						}
					}
					if (processServerEvent) {
						initEventProcessor();
						focusTask.submit(new DocumentEvent2(174, event, serverEventHandler));

					}
				}
			}

			if (eventHandlerName != null) {

				boolean propagate = false;

				if (eventFilter != null) {
					if (eventFilter.find("" + event.getType()) != null) {
						propagate = true;
					}
				}

				if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName, instanceId + ">JS: Event propogate = " + propagate + ", event = " + event);

				if (propagate) {
					Object args[] = null;
					String text = event.getText();
					if (document.getBooleanSetting(DocumentFlags.ESCAPE_EVENT_TEXT)) {
						text = CommonUtil.replace(
								CommonUtil.replace(text, "'", "\\'"), "\n", "\\n");
					}

					String json = null;

					if (document.getBooleanSetting(DocumentFlags.JSON_EVENT_HANDLER)) {
						args = new Object[3];
						json = event.getJson();
						args[2] = json;
						if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName, instanceId + ">JS: JSON event handler chosen; third parameter = " + args[2]);
					}
					else {
						args = new Object[2];
					}

					java.lang.Integer nm = new java.lang.Integer(event.getType());
					args[0] = nm;
					args[1] = text;

					if (event.isNewWindow() && event.getType() != 23) {
						if (args[1] == null)
							args[1] = "";
						args[1] = (String)args[1] + " (NW)";
					}

					returnValue = callEventHandler(eventHandlerName, args, event.getType());
				}
			}

			if (imageUrl != null == false || event.getType() == 23 || event.getType() == 44 || event.getType() == 45) {
				return returnValue;
			}

			boolean success = true;

			if (imageAllowed != null) {
				success = parseFlag(imageAllowed);
				success = (success == false);

			}

			if (success) {
				success = (event.getType() == 7);
			} else {
				success = (event.getType() == 8);

			}

			if (success == false) {
				return returnValue;
			}

			String t = event.getObjectType();

			if (t == null || t.toLowerCase().equals("image") == false) {
				return returnValue;

			}

			success = true;

			if (imageType != null) {
				char c[] = imageType.toLowerCase().toCharArray();

				success = false;

				if (event.getKeyChar() == c[0]) {
					success = true;

				}

				char c2[] = imageType.toUpperCase().toCharArray();

				if (event.getKeyChar() == c2[0]) {
					success = true;
				}

				if (success) {
					CommonUtil.onKeyMatch();
				}

			}

			if (!success)
				return returnValue;
			String urlname = new String(imageUrl);
			StringBuffer url = CommonUtil.makeUrl(getCodeBase(), urlname, logName);

			String s = url.toString();
			s = CommonUtil.replace(s, "<x>", "" + event.getX());

			s = CommonUtil.replace(s, "<y>", "" + event.getY());

			s = CommonUtil.replace(s, "<r>", "" + event.getRotation());
			s = CommonUtil.replace(s, "<f>", "" + event.getFactor());

			java.lang.Double d = event.getFactor();
			java.lang.Integer n = FormatUtil.formatValue(d.toString());
			s = CommonUtil.replace(s, "<fo>", "" + n);

			s = CommonUtil.replace(s, "<z>", "" + event.getZ());
			s = CommonUtil.normalizeUrl(s, logName);
			if (jiLogManager.isTrace(jiLogManager.TRACE)) {
				jiLogManager.logText(logName, "Server object = " + s);
			}
			if (imageTarget != null) {
				DocumentOpener.openInTarget(new URL(s), imageTarget, document, null, logName, "AppletOpenOnClick1");
				return returnValue;

			}
			DocumentOpener.open(new URL(s), document, null, logName, "AppletOpenOnClick2");
		}
		catch (Exception ex) {
			returnValue = ex.toString();
			ex.printStackTrace();
		}
		return returnValue;
	}

	private synchronized void initEventProcessor() {

		if (focusTask == null) {

			Class cl = null;
			if (serverProcessorClass == null) {
				cl = CommandProcessor.loadClass("viewer.applet.jiServerEventProcessor");
				serverProcessorClass = cl;
			}
			else {
				cl = serverProcessorClass;
			}
			focusTask = CommandProcessor.createProcessor(cl, this, logName);
		}
	}

	private final boolean isMayScript() {

		try {
			if (mayScriptChecked == false) {
				if (mayScript != null) {
					mayScript2 = parseFlag(mayScript);
				}
				else {
					mayScript2 = false;
				}
				mayScriptChecked = true;
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return mayScript2;
	}

	/**
	 * Returns the browser window holding this applet, or null if it cannot be reached.
	 */

	private Object getJSWindow() {

		JSObject window = null;
		try {
			window = null;
			try {
				getActualApplet();
				window = JSObject.getWindow(this);
			} catch (Throwable ex) {
				jiLogManager.handleException(logName, ex);
			}
			if (window != null) {
				return window;
			}
			try {
				window = JSObject.getWindow(getActualApplet());
			} catch (Exception e) {
				if (e instanceof JSException) {
					jiLogManager.logText(logName, "Unable to retrieve JS parent window. Ensure that a mayscript=\"true\" element is listed in the <applet> tag");
				}
				window = null;
			}
			return window;
		} catch (java.lang.NoClassDefFoundError nc) {
			jiLogManager.logText(logName, "getJSWindow failed: " + nc.getMessage());
			jiLogManager.handleException(logName, nc);
			return null;
		} catch (Throwable t) {
			jiLogManager.handleException(logName, t);
			return null;
		}
	}

	public void traceJavaScript(String message) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName, "---> JS: " + message);
	}

	public final void setEventHandlerResponse(String response) {
		handlerResponse = response;
	}

	/**
	 * Evaluates the given script in the browser window.
	 * 
	 * @param functionName script to evaluate
	 * @return the result of the evaluation, or null
	 */
	public Object callCustomJSFunction(String functionName) {

		String returnValue = null;
		try {
			if (permissions.checkSecurity(returnValue, 7) == false) {
				return null;
			}
			if (isMayScript() == false) {
				return null;
			}
			Object result = null;
			JSObject window = (JSObject) getJSWindow();
			if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
				jiLogManager.logText(logName, "Calling custom function: " + functionName);
			}
			result = JsBridge.callJs(window, window, "eval", new String[] {functionName}, logName);
			if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
				jiLogManager.logText(logName, "Calling custom function: " + functionName + " returned <" + result + ">");
			}
			return result;

		}
		catch (Exception ex) {
			if (stopPending == false) {
				jiLogManager.logText(logName, "Error processing : " + returnValue);
				ex.printStackTrace();
				jiLogManager.handleException(logName, ex);

			}
		}
		return null;
	}

	private final String callEventHandler(String eventHandler, Object args[], int eventId) {
		String returnValue = null;
		try {
			if (permissions.checkSecurity(returnValue, 7) == false) {
				return "";
			}
			if (isMayScript() == false) {
				return "";
			}
			Object result = null;
			handlerResponse = null;
			JSObject window = (JSObject) getJSWindow();
			result = JsBridge.callJs(window, window, eventHandler, args, logName);
			if (result == null && eventHandler != null && "*".equals(eventHandler)) {
				result = defaultEventResult(eventId, args);
			}
			if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
				jiLogManager.logText(logName, "EventHandler: " + eventHandler + " returned <" + result + ">");
				jiLogManager.logText(logName, "EventHandler: " + eventHandler + " response <" + handlerResponse + ">");
			}
			
			if (result == null) {
				result = handlerResponse;
			}
			else if (result.toString() != null) {
				if (result.toString().toLowerCase().startsWith("undefined")) {
					 result = handlerResponse;
				}
			}
			else if (result.toString() == null) {
				result = handlerResponse;
			}
			
			if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
				jiLogManager.logText(logName, "EventHandler: " + eventHandler + " final response <" + result + ">");
			}
			
			try {
				if (result == null) {
					return "";
				}
				if (eventId == 23) {
					return "";
				}
		
				return result.toString();
			} catch (Exception ex1) {
				jiLogManager.handleException(logName, ex1);
				return "";
			}
		}
		catch (Exception ex) {
			if (stopPending == false) {
				jiLogManager.logText(logName, "Error processing : " + returnValue);
				eventHandlerError = ex.toString();
				ex.printStackTrace();
				jiLogManager.handleException(logName, ex);
				return ex.toString();
			}
		}
		return "";
	}
	
	/**
	 * Result for the "*" event handler when the script returned nothing; null unless overridden.
	 * 
	 * @param eventId
	 * @param args
	 * @return
	 */
	protected Object defaultEventResult(int eventId, Object[] args) {
		return null;
	}
	
	/**
	 * Handles a custom script event for the "*" event handler; does nothing unless overridden.
	 * 
	 * @param functionName
	 * @return
	 */
	protected Object defaultCustomResult(String functionName) {
		return null;
	}

	private static boolean parseFlag(String flag) {

		return StartupUtil.toBoolean(flag, false);

	}

	private static int parseIntParam(String value) {

		return CommonUtil.toInt(value);
	}

	private static double parseDoubleParam(String value) {
		return CommonUtil.parseDouble(CommonUtil.cleanParam(value), 0d);
	}

	private Rectangle parseRect(String rectAsString) {
		rectAsString = CommonUtil.cleanParam(rectAsString);
		if (rectAsString != null) {
			String x = null;
			String y = null;
			String width = null;
			String height = null;
			StringTokenizer st = new StringTokenizer(rectAsString, ",");
			if (st.countTokens() == 4) {
				x = st.nextToken();
				y = st.nextToken();
				width = st.nextToken();
				height = st.nextToken();
				Rectangle returnValue = null;
				if (x == null || y == null || width == null || height == null) {
					returnValue = null;
				}
				else {
					returnValue =
					new Rectangle(
					CommonUtil.parseInt(x, 40),
							CommonUtil.parseInt(y, 40),
							CommonUtil.parseInt(width, 200),
							CommonUtil.parseInt(height, 220)
					);
				}
				return returnValue;
			}
		}
		return null;
	}

	public final void print(Graphics g) {
		try {
			if (document != null)
				document.print(g);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void stopApplet() {
		CommonUtil.logStop(logName);
		if (jiLogManager.isTrace(jiLogManager.TRACE) 
			|| jiLogManager.showAppletMethods 
			|| jiLogManager.showClose 
			|| jiLogManager.isTraceTime()) {
			jiLogManager.logText(logName, "jiStop1 ");
		}
		try {
			shutdownQuickstart();
			stopPending = true;
			if (jiLogManager.isTrace(jiLogManager.TRACE) 
				|| jiLogManager.showAppletMethods
				|| jiLogManager.showClose 
				|| jiLogManager.isTraceTime())
				jiLogManager.logText(logName, "jiStop1a ");
			if (quickStart != null) {
				quickStart.close(true);

			}

			if (document != null) {
				document.setStopping(true);
				document.setActive(false);
				document.unload(false, null, -1, false);
				if (jiLogManager.isTrace(jiLogManager.TRACE) 
					|| jiLogManager.showAppletMethods 
					|| jiLogManager.showClose 
					|| jiLogManager.isTraceTime())
					jiLogManager.logText(logName, "jiStop1b1 ");
				document.setStatus(0);
				if (jiLogManager.isTrace(jiLogManager.TRACE) 
					|| jiLogManager.showAppletMethods 
					|| jiLogManager.showClose 
					|| jiLogManager.isTraceTime())
					jiLogManager.logText(logName, "jiStop1b2 ");
				notifyAppletStopped();
				if (jiLogManager.isTrace(jiLogManager.TRACE) 
					|| jiLogManager.showAppletMethods 
					|| jiLogManager.showClose 
					|| jiLogManager.isTraceTime())
					jiLogManager.logText(logName, "jiStop1d ");
				
			}
		}
		catch (Exception ex) {
			if (document != null)
				document.setStopping(false);
			if (jiLogManager.isTrace(jiLogManager.TRACE) 
				|| jiLogManager.showAppletMethods 
				|| jiLogManager.showClose 
				|| jiLogManager.isTraceTime())
				jiLogManager.logText(logName, "jiStop2 ");
			return;
		}
		catch (Throwable t) {
			if (document != null)
				document.setStopping(false);
			if (jiLogManager.isTrace(jiLogManager.TRACE) 
				|| jiLogManager.showAppletMethods 
				|| jiLogManager.showClose 
				|| jiLogManager.isTraceTime())
				jiLogManager.logText(logName, "jiStop2 ");
			throw t;
		}
		if (document != null)
			document.setStopping(false);
		if (jiLogManager.isTrace(jiLogManager.TRACE) 
				|| jiLogManager.showAppletMethods 
				|| jiLogManager.showClose 
				|| jiLogManager.isTraceTime())
			jiLogManager.logText(logName, "jiStop2 ");
	}

 /**
  * Cleans up after the applet: releases the document panel, the cached
  * data, the dispatcher and the command processor.
  */

  private void destroyApplet(boolean sync) {

    try {

      if(jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
        jiLogManager.logText(logName, "jiDestroy start " +
                Thread.currentThread().getName() + " " + logName);

      if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
              jiLogManager.showClose || jiLogManager.isTraceTime())
              jiLogManager.logText(logName, "jiDestroy1a23");

      AppUtil.startMonitor(logName);

      if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
              jiLogManager.showClose || jiLogManager.isTraceTime())
                jiLogManager.logText(logName, "jiDestroy1b");

      try {

        // This is set before the destroyed check and is never reset, so it stays true after
        // repeated calls.
        destroying = true;

        if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "jiDestroy2");

        // The image teardown runs once per instance. The finally cleanup below still runs on every
        // call, and its null checks make a repeated pass do nothing.
        if(destroyed == false) {

          if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
                  jiLogManager.showClose || jiLogManager.isTraceTime())
                    jiLogManager.logText(logName, "jiDestroy3");

          if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
                  jiLogManager.showClose || jiLogManager.isTraceTime())
                    jiLogManager.logText(logName, "jiDestroy7");

          AppUtil.startMonitor(logName);

          if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
                  jiLogManager.showClose || jiLogManager.isTraceTime())
                    jiLogManager.logText(logName, "jiDestroy8");

          destroyImages();

          if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
                  jiLogManager.showClose || jiLogManager.isTraceTime())
                    jiLogManager.logText(logName, "jiDestroy9");

          // This is set only after destroyImages returns normally. If an exception escapes it,
          // destroyed stays false and a later call tries the teardown again.
          destroyed = true;

        }

      } catch (Exception exception) {
        exception.printStackTrace();

      } finally {

        if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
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

        if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "jiDestroy9b");

        try {
          if (htmlParamsList != null) {
              htmlParamsList.clear();
              htmlParamsList = null;
          }
        } catch (Exception exception) {}

        if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "jiDestroy9c");

        try {
          // appletDispatcher is static, so disposing it here and setting it to null affects every
          // jiApplet loaded by the same class loader. Any instance destroyed later finds it null
          // and skips this step.
          if(appletDispatcher != null) {
              appletDispatcher.removeAll();
              appletDispatcher = null;
          }
        } catch (Exception exception) {}

        if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "jiDestroy9d");

        // This is in the finally block, so the command processor is stopped even if the image
        // teardown throws.
        releaseCommands(sync);

        if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "jiDestroy10");

      }

      if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
              jiLogManager.showClose || jiLogManager.isTraceTime())
                jiLogManager.logText(logName, "jiDestroy11");

      AppUtil.startMonitor(logName);

      if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
              jiLogManager.showClose || jiLogManager.isTraceTime())
                jiLogManager.logText(logName, "jiDestroy12");

      if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
              jiLogManager.showClose || jiLogManager.isTraceTime())
                jiLogManager.logText(logName, "jiDestroy13");

      clearEventList(-1, eventFilter);
      clearEventList(1, eventSelector);

      if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
              jiLogManager.showClose || jiLogManager.isTraceTime())
                jiLogManager.logText(logName, "jiDestroy14");

    } finally {

      // This is in the outer finally, so the end trace pairs with the start trace even when the
      // body throws.
      if(jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
        jiLogManager.logText(logName, "jiDestroy end " +
                Thread.currentThread().getName() + " " + logName);

    }

  }

  private final void releaseCommands(boolean sync) {

    try {

     // This is cleared before the processor is stopped, so commandsActive reads false from the
     // moment stopping begins.
     commandsActive = false;

    if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
          jiLogManager.logText(logName, "Applet command processor releasing commands: " +
                  (sync));

      if(commandProcessor != null)
        commandProcessor.requestStop();

  if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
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

    if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
            jiLogManager.showClose || jiLogManager.isTraceTime())
              jiLogManager.logText(logName, "A-DestroyImage1");

    // This is cleared even when there is no document panel.
    instanceId = false;

    try {

      if(document != null) {

        if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "A-DestroyImage2");

        document.loadSource(this);

        if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "A-DestroyImage3-1");
        // The refresh and the running-state change are each guarded, so a failure in either still
        // lets the panel be detached.
        try {
        document.refreshView();
        } catch (Exception e) {
        e.printStackTrace();
        }

        if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "A-DestroyImage3-2");

        try {
          document.setRunning(!documentPoolEnabled);
        } catch (Exception e) {
        e.printStackTrace();
        }

        if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "A-DestroyImage4");

        remove(document);

        // documentPool is static and shared between instances, and it must be set whenever pooling
        // is on. A NullPointerException here is swallowed by the catch below and leaves document
        // non-null.
        if(documentPoolEnabled)
          documentPool.getItem(cachedDocument);

        if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "A-DestroyImage4a");

        AppUtil.removeAll((Container) this, logName);

        if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
                jiLogManager.showClose || jiLogManager.isTraceTime())
                  jiLogManager.logText(logName, "A-DestroyImage5");

        AppUtil.startMonitor(logName);

        if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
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

        if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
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

    if(jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.showAppletMethods ||
            jiLogManager.showClose || jiLogManager.isTraceTime())
              jiLogManager.logText(logName, "A-DestroyImage9");

  }

    private String parameterText = null;
    private String optionText = null;
    private String[] parameterValues = null;
    private String settingText = null;
    private String[] settingValues = null;
    private String[] labelValues = null;
    private String[] extraValues = null;
    Object[] itemCache = null;

    /**
   *  Counter used to create a unique instance name
   */
  private static int nameCounter = 1;

    /**
   *  Standalone entry point.
   *
   *    With a rootdir argument every file below that directory is loaded in turn
   *    and the results are reported; otherwise a viewer window is opened.
   */
  public static void main (String args[]) {

    // Get an instance name to use for this process
    
    String instanceName = "-"+"ap"+nameCounter++;

    AppUtil.setParentObject(new Integer(0), instanceName);
    AppUtil.setCurrentInstance(instanceName);
    AppUtil.incrementNesting();
    MessageResources.setBundle(LanguageBundle.getDefault());

    if (timingEnabled) {
        jiLogManager.setTrace(39, true);
        jiLogManager.logTime(instanceName, "Start1");
    }

    try {

        String tempListfile = null;
        String tempLogfile = null;
        String tempRootdir = null;
        String tempResourceDir = null;
        
        if ((args != null) && (args.length > 0)) {
            // The scan starts at index 1 because args[0] is reserved for res= or a file path. Only
            // the first debug= argument counts.
            for (int i=1; i<args.length; i++) {
                String temp = args[i];
                if (temp.startsWith("debug=")) {
                    debugLevel = AppUtil.toInt(temp.substring(6), 0);
                    break;
                }
            }
        }

      // Step through the input parameters and then assign the values.
        
      if ((args != null) && (args.length > 0)) {

            // Options are matched after lowercasing, so the paths taken from them are lower-case
            // as well.
            String temp = args[0].toLowerCase();
            if (temp.startsWith("res=")) {
                tempResourceDir = temp.substring(4);
            }
            
        // Search mode uses fixed positions: args[1] listfile=, args[2] rootdir=, args[3] logfile=.
        // It needs at least three arguments. A rootdir= in any other position is not recognised.
        if (args.length > 2) {
          String nextArg;
          nextArg = args[1].toLowerCase();
          String temp2 = args[2].toLowerCase();
            if (nextArg.startsWith("listfile=")) {
            tempListfile = nextArg.substring(9);
          }
          if (args.length > 3) {
            nextArg = args[3].toLowerCase();
                if (nextArg.startsWith("logfile=")) {
              tempLogfile = nextArg.substring(8);
            }
          }
                if (temp2.startsWith("rootdir=")) {
            tempRootdir = temp2.substring(8);
                    jiLogManager.logText(instanceName, " ");
                    jiLogManager.logText(instanceName, " - viewONE image search and test -");
                    jiLogManager.logText(instanceName, " ");
            jiLogManager.logText(instanceName, "Using resource directory : "+tempResourceDir);
                    jiLogManager.logText(instanceName, "Using listfile : "+tempListfile);
            jiLogManager.logText(instanceName, "Using rootdir : "+tempRootdir);
            if (tempLogfile != null) {
                        jiLogManager.logText(instanceName, "Using logfile : "+tempLogfile);
                    }
          }
        }
      }

    String srcFile = null;
        
        if (debugLevel == 1) {
            TraceSettings.set(DocumentFlags.DEBUG_LEVEL1_FLAG, true, instanceName);
        } else if (debugLevel == 2) {
            TraceSettings.set(DocumentFlags.DEBUG_LEVEL2_FLAG, true, instanceName);
        }

        if (debugLevel == 1) {}

        // res= comes first when given; a path as first argument opens with no resource directory.
        if (tempResourceDir != null) Config.setResourceBase(new File(tempResourceDir).toURL()); 

        fileStore = new IoHelper(AppUtil.getLicenseFileName(instanceName), null, false);
        fileStore.initialize(instanceName, (ActivationListener)null, true);

            // Make a document viewer with no scripting
        
      DocumentPanel appPanel = createDocumentPanel(false, null, null, fileStore, 
                                            tempResourceDir, null, srcFile, instanceName, false);
        appPanel.setReadOnly(true);
        
        if (debugLevel == 1) {}

      appPanel.setAnnotsVisible(true);

      // Directory search mode: load every file below the root directory and report the results.
      
      if (tempRootdir != null) {

            jiLogManager.logText(instanceName, " ");
            jiLogManager.logText(instanceName, "Starting...");
            
        DocumentSource tempInput = null;
            
        // The log file is deleted first so each run starts empty. A failed delete, such as a
        // missing file, is ignored. A failed open ends the process.
        if (tempLogfile != null) { 
                try {
                    DocumentSource.delete(tempLogfile, instanceName);
                } catch (Exception excY) {
                }
          try {
                tempInput = new DocumentSource(tempLogfile, true, false, 0, false, instanceName);
          } catch (Exception excX) {
           excX.printStackTrace();
           System.exit(0);
          }
        }
            
        FileOutputStream tempOutput = null;
            
        if (tempListfile != null) {
          try {
            // The list file is opened in append mode, so failures from earlier runs stay in it.
            // Its numbering restarts at 1 on every run.
            tempOutput = new FileOutputStream(tempListfile, true);
          } catch (Exception excX) {
           excX.printStackTrace();
           System.exit(0);
          }
        }
        
        int totFiles = 0;
        int totDirs = 0;
        int totFilesFailed = 0;
        int totImagesFailed = 0;
        long totalTime1 = System.currentTimeMillis();
        long totTime1 = 0;
        long totTime2 = 0;
        int totImages = 0;
            
        // If the toolbars cannot be laid out, no search is done. The summary below is still
        // logged, with all counts at 0.
        if (!(appPanel.layoutToolbars((SelectionListener)null))) {
            
            jiLogManager.logText(instanceName, "Problem starting.");
        
        } else {
            
            jiLogManager.logText(instanceName, "Started OK...");
            jiLogManager.logText(instanceName, " ");

            if (tempInput != null) {
                jiLogManager.logText(instanceName, "Working...");
                logMessage(instanceName, tempInput, "Searching...");
            } else {
                jiLogManager.logText(instanceName, "Searching...");
            }
            // Lines go through logMessage. When a log file is open, the same lines are also sent
            // to jiLogManager.
            logMessage(instanceName, tempInput, " ");
        
          // lfs is used as a queue: the head is removed and subdirectories are appended. The tree
          // is therefore walked breadth-first. Each directory's files are drained from lfs2 before
          // the next directory is taken.
          ItemList lfs = new ItemList("jiApplet3");  // directories still to be scanned
          ItemList lfs2 = new ItemList("jiApplet4"); // files of the current directory
          lfs.add(tempRootdir);

          String pathSep = UrlPathUtils.getSeparator();
                
          totDirs = 1;

          String[] files = null;

          // Load timeout in milliseconds for each file and each page.
          int maxWaitTime = 10000;
          
          String fullName = "";
          
          totalTime1 = System.currentTimeMillis();

          // Process the tree                 
                
            while (lfs.size() > 0) {

                    logMessage(instanceName, tempInput, " ");
                            
                    int dirFiles = 0;
                    int dirFiles2 = 0;
                
                    fullName = (String)lfs.get(0);
                    lfs.remove(0);

                files = DirectoryUtils.listFiles(fullName, instanceName);
                if (files != null) {
                    
          for (int j=0; j<files.length; j++) {
                        if (DocumentSource.isDirectory(fullName+pathSep+files[j], instanceName)) {
                                totDirs++;
                dirFiles++;
                lfs.add(fullName+pathSep+files[j]);
                            } else {
                      totFiles++;
                      // Every plain file counts as one file and one image here, including files
                      // skipped by isIgnoredFile below. Skipped files therefore show as OK in the
                      // totals.
                      totImages++;
                                dirFiles2++;
                lfs2.add(fullName+pathSep+files[j]);
              }
            }
                
                    logMessage(instanceName, tempInput, "---Directory--- ");
                    logMessage(instanceName, tempInput, " ");
                    logMessage(instanceName, tempInput, fullName+" : "+dirFiles+" subdirectories");
                    logMessage(instanceName, tempInput, fullName+" : "+dirFiles2+" files");
                    
                  if (tempInput != null) {
                        jiLogManager.logText(instanceName, " ");
                        jiLogManager.logText(instanceName, "---Directory--- ");
                        jiLogManager.logText(instanceName, " ");
                        jiLogManager.logText(instanceName, fullName+" : "+dirFiles+" subdirectories");
                        jiLogManager.logText(instanceName, fullName+" : "+dirFiles2+" files");
                    }

                    logMessage(instanceName, tempInput, " ");
                    
                    int fileTotal = 0;
                    int fileCounter = 0;
                    while (lfs2.size() > 0) {

                        fullName = (String)lfs2.get(0);
                        lfs2.remove(0);

                        if (!AppUtil.isIgnoredFile(fullName)) {

                long beginTime = System.currentTimeMillis();

                appPanel.openPage(fullName, 1);

                int waitTime = 0;

                            try {
                              // Polls every 100 ms. The loop stops when waitTime reaches 10100,
                              // after 101 polls, or about 10.1 s. An interrupt ends the wait
                              // early, and the load result is then checked as if it had not timed
                              // out.
                              while (!appPanel.isDocumentLoaded()) {
                                  Thread.sleep(100);
                                  waitTime += 100;
                                  if (waitTime > maxWaitTime) {
                                      break;
                                  }
                              }
                            } catch (Exception excY) {
                            }
                        
                            String errorMessage = "failed to load"; 
                            boolean handled2 = false;
                         if (waitTime > maxWaitTime) {
                                handled2 = false;
                                errorMessage = "failed to load";
                            } else {
                                handled2 = appPanel.isLoadSuccessful();
                                errorMessage = DocumentPanel.getVersion();
                    }

                            if (handled2) {

                                totTime1 += System.currentTimeMillis() - beginTime;

                                // Page 1 was loaded by openPage. Pages 2 to N are loaded one at a
                                // time below, and each adds one image to totImages.
                                if (appPanel.getPageCount() > 1) {
                                    logMessage(instanceName, tempInput, 
                                        new Integer(fileTotal+1)+": "+fullName+" ("+appPanel.getPageCount()+" pages)");
                                } else {
                                    logMessage(instanceName, tempInput, 
                                        new Integer(fileTotal+1)+": "+fullName);
                                }

                                if (appPanel.getPageCount() > 1) {
                                    logMessage(instanceName, tempInput, 
                        new Integer(fileTotal+1)+": OK Page "+1);
                                    for (int ii=1; ii<appPanel.getPageCount(); ii++) {

                totImages++;
                
                                        beginTime = System.currentTimeMillis();                        
                              appPanel.showPage(ii+1);
                                        waitTime = 0;
                                          // This wait is not inside a try. An interrupt here
                                          // leaves main through the outer catch.
                                          while (!appPanel.isPageLoaded()) {
                                              Thread.sleep(100);
                                              waitTime += 100;
                                              if (waitTime > maxWaitTime) {
                                                  break;
                                              }
                                          }
                                     if (waitTime > maxWaitTime) {
                                            handled2 = false;
                                            errorMessage = "page "+(ii+1)+" failed to load";
                                        } else {
                                            handled2 = appPanel.isLoadSuccessful();
                                            errorMessage = DocumentPanel.getVersion();
            }

            // The first failing page stops the remaining pages, and they are not counted as
            // images. The file counts as one failed file and one failed image. Time already spent
            // on earlier pages stays in totTime1.
            if (!handled2) {
                                            totTime2 += System.currentTimeMillis() - beginTime;
                                            totFilesFailed++;
                                            totImagesFailed++;

                                            logMessage(instanceName, tempInput, 
                        new Integer(fileTotal+1)+": FAILED PAGE + "+(ii+1)+" ("+errorMessage+")");
                                            if (tempOutput != null) {
                                                // Each list file line has the form "N: <PAGE p path>
                                                // (message)", where N is the running failure count.
                                                // getBytes() uses the platform default charset.
                                                tempOutput.write((new Integer(totFilesFailed)+": <PAGE "+(ii+1)+" "+fullName+
                                                                          "> ("+errorMessage+")"+"\r\n").getBytes());
                                            }
              break;
            }
                                        
                                        totTime1 += System.currentTimeMillis() - beginTime;
                                        logMessage(instanceName, tempInput, 
                        new Integer(fileTotal+1)+": OK Page "+(ii+1)); 
          }

        } else {
          logMessage(instanceName, tempInput, 
                        new Integer(fileTotal+1)+": OK");
        }

        } else {
          // Files that time out also end up here, and their time is added to totTime2.
          logMessage(instanceName, tempInput, 
                        new Integer(fileTotal+1)+": "+fullName);
                                
                                totTime2 += System.currentTimeMillis() - beginTime;
                                
                                totFilesFailed++;
                                totImagesFailed++;
          logMessage(instanceName, tempInput, 
                        new Integer(fileTotal+1)+": FAILED ("+errorMessage+")");
                                if (tempOutput != null) {
                                    tempOutput.write((new Integer(totFilesFailed)+": <"+fullName+
                                                      "> ("+errorMessage+")"+"\r\n").getBytes());
                                }
        }

                            fileTotal++;
                            fileCounter++;
                            // Progress is logged after every tenth loaded file, for example "10 of
                            // 37 processed". The total includes ignored files, so the count may
                            // never reach it.
                            if (fileCounter > 9) {
                fileCounter = 0;
                jiLogManager.logText(instanceName, (new Integer(fileTotal)).toString()+
                    " of "+(new Integer(dirFiles2)).toString()+" processed "+
                    "("+totFilesFailed+" failed so far)");
              }

              // Runs only for files that were not ignored, before the next openPage.
              appPanel.reloadDocument();
            }
          }
                    logMessage(instanceName, tempInput, " ");
        } else {
                    // DirectoryUtils.listFiles returned null, so the directory is reported as empty.
                    logMessage(instanceName, tempInput, fullName+" : "+0+" subdirectories");
                    logMessage(instanceName, tempInput, fullName+" : "+0+" files");
        }
      }
        }
            
            logMessage(instanceName, tempInput, " ");
                
            // Integer division truncates, so 1999 ms is reported as 1 second.
            long timeTaken = (System.currentTimeMillis() - totalTime1)/1000;

            logMessage(instanceName, tempInput, "Complete.");
            logMessage(instanceName, tempInput, " ");
            logMessage(instanceName, tempInput, "Total directories processed : "+totDirs);
            logMessage(instanceName, tempInput, "Total files processed: "+totFiles);
            logMessage(instanceName, tempInput, "Total files OK: "+(totFiles-totFilesFailed));
            logMessage(instanceName, tempInput, "Total images processed: "+totImages);
            logMessage(instanceName, tempInput, "Total images OK: "+(totImages-totImagesFailed));
            logMessage(instanceName, tempInput, "Total files failed: "+totFilesFailed);
            logMessage(instanceName, tempInput, "Total images failed: "+totImagesFailed);
            logMessage(instanceName, tempInput, "Total time taken : "+timeTaken+" seconds");
            logMessage(instanceName, tempInput, "Total time processing OK images: "+(totTime1/1000)+" seconds");
            logMessage(instanceName, tempInput, "Total time processing failed images: "+(totTime2/1000)+" seconds");
            // Both averages are guarded against division by zero. Milliseconds are divided by the
            // image count as longs before scaling. For example, 2500 ms over 2 images gives 1250,
            // reported as 1.25 seconds.
            if ((totImages - totImagesFailed) > 0) {
                logMessage(instanceName, tempInput, "Average time per OK image: "+((totTime1/(totImages - totImagesFailed))/1000.0)+" seconds");
            }
            if (totImagesFailed > 0) {
                logMessage(instanceName, tempInput, "Average time per failed image: "+((totTime2/totImagesFailed)/1000.0)+" seconds");
            }
            
            if (tempInput != null) {
                jiLogManager.logText(instanceName, "Complete.");
                jiLogManager.logText(instanceName, " ");
        jiLogManager.logText(instanceName, "Total directories processed : "+totDirs);
        jiLogManager.logText(instanceName, "Total files processed: "+totFiles);
                jiLogManager.logText(instanceName, "Total files OK: "+(totFiles-totFilesFailed));
        jiLogManager.logText(instanceName, "Total images processed: "+totImages);
                jiLogManager.logText(instanceName, "Total images OK: "+(totImages-totImagesFailed));
        jiLogManager.logText(instanceName, "Total files failed: "+totFilesFailed);
        jiLogManager.logText(instanceName, "Total images failed: "+totImagesFailed);
                jiLogManager.logText(instanceName, "Total time taken : "+timeTaken+" seconds");
                jiLogManager.logText(instanceName, "Total time processing OK images: "+(totTime1/1000)+" seconds");
                jiLogManager.logText(instanceName, "Total time processing failed images: "+(totTime2/1000)+" seconds");
                if ((totImages - totImagesFailed) > 0) {
                    jiLogManager.logText(instanceName, "Average time per OK image: "+((totTime1/(totImages - totImagesFailed))/1000.0)+" seconds");
                }
                if (totImagesFailed > 0) {
                    jiLogManager.logText(instanceName, "Average time per failed image: "+((totTime2/totImagesFailed)/1000.0)+" seconds");
                }
            }

        jiLogManager.logText(instanceName, " ");
          
        try {
          if (tempInput != null) {
            tempInput.close();
          }
        } catch (Exception excY) {
        }

        try {
          if (tempOutput != null) {
            tempOutput.close();
          }
        } catch (Exception excY) {
        }

            try {
                appPanel.setStopping(true);
                appPanel.releaseResources();
                appPanel = null;
            } catch (Exception excY) {
            }

        // Search mode always ends the process here and never opens the window.
        System.exit(0);
      }
      
        // Get the application title and set the window default properties
        
        String title = AppResources.getTitle(instanceName);
        MainFrame frame = new MainFrame(title, appPanel, instanceName);

            final int mFrameOffset = -20;

            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      frame.getMainPanel().setLayout(new BorderLayout());
      appPanel.setModified(true, true, false);

            // Bounds stored by DocumentSettings are used when present. Otherwise the centred
            // default is built below.
            Rectangle previousFrameSize = new DocumentSettings(instanceName).getFrameBounds();

            if (previousFrameSize == null) {
                // Default bounds are half the screen, centred, then raised by 20 px. For a
                // 1920x1080 screen this gives x 480, y 250, width 960, height 540.
                previousFrameSize = new Rectangle((screenSize.width-(screenSize.width/2))/2,
                    (screenSize.height-(screenSize.height/2))/2 + mFrameOffset,
                    screenSize.width/2,screenSize.height/2);
          frame.setBounds(previousFrameSize.x, previousFrameSize.y, previousFrameSize.width, previousFrameSize.height);
      
        } else {
                frame.setBounds(previousFrameSize.x, previousFrameSize.y, previousFrameSize.width, previousFrameSize.height);
            }

      frame.getMainPanel().add(appPanel, "Center");
            
        appPanel.setMagnify(true);
        appPanel.setZoom100(true);
        appPanel.setFrameMode(true);

        appPanel.setBooleanSetting(DocumentFlags.STANDALONE_FLAG, true);

      AppUtil.setSessionFlag(true);

      if (appPanel != null) {
        appPanel.setReady(true);
      }
        
        appPanel.layoutToolbars((SelectionListener)null);

            appPanel.prepareDisplay();

            frame.setVisible(true);
            
        if (appPanel.isStarted()) {

            if (appPanel.isTitleMessageEnabled()) {
        frame.setTitle(title+" - "+MessageResources.getMessage(81, instanceName));
      }

            // Open the file given on the command line
            
        if ((args != null) && (args.length > 0)) {

                // If res= is the first argument, the file comes from the first later file=
                // argument. Otherwise args[0] itself is opened as the path.
                if (args[0].startsWith("res=")) {
                    for (int i=1; i<args.length; i++) {
                        String temp = args[i];
                        if (temp.startsWith("file=")) {
                            appPanel.openPage(temp.substring(5), 1);
                            break;
                        }
                    }
          } else {
              appPanel.openPage(args[0], 1);
            }
        }

            // Level 1 runs a test setup. Level 2 enables trace 5 and opens one fixed local
            // address. Level 5 enables trace 30 before the normal start. Only levels 1 and 2 set
            // the debug trace flags earlier.
            if (debugLevel == 1) {
          
                String[] searchpaths1 = {
                    "image:v1t.bmp",
                    "image:v1.bmp",
                    "image:v1tmono.bmp",
                    "image:manualp1.jpg",
                    "some text1<n>line2",
                    "image:http://docserver.example/SampleDemo/docs/filenet/signature1.tif",
                    "image:http://docserver.example/SampleDemo/docs/filenet/sig.tif",
                    "image:http://docs.lab.example/sampleuser/docs/mixed/signature.tif",
                    "image:http://docs.lab.example/sampleuser/docs/mixed/specimen.tif"
                };

                 String[] watermarks1 = {
                    "<Watermark - 4 bit trans><white>",
                    "<ViewONE Watermark><white>",
                    "<ViewONE Watermark - 1 bit trans><white>"
                };

              appPanel.setIdentifier("test");
              TraceSettings.set(DocumentFlags.TEST_FLAG, true, instanceName);
                    TraceSettings.set(DocumentFlags.SECOND_TEST_FLAG, true, instanceName);
                    appPanel.setStartPage(1);
              appPanel.openPage("D:/tmp1/test1.docx", 1);
                    // The default view is shown only if the test document did not open.
                    if (appPanel.getCurrentDocument() == null) {
                        if (appPanel != null) { appPanel.setReady(true); }
                        appPanel.showDefaultView();
                        appPanel.startViewer();
            }

        } else if (debugLevel == 2) {

            jiLogManager.setTrace(5, true);
                appPanel.setModified(true, true, false);

          appPanel.openPage("http://localhost:8080/burner/burner?file=pdf.pdf", 1);

        } else if (debugLevel == 5) {

            jiLogManager.setTrace(30, true);

            if (appPanel != null) { appPanel.setReady(true); }
            appPanel.showDefaultView();
            appPanel.startViewer();
        
          } else {

            if (appPanel != null) { appPanel.setReady(true); }
            appPanel.showDefaultView();
            appPanel.startViewer();
        }
      } else {
        // Start failure: the frame is hidden and disposed, the panel's start error is logged, and
        // the process exits with status 0.
        frame.setVisible(false);
            try {
                frame.removeNotify();
                frame.dispose();
            } catch (Exception excY) {
			}
        jiLogManager.logText(instanceName, "Start error: "+appPanel.getStartError());
        System.exit(0);
      }
    } catch (Exception exc) {
    exc.printStackTrace();
    }
  }

    /**
     * Reports whether the Microsoft JVM is in use.
     * 
     * @return true if the Microsoft JVM is in use.
     */
    public boolean isMSJVM() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, instanceId+">JS: isMSJVM()"); }
        // The answer comes directly from AppUtil.isJvmCheckEnabled().
        return AppUtil.isJvmCheckEnabled();
    }

    /**
     * Sets document print auto-rotate status to the given value.
     * 
     * @param b - auto-rotate status to set.
     */
    public void setPrintAutoRotate(boolean b) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, instanceId+">JS: setPrintAutoRotate("+b+")"); }
        // Ignored until the document panel exists.
        if (document != null) { document.setPrintAutoRotate(b); }
    }

  /**
   * Sets print operation job name to the given name.
   * 
   * @param i - print job name to set.
   */
  public void setPrintJobName(String i) {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, instanceId+">JS: setPrintJobName("+i+")"); }
    // Ignored until the document panel exists.
    if (document != null) { document.setPrintJobName(i); }
  }

    /**
   * Reports applet information.
   * <p>
   * Currently this only reports the version information.
   * </p>
   * 
   * @return The current version.
   */
  public String getAppletInfo() {
            
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, instanceId+">JS: getAppletInfo()"); }

    return getVersion();
  }

  /**
   * Reports parameter information.
   * Currently this is null.
   */
  public String[][] getParameterInfo() {
    return (String[][])null;
  }

    /**
   * Waits for annotation changes to be saved.
   */
  public void waitForAnnotationSave() {
            
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, instanceId+">JS: waitForAnnotationSave()"); }
    // Nothing is waited for unless isViewerReady() holds.
    if (isViewerReady()) { document.waitForSave(); }
  }

  /**
   * Closes the currently open document.
   */
  public void closeDocument() {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, instanceId+">JS: closeDocument()"); }
    closeDocumentInternal(true);
  }

  /**
   * Shared by closeDocument() and internal callers. wantVisuals selects a full reloadDocument() or
   * the lighter refreshLight(). Nothing happens unless isViewerReady() holds.
   */
  private void closeDocumentInternal(boolean wantVisuals) {
    if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) { jiLogManager.logText(logName, instanceId+" closeDocument() internal"); }
    if (isViewerReady()) {
      // Cached page and item data are dropped before the reload, so nothing from the closed
      // document is reused.
      pages=null;
      itemCache=null;
      if (wantVisuals) {
        document.reloadDocument();
      } else {
        document.refreshLight();
      }
      // Returns only after pending saves have finished, so callers see the document fully closed.
      document.waitForSave();
    }
  }
	
	// inner bounds set from JS, null while unset
	private Rectangle			innerBounds			= null;
	/**
	 * When false, setBounds resizes the applet but leaves the document panel where it is.
	 */
	boolean						autoLayout			= true;
	Rectangle					currentBounds		= new Rectangle();
	/**
	 * Last bounds passed to either setBounds; used to skip repeated identical requests.
	 */
	Rectangle					requestedBounds		= new Rectangle();
	
	public void setSize(int width, int height)
	{
		// Records the time of the latest size change; setBounds sets the same counter, but only
		// when the bounds actually change.
		AppUtil.lastResizeTime = System.currentTimeMillis();
		// Every JS entry point traces at level 31; the message is only built when that level is
		// enabled.
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setSize(").append(width).append(", ").append(height).append(")").toString());
		}
		super.setSize(width, height);
		// The layout is revalidated right after resizing, so the children follow the new size.
		validate();
	}
	
	/**
	 * sets the area inside the applet in which the document is shown
	 */
	public void setInnerBounds(int x, int y, int width, int height)
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setInnerBounds()").toString());
		}
		innerBounds = null;
		// Stored as a new Rectangle, so later changes to the caller's values cannot reach it. The
		// document is refit at once, whether or not autoLayout is set.
		innerBounds = new Rectangle(x, y, width, height);
		updateViewerBounds();
	}
	
	public final int getImageWidth()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: getImageWidth()").toString());
		}
		try
		{
			// A missing document throws a NullPointerException, which is caught here, so JS gets 0
			// both before loading and on any failure.
			return document.getDocumentWidth();
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public final int getImageHeight()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: getImageHeight()").toString());
		}
		try
		{
			return document.getDocumentHeight();
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public final int getXResolution()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: getXResolution()").toString());
		}
		try
		{
			// Returns 0 if the document is unset or the call throws.
			return document.getImageWidth();
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public final int getYResolution()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: getYResolution()").toString());
		}
		try
		{
			return document.getImageHeight();
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	/**
	 * applet width, not reduced to the inner bounds
	 */
	public int getWidth()
	{
		int width = 0;
		try
		{
			width = getSize().width;
		}
		catch (Exception e)
		{
			// Failures are logged and reported as width 0, so JS callers never get an exception.
			jiLogManager.handleException(logName, e);
		}
		return width;
	}
	
	/**
	 * width of the inner bounds if set, otherwise the applet width
	 */
	public int getInnerWidth()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: getInnerWidth()").toString());
		}
		try
		{
			// The inner width is used once set from JS; otherwise the full applet width, including
			// the parent window fallback.
			if (innerBounds != null)
			{
				return innerBounds.width;
			}
			return getSize().width;
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	/**
	 * applet height, not reduced to the inner bounds
	 */
	public int getHeight()
	{
		int height = 0;
		try
		{
			height = getSize().height;
		}
		catch (Exception e)
		{
			jiLogManager.handleException(logName, e);
		}
		return height;
	}
	
	/**
	 * falls back to the parent window's size when the applet itself reports no size
	 */
	public java.awt.Dimension getSize()
	{
		java.awt.Dimension size = super.getSize();
		// The fallback applies only when the applet reports no size (null or 0x0), the platform is
		// window based and a parent window is known. getWidth, getHeight and the inner size
		// getters all go through this override.
		if ((size == null || (size.width == 0 && size.height == 0)) && Platform.isWindowBased() && parentWindow != null)
			size = parentWindow.getSize();
		return size;
	}
	
	/**
	 * height of the inner bounds if set, otherwise the applet height
	 */
	public int getInnerHeight()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: getInnerHeight()").toString());
		}
		try
		{
			// The inner height is used once set from JS; otherwise the full applet height,
			// including the parent window fallback.
			if (innerBounds != null)
			{
				return innerBounds.height;
			}
			return getSize().height;
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public int getInnerX()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: getInnerX()").toString());
		}
		try
		{
			// With no inner bounds set the origin is 0.
			if (innerBounds == null)
			{
				return 0;
			}
			return innerBounds.x;
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public int getInnerY()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: getInnerY()").toString());
		}
		try
		{
			// With no inner bounds set the origin is 0.
			if (innerBounds == null)
			{
				return 0;
			}
			return innerBounds.y;
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public final int getLoadCount()
	{
		return loadCount;
	}
	
	public final void setBounds(int x, int y, int width, int height)
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer()
					.append(instanceId)
					.append(">JS: setBounds(")
					.append(x)
					.append(", ")
					.append(y)
					.append(", ")
					.append(width)
					.append(", ")
					.append(height)
					.append(")")
					.toString());
		}
		// Runs on every call, before the equality check, so even a repeated identical setBounds
		// still applies startup settings.
		applyStartupSettings();
		currentBounds.setBounds(x, y, width, height);
		// The incoming bounds go into currentBounds only for comparison; the super call, the
		// timestamp and the refit happen only when they differ from the last bounds requested
		// here, so repeated identical calls are no-ops apart from applyStartupSettings().
		if (!currentBounds.equals(requestedBounds))
		{
			requestedBounds.setBounds(x, y, width, height);
			super.setBounds(x, y, width, height);
			AppUtil.lastResizeTime = System.currentTimeMillis();
			// When autoLayout is off the applet is resized, but the document panel keeps its
			// bounds.
			if (autoLayout)
				updateViewerBounds(); 
		}
	}
	
	/**
	 * This overload records the request and resizes the applet but never calls
	 * applyStartupSettings() or updateViewerBounds(); only the int overload refits the document
	 * panel.
	 */
	public final void setBounds(Rectangle rectangle)
	{
		if (!requestedBounds.equals(rectangle))
		{
			AppUtil.lastResizeTime = System.currentTimeMillis();
			requestedBounds.setBounds(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
			if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBounds(").append(rectangle).append(")").toString());
			}
			super.setBounds(rectangle);
		}
	}
	
	/**
	 * fits the document panel to the applet bounds or to the inner bounds set from JS
	 */
	private synchronized void updateViewerBounds()
	{
		try
		{
			// check for fixed size document
			if (fixedSize)
			{
				if (document != null)
					document.validate();
			}
			else if (!fixedSize)
			{
				if (innerBounds == null)
				{
					// no inner bounds: document fills the applet
					if (document != null)
					{
						Rectangle bounds = getBounds();
						// The document is placed at 0,0 because its coordinates are relative to
						// the applet; only the width and height of the applet bounds are used.
						document.setBounds(0, 0, bounds.width, bounds.height);
					}
				}
				else if (document != null)
				{
					// only change if needed
					Rectangle currentBounds = document.getBounds();
					// A null result is treated as an empty rectangle at the origin, so the
					// comparisons below cannot throw.
					if (currentBounds == null)
						currentBounds = new Rectangle(0, 0, 0, 0);
					// A 0x0 inner rectangle means keep the document's present size and move it to
					// the origin, rather than shrinking it to nothing.
					if (innerBounds.width == 0 && innerBounds.height == 0)
					{
						// empty inner bounds: keep the current size at the origin
						document.setBounds(0, 0, currentBounds.width, currentBounds.height);
					}
					else if ((currentBounds.width != innerBounds.width) || (currentBounds.height != innerBounds.height)
							|| (currentBounds.x != innerBounds.x) || (currentBounds.y != innerBounds.y))
					{
						document.setBounds(innerBounds);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean isEventHandlerOK()
	{
		// checks that the JS event handler exists by calling it once with a test event
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isEventHandlerOK()").toString());
		}
		boolean result = true;
		// Cleared first so that an error left from an earlier check cannot make this one fail.
		eventHandlerError = null;
		if (isMayScript())
		{
			if (eventHandlerName == null)
			{
				eventHandlerError = "No EventHandler tag";
				result = false;
			}
			else
			{
				Object[] args = { new Integer(0), "test" };
				// The handler really receives this test event, id 0 and text "test". The check
				// below assumes the call sets eventHandlerError when it fails; any non-null value
				// is replaced by a fixed message naming the function.
				callEventHandler(eventHandlerName, args, -1);
				if (eventHandlerError != null)
				{
					eventHandlerError = new StringBuffer().append("function ").append(eventHandlerName).append("(id, text) not found").toString();
					result = false;
				}
			}
		}
		else
		{
			eventHandlerError = "No Mayscript tag";
			result = false;
		}
		
		return result;
	}
	
	public String getEventHandlerError()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: getEventHandlerError()").toString());
		}
		return eventHandlerError;
	}
	
	/**
	 * isReady - returns false until the viewer is fully loaded
	 * JS should test isReady() before calling anything else
	 */
	public boolean isReady()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isReady()").toString());
		}
		// Until instanceId is true the result is false; after that it is true with no open
		// document, or the render state when one is open.
		boolean result = instanceId;
		if (true == instanceId)
		{
			// When instanceId is true the document is dereferenced without a null check, so the
			// document must be set before instanceId becomes true.
			if (document.getSavedValue() != null)
			{
				// a document is open, so also wait for it to be loaded
				boolean load = document.isRenderReady();
				if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
				{
					jiLogManager.logText(logName, new StringBuffer().append(">JS: doc loaded? ").append(load).toString());
				}
				result = load;
			}
			else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			{
				jiLogManager.logText(logName, ">JS: originaldoc is null");
			}
		}
		return result;
	}
	
	public void setDescription(String description)
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setDescription(").append(description).append(")").toString());
		}
		// A null description is ignored, as is any call before the viewer is ready.
		if (isViewerReady() && description != null)
		{
			document.setStatusText(description);
		}
	}
	
	public String getDescription()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: getDescription()").toString());
		}
		// Returns null when the viewer is not ready, when no document is set, or when the lookup
		// throws.
		if (isViewerReady())
		{
			try
			{
				if (document == null)
				{
					return null;
				}
				return document.getDocumentName();
			}
			catch (Exception e)
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}
	
	public void setBurnPDFToPDF(boolean b)
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBurnPDFToPDF(").append(b).append(")").toString());
		}
		
		// Before the viewer is ready or a document exists the setting is dropped, not kept for
		// later.
		if (isViewerReady())
		{
			if (document != null)
			{
				document.setBooleanSetting(DocumentFlags.BURN_PDF_TO_PDF, b);
			}
			else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBurnPDFToPDF(").append(b).append(") failed - viewer not ready").toString());
			}
		}
		else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBurnPDFToPDF(").append(b).append(") failed - JS not ready").toString());
		}
	}
	
	public boolean isBurnPDFToPDF()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isBurnPDFToPDF()").toString());
		}
		// Stays false when the viewer is not ready or has no document, so false can mean either
		// unset or unavailable.
		boolean result = false;
		if (isViewerReady())
		{
			if (document != null)
			{
				result = document.getBooleanSetting(DocumentFlags.BURN_PDF_TO_PDF);
			}
			else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isBurnPDFToPDF() failed - viewer not ready").toString());
			}
		}
		else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: istBurnPDFToPDF() failed - JS not ready").toString());
		}
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: istBurnPDFToPDF() result: ").append(result).toString());
		}
		return result;
	}
	
	public void setBurnDOCXToPDF(boolean b)
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBurnDOCXToPDF(").append(b).append(")").toString());
		}
		
		if (isViewerReady())
		{
			if (document != null)
			{
				document.setBooleanSetting(DocumentFlags.BURN_DOCX_TO_PDF, b);
			}
			else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBurnDOCXToPDF(").append(b).append(") failed - viewer not ready").toString());
			}
		}
		else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBurnDOCXToPDF(").append(b).append(") failed - JS not ready").toString());
		}
	}
	
	public boolean isBurnDOCXToPDF()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isBurnDOCXToPDF()").toString());
		}
		boolean result = false;
		if (isViewerReady())
		{
			if (document != null)
			{
				result = document.getBooleanSetting(DocumentFlags.BURN_DOCX_TO_PDF);
			}
			else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isBurnDOCXToPDF() failed - viewer not ready").toString());
			}
		}
		else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isBurnDOCXToPDF() failed - JS not ready").toString());
		}
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isBurnDOCXToPDF() result: ").append(result).toString());
		}
		return result;
	}
	
	public void setBurnPPTXToPDF(boolean b)
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBurnPPTXToPDF(").append(b).append(")").toString());
		}
		
		if (isViewerReady())
		{
			if (document != null)
			{
				document.setBooleanSetting(DocumentFlags.BURN_PPTX_TO_PDF, b);
			}
			else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBurnPPTXToPDF(").append(b).append(") failed - viewer not ready").toString());
			}
		}
		else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBurnPPTXToPDF(").append(b).append(") failed - JS not ready").toString());
		}
	}
	
	public boolean isBurnPPTXToPDF()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isBurnPPTXToPDF()").toString());
		}
		boolean result = false;
		if (isViewerReady())
		{
			if (document != null)
			{
				result = document.getBooleanSetting(DocumentFlags.BURN_PPTX_TO_PDF);
			}
			else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isBurnPPTXToPDF() failed - viewer not ready").toString());
			}
		}
		else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isBurnPPTXToPDF() failed - JS not ready").toString());
		}
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isBurnPPTXToPDF() result: ").append(result).toString());
		}
		return result;
	}
	
	public void save(String filename)
	{
		try
		{
			if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: save(").append(filename).append(")").toString());
			}
			// The save happens only when the viewer is ready and check 3 passes; otherwise the
			// call does nothing, and exceptions are printed rather than passed to JS.
			if (isViewerReady() && permissions.checkSecurity("save", 3))
			{
				document.restartWithName(filename);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * saves file to a specific type
	 */
	public void saveAsFormat(String filename, String format)
	{
		try
		{
			if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: saveAsFormat(").append(filename).append(", ").append(format).append(")").toString());
			}
			if (isViewerReady() && permissions.checkSecurity("saveAsFormat", 3))
			{
				document.restartWithKeys(filename, format);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void savePage(String filename)
	{
		try
		{
			if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: savePage(").append(filename).append(")").toString());
			}
			if (isViewerReady() && permissions.checkSecurity("savePage", 3))
			{
				document.searchCurrentPageWith(filename);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * saveSelected(): saves the selected pages
	 */
	public void saveSelected(String filename)
	{
		try
		{
			if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: saveSelected(").append(filename).append(")").toString());
			}
			if (isViewerReady() && permissions.checkSecurity("saveSelected", 3))
			{
				document.saveAs(filename);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean isSaveComplete()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isSaveComplete()").toString());
		}
		// Reports true while isViewerReady() is false, so a JS loop polling this returns at once
		// instead of waiting.
		boolean result = true;
		if (isViewerReady())
		{
			result = document.isFinished();
		}
		return result;
	}
	
	public void setDefaultSaveFilename(String filePath)
	{
		try
		{
			if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setDefaultSaveFilename(").append(filePath).append(")").toString());
			}
			if (isViewerReady() && permissions.checkSecurity("setDefaultSaveFilename", 3))
			{
				this.document.setProperty(DocumentFlags.DEFAULT_SAVE_FILENAME, filePath);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean isMultipageTif()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isMultipageTif()").toString());
		}
		// Defaults to true when the viewer is not ready; only a ready viewer can answer false.
		boolean result = true;
		if (isViewerReady())
		{
			result = this.document.canExportPages();
		}
		return result;
	}
	
	public boolean isMultipageSingleFile()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isMultipageSingleFile()").toString());
		}
		// Defaults to true when the viewer is not ready, as isMultipageTif does.
		boolean result = true;
		if (isViewerReady())
		{
			result = this.document.canPrintPages();
		}
		return result;
	}
	
	/**
	 * opens a directory given relative to the code base
	 */
	public void openDirectory(String url)
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: openDirectory(").append(url).append(")").toString());
		}
		if (isViewerReady() && permissions.checkSecurity("openDirectory", 2))
		{
			if (document != null)
			{
				// The path is resolved against the code base; only a String result is opened,
				// while null or any other type is traced and ignored.
				Object value = AppUtil.openResource(getCodeBase(), url, logName);
				if (value != null)
				{
					if (value instanceof String)
					{
						String urlBase = (String) value;
						document.openFileOrQueue(urlBase, 1);
					}
					else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
					{
						jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: invalid path specified").toString());
					}
				}
				else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
				{
					jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: invalid path specified").toString());
				}
			}
			else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
			{
				jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: image not ready").toString());
			}
		}
	}
	
	/**
	 * use semi transparent redactions?
	 */
	public void setRedactionIsSemiTransparent(boolean mode)
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setRedactionIsSemiTransparent(").append(mode).append(")").toString());
		}
		// Needs security check 8, like the other semi-transparency calls.
		if (isViewerReady() && permissions.checkSecurity("setRedactionIsSemiTransparent", 8))
		{
			document.setRedactionSemiTransparent(mode);
		}
	}
	
	public void setAnnotationsSemiTransparent(boolean mode, String author)
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setAnnotationsSemiTransparent(").append(mode).append(", ").append(author).append(")").toString());
		}
		if (isViewerReady() && permissions.checkSecurity("setAnnotationsSemiTransparent", 8))
		{
			document.setAnnotationsSemiTransparent(mode, author);
		}
	}
	
	public boolean isAnnotationsSemiTransparent(String author)
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: isAnnotationsSemiTransparent(").append(author).append(")").toString());
		}
		boolean result = false;
		// Returns false when not ready or when check 8 fails, as well as when the mode is off.
		if (isViewerReady() && permissions.checkSecurity("isAnnotationsSemiTransparent", 8))
		{
			result = document.isAnnotationsSemiTransparent(author);
		}
		return result;
	}
	
	public void copyPageToClipboard()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: copyPageToClipboard()").toString());
		}
		// Both checks, 5 and 9, must pass; if the first fails the second is not evaluated.
		if (isViewerReady() && permissions.checkSecurity("copyPageToClipboard", 5) && permissions.checkSecurity("copyPageToClipboard", 9))
		{
			document.copyPage();
		}
	}
	
	public void startCopyAreaToClipboard()
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: startCopyAreaToClipboard()").toString());
		}
		// Same two checks as copyPageToClipboard, evaluated in the same order.
		if (isViewerReady() && permissions.checkSecurity("startCopyAreaToClipboard", 5) && permissions.checkSecurity("startCopyAreaToClipboard", 9))
		{
			document.copyAreaToClipboard();
		}
	}
	
	public void setBackgroundImageEnabled(boolean b)
	{
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
		{
			jiLogManager.logText(logName, new StringBuffer().append(instanceId).append(">JS: setBackgroundImageEnabled(").append(b).append(")").toString());
		}
		if (isViewerReady())
		{
			this.document.setBackgroundImageEnabled(b);
		}
	}
	/**
	 * Must be allocated before setSeparatorArray can store anything; the index is the page the
	 * separator is shown before.
	 */
	URL[] separatorUrls = null;
	String[] labelTexts = null;
	Color[] labelTextColors = null;
	String[] labelAltTexts = null;
	Color[] labelAltColors = null;
	String[] docLabelTexts = null;
	Color[] docLabelColors = null;

	//JavaScript API Methods	
	public boolean isBackgroundImageEnabled() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: isBackgroundImageEnabled()").toString());
		}
		// Until the applet is ready this returns true without consulting the document.
		if (isViewerReady()) {
			return document.isBackgroundImageEnabled();
		}
		return true;
	}

	public void setBackgroundImageMode(int mode) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setBackgroundImage(").append(mode).append(")").toString());
		}
		if (isViewerReady()) {
			document.setBackgroundImageMode(mode);
		}
	}

	public void setBackgroundImage(String backgroundImage, int source) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setBackgroundImage(").append(backgroundImage).append(", ").append(source).append(")").toString());
		}
		if (isViewerReady()) {
			Object object = AppUtil.openResource(getCodeBase(), backgroundImage, logName);
			if (object != null) {
				// When openResource yields a String, the caller's original argument is passed on,
				// not the returned String. Otherwise the result is used as a URL.
				if (object instanceof String) {
					document.setBackgroundImage(((Object) (backgroundImage)), source);
				} else {
					document.setBackgroundImage(((Object) ((URL) object)), source);
				}
			}
		}
	}

	public void initializeBackgroundImageArray(int numberOfBackgroundImages) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: initializeBackgroundImageArray(").append(numberOfBackgroundImages).append(")").toString());
		}
		try {
			if (isViewerReady()) {
				// Calling this again discards all earlier entries, and the spec string is reset.
				backgroundImages = new String[numberOfBackgroundImages];
				backgroundImageSpec = null;
			}
		} catch (Exception exception) {
			jiLogManager.handleException(logName, exception);
		}
	}

	public void setBackgroundImageArrayItem(String backgroundImage, int source) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setBackgroundImageArrayItem(").append(backgroundImage).append(", ").append(source).append(")").toString());
		}

		try {
			if (isViewerReady()) {
				if (backgroundImages == null) {
					jiLogManager.logText(logName, (new StringBuffer()).append("Cannot set the background image ").append(source).append(" as the background images array has not been initialized.").toString());
				} else if (source >= 0 && source < backgroundImages.length) {
					backgroundImages[source] = backgroundImage;
				} else {
					jiLogManager.logText(logName, (new StringBuffer()).append("Cannot set the background image ").append(source).append(" as it is outside the range of the background image array.").toString());
				}
			}
		} catch (Exception exception) {
			jiLogManager.handleException(logName, exception);
		}
	}

	public void useBackgroundImageArray(int mode) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: useBackgroundImageArray(").append(mode).append(")").toString());
		}
		try {
			if (isViewerReady() && backgroundImages != null) {
				Object[] images = new Object[backgroundImages.length];
				try {
					// If one openResource call throws, the loop stops there. Later slots stay
					// null, and the partly filled array is still passed to the document below.
					for (int i = 0; i < backgroundImages.length; i++) {
						// Entries here resolve against getFileBase(), while setBackgroundImage
						// resolves single images against getCodeBase().
						images[i] = AppUtil.openResource(getFileBase(), backgroundImages[i], logName);
					}

				} catch (Exception exception) {
				}
				document.setBackgroundImages(images, mode);
			}
		} catch (Exception exception) {
			jiLogManager.handleException(logName, exception);
		}
	}

	public void setOverrideImageForeColor(String color) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setOverrideImageForeColor(").append(color).append(")").toString());
		}
		if (isViewerReady()) {
			document.setOverrideForeColor(AppUtil.parseColor(color));
		}
	}

	public void initializeOverrideForeColorArray(int colorCount) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: initializeOverrideForeColorArray(").append(colorCount).append(")").toString());
		}
		try {
			if (isViewerReady()) {
				// A new color array replaces any earlier one, and the spec string is reset.
				argList = new String[colorCount];
				overrideForeColorSpec = null;
			}
		} catch (Exception exception) {
		}
	}

	public void setOverrideForeColorArrayItem(String color, int source) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setOverrideForeColorArrayItem(").append(color).append(", ").append(source).append(")").toString());
		}

		try {
			if (isViewerReady()) {
				// The index is not range-checked. An uninitialized array or an out-of-range index
				// throws, and the exception is ignored.
				argList[source] = color;
			}
		} catch (Exception exception) {
		}
	}

	public void useOverrideForeColorArray() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: useOverrideForeColorArray()").toString());
		}
		try {
			if (isViewerReady() && argList != null) {
				Color colors[] = new Color[argList.length];
				try {
					// A parse failure stops the loop at that entry. Remaining colors stay null,
					// and the partly filled array is still applied below.
					for (int i = 0; i < argList.length; i++) {
						colors[i] = AppUtil.parseColor(argList[i]);
					}

				} catch (Exception exception) {
				}
				document.setOverrideForeColors(colors);
			}
		} catch (Exception exception) {
		}
	}

	public final void showImageBackColorDialog() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: showImageBackColorDialog()").toString());
		}
		if (isViewerReady()) {
			document.showImageBackColorDialog();
		}
	}

	public final void showImageForeColorDialog() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: showImageForeColorDialog()").toString());
		}
		if (isViewerReady()) {
			document.showImageForeColorDialog();
		}
	}

	public void setStickyAnnotations(boolean sticky) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setStickyAnnotations(").append(sticky).append(")").toString());
		}
		if (isViewerReady()) {
			document.setBooleanSetting(DocumentFlags.STICKY_ANNOTATIONS, sticky);
		}
	}

	public void openFile(String path, int index) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: openFileName(").append(path).append(", ").append(index).append(")").toString());
		}
		if (isViewerReady() && permissions.checkSecurity("openFile", 2)) {
			Object object = AppUtil.openResource(getCodeBase(), path, logName);
			if (object != null) {
				// Any active mode is switched off before a new page or URL is opened.
				if (document.isModeActive()) {
					document.setModeActive(false);
				}
				try {
					// openResource yields either a String or a URL, and each type goes to its own
					// open call. A null result means nothing is opened.
					if (object instanceof String) {
						document.openPage(((String) (object)), index);
					} else {
						document.openUrl(((URL) object), index);
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}
	}

	public void openByteArray(byte[] bytes, int index) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: openByteStream(<data>, ").append(index).append(")").toString());
		}
		if (isViewerReady()) {
			// All three permission checks must pass. Evaluation stops at the first one that fails.
			if (permissions.checkSecurity("openByteStream", 2) && permissions.checkSecurity("openByteStream", 3) && permissions.checkSecurity("openByteStream", 9)) {
				// Null data is rejected here and logged only when tracing is on. The permission
				// checks still run first.
				if (bytes != null) {
					document.openBytes(bytes, index);
				} else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
					jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: openByteStream(<data>, ").append(index).append(") failed - empty data").toString());
				}
			}
		} else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: openByteStream(<data>, ").append(index).append(") failed - JS not ready").toString());
		}
	}

	public void openList(String path, int index) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: openList(").append(path).append(", ").append(index).append(")").toString());
		}
		if (isViewerReady() && permissions.checkSecurity("openList", 2)) {
			Object object = AppUtil.openResource(getCodeBase(), path, logName);
			if (object != null) {
				if (object instanceof String) {
					document.openList(((String) (object)), index);
				} else {
					document.reloadUrl(((URL) object), index);
				}
			}
		}
	}

	public void reloadList() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: reloadList()").toString());
		}
		if (isViewerReady() && permissions.checkSecurity("reloadList", 2)) {
			document.reloadList();
		}
	}

	public void initializeDocumentArray(int documentCount) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: initializeDocumentArray(").append(documentCount).append(")").toString());
		}
		if (isViewerReady() && permissions.checkSecurity("initializeDocumentArray", 2)) {
			// The open document is closed and the old array disposed before the new one replaces
			// it. The document source is then cleared so it no longer points at the old array.
			closeDocumentInternal(false);
			if (docList != null) {
				docList.dispose();
			}
			docList = new DocumentArray(documentCount, 0);
			document.setDocumentSource((Object) null);
		}
	}

	public void setDocumentArray(String url, int source) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setDocumentArray(").append(url).append(", ").append(source).append(")").toString());
		}
		if (isViewerReady() && permissions.checkSecurity("setDocumentArray", 2)) {
			if (docList == null) {
				jiLogManager.logText(logName, (new StringBuffer()).append("Attempt to use setDocumentArray(").append(url).append(", ").append(source).append(") method without a multiple document setup").toString());
				return;
			}
			// Only indices inside the array are stored. Failures from setDocument are logged with
			// their cause and do not propagate.
			if (source >= 0 && source < docList.size()) {
				try {
					docList.setDocument(source, url);
				} catch (Exception exception) {
					jiLogManager.handleException(logName, exception);
					jiLogManager.logText(logName, (new StringBuffer()).append("Could not set document ").append(source).append(" because ").append(exception.toString()).toString());
				}
			} else {
				jiLogManager.logText(logName, (new StringBuffer()).append("Could not set document ").append(source).append(" as it is outside the range of the document array.").toString());
			}
		}
	}

	public void openDocumentArray(int index) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: openDocumentArray(").append(index).append(")").toString());
		}

		if (isViewerReady() && permissions.checkSecurity("openDocumentArray", 2)) {
			if (docList == null) {
				if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
					jiLogManager.logText(logName, (new StringBuffer()).append("Attempt to use openDocumentArray(").append(index).append(") method without a multiple document setup").toString());
				}
				return;
			}
			try {
				// An array of size zero is reported as undefined documents, and nothing is opened.
				if (docList.size() > 0) {
					// A non-null result names an entry that was never set. In that case nothing is
					// opened and the error is only logged.
					String errorMessage = docList.getUndefinedDocument();
					if (errorMessage != null) {
						jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: Error - openDocumentArray(), document ").append(errorMessage).append(" not defined.").toString());
					} else {
						docList.select(-1);
						// The list shown prefers explicit documentNames, then per-entry document
						// info if that flag is set, and otherwise the plain names from the array.
						if (settings.getBoolOption(DocumentFlags.DOCUMENT_LIST)) {
							if (documentNames != null) {
								document.setDocumentList(documentNames, true);
							} else if (settings.getBoolOption(DocumentFlags.READ_DOCUMENT_INFO)) {
								DocumentArray arrayCopy = docList;
								// The lock is held on the array while every entry's info is read,
								// so the list built from docList reflects one consistent pass.
								synchronized (arrayCopy) {
									int dacount = docList.size();
									for (int i = 0; i < dacount; i++) {
										readDocument(docList, i, true);
									}

								}
								document.setDocumentArray(docList, true);
							} else {
								document.setDocumentList(docList.getDocumentNames(), false);
							}
						}
						// The index from script is one-based and is clamped into the array. With
						// five documents, index 3 opens entry 2, index 0 opens entry 0, and index
						// 7 opens entry 4.
						openDoc(Math.max(Math.min(index - 1, docList.size() - 1), 0));
					}
				} else {
					jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: Error - openDocumentArray(), documents not defined.").toString());
				}
			} catch (Exception exception) {
				jiLogManager.handleException(logName, exception);
			}
		}
	}

	public void createBulkJSQueue() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: createNewBulkJSQueue()").toString());
		}
		// Both readiness and a non-null document are required before the queue is touched.
		if (isViewerReady() && document != null) {
			document.createBulkQueue();
		}
	}

	public void executeBulkJSQueue(boolean redraw) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: executeBulkJSQueue(").append(redraw).append(")").toString());
		}
		if (isViewerReady() && document != null) {
			document.executeBulkQueue(redraw);
		}
	}

	public void initializePageArray(int pageCount) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: initializePageArray(").append(pageCount).append(")").toString());
		}
		if (isViewerReady() && permissions.checkSecurity("initializePageArray", 2)) {
			// When bulk page arrays are enabled, the queue is created before the document is
			// closed, so the later page setup is batched.
			if (document.getBooleanSetting(DocumentFlags.BULK_PAGE_ARRAY)) {
				document.createBulkQueue();
			}
			closeDocumentInternal(false);
			pages = new Object[pageCount];
			// Setting itemCache to null marks a pages-only setup. initializePageAndThumbsArray
			// allocates it alongside pages instead.
			itemCache = null;
		}
	}

	public void initializePageAndThumbsArray(int pageCount) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: initializePageAndThumbsArray(").append(pageCount).append(")").toString());
		}
		if (isViewerReady() && permissions.checkSecurity("initializePageAndThumbsArray", 2)) {
			closeDocumentInternal(false);
			pages = new Object[pageCount];
			itemCache = new Object[pageCount];
		}
	}

	public void initializeLabels(int labelCount) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: initializeLabels(").append(labelCount).append(")").toString());
		}
		if (isViewerReady()) {
			labelTexts = new String[labelCount];
			labelAltTexts = new String[labelCount];
			labelTextColors = new Color[labelCount];
			labelAltColors = new Color[labelCount];
		}
	}

	public void initializeSeparatorArray(int separatorCount) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: initializeSeparatorArray(").append(separatorCount).append(")").toString());
		}
		if (isViewerReady()) {
			separatorUrls = new URL[separatorCount];
		}
	}

	public final void setImageSaveURL(String name, int index, boolean flag) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setImageSaveURL(").append(name).append(",").append(index).append(",").append(flag).append(")").toString());
		}
		// This requires a different permission from the open calls, and the document must exist.
		if (isViewerReady() && permissions.checkSecurity("setImageSaveURL", 3) && document != null) {
			document.setStatus(name, index, flag);
		}
	}

	public void clearLabels() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: clearLabels()").toString());
		}
		try {
			labelTexts = null;
			labelAltTexts = null;
			// Color entries are nulled before the arrays are dropped. The document labels are then
			// cleared in a separate try, so a failure here does not skip it.
			if (labelTextColors != null) {
				for (int i = 0; i < labelTextColors.length; i++) {
					labelTextColors[i] = null;
				}

			}
			if (labelAltColors != null) {
				for (int i = 0; i < labelAltColors.length; i++) {
					labelAltColors[i] = null;
				}

			}
			labelTextColors = null;
			labelAltColors = null;
		} catch (Exception exception) {
		}
		try {
			if (document != null) {
				document.setLabels(null, null, null, null);
			}
		} catch (Exception exception) {
		}
	}

	public void setLabel(String text, String color, String altText, String altColor, int index) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setLabel(").append(text).append(", ").append(color).append(", ").append(altText).append(", ").append(altColor).append(", ").append(index).append(")").toString());
		}
		// The arrays must first be created by initializeLabels. A missing array or an out-of-range
		// index throws, and the exception is discarded without a log.
		try {
			// A null or empty text leaves the slot's previous text in place. A null color, by
			// contrast, clears that slot's color.
			if (text != null && !AppUtil.isEmpty(text)) {
				labelTexts[index] = text;
			}
			if (altText != null && !AppUtil.isEmpty(altText)) {
				labelAltTexts[index] = altText;
			}
			if (color != null) {
				labelTextColors[index] = AppUtil.parseColor(color);
			} else {
				labelTextColors[index] = null;
			}
			if (altColor != null) {
				labelAltColors[index] = AppUtil.parseColor(altColor);
			} else {
				labelAltColors[index] = null;
			}
		} catch (Exception exception) {
		}
	}

	public void useLabels() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: useLabels()").toString());
		}
		try {
			int hasTexts = 0;
			int hasAltTexts = 0;
			if (labelTexts != null) {
				for (int j = 0; j < labelTexts.length; j++) {
					if (!AppUtil.isEmpty(labelTexts[j])) {
						hasTexts = 1;
						break;
					}
				}

			}
			if (labelAltTexts != null) {
				for (int j = 0; j < labelAltTexts.length; j++) {
					if (!AppUtil.isEmpty(labelAltTexts[j])) {
						hasAltTexts = 1;
						break;
					}
				}

			}
			String[] texts = null;
			String[] altTexts = null;
			Color[] colors = null;
			Color[] altColors = null;
			// Texts and their colors are passed only when at least one text is non-empty.
			// Otherwise null is passed for that set, which the clear path also uses.
			if (hasTexts != 0) {
				texts = labelTexts;
				colors = labelTextColors;
			}
			// Alternate texts are judged on their own, so one set can be applied while the other
			// is passed as null.
			if (hasAltTexts != 0) {
				altTexts = labelAltTexts;
				altColors = labelAltColors;
			}
			document.setLabels(texts, colors, altTexts, altColors);
		} catch (Exception exception) {
		}
	}

	public void clearDocLabels() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: clearDocLabels()").toString());
		}
		try {
			docLabelTexts = null;
			if (docLabelColors != null) {
				for (int i = 0; i < docLabelColors.length; i++) {
					docLabelColors[i] = null;
				}

			}
			docLabelColors = null;
		} catch (Exception exception) {
		}
		try {
			if (document != null) {
				document.setDocLabels(((String[]) (null)), ((Color[]) (null)));
			}
		} catch (Exception exception) {
		}
	}

	public void initializeDocLabels(int labelCount) {
		try {
			if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
				jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: initializeDocLabels(").append(labelCount).append(")").toString());
			}
			if (isViewerReady()) {
				docLabelTexts = new String[labelCount];
				docLabelColors = new Color[labelCount];
			}
		} catch (Exception exception) {
		}
	}

	public void setDocLabel(String name, String color, int index) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setDocLabel(").append(name).append(", ").append(color).append(", ").append(index).append(")").toString());
		}
		try {
			// An empty name keeps the previous entry, while a null color clears it. A missing
			// array or a bad index is swallowed silently.
			if (name != null && !AppUtil.isEmpty(name)) {
				docLabelTexts[index] = name;
			}
			if (color != null) {
				docLabelColors[index] = AppUtil.parseColor(color);
			} else {
				docLabelColors[index] = null;
			}
		} catch (Exception exception) {
		}
	}

	public void useDocLabels() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: useDocLabels()").toString());
		}

		try {

			int hasTexts = 0;
			if (docLabelTexts != null) {
				for (int j = 0; j < docLabelTexts.length; j++) {
					if (!AppUtil.isEmpty(docLabelTexts[j])) {
						hasTexts = 1;
						break;
					}
				}

			}
			String[] texts = null;
			Color[] colors = null;
			// Colors are applied only together with at least one non-empty text. Otherwise both
			// are passed as null.
			if (hasTexts != 0) {
				texts = docLabelTexts;
				colors = docLabelColors;
			}
			document.setDocLabels(texts, colors);
		} catch (Exception exception) {
		}
	}

	public void setPageArray(String url, int source) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, (new StringBuffer()).append(instanceId).append(">JS: setPageArray(").append(url).append(", ").append(source).append(")").toString());
		}
		if (isViewerReady() && permissions.checkSecurity("setPageArray", 2)) {
			if (pages == null) {
				jiLogManager.logText(logName, (new StringBuffer()).append("Could not set page ").append(source).append(" as the page array has not been initialized.").toString());
			} else if (source >= 0 && source < pages.length) {
				try {
					Object object = AppUtil.openResource(getCodeBase(), url, logName);
					if (object != null) {
						// A null result from openResource leaves the slot's previous value
						// unchanged.
						pages[source] = object;
					}
				} catch (Exception exception) {
					jiLogManager.logText(logName, (new StringBuffer()).append("Could not set page ").append(source).append(" because ").append(exception.toString()).toString());
				}
			} else {
				jiLogManager.logText(logName, (new StringBuffer()).append("Could not set page ").append(source).append(" as the page number is outside the size of the initialized array.").toString());
			}
		}
	}
	int[] rotations = null;

	/**
	 * called from javascript to attach an image file as a separator which will
	 * be displayed before this page
	 * @param file filename on the server to display
	 * @param page index of the page to display it before
	 */
	public void setSeparatorArray(String file, int page){
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setSeparatorArray("+file+", "+page+")");
		if (!isViewerReady()) return;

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
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setThumbsArray("+file+", "+page+")");
		// Thumbs need security level 2 as well as readiness.
		if (!isViewerReady() || !permissions.checkSecurity("setThumbsArray",2))return;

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
			if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: openPageArray("+pageToLoad+")");
			// Opening needs security level 2. Any exception is printed rather than passed back to
			// the script.
			if (!isViewerReady() || !permissions.checkSecurity("openPageArray",2))return;

			// Dual-page display is switched off before opening whenever navigation is enabled.
			if (document.isPageNavEnabled()) document.setDualPage(false);
			// With no thumbs, only the pages are opened; with no pages, nothing is opened; with
			// both, pages and thumbs are paired by index.
			if (pages==null || itemCache==null) {
				if (pages != null)
					document.openObjects(pages,pageToLoad);
			} else
				document.openObjectPairs(pages,itemCache,pageToLoad);
			// The bulk queue runs only after the open calls, and only when the flag is set.
			if (document.getBooleanSetting(DocumentFlags.BULK_QUEUE_ON_OPEN))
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
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: openSeparatorArray()");
		if (isViewerReady() && separatorUrls!=null)
			document.openSeparators(separatorUrls);
	}

	public final void makeThumbnailVisible(int thisPage) {
		if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: makeThumbnailVisible("+thisPage+")");
		// Failures are swallowed so a script call never sees an exception.
		if (isViewerReady())
			try {document.showThumbnail(thisPage);} catch(Exception e){}
	}
	public void selectPage(int thisPage) {
		if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: selectPage("+thisPage+")");
		if (isViewerReady())
			try {document.showPage(thisPage);} catch(Exception e){}
	}
	public final int getPrefetchPages() {
		if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: getPrefetchPages()");
		if (isViewerReady())
			try {return document.getIntOption(DocumentFlags.PREFETCH_PAGES);} catch(Exception e){}
		return 0;
	}
	public void setPrefetchPages(int pages) {
		if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setPrefetchPages("+pages+")");
		if (isViewerReady())
			try {document.setIntOption(DocumentFlags.PREFETCH_PAGES,pages);}catch(Exception e){}
	}
	public final int getPrefetchThumbs() {
		if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: getPrefetchThumbs()");
		if (isViewerReady())
			try { return document.getIntOption(DocumentFlags.PREFETCH_THUMBS); } catch(Exception e){}
		return 0;
	}
	public void setPrefetchThumbs(int thumbs) {
		if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setPrefetchThumbs("+thumbs+")");
		if (isViewerReady())
			try {document.setIntOption(DocumentFlags.PREFETCH_THUMBS,thumbs);}catch(Exception e){}
	}

	/** <JScript>
	 * Loads the page #page in the current document.
	 <Input>
	 <Para value="page"><Number/></Para><Para>the page number to load</Para>
	 </Input>
	 </JScript> */
	public void setPage(int page) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setPage("+page+")");
		if (isViewerReady()) {
			try {
				// Marks a new request and display start and zeroes both end times before the page
				// change, so the timings measure this request. nextPage and previousPage do the
				// same.
				AppUtil.stats.requestStart=System.currentTimeMillis();
				AppUtil.stats.requestEnd=0L;
				AppUtil.stats.displayStart=System.currentTimeMillis();
				AppUtil.stats.displayEnd=0L;
				document.showPage(page);
			}
			catch(Exception e){}}
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setPage("+page+") finished");
	}
	/** <JScript>
	 * Loads the next page in the current document.
	 <Input>
	 NONE<Br/>
	 </Input>
	 </JScript> */
	public void nextPage() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: nextPage()");
		if (isViewerReady()) {
			try {
				AppUtil.stats.requestStart=System.currentTimeMillis();
				AppUtil.stats.requestEnd=0L;
				AppUtil.stats.displayStart=System.currentTimeMillis();
				AppUtil.stats.displayEnd=0L;
				// No bounds check on the next index here; a range outside the document is left to
				// setPageNumber.
				document.showPage(document.getPageNumber()+1);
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
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: previousPage()");
		if (isViewerReady()) {
			try {
				AppUtil.stats.requestStart=System.currentTimeMillis();
				AppUtil.stats.requestEnd=0L;
				AppUtil.stats.displayStart=System.currentTimeMillis();
				AppUtil.stats.displayEnd=0L;
				document.showPage(document.getPageNumber()-1);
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
		if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: getPage()");
		int a=0;
		if (isViewerReady()) {
			int p = document.getMaxPages();
			a = document.getPageNumber();
			if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: p="+p+", a="+a);
			// While ready the result is at least 1, even if the page index is 0.
			a = Math.max(a,1);
		} else if (document != null && document.getSavedValue() != null) {
			a=1;
		}
		if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: getPage() result "+a);
		return a;
	}

	public final String getPageObject() {
		if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: getPageObject()");
		// "unknown" means the viewer is not ready, while null means it is ready but has no page
		// state, so callers can tell the two apart.
		if (!isViewerReady()) return "unknown";

		Object pg = document.getPageState();
		if (pg==null) return null;

		return pg.toString();
	}

	public final String[] getPageObjects() {
		if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: getPageObjects()");

		// Gated on instanceId and AppUtil.isSecondFlag, then on security level 9, but not on
		// isViewerReady().
		if (!instanceId || AppUtil.isSecondFlag(logName)) return null;
		if (!permissions.checkSecurity("getPageObjects",9)) return null;

		return document.getPageStates();
	}

	public void setHyperlink(String link, boolean newWindow) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setHyperlink("+link+", "+newWindow+")");
		if (!isViewerReady()) return;

		Object rsFile=AppUtil.openResource(getCodeBase(),link,logName);
		if (rsFile!=null && rsFile instanceof URL)
			document.setHyperlink((URL)rsFile,getAppletContext(),newWindow);
		return;
	}

	/**
	 * returns a comma seperated list of the selected/highlighted pages or ""
	 * if there are none. First page has number 1.
	 * @return a comma seperated list of the selected pages
	 */
	public String getSelection(){
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: getSelection()");
		String out="";
		try{if (isViewerReady()){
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
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: clearHyperlink()");
		if (!isViewerReady()) return;
		// A null URL removes the current hyperlink.
		document.setHyperlink((URL)null,getAppletContext(),false);
		return;
	}

	public void invert() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: invert()");
		if (!isViewerReady()) return;
		// Toggles the value isInverted() reports.
		document.setInverted(!document.isInverted());
	}

	public void setInverted(boolean isInverted) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setInverted()");
		if (!isViewerReady()) return;
		document.setInverted(isInverted);
	}

	public boolean isInverted() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: isInverted()");
		if (!isViewerReady()) return false;
		return document.isInverted();
	}

	public void toggleAdjustTool() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: toggleAdjustTool()");
		if (!isViewerReady()) return;
		document.toggleAdjustTool(new Point(0,0));
	}



	public boolean isAdjustToolVisible() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: isAdjustTool()");
		if (!isViewerReady()) return false;
		return document.isPointMode();
	}

	public void setAdjustToolVisible(boolean show) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setAdjustToolVisible("+show+")");
		if (!isViewerReady()) return;
		document.handlePoint(show, new Point(0,0));
	}

	public void setEnhance(boolean enhance) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setEnhance("+enhance+")");
		if (!isViewerReady()) return;
		document.setEnhance(enhance);
	}

	public boolean isEnhance() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: isEnhance()");
		if (!isViewerReady()) return false;
		return document.isEnhance();
	}

	public void setEnhanceMode(int mode) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setEnhance("+mode+")");
		// Clamps mode to 0..3, so 7 becomes 3 and -5 becomes 0. With the extended-modes setting,
		// -1 turns enhancement on with mode 0; otherwise any value that ends up 0 turns
		// enhancement off.
		if (isViewerReady()) {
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
		// outside the isViewerReady() block.
		if (DocumentSettings.getBooleanSetting(DocumentFlags.EXTENDED_ENHANCE_MODES, logName)) {
			document.refreshView();
			if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setEnhance("+mode+") finished");
		}
	}

	public int getEnhanceMode() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: getEnhanceMode()");
		int ret;
		// Reports 1 when not ready but 0 when ready and enhancement is off, so callers cannot read
		// 1 as "enhanced".
		if (!isViewerReady()) ret = 1; else {
			ret = 0;
			if (document.isEnhance()) {
				ret = document.getEnhanceMode();
				// With extended modes, an enhanced mode 0 is reported as -1, matching the -1 that
				// setEnhanceMode accepts.
				if (DocumentSettings.getBooleanSetting(DocumentFlags.EXTENDED_ENHANCE_MODES, logName) && ret == 0)
					ret = -1;
			}
		}
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: getEnhanceMode() returning "+ret);
		return ret;
	}

	public void setFlip(int flip) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setFlip("+flip+")");
		if (!isViewerReady())return;
		document.setOrientation(flip);
	}

	public int getFlip() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: getFlip()");
		if (!isViewerReady())return 0;
		return document.getOrientation();
	}

	public void setDocumentId(String documentId) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setDocumentId("+documentId+")");
		if (!isViewerReady()) return;
		document.setDefaultPath(documentId);
	}

	public String getDocumentId() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: getDocumentId()");
		if (!isViewerReady()) return "";
		return document.getDefaultPath();
	}

	public void setAllowTextRubberband(boolean b) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setAllowTextRubberband("+b+")");
		if (!isViewerReady()) return;
		document.getAnnotation(DocumentFlags.ALLOW_TEXT_RUBBERBAND,b);
	}

	public void setShowExternalEmailImages(boolean b) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setShowExternalEmailImages("+b+")");
		if (!isViewerReady()) return;
		document.setShowExternalEmailImages(b);
	}

	public void setRotationAll(int rotation) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setRotationAll("+rotation+")");
		if (!isViewerReady()) return;
		document.setRotationAll(rotation);
	}

	public void setRotation(int rotation) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setRotation("+rotation+")");
		if (!isViewerReady()) return;
		document.setRotation(rotation);
	}

	public final void setShowAnnotations(boolean showAnno) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setShowAnnotations("+showAnno+")");
		if (!isViewerReady()) return;
		document.setAnnotsVisible(showAnno);
	}

	public final boolean isShowAnnotations() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: isShowAnnotations()");
		// Defaults to true when not ready, unlike the other boolean getters, which return false.
		if (!isViewerReady()) return true;
		return document.isShowAnnotations();
	}

	public void initializeRotationArray(int maxPages) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: initializeRotationArray("+maxPages+")");
		if (!isViewerReady()) return;
		// A new array replaces any earlier one and starts with every rotation at 0. A negative
		// size throws, the exception is swallowed, and the previous array stays.
		try {rotations=new int [maxPages];}catch(Exception e){}
	}

	public boolean setRotationArray(int rotation,int index) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setRotation("+rotation+","+index+")");
		if (!isViewerReady()) return false;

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
			// isViewerReady() check.
			if (rotations!=null && rotations.length>0 && document!=null)
				document.applyRotations(rotations);
		}  catch(Exception e) {}
	}

	public int getRotation() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: getRotation()");
		if(isViewerReady()) return document.getRotation();
		return 0;
	}

	public final int getRotationTransformation(int theRotation) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: getRotationTransformation()");
		if(isViewerReady()) return document.getRotationTransformation(theRotation);
		return 0;
	}

	public final void rotateClockwise() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: rotateClockwise()");
		if (!isViewerReady()) return;

		// "+ +90" is a unary plus, so this adds 90. The sum is not wrapped here, so keeping it in
		// range is left to setRotation.
		document.setRotation(document.getRotation() + +90);
		return;
	}

	public final void rotateAnticlockwise() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: rotateAnticlockwise()");
		if (!isViewerReady()) return;

		document.setRotation(document.getRotation() - 90);
		return;
	}

	public final void rotateCounterclockwise() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: rotateCounterclockwise()");
		// Alias kept for scripts; the ready check happens in rotateAnticlockwise.
		rotateAnticlockwise();
		return;
	}

	public final void rotate180() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: rotate180()");
		if (!isViewerReady()) return;
		document.rotate180();
		return;
	}

	public void setScale(int scale) {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setScale("+scale+")");
		if (!isViewerReady()) return;
		// The script scale values do not match the internal modes: 1 stays 1, 2 becomes 0, and any
		// other value becomes 2.
		switch(scale) {
			case 1: document.setScaleMode(1); break;
			case 2: document.setScaleMode(0); break;
			default: document.setScaleMode(2); break;
		}

		if (DocumentSettings.getBooleanSetting(DocumentFlags.EXTENDED_ENHANCE_MODES, logName)) {
			document.refreshView();
			if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: setScale("+scale+") finished");
		}
	}

	public int getScale() {
		if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId+">JS: getScale()");
		if (!isViewerReady()) return 0;

		// Reverses the swap done in setScale: 1 reports 1, 0 reports 2, and every other value
		// reports 0.
		int a = document.getScaleMode();
		if (a==1) return 1;
		if (a==0) return 2;

		return 0;
	}
   private String[] extraParameters;

   // Maps the script's view numbers to the panel's view modes
   public void setView(int v) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
         jiLogManager.logText(logName, "" + instanceId + ">JS: setView(" + v + ")");
      if (isViewerReady()) {
         // Script view numbers 0..6 map to panel indexes 0,6,5,1,3,2,4, so 1 becomes 6 and 4
         // becomes 3. Any other number is ignored. getView holds the inverse table, so both must
         // change together.
         switch (v) {
            case 0:
               document.setViewMode(0);
               break;
            case 1:
               document.setViewMode(6);
               break;
            case 2:
               document.setViewMode(5);
               break;
            case 3:
               document.setViewMode(1);
               break;
            case 4:
               document.setViewMode(3);
               break;
            case 5:
               document.setViewMode(2);
               break;
            case 6:
               document.setViewMode(4);
         }
      }
   }

   /**
    * Joins all terms into one space-separated query, and every term, the last included, is
    * followed by a space. Example: {"a b", "c"} gives "\"a b\" c ". Null elements are skipped. A
    * null array still runs a search with an empty query.
    */
   public void findMultiple(String[] Text, boolean respectCase,
           boolean wordsOnly) {
      String temp;
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: findMultiple(" +
                 Text + ", " + respectCase + ", " + wordsOnly + ")");
      }
      if (isViewerReady()) {
         StringBuffer tempText = new StringBuffer();
         if (Text != null) {
            for (int i = 0; i < Text.length; i++)
               if (Text[i] != null) {
                  // Terms containing spaces are wrapped in quotes
                  if (Text[i].indexOf(" ") > -1)
                     if (Text[i].indexOf("\"") > -1 &&
                       !(Text[i].charAt(0) == '"' &&
                       Text[i].charAt(Text[i].length() - 1) == '"')) {
                        // The term has a space and holds quotes, but is not wrapped in quotes at
                        // both ends. Its quotes go through replaceAll before the whole term is
                        // wrapped. A term with a space is never empty, so charAt(0) cannot fail
                        // here.
                        temp = Text[i].replaceAll("\"", "\\\"");
                        tempText.append('"');
                        tempText.append(temp);
                        tempText.append('"');
                     } else if (!(Text[i].charAt(0) == '"' &&
                             Text[i].charAt(Text[i].length() - 1) == '"')) {
                        tempText.append('"');
                        tempText.append(Text[i]);
                        tempText.append('"');
                     } else
                        tempText.append(Text[i]);
                  else
                     tempText.append(Text[i]);
                  tempText.append(' ');
               }
         }
         // The last flag is true here and false in find(). This is the only difference between a
         // multi-term and a single-term search.
         document.searchText(tempText.toString(), respectCase, wordsOnly, true);
      }
   }

   public void find(String Text, boolean respectCase, boolean wordsOnly) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: find(" + Text +
                 ", " + respectCase + ", " + wordsOnly + ")");
      }
      if (isViewerReady()) {
         // The text goes through as given, so the caller supplies any quoting.
         document.searchText(Text, respectCase, wordsOnly, false);
      }
   }

   public void clearFindResults() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: clearFindResults()");
      }
      if (isViewerReady()) {
         // Clearing refreshes and then resets the text for the current resource name. cancelFind
         // only refreshes, so earlier results are not reset there.
         document.refreshView();
         document.replaceText(false, document.getResourceName());
      }
   }

   public void cancelFind() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: cancelFind()");
      }
      if (isViewerReady()) {
         document.refreshView();
      }
   }

   public void nextFindResult() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: nextFindResult()");
      }
      if (isViewerReady()) {
         // Each step calls navigate twice, with the second flag true and then false. The first
         // flag picks the direction: false here, true in prevFindResult.
         document.navigate(false, true);
         document.navigate(false, false);
      }
   }

   public void prevFindResult() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: prevFindResult()");
      }
      if (isViewerReady()) {
         document.navigate(true, true);
         document.navigate(true, false);
      }
   }

   public int getView() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: getView()");
      }
      if (isViewerReady()) {
         // Inverse of the setView table. Any panel mode outside 1..6, including 0, reads back as
         // 0.
         switch (document.getViewMode()) {
            case 1:
               return 3;
            case 2:
               return 5;
            case 3:
               return 4;
            case 4:
               return 6;
            case 5:
               return 2;
            case 6:
               return 1;
            default:
               return 0;
         }
      }
      // Not ready reads the same as view 0.
      return 0;
   }

   public void setScrollbars(boolean scrolls) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setScrollbars(" + scrolls + ")");
      }
      if (isViewerReady()) {
         document.setScrollbarsVisible(scrolls);
      }
   }

   public boolean isScrollbars() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: isScrollbars()");
      }
      if (isViewerReady()) {
         return document.hasScrollbars();
      }
      return false;
   }

   public void setDraggingEnabled(boolean selects) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setDraggingEnabled(" + selects + ")");
      }
      if (isViewerReady()) {
         document.setDraggingEnabled(selects);
      }
   }

   public boolean isDraggingEnabled() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: isDraggingEnabled()");
      }
      if (isViewerReady()) {
         return document.isDraggingEnabled();
      }
      return false;
   }

   public void setAreaZoomEnabled(boolean areaZoom) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setAreaZoomEnabled(" + areaZoom + ")");
      }
      if (isViewerReady()) {
         document.setZoomAreaFlag(areaZoom);
      }
   }

   public boolean isAreaZoomEnabled() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: isAreaZoomEnabled()");
      }
      if (isViewerReady()) {
         return document.isZoomAreaMode();
      }
      return false;
   }

   public void setAreaZoom(boolean areaZoom) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: setAreaZoom(" +
                 areaZoom + ")");
      }
      if (isViewerReady()) {
         document.setZoomAction(areaZoom);
      }
   }

   public final void toggleAreaZoom() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: toggleAreaZoom()");
      }
      if (isViewerReady()) {
         document.toggleZoom();
      }
   }

   public boolean isAreaZoom() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: isAreaZoom()");
      }
      if (isViewerReady()) {
         return document.isZoomAreaSet();
      }
      return false;
   }

   public String getStates() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: getStates()");
      }
      if (isViewerReady()) {
         return document.encodeStateForSave();
      }
      // An empty string means nothing was encoded because the panel is not ready. It is not an
      // empty saved state.
      return "";
   }

   public void setStates(String states) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: setStates(" +
                 states + ")");
      }
      if (isViewerReady()) {
         // States are always opened when ready. The page source is refreshed only when
         // STATES_LOG_FLAG is set for this logName.
         document.openStates(states);
         if (DocumentSettings.getBooleanSetting(DocumentFlags.STATES_LOG_FLAG,
                 logName)) {
            document.refreshPageSource();
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
               jiLogManager.logText(logName, "" + instanceId +
                       ">JS: setStates(" + states + ") finished");
            }
         }
      }
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: setStates(" +
                 states + ") finished");
      }
   }

   public void setStatusBar(boolean annot) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: setStatusBar(" +
                 annot + ")");
      }
      if (isViewerReady()) {
         document.setAnnotationState(annot);
      }
   }

   public boolean isStatusBar() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: isStatusBar()");
      }
      if (isViewerReady()) {
         return document.isStatusBarEnabled();
      }
      return false;
   }

   public void setPrinter(String name) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: setPrinter(" +
                 name + ")");
      }
      if (isViewerReady()) {
         document.restartWithKeys(DocumentFlags.PRINTER_NAME, name);
      }
   }

   public void setPrintDialog(boolean dialog) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setPrintDialog(" + dialog + ")");
      }
      if (isViewerReady()) {
         document.getAnnotation(DocumentFlags.PRINT_DIALOG, dialog);
      }
   }

   public boolean isPrintDialog() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: isPrintDialog()");
      }
      if (isViewerReady()) {
         return document.isPrintDialogShown();
      }
      // This getter alone returns true before the panel is ready.
      return true;
   }

   public void toggleMagnifier() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: toggleMagnifier()");
      }
      if (isViewerReady()) {
         // Inverts the state that isMagnifier reports, so both read the same flag.
         document.setMagnifier(!document.isMagnifier());
      }
   }

   public void setMagnifier(boolean magnifier) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: setMagnifier(" +
                 magnifier + ")");
      }
      if (isViewerReady()) {
         // setMagnifier and setMagnifierInternal differ only in passing true or false to both
         // calls. The annotation call comes before setLinkedView in each.
         document.getAnnotation(DocumentFlags.MAGNIFIER, true);
         document.setLinkedView(magnifier, true);
      }
   }

   public boolean isMagnifier() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: isMagnifier()");
      }
      if (isViewerReady()) {
         return document.isMagnifier();
      }
      return false;
   }

   public void setMagnifierInternal(boolean magnifier) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setMagnifierInternal(" + magnifier + ")");
      }
      if (isViewerReady()) {
         document.getAnnotation(DocumentFlags.MAGNIFIER, false);
         document.setLinkedView(magnifier, false);
      }
   }

   public void setMagFactor(int factor) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: setMagFactor(" +
                 factor + ")");
      }
      if (isViewerReady()) {
         document.setMagFactor(factor);
      }
   }

   public int getMagFactor() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: getMagFactor()");
      }
      if (isViewerReady()) {
         return document.getMagFactor();
      }
      return 0;
   }

   public void setMagBounds(int x, int y, int width, int height) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId + ">JS: setMagBounds(" +
                 x + ", " + y + ", " + width + ", " + height + ")");
      }
      if (isViewerReady()) {
         // The values go into the Rectangle unchecked, so zero or negative sizes reach the panel
         // as given.
         document.setVisibleRect(new Rectangle(x, y, width, height));
      }
   }

   public void setPDFPixelDepth(int pdfDepth) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setPDFPixelDepth(" + pdfDepth + ")");
      }
      if (isViewerReady()) {
         document.setPdfPixelDepth(pdfDepth);
      }
   }

   public int getPDFPixelDepth() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: getPDFPixelDepth()");
      }
      if (isViewerReady()) {
         return document.getPdfPixelDepth();
      }
      // Before the panel is ready, the script sees the configured ViewerDefaults value, not 0.
      return ViewerDefaults.pdfPixelDepth;
   }

   public void setPDFResolution(int pdfResolution) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setPDFResolution(" + pdfResolution + ")");
      }
      if (isViewerReady()) {
         document.setPdfResolution(pdfResolution);
      }
   }

   public int getPDFResolution() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: getPDFResolution()");
      }
      if (isViewerReady()) {
         return document.getPdfResolution();
      }
      return ViewerDefaults.pdfResolution;
   }

   public void setAutoLimitPDFResolution(boolean flag) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setAutoLimitPDFResolution(" + flag + ")");
      }
      if (isViewerReady()) {
         document.setInvert(flag);
      }
   }

   public final boolean isAutoLimitPDFResolution() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: isAutoLimitPDFResolution()");
      }
      if (isViewerReady()) {
         return document.isInvert();
      }
      return ViewerDefaults.autoLimitPdfResolution;
   }

   public final void setAutoLimitPDFMemoryValue(int value) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setAutoLimitPDFMemoryValue(" + value + ")");
      }
      if (isViewerReady()) {
         document.setPdfMemoryLimit(value);
      }
   }

   public final int getAutoLimitPDFMemoryValue() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: getAutoLimitPDFMemoryValue()");
      }
      if (isViewerReady()) {
         return document.getPdfMemoryLimit();
      }
      return ViewerDefaults.autoLimitPdfMemoryValue;
   }

   public void setFileButtons(boolean flag) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setFileButtons(" + flag + ")");
      }
      // Both checks 4 and 9 must pass. With && the second check runs only after the first passes,
      // and neither runs before the panel is ready. A failed check leaves the buttons unchanged
      // without any signal.
      if (isViewerReady() &&
              permissions.checkSecurity("setFileButtons", 4) &&
              permissions.checkSecurity("setFileButtons", 9)) {
         document.setFileButtonsVisible(flag);
      }
   }

   public boolean isFileButtons() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: isFileButtons()");
      }
      if (isViewerReady()) {
         return document.isFileButtonsVisible();
      }
      return false;
   }

   public void setPrintButtons(boolean flag) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setPrintButtons(" + flag + ")");
      }
      if (isViewerReady() &&
              permissions.checkSecurity("setPrintButtons", 4) &&
              permissions.checkSecurity("setPrintButtons", 9)) {
         document.setPrintButtonsVisible(flag);
      }
   }

   public boolean isPrintButtons() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: isPrintButtons()");
      }
      if (isViewerReady()) {
         return document.isPrintButtonsVisible();

      }
      return false;
   }

   public void setImageButtons(boolean flag) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setImageButtons(" + flag + ")");
      }
      // Image buttons are guarded by check 9 only. The file and print buttons also need check 4.
      if (isViewerReady() &&
              permissions.checkSecurity("setImageButtons", 9)) {
         document.setImageButtonsVisible(flag);
      }
   }

   public boolean isImageButtons() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: isImageButtons()");
      }
      if (isViewerReady()) {
         return document.isImageButtonsVisible();
      }
      return false;
   }

   public void setTopButtons(boolean flag) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setTopButtons(" + flag + ")");
      }
      if (isViewerReady()) {
         document.setTopButtonsVisible(flag);
      }
   }

   public boolean isTopButtons() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: isTopButtons()");
      }
      if (isViewerReady()) {
         return document.isTopButtonsVisible();
      }
      return false;
   }

   public void setViewAndTopButtons(boolean flag) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setViewAndTopButtons(" + flag + ")");
      }
      if (isViewerReady()) {
         document.setViewAndTopButtonsVisible(flag);
      }
   }

   public boolean isViewAndTopButtons() {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: isViewAndTopButtons()");
      }
      if (isViewerReady()) {
         return document.isViewAndTopButtonsVisible();
      }
      return false;
   }

   public void setEventHandler(String eventHandler) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: setEventHandler(" + eventHandler + ")");
      }
      // This does not wait for isViewerReady(), so a handler can be set before the document loads. It
      // needs checks 7 and 9. Otherwise the old name stays.
      if (permissions.checkSecurity("setEventHandler", 7) &&
              permissions.checkSecurity("setEventHandler", 9)) {
         eventHandlerName = eventHandler;
      }
   }

   public void registerEventInterest(int eventID) {
      // traceId -1 marks a script call and logs under level 31 with the ">JS:" prefix. Internal
      // callers pass 1 and log under level 43. Any other value logs nothing.
      registerEventInterestInternal(eventID, -1, eventFilter);
   }

   private void registerEventInterestInternal(int eventID, int traceId,
           ItemList filter) {
      try {
         // With no list, the id is not stored. It is only traced.
         if (filter == null) {
            if (traceId == -1 && jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
               jiLogManager.logText(logName, "" + instanceId +
                       ">JS: registerEventInterest(" + eventID +
                       ") interested party list is null");
            if (traceId == 1 && jiLogManager.isTrace(jiLogManager.TRACE_SERVER_EVENTS))
               jiLogManager.logText(logName, "" + instanceId +
                       "> registerEventInterest(" + eventID +
                       ") interested party list is null");
            return;
         } else {
            // The id is stored as a string, used as both key and value, so registering the same id
            // twice keeps one entry.
            if (!filter.contains("" + eventID)) {
               filter.put("" + eventID, "" + eventID);
            }
            if (traceId == -1) {
               if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
                  jiLogManager.logText(logName, "" + instanceId +
                          ">JS: registerEventInterest(" + eventID + ")");
               }
            } else if (traceId == 1) {
               if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_EVENTS)) {
                  jiLogManager.logText(logName, "" + instanceId +
                          "> registerEventInterest(" + eventID + ")");
               }
            }
         }
      }
      catch (Exception e) {
      }
   }

   public void registerEventsInterest(String eventIDs) {
      registerEventsInterestInternal(eventIDs, -1, eventFilter);
   }

   private void registerEventsInterestInternal(String eventIDs, int traceId,
           ItemList filter) {
      if (traceId == -1) {
         if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
            jiLogManager.logText(logName, "" + instanceId +
                    ">JS: registerEventsInterest(" + eventIDs + ")");
         }
      } else if (traceId == 1) {
         if (jiLogManager.isTrace(jiLogManager.TRACE_SERVER_EVENTS)) {
            jiLogManager.logText(logName, "" + instanceId +
                    "> registerEventsInterest(" + eventIDs + ")");
         }
      }
      try {
         // Ids are comma-separated and StringTokenizer skips empty tokens, so "1,,2" registers 1
         // and 2. An exception ends the loop: earlier ids stay registered and later ones are
         // dropped. A null string registers nothing.
         StringTokenizer toks = new StringTokenizer(eventIDs, ",");
         while (toks.hasMoreTokens()) {
            registerEventInterestInternal(parseIntParam(toks.nextToken()),
                    traceId, filter);
         }
      } catch (Exception e) {
      }
   }

   public void unregisterEventInterest(int eventID) {
      if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
         jiLogManager.logText(logName, "" + instanceId +
                 ">JS: unregisterEventInterest(" + eventID + ")");
      }
      try {
         if (eventFilter != null) {
            Object removeVal = eventFilter.find("" + eventID);
            if (removeVal != null) {
               eventFilter.remove("" + eventID);
            }
         }
      } catch (Exception e) {
      }
   }

   public void clearEventInterest() {
      // Passes -1 like the other script entry points, so any trace goes under level 31.
      clearEventList(-1, eventFilter);
   }

    // mode -1 traces a script call, mode 1 an internal call
    private void clearEventList(int mode, ItemList items) {
        // Any exception from tracing or from clear is swallowed, so the caller is never told that
        // clearing failed.
        try {
	    // A null list is ignored.
	    if (items != null) {
		// An empty list is not traced but is still cleared.
		if (items.size() > 0) {
                    // Mode -1 traces at level 31 with the script prefix, and mode 1 traces at
                    // level 43 without it. Any other mode clears the list without tracing.
                    if (mode == -1 && jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
			jiLogManager.logText(logName, instanceId + ">JS: " + "clearEventInterest(" + items.toString() + ")");
		    }
		    if (mode == 1 && jiLogManager.isTrace(jiLogManager.TRACE_SERVER_EVENTS)) {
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setServerEventHandler(" + eventTarget + ")");
	}
	serverEventHandler = eventTarget;	
    }
 
    public void setNewWindowVisible(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setNewWindowVisible(" + flag + ")");
	}
	if (isViewerReady()) {
	    document.setDisplayMode(flag, null, -1, false);
	}
    } 
       
    public boolean isNewWindowVisible() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isNewWindowVisible()");
	}
	if (isViewerReady()) {
	    return document.isSubWindowOpen();
	}    
	return false;	    
    } 
    
    public void setNewWindowButtons(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setNewWindowButtons(" + flag + ")");
	}
	if (isViewerReady()) {
	    document.setNewWindowButtonsVisible(flag);
	}
   
    } 
   
    public boolean isNewWindowButtons() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isNewWindowButtons()");
	}
	if (isViewerReady()) {
	    return document.isNewWindowButtonsVisible();
	}
	return false;	    
    } 
    
    public void setViewButtons(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setViewButtons(" + flag + ")");
	}
	if (isViewerReady()) {
	    // The flags are set first and then applied with the same value.
	    document.setViewButtonsVisible(flag);
	    document.applyFlags(flag);
	}
    } 
    
    public boolean isViewButtons() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isViewButtons()");
	}
	if (isViewerReady()) {
	    return document.isViewButtonsVisible();
	}    
	return false;	    
    } 

    public void setAllButtons(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setAllButtons(" + flag + ")");
	}
        if (isViewerReady()) {
	    // Both permission checks must pass, level 4 and then level 9, or the call is ignored
	    // without any signal. They run only after isViewerReady, so a call made before the document is
	    // ready never consults permissions. The other guarded setters follow the same rule.
	    if (permissions.checkSecurity("setAllButtons", 4)) {
		if (permissions.checkSecurity("setAllButtons", 9)) {
		    document.setAllButtonState(flag);
		}
	    }
	}
    } 

    public boolean isAllButtons() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isAllButtons()");
	}
	if (isViewerReady()) {
	    return document.isAllButtonsVisible();
	}
	return false;	
    } 

    public void setPageButtons(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setPageButtons(" + flag + ")");
	}
	if (isViewerReady()) {
	    document.setPageButtonsEnabled(flag);
	}
    }

    public boolean isPageButtons() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isPageButtons()");
	}
	if (isViewerReady()) {
	    return document.isPageButtonsEnabled();
	}
	return false;		
    } 
    
    public void setFileKeys(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setFileKeys(" + flag + ")");
	}
	if (isViewerReady()) {
	    if (permissions.checkSecurity("setFileKeys", 4)) {
		if (permissions.checkSecurity("setFileKeys", 9)) {
		    document.setFileEnabled(flag);
		}
	    }
	}
    } 
   
    public boolean isFileKeys() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isFileKeys()");
	}
	if (isViewerReady()) {
	    return document.isFileEnabled();
	}
	return false;			
    } 

    public void setPrintKeys(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setPrintKeys(" + flag + ")");
	}
	if (isViewerReady()) {	
	    if (permissions.checkSecurity("setPrintKeys", 4)) {
		if (permissions.checkSecurity("setPrintKeys", 9)) {
		    document.setPrintEnabled(flag);
		}
	    }
	}
    } 

    public boolean isPrintKeys() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isPrintKeys()");
	}
	if (isViewerReady()) {
	    return document.isPrintKeysEnabled();
	}
	return false;		
    } 
    
    public void setImageKeys(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setImageKeys(" + flag + ")");
	}
	if (isViewerReady()) {
	    document.setZoomEnabled(flag);
	}
    } 

    public boolean isImageKeys() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isImageKeys()");
	}
	if (isViewerReady()) {
	    return document.isZoomEnabled();
	}
	return false;	
    } 

    public void setPageKeys(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setPageKeys(" + flag + ")");
	}
	if (isViewerReady()) {
	    document.setPageNavEnabled(flag);
	}
    } 

    public boolean isPageKeys() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isPageKeys()");
	}
	if (isViewerReady()) {
	    return document.isPageNavEnabled();
	}
	return false;		
    } 
    
    public void setSelectKeys(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setSelectKeys(" + flag + ")");
	}
	if (isViewerReady()) {	
	    document.setSelectEnabled(flag);
	}
    
    } 
   
    public boolean isSelectKeys() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isSelectKeys()");
	}
	if (isViewerReady()) {
	    return document.isSelectEnabled();
	}
	return false;			
    } 

    public void setViewKeys(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setViewKeys(" + flag + ")");
	}
	if (isViewerReady()) {
	    document.setViewEnabled(flag);
	}
    } 

    public boolean isViewKeys() { 
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isViewKeys()");
	}
	if (isViewerReady()) {
	    return document.isViewEnabled();
	}
	return false;			
    } 

    public void setAllKeys(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setAllKeys(" + flag + ")");
	}
	if (isViewerReady()) {	
	    if (permissions.checkSecurity("setAllKeys", 4)) {
		if (permissions.checkSecurity("setAllKeys", 9)) {
		    document.setAllKeysEnabled(flag);
		}
	    }
	}
    } 

    public boolean isAllKeys() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isAllKeys()");
	}
	if (isViewerReady()) {
	    return document.allViewOptionsSet();
	}
	return false;			
    } 

    public void setFileMenus(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setFileMenus(" + flag + ")");
	}
	if (isViewerReady()) {
	    if (permissions.checkSecurity("setFileMenus", 4)) {
		if (permissions.checkSecurity("setFileMenus", 9)) {
		    document.setFileMenusEnabled(flag);
		}
	    }
	}		
    } 

    public boolean isFileMenus() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isFileMenus()");
	}
	if (isViewerReady()) {
	    return document.isFileMenusEnabled();
	}
	return false;		
    } 

    public void setPreferenceMenus(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setPreferenceMenus(" + flag + ")");
	}
	if (isViewerReady()) {
	    document.setPreferenceMenusEnabled(flag);
	}
    }

    public boolean isPreferenceMenus() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isPreferenceMenus()");
	}
	if (isViewerReady()) {
	    return document.isPreferenceMenusEnabled();
	}
	return false;		
    } 
    
    public void setPrintMonoAllowed(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setPrintMonoAllowed(" + flag + ")");
	}
	if (isViewerReady()) {
	    document.setColorPrint(flag);
	}
    } 

    public boolean isPrintMonoAllowed() { 
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isPrintMonoAllowed()");
	}
	if (isViewerReady()) {
	    return document.isColorPrint();
	}
	return false;		
    } 

    public void setPrintMenus(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setPrintMenus(" + flag + ")");
	}
	if (isViewerReady()) {
	    if (permissions.checkSecurity("setPrintMenus", 4)) {
		if (permissions.checkSecurity("setPrintMenus", 9)) {
		    document.setPrintMenusEnabled(flag);
		}
	    }
	}
    } 

    public boolean isPrintMenus() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isPrintMenus()");
	}
	if (isViewerReady()) {
	    return document.isPrintMenusEnabled();
	}
	return false;		
    } 

    public void setCacheMenus(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setCacheMenus(" + flag +")");
	}
	if (isViewerReady()) {
	    if (permissions.checkSecurity("setCacheMenus", 4)) {
		if (permissions.checkSecurity("setCacheMenus", 9)) {
		    document.setCacheMenusEnabled(flag);
		}
	    }
	}
    }

    public boolean isCacheMenus() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isCacheMenus()");
	}
	if (isViewerReady()) {
	    return document.isCacheMenusEnabled();
	}
	return false;		
    }
    
    public void setImageMenus(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setImageMenus(" + flag + ")");
	}
	if (isViewerReady()) {
	    document.setImageMenusEnabled(flag);
	}
    } 

    public boolean isImageMenus() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isImageMenus()");
	}
	if (isViewerReady()) {
	    return document.isImageMenusEnabled();
	}
	return false;
    } 

    public void setViewMenus(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setViewMenus(" + flag + ")");
	}
	if (isViewerReady()) {
		document.setViewMenusEnabled(flag);
	}
    } 

    public boolean isViewMenus() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isViewMenus()");
	}
	if (isViewerReady()) {
	    return document.isViewMenusEnabled();
	}
	return false;
    } 

    public void setPageMenus(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setPageMenus(" + flag + ")");
	}
	if (isViewerReady()) {
	    document.setPageMenusEnabled(flag);
	}
    } 

    public boolean isPageMenus() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isPageMenus()");
	}
	if (isViewerReady()) {
	    return document.isPageMenusEnabled();
	}
	return false;
    } 
   
    public void setSelectMenus(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setSelectMenus(" + flag + ")");
	}
	if (isViewerReady()) {
	    document.setSelectMenusEnabled(flag);
	}
    } 

    public boolean isSelectMenus() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isSelectMenus()");
	}
	if (isViewerReady()) {
	    return document.isSelectMenusEnabled();
	}
	return false;
    } 

    public void setAllMenus(boolean flag) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setAllMenus(" + flag + ")");
	}
        if (isViewerReady()) {
	    if (permissions.checkSecurity("setAllMenus", 4)) {
		if (permissions.checkSecurity("setAllMenus", 9)) {
		    document.setAllMenusEnabled(flag);
		}
	    }
	}
    } 

    public boolean isAllMenus() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isAllMenus()");
	}
	if (isViewerReady()) {
	    return document.allAdjustmentsSet();
	}
	return false;
    } 

    public final String getVersion() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "getVersion()");
	}
	// Until the document is ready this returns "" rather than null, unlike getCacheRoot.
	if (isViewerReady()) {
	    return document.getVersionText();
	}
	return "";
    } 
    
    public final String getCompany() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "getCompany()");
	}
	if (isViewerReady()) {
	    return document.getResourceText(true);
	}
	return "";
    }

    public final String getCopyright() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "getCopyright()");
	}
	if (isViewerReady()) {
	    return document.getTitleWithVersion(true);
	}
	return "";
    } 
  
 
    public final String getCacheFile() {    
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "getCacheFile()");
	}
	if (isViewerReady()) {
	    // Permission level 1 gates the cache file. "" is returned both when the document is not
	    // ready and when permission is refused.
	    if (permissions.checkSecurity("getCacheFile", 1)) {
		return document.getStatusText();
	    }
	}
	return "";
    } 
    
    public final String getCacheRoot() {    
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "getCacheRoot()");
	}
	// Returns null, not "", in three cases: the document is not ready, permission level 1 is
	// refused, or no DataSource exists for logName. Callers must accept null.
	String result = null;
	if (isViewerReady()) {
	    if (permissions.checkSecurity("getCacheRoot", 1)) {
		DataSource source = DataSource.getInstance(logName);
		if (source != null) {
		    result = source.getRootPath();
		}
	    }
	}
        // The result is traced as well as the call, so a trace also records the null case.
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "getCacheRoot() result: " + result);
	}
	return result;
    } 
   
    public void setAppletBorder(boolean flag) {	  
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setAppletBorder(" + flag + ")");
	}
	if (isViewerReady()) {
	    document.setModified(flag);
	}
    } 
   
    public boolean isAppletBorder() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "isAppletBorder()");
	}
	if (isViewerReady()) {
	    return document.isModified();
	}
	return false;			
    }

    /**
     * Unlike the other script entry points, getXScroll, getYScroll and setYScroll skip the
     * isViewerReady check. They need document to be set already; before that they throw
     * NullPointerException.
     */
    public int getXScroll() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "getXScroll()");
	}
        return  document.getXScroll();
    }

    public int getYScroll() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "getYScroll()");
	}
	return  document.getYScroll();	
    }
    
    public void setYScroll(int value) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setYScroll(" + value + ")");
	}
	document.setYScroll(value);
    }

    public void setXYScroll(int newX, int newY) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setXYScroll(" + newX +", " + newY + ")");
	}
	if (isViewerReady()) {
	    // settings must be non-null once isViewerReady holds. XY_SCROLL_OPTION is read on every call,
	    // so a change to that flag applies to the next scroll.
	    boolean optOn = settings.getBoolOption(DocumentFlags.XY_SCROLL_OPTION);
	    // Re-reading the current scale makes this call move the scroll position only.
	    // setZoomAndXYScroll is the variant that also changes the zoom.
	    double scale = document.getScale(); // keep scale
	    int encoded = document.queueViewChange(scale, newX, newY, optOn);
	    document.applyViewChange(encoded, true);
	}
    }
	
    public void setZoomAndXYScroll(double newZoom, int newX, int newY) {           
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setZoomAndXYScroll(" + newZoom +", " + newX + ", " + newY + ")");
	}
	if (isViewerReady()) {
	    boolean optOn = settings.getBoolOption(DocumentFlags.XY_SCROLL_OPTION);
	    int encoded = document.queueViewChange(newZoom, newX, newY, optOn);
	    document.applyViewChange(encoded, true);
	}    
    }

    public final void setZoomRate(double newrate) { 
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setZoomRate(" + newrate + ")");
	}
	if (isViewerReady()) {
	    document.setZoomValue(newrate);
	}
   }
   
    public final double getZoomRate() {  	
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "getZoomRate()");
	}
        if (isViewerReady()) {
	    return document.getZoomValue();
	}
	// Until the document is ready this returns a fixed 25.0 rather than a document value.
	return 25.0;	
    }  

    public final void setZoom(double newZoom) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "setZoom(" + newZoom + ")");
	}    
	if (isViewerReady()) {
	    document.setViewScale(newZoom);  
	}
    } 

        
    public final double getZoom() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "getZoom()");
	}
	if (isViewerReady()) {
            return document.getScale();           
	}
	// Before the document is ready this returns 0.0, unlike the 25.0 default of getZoomRate.
	return 0.0;
    }        

    public final void zoomIn() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "zoomIn()");
	}
	if (isViewerReady()) {
	    document.zoomIn();
	}
    }   
    
    public final void zoomArea(int x1, int y1, int x2, int y2, boolean mirror,
			       int rotate) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) {
	    jiLogManager.logText(logName, instanceId + ">JS: " + "zoomArea(" + x1 + ", " + y1 + ", " + x2 + ", " + y2 +
				 ", " + mirror + ", " + rotate + ")");
	}
	if (isViewerReady()) {
	    // A negative rotate is clamped to 0 before it reaches showRegion, so -90 becomes 0 while
	    // 270 passes unchanged. The mirror flag and the corner coordinates are passed as given.
	    document.showRegion(x1, y1, x2, y2, mirror, Math.max(rotate, 0));
        }
    }
    private String savedText = null;
    private String savedValue = null;
    private String[] savedNames = null;
    private String[] savedValues = null;

    public final void zoomOut()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: zoomOut()");

        if (isViewerReady())
            document.zoomOut();
    }

    public final void zoom100()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: zoom100()");

        if (isViewerReady())
            document.zoom100();
    }

    public final void printDocument()
    {
        final String met = "printDocument";
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: printDocument()");

        // Both rights 6 and 9 are required. Because && short-circuits, right 9 is not checked at
        // all when 6 is refused.
        if (permissions.checkSecurity(met, 6) && permissions.checkSecurity(met, 9))
            document.printAll();
    }

    public final void printTransformed()
    {
        final String met = "printTransformed";
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: printTransformed()");

        if (permissions.checkSecurity(met, 6) && permissions.checkSecurity(met, 9))
            document.printTransformedDoc();
    }

    public final void printPage()
    {
        final String met = "printPage";
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: printPage()");

        if (permissions.checkSecurity(met, 6) && permissions.checkSecurity(met, 9))
            document.printCurrentPage();
    }

    public final void setPrintCopies(int mode)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setPrintCopies(" + mode + ")");
        AppUtil.setMode(mode);
    }

    public final void clearSelections()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: clearSelections()");

        if (isViewerReady())
            document.clearSelection();
    }

    public final void printSelected()
    {
        final String met = "printSelected";
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: printSelected()");

        if (permissions.checkSecurity(met, 6) && permissions.checkSecurity(met, 9))
            document.printSelectedPages();
    }

    public final void printRange()
    {
        final String met = "printRange";
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: printRange()");

        if (permissions.checkSecurity(met, 6) && permissions.checkSecurity(met, 9))
            document.printRangePages();
    }

    public final void printVisible()
    {
        final String met = "printVisible";
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: printVisible()");

        // Only right 9 is checked here, unlike the other print calls, which also need right 6.
        if (permissions.checkSecurity(met, 9))
            document.printVisiblePages();
    }

    public final void setPrintHeader(String text)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setPrintHeader(" + text + ")");

        final String m = "setPrintHeader";
        // Unlike the image-too-large header below, this header needs print rights as well as a
        // ready document.
        if (permissions.checkSecurity(m, 6) && permissions.checkSecurity(m, 9))
            document.setFlagText(DocumentFlags.PRINT_HEADER, text);
    }

    public final void setImageTooLargePrintHeader(String text)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setIMageTooLargePrintHeader(" + text + ")");

        if (isViewerReady())
            document.setProperty(DocumentFlags.IMAGE_TOO_LARGE_PRINT_HEADER, text);
    }

    public final String getTransformation()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: getTransformation()");

        // An empty string stands for "no value" when the document is not ready.
        return isViewerReady() ? document.getTransformation() : "";
    }


    public final void setBrightness(int percent)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, (instanceId + ">JS: setBrightness(" + percent + ")"));

        // Maps a percent onto a 0..512 scale using integer math. For example, 50 gives 256 and 33
        // gives 168 (16896 / 100, truncated). Percents above about 4,194,303 overflow int before
        // the division.
        if (isViewerReady())
            document.setScriptBrightness((percent * 512 / 100));
    }

    public final void resetBrightness()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: resetBrightness()");

        if (isViewerReady())
            document.resetBrightness();
    }

    public final int getBrightness()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, (instanceId + ">JS: getBrightness()"));

        // This is the reverse of the setter's scale, and it also truncates. Setting 33 stores 168,
        // which reads back as 168 * 100 / 512 = 32. So a set/get round trip can lose one point.
        // Returns 50 when not ready.
        if (isViewerReady())
            return (document.getBrightness() * 100 / 512);
        else
            return 50;
    }

    public final void setContrast(int percent)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setContrast(" + percent + ")");

        // Same 0..512 scaling and truncation as setBrightness, for example 75 gives 384.
        if (isViewerReady())
            document.setScriptContrast((percent * 512 / 100));
    }

    public final void resetContrast()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: resetContrast()");

        if (isViewerReady())
            document.resetContrast();
    }

    public final int getContrast()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: getContrast()");

        // Reads back as a percent of 512 and returns 50 when not ready. As with brightness, 33 set
        // reads back as 32.
        if (isViewerReady())
            return (document.getContrast() * 100 / 512);
        else
            return 50;
    }

    public final void setLuminance(int percent)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, (instanceId + ">JS: setLuminance(" + percent + ")"));

        // Same 0..512 scaling as the other setters, for example 100 gives 512.
        if (isViewerReady())
            document.setScriptGamma((percent * 512 / 100));
    }

    public final void resetLuminance()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, (instanceId + ">JS: resetLuminance()"));

        if (isViewerReady())
            document.resetGamma();
    }

    public final void wakeUp()
    {
        final String m = "wakeUp";
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: wakeUp()");

        // The timer calls need only an existing document, not isViewerReady(). They therefore still act
        // while the document is not ready.
        if (permissions.checkSecurity(m, 9) && document != null)
            document.resumeDisplay();
    }

    public final boolean isTimedOut()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, (instanceId + ">JS: isTimedOut()"));

        if (isViewerReady())
            return document.hasTimedOut();
        else
            return false;
    }

    public final void setTimeout(int seconds)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setTimeout(" + seconds + ")");

        final String m = "setTimeout";
        // The seconds value is passed through unchecked.
        if (permissions.checkSecurity(m, 9) && document != null)
            document.setTimeoutValue(seconds);
    }

    public final int getTimeout()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, (instanceId + ">JS: stopTimeout()"));

        final String m = "stopTimeout";
        if (permissions.checkSecurity(m, 9) && document != null)
            document.stopTimer();
    }

    public final int getTimeLeft()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, (instanceId + ">JS: getTimeLeft()"));

        if (isViewerReady())
            return document.getTimeRemaining();
        else
            return (-1);
    }

    public final int getLuminance()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, (instanceId + ">JS: getLuminance()"));

        // Same percent-of-512 reading as getBrightness, with a default of 50.
        if (isViewerReady())
            return document.getGamma() * 100 / 512;
        else
            return 50;
    }

    public final void setMagOptions(boolean state)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, (instanceId + ">JS: setMagOptions(" + state + ")"));

        if (isViewerReady())
            document.setMagnify(state);
    }

    public boolean isMagOptions()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: isMagOptions()");

        return isViewerReady() ? document.isMagnifyEnabled() : false;
    }

    public final void setZoom100Options(boolean state)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, (instanceId + ">JS: setZoom100Options(" + state + ")"));

        if (isViewerReady())
            document.setZoom100(state);
    }

    public boolean isZoom100Options()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: isZoom100Options()");

        return isViewerReady() ? document.isZoom100() : false;
    }

    public final void setFlipOptions(boolean state)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, (instanceId + ">JS: setFlipOptions(" + state + ")"));

        if (isViewerReady())
            document.setFlipEnabled(state);
    }

    public boolean isFlipOptions()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: isFlipOptions()");

        return isViewerReady() ? document.isFlipEnabled() : false;
    }

    public final void setInfoOptions(boolean state)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, (instanceId + ">JS: setInfoOptions(" + state + ")"));

        if (isViewerReady())
            document.setInfoEnabled(state);
    }

    public boolean isInfoOptions()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: isInfoOptions()");

        return isViewerReady() ? document.isInfoEnabled() : false;
    }

    public final void setClipOptions(boolean state)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, (instanceId + ">JS: setClipOptions(" + state + ")"));

        if (isViewerReady())
        {
            // The flag is stored before refreshClip runs, so the refresh sees the new value.
            document.setBooleanSetting(DocumentFlags.CLIP_OPTIONS, state);
            document.refreshClip();
        }
    }

    public boolean isClipOptions()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: isClipOptions()");

        return isViewerReady() ? document.getBooleanSetting(DocumentFlags.CLIP_OPTIONS) : false;
    }

    public final void setAdjustOptions(boolean state)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, (instanceId + ">JS: setAdjustOptions(" + state + ")"));

        if (isViewerReady())
            document.setAdjustEnabled(state);
    }

    public boolean isAdjustOptions()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: isAdjustOptions()");

        return isViewerReady() ? document.isAdjustEnabled() : false;
    }

    public final void setInvertButtons(boolean state)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, (instanceId + ">JS: setInvertButtons(" + state + ")"));

        if (isViewerReady())
            document.setInvertTool(state);
    }

    public final void setInvertMenus(boolean state)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, (instanceId + ">JS: setInvertMenus(" + state + ")"));

        if (isViewerReady())
            document.setInvertMenuEnabled(state);
    }

    public final void setInvertKeys(boolean state)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, (instanceId + ">JS: setInvertKeys(" + state + ")"));

        if (isViewerReady())
            document.setInvertEnabled(state);
    }

    public boolean isInvertButtons()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: isInvertButtons()");

        return isViewerReady() ? document.isInvertActive() : false;
    }

    public boolean isInvertKeys()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: isInvertKeys()");

        return isViewerReady() ? document.isInvertEnabled() : false;
    }

    public boolean isInvertMenus()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: isInvertMenus()");

        return isViewerReady() ? document.isInvertMenuEnabled() : false;
    }

    /**
     * Returns false when not ready or when there is no page source. Otherwise it blocks the
     * calling thread until rendering is ready.
     */
    public boolean isImageOK()
    {
        boolean rc;

        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: isImageOK()");
        if (isViewerReady())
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: requestFocus()");

        try
        {
            // Focus handling runs asynchronously through Config.invokeLater. Any failure to schedule
            // it is swallowed, so the script call never throws.
            Config.invokeLater(new FocusTask(), logName);
        } catch (Exception e)
        {
        }
    }

    public boolean isCacheAccessFailed()
    {
        boolean rc;

        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: isCacheAccessFailed()");

        // When no data source is found, this reports "not failed".
        DataSource src = DataSource.getInstance(logName);
        if (src != null)
            rc = src.isFailed();
        else
            rc = false;

        return rc;
    }

    public void setImageForeColor(String foreColor)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setImageForeColor(" + foreColor + ")");

        if (isViewerReady())
        {
            // Blank colors are ignored, so the current color stays. There is no way to reset it
            // from here.
            if (!AppUtil.isBlank(foreColor))
                document.setLineColor(AppUtil.parseColor(foreColor));
        }
    }

    public void setImageBackColor(String backColor)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setImageBackColor(" + backColor + ")");

        if (isViewerReady())
        {
            if (!AppUtil.isBlank(backColor))
                document.setFillColor(AppUtil.parseColor(backColor));
        }
    }

    public void addDocumentIndexItem(String title, int page)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: addDocumentIndexItem(" +
                    title + ", " + page + ")");

        if (isViewerReady())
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: removeDocumentIndexItem(" + title + ")");

        if (isViewerReady())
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setIndexListFile(" + resource + ")");

        // A null resource is ignored. Only a non-null result from openResource replaces the index
        // list.
        if (isViewerReady() && (resource != null))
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setDocumentIndexListFile(" + resource + ")");

        if (isViewerReady() && (resource != null))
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setAnnotationBurnURL(" + serverURL + ")");

        final String m = "setAnnotationBurnURL";
        // Needs right 8. The result of openResource is used through toString() as the burn target.
        if (isViewerReady() && permissions.checkSecurity(m, 8))
            document.burnToUrl(AppUtil.openResource(getCodeBase(), serverURL, logName).toString(), true);
    }

    public void setFileNetCOLDTemplateResource(String resource)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setFileNetCOLDTemplateResource(" + resource + ")");

        // The value is stored on the document's state, not through setFlagText.
        if (isViewerReady())
            DocumentFlags.FILENET_COLD_TEMPLATE.setValue(resource, document.getState());
    }


    public void setStreamerURL(String url)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setStreamerURL(" + url + ")");

        final String m = "setAnnotationFile";
        if (isViewerReady() && permissions.checkSecurity(m, 1))
        {
            // A blank URL clears the streamer setting by storing null.
            if (AppUtil.isBlank(url))
                document.setProperty(DocumentFlags.STREAMER_URL, null);
            else
            {
                String slimmer = UrlCodec.resolveUrl(getCodeBase(), url);
                // A URL that cannot be resolved leaves the previous setting unchanged and is only
                // traced.
                if (slimmer != null)
                    document.setProperty(DocumentFlags.STREAMER_URL, slimmer);
                else
                if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
                    jiLogManager.logText(logName, (instanceId + ">JS: invalid Streamer URL specified"));
            }
        }
    }


    public void setStreamerEnabled(boolean state)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setStreamerEnabled(" + state + ")");

        final String m = "setStreamerEnabled";
        // Uses right 1, the same as setStreamerURL.
        if (isViewerReady() && permissions.checkSecurity(m, 1))
            document.setBooleanSetting(DocumentFlags.STREAMER_ENABLED, state);
    }

    public void setAnnotationFile(String source)
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setAnnotationFile(" + source + ")");

        final String m = "setAnnotationFile";
        // A null source is ignored. An empty string loads null, which clears the annotations
        // instead of opening a resource.
        if (isViewerReady() && permissions.checkSecurity(m, 8) && source != null)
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: setAnnotationTemplate(" + source + ")");

        // Unlike setAnnotationFile, there is no permission check, and an empty string is passed on
        // to openResource.
        if (isViewerReady() && source != null)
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, instanceId + ">JS: reloadAnnotations()");

        // Needs right 8 and then calls requestSave on the document.
        if (isViewerReady() && permissions.checkSecurity(m, 8))
            document.requestSave();
    }

    public void saveAnnotations()
    {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, (instanceId + ">JS: saveAnnotations()"));

        // No permission check, only readiness.
        if (isViewerReady())
            document.burnCurrent();
    }


    private String lessThanDelimiter = "<";
    private String greaterThanDelimiter = ">";
    private String equalsDelimiter = "=";
    private boolean useDefaultDelimiters = false;

    /**
     * Burn contents of annotations to page.
     * @param autoFlatten boolean turns on or off autoFlatten.
     */
    public final void burnAnnotations(boolean autoFlatten) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName,instanceId + ">JS: burnAnnotations(" + autoFlatten + ")");
        if (isViewerReady())
            document.burnAnnotated(autoFlatten);
    }

    /**
     * Have the annotations been updated?
     * @return True if the annotations have been updated.
     */
    public final boolean isAnnotationsUpdated() {
        boolean annotatationsWereUpdated = false;
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: isAnnotationsUpdated()");
        if (isViewerReady())
            annotatationsWereUpdated = document.isModified();
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: isAnnotationsUpdated() returning " + annotatationsWereUpdated);
        return annotatationsWereUpdated;
    }

    /**
     * Set where annotations will be saved to.
     * @param a_fileName Where the annotations should be saved to.
     */
    public void setAnnotationSave(String a_fileName) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: setAnnotationSave(" + a_fileName + ")");
        if (isViewerReady())
            document.setSaveLocation(AppUtil.openResource(getCodeBase(), a_fileName, logName).toString());
    }

    /**
     * Set where annotations will be saved to, using the servlet save mode.
     * @param a_fileName Where the annotations should be saved to.
     */
    public void setAnnotationSaveServlet(String a_fileName) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: setAnnotationSaveServlet(" + a_fileName + ")");
        if (isViewerReady())
            document.saveWithMode(AppUtil.openResource(getCodeBase(), a_fileName, logName).toString(), "servlet");
    }

    public void setAnnotationSavePost(String a_fileName) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: setAnnotationSavePost(" + a_fileName + ")");
        if (isViewerReady())
            document.saveWithMode(AppUtil.openResource(getCodeBase(), a_fileName, logName).toString(), "post");
    }

    /**
     * Sets the prefix used when annotations are posted.
     *
     * @param a_prefix The prefix to use
     */
    public void setAnnotationPostPrefix(String a_prefix) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT)) jiLogManager.logText(logName,instanceId + ">JS: setAnnotationPostPrefix(" + a_prefix + ")");
        if (isViewerReady())
            document.setPostPrefix(a_prefix);
    }

    /**
     * Enable annotation editing.
     *
     * @param enabled If true the user will be able to update annotations, false otherwise.
     */
    public void setAnnotateEdit(boolean enabled) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: setAnnotateEdit(" + enabled + ")");
        if (isViewerReady()) {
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: isAnnotateEdit()");
        if (isViewerReady())
            return document.canEdit();
        return false;
    }

    /**
     * Collapse the image tools.
     * @param v If true then it will be collapsed.
     */
    public void setImageToolbarCollapsed(boolean v) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: setImageToolbarCollapsed(" + v + ")");
        try {
            if (isViewerReady())
                document.setImageToolbarCollapsed(v);
        } catch (Exception e) {
        }
    }

    /**
     * Collapse the view tools.
     * @param v If true then it will be collapsed.
     */
    public void setViewToolbarCollapsed(boolean v) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: setViewToolbarCollapsed(" + v + ")");
        try {
            if (isViewerReady())
                document.setViewToolbarCollapsed(v);
        } catch (Exception e) {
        }
    }

    /**
     * Shows or hides the annotation toolbar.
     *
     * @param v If true the toolbar will be visible.
     */
    public void showAnnotationToolbar(boolean v) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: showAnnotationToolbar(" + v + ")");
        try {
            if (isViewerReady())
                document.setAnnotationToolbarVisible(v);
        } catch (Exception e) {
        }
    }

    /**
     * Returns true if the annotation toolbar is visible.
     *
     * @return If the annotation toolbar is visible it will return true.
     */
    public boolean isAnnotationToolbar() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: isAnnotationToolbar()");
        if (isViewerReady())
            return document.isAnnotationToolbarVisible();
        return false;
    }

    /**
     * Returns the number of annotations matching a name.
     * @param a_name The name of the annotation.
     * @param page The page to search.
     * @return The number of matching annotations.
     */
    public int getNumAnnotations(String a_name, int page) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: getNumAnnotations(" + a_name + ", " + page + ")");
        if (isViewerReady()) {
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: getAnnotationLabels(" + a_name + ", "+
                                           page + ", " + index + ")");
        if (isViewerReady()) {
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: getAnnotation(" + a_name + ")");
        if (isViewerReady() && permissions.checkSecurity("getAnnotation", 8)) {
            String result = document.getAnnotationText(a_name);
            if (result != null)
                return result;
            return "NONE";
        }
        if (!isViewerReady())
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: getActiveAnnotation()");
        if (isViewerReady() && permissions.checkSecurity("getActiveAnnotation", 8)) {
            String result = document.getActiveName();
            if (result == null)
                return "NONE";
            return result;
        }
        if (!isViewerReady())
            return "NONE";
        return "OPTION DISABLED";
    }

    private boolean isViewerReady() {
        boolean val = false;
        if (instanceId)
            val = instanceId && !AppUtil.isSecondFlag(logName);
        else
            val = document != null && !AppUtil.isSecondFlag(logName);
        if (!val) {
            if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: not ready");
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: getAnnotationOnPage(" + type + ", " + page + ")");
        if (isViewerReady() && permissions.checkSecurity("getAnnotationOnPage", 8)) {
            String result = document.getAnnotationOnPage(type, page);
            if (result != null)
                return result;
            return "NONE";
        }
        if (!isViewerReady())
            return "NONE";
        return "OPTION DISABLED";
    }

    /**
     * Tells the viewer to repaint once it is able to process this request.
     */
    public void signalRender() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: signalRender()");
        if (isViewerReady()) {
            if (document != null)
                document.refreshView();
            else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: signalRender(): Could not send signal to render.");
        } else if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: signalRender(): JavaScript is not ready");
    }

    /**
     * Add an annotation to the document.
     * @param url The annotation to add.
     * @return true if the annotations were modified as a result of this action, false otherwise.
     */
    public boolean addAnnotation(String url) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: addAnnotation(" + url + ")");
        boolean result = false;
        if (isViewerReady()) {
            if (permissions.checkSecurity("addAnnotation", 8))
                result = document.openUrl(url);
        }
        return result;
    }

    /**
     * Signifies the start of a group of annotations to be modified.
     */
    public void startModifyAnnotations() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: startModifyAnnotation()");
        if (isViewerReady()) {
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: endModifyAnnotation()");
        if (isViewerReady()) {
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: modifyAnnotation(" + name + ", "+ text + ")");
        boolean result = false;
        if (isViewerReady()) {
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: modifyAnnotation(" + name + ", "+ text + ")");
        boolean result = false;
        if (isViewerReady()) {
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: deleteAnnotation(" + name + ")");
        boolean result = false;
        if (isViewerReady()) {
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: deleteAllAnnotations(" + a_name + ", " + page + ")");
        boolean result = false;
        if (isViewerReady()) {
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: startAnnotation(" + type + ")");
        if (isViewerReady()) {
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: useDefaultAnnotationPropertyDelimiters(" + val + ")");
        if (isViewerReady()) {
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: startAnnotationWithProperties(" + type + ")");
        if (isViewerReady()) {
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: endAnnotation()");
        if (isViewerReady()) {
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: addAnnotationStamp(" + a_description + ","+ a_url + ")");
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: setAnnotationStampText(" + a_description + ","+ a_index + ")");
        return document.setStampText(a_description, a_index);
    }

    /**
     * Clear all menu items for stamps.
     */
    public void clearAnnotationStamps() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: clearAnnotationStamps");
        document.clearStamps();
    }

    public boolean insertAnnotationStamp(String a_description, int a_index, String a_url) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: insertAnnotationStamp(" + a_description + ","+ a_index + ")");
        String less = delimiterFor(1);
        String greater = delimiterFor(2);
        String equals = delimiterFor(3);
        return document.insertStamp(a_description, a_index, a_url, less, greater, equals);
    }

    /**
     * Remove a stamp from the stamp list.
     */
    public boolean removeAnnotationStamp(int a_index) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: insertAnnotationStamp(" + a_index + ")");
        return document.removeStamp(a_index);
    }

    /**
     * Add another menu item for adding stamps.
     * @param a_description The description of the stamp.
     * @param a_url The URL of the stamp.
     * @param a_filter The properties of the stamp.
     */
    public void addAnnotationStampWithProperties(String a_description, String a_url, String a_filter) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: addAnnotationStamp(" + a_description + ","+ a_url + ")");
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: getAnnotationError()");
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: getSelectedAnnotations()");
        if (isViewerReady()) {
            if (permissions.checkSecurity("getSelectedAnnotations", 8)) {
                return document.getSelectedAnnotationNames();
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: selectAnnotation(" + a_annotation + ")");
        if (isViewerReady()) {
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
       if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: setDefaultSelectAnnotation(" + a_selection + ")");
       if (isViewerReady()) {
            if (permissions.checkSecurity("setDefaultSelectAnnotation", 8))
                document.setDefaultSelectAnnotation(a_selection);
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: parseProperty(" + name + ", " + convertTo + ")");
        return AppUtil.findHtmlParam(name, convertTo);
    }

    public final void setDelimiter(String delim) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: setDelimiter(" + delim + ")");
        settings.setStringOption(DocumentFlags.DELIMITER_KEY, delim);
    }

    public final String getDelimiter() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: getDelimiter()");
        return settings.getStringFor(DocumentFlags.DELIMITER_KEY);
    }

    /**
     * Count the number of pages of the document.
     *
     * @return The number of pages in the document.
     */
    public final int getNumPages() {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: getNumPages()");
        if (isViewerReady())
            return document.countPages(true);
        return 0;
    }

    public final void setRulerScale(double scale) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: setRulerScale(" + scale + ")");
        if (document != null)
            document.setRulerScale(DocumentFlags.RULER_SCALE_KEY, scale);
    }

    public final void setRulerUnits(String a_units) {
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: setRulerUnits(" + a_units + ")");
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
        if (jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))jiLogManager.logText(logName,instanceId + ">JS: refreshBrowserCookies()");
        if (isViewerReady() && permissions.checkSecurity("refreshBrowserCookies", 9)) {
            loadCookies();
        }
    }

    private String pendingName = null;
    
    private String defaultPath = null;

    /**
     * Reads document.cookie from the browser window through JSObject and stores it in settings.
     * NoClassDefFoundError is caught separately because it is an Error, not an Exception, and the
     * Exception handler would not catch it.
     */
    private void loadCookies()
    {
        try
        {
            if(jiLogManager.isTrace(jiLogManager.TRACE))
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
                    settings.setStringOption(DocumentFlags.cookies, new String(cookie));
                else if(jiLogManager.isTrace(jiLogManager.TRACE))
                    jiLogManager.logText(logName, "No value for document.cookie");
            }
            else
            {
                if(jiLogManager.isTrace(jiLogManager.TRACE))
                    jiLogManager.logText(logName, "JS window is: "+obj);
            }
        }
        catch (Exception exc)
        {
            if(jiLogManager.isTrace(jiLogManager.TRACE))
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
	    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	        jiLogManager.logText(logName, instanceId+">JS: setAppletEnabled("+enabled+")");
	    // The call is ignored until isViewerReady is true and a document panel exists.
	    if ((!isViewerReady())||(document==null))
			return;

		if (enabled)
			document.closeDocument();
		else
			document.openDocument();
	}

	public final void regenerateImage()
	{
	    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	        jiLogManager.logText(logName, ""+instanceId+">JS: regenerateImage()");
	    // The call is ignored until isViewerReady is true and a document panel exists.
	    if ((!isViewerReady())||(document==null))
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
	    if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
	        jiLogManager.logText(logName, ""+instanceId+">JS: evaluateCustomButtons()");
	    if (isViewerReady())
			document.evaluateCustomButtons();
	}
	
	public void setViewerActive(boolean active)
	{
        if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, ""+instanceId+">JS: setViewerActive("+active+")");

		// autoLayout follows the active state, and it changes only after the document has been
		// notified.
		if (isViewerReady()){
			document.notifyAppletEvent(active,logName,getJSWindow());
			autoLayout=active;
		}
	}
	
	public void setBase64Supported(boolean active)
	{
        if(jiLogManager.isTrace(jiLogManager.TRACE_JAVASCRIPT))
            jiLogManager.logText(logName, ""+instanceId+">JS: setBase64Supported("+active+")");

        if (isViewerReady())
			document.setSnapshotEnabled(active);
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
                if(jiLogManager.isTrace(jiLogManager.TRACE) ||
                        jiLogManager.showAppletSynchronize||
                        jiLogManager.showClose||
                        jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED)||
                        jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
                    jiLogManager.logText(logName, "OpenDoc synchronizing...");

                if (dispatchLockEnabled)
                {
                    synchronized (dispatchLock)
                    {
                        if(jiLogManager.isTrace(jiLogManager.TRACE) ||
                                jiLogManager.showAppletSynchronize||
                                jiLogManager.showClose||
                                jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED)||
                                jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
                            jiLogManager.logText(logName, "OpenDoc synchronized");

                        openDocAction(openFlag);

                        if(jiLogManager.isTrace(jiLogManager.TRACE) ||
                                jiLogManager.showAppletSynchronize||
                                jiLogManager.showClose||
                                jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED)||
                                jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
                            jiLogManager.logText(logName, "OpenDoc complete..");

                    }
                }
                else
                {
                    if(jiLogManager.isTrace(jiLogManager.TRACE) ||
                            jiLogManager.showAppletSynchronize||
                            jiLogManager.showClose||
                            jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
                        jiLogManager.logText(logName, "OpenDoc pre-start..");

                    openDocAction(openFlag);
                    if(jiLogManager.isTrace(jiLogManager.TRACE) ||
                            jiLogManager.showAppletSynchronize||
                            jiLogManager.showClose||
                            jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED)||
                            jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
                        jiLogManager.logText(logName, "OpenDoc complete..");
                }

            }
            catch (Exception exc)
            {
                jiLogManager.handleException(logName, exc);
            }
            finally
            {
                if(jiLogManager.isTrace(jiLogManager.TRACE) ||
                        jiLogManager.showAppletSynchronize||
                        jiLogManager.showClose||
                        jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
                    jiLogManager.logText(logName, "OpenDoc finally complete..");
            }
        }
    }

    private class AppletCommandProcessor implements Runnable, DocumentCallback
    {
        jiApplet applet;
        public AppletCommandProcessor(jiApplet applet)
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
                            if (docEvt != null) docEvt.onClosed();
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
                                    cmd.onFinished();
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
                    	if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName,"notifyAll monitor");
                        // Wakes every thread that is waiting on the queue monitor once the
                        // processor has finished.
                        queue.notifyAll();
                    }
                }
                // AppUtil.headless is static and shared. It is reset here so that later code does
                // not see it still set after this processor ends.
                AppUtil.headless = false;

                commandLock = null;
                if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName,"command queue finished");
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
                if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName,"Applet command processor waiting for commands");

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
                if(jiLogManager.isTrace(jiLogManager.TRACE) ||
                        jiLogManager.showAppletSynchronize||
                        jiLogManager.showClose||
                        jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
                    jiLogManager.logText(logName, "command "+command+" synchronizing...");

                // Commands take two locks in a fixed order: the container's dispatch lock, then
                // this applet's own dispatchLock. Any other path that takes both must use the same
                // order, or it can deadlock with this one.
                synchronized (getDispatchLock())
                {
                    synchronized (dispatchLock)
                    {
                        if(jiLogManager.isTrace(jiLogManager.TRACE) ||
                                jiLogManager.showAppletSynchronize||
                                jiLogManager.showClose||
                                jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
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
                                if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
                                    jiLogManager.logText(logName,"cmdAppletDestroy start "+Thread.currentThread().getName()+" "+logName);
                            }
                            else if( command.code == 46)
                            {
                                if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
                                    jiLogManager.logText(logName,"cmdAppletStop start "+Thread.currentThread().getName()+" "+logName);
                            }
                            if(jiLogManager.isTrace(jiLogManager.TRACE) ||
                                    jiLogManager.showAppletSynchronize||
                                    jiLogManager.showClose||
                                    jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
                                jiLogManager.logText(logName, "command "+command+" starting..");
                            runCommand(command);
                            if(jiLogManager.isTrace(jiLogManager.TRACE) ||
                                    jiLogManager.showAppletSynchronize||
                                    jiLogManager.showClose||
                                    jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED))
                                jiLogManager.logText(logName, "command "+command+" complete..");
                            if (command.code == 47)
                            {
                                if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
                                    jiLogManager.logText(logName,"cmdAppletDestroy end "+Thread.currentThread().getName()+" "+logName);
                            }
                            else if (command.code == 46)
                            {
                                if (jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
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
                                command.onFinished();
                            }
                            if(jiLogManager.isTrace(jiLogManager.TRACE) ||
                                    jiLogManager.showAppletSynchronize||
                                    jiLogManager.showClose||
                                    jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED)||
                                    jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))
                                jiLogManager.logText(logName, "command "+command+" not executed because stop already called");
                        }
                    }
                }
                if(jiLogManager.isTrace(jiLogManager.TRACE_SYNCHRONIZED) || jiLogManager.showClose)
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
            if (jiLogManager.isTrace(jiLogManager.TRACE) || jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE)) jiLogManager.logText(logName,"Applet command processor stop request");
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
                        if(jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))jiLogManager.logText(logName,"processing close");
                        try
                        {
                            if (document != null)
                            {
                                document.closeAll();
                            }
                            if(jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))jiLogManager.logText(logName,"setting close finished");
                            synchronized (cmd)
                            {
                                cmd.onFinished();
                            }

                        }
                        catch (Throwable t)
                        {
                            cmd.onFailed(t);
                        }
                        break;
                    }
                    // The order is close all documents, then stop, then destroy. stopCalled and
                    // destroyCalled are each set before the matching call is made.
                    case 156 /* shutdown */ :
                    {
                        if(jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))jiLogManager.logText(logName,"processing close cmdShutdownApplet");
                        try
                        {
                            if (document != null)
                            {
                                document.closeAll();
                            }

                            if(jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))jiLogManager.logText(logName,"stopping client");
                            jiApplet sa = jiApplet.this;
                            sa.stopCalled = true;
                            applet.stopApplet();
                            if(jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))jiLogManager.logText(logName,"stopped client");
                            if(jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))jiLogManager.logText(logName,"destroying client");
                            sa.destroyCalled = true;
                            applet.destroyApplet(false);
                            if(jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))jiLogManager.logText(logName,"destroyed client");
                            synchronized (cmd)
                            {
                                if(jiLogManager.isTrace(jiLogManager.TRACE_APPLET_LIFECYCLE))jiLogManager.logText(logName,"setting close finished cmdShutdownApplet");
                                cmd.onFinished();
                            }

                        }
                        catch (Throwable t)
                        {
                            cmd.onFailed(t);
                        }
                        break;
                    }

                    // The URL setup is repeated for the sub-window viewer, but only when one
                    // exists.
                    case 88 /* open requested file */ :
                        loadDocument((DocumentArray) cmd.data,cmd.index);
                        configureServer(getCodeBase(),document);
                        if (document.getSubWindowViewer()!=null)
                        	configureServer(getCodeBase(),document.getSubWindowViewer());
                        break;
                }
            }
            finally
            {
                if(jiLogManager.isTrace(jiLogManager.TRACE) ||
                        jiLogManager.showAppletMethods ||
                        jiLogManager.showClose ||
                        jiLogManager.isTraceTime())
                    jiLogManager.logText(logName, "Processed: "+cmd);
            }

        }
    }
}
