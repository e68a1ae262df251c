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
import app.document.DocumentState;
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

public class jiApplet extends jiAppletContainer
implements SelectionListener,
CodecSettings,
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

    public interface SettingHandler {
        void handleSetting(SettingKey key);
    }

    private class ParamHolder {
        String value;

        private ParamHolder() {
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
    private boolean documentPoolEnabled = false;
    private Applet delegateApplet = null;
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
    private boolean modifying = false;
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
    CommandProcessor commandProcessor = null;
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
    String logName = null;
    DocumentState currentDocument;
    private final Object dispatchLock = new Object();
    static final Object staticDispatchLock = new Object();
    final Object dispatchLock2 = new Object();
    static final Object constructLock = new Object();
    boolean acceptingEvents = true;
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
        if (jiLogManager.isTrace(4)) {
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
                // Both settings are passed through delimiterFor before they are read below.
                this.delimiterFor(DocumentFlags.APPLY_PLATFORM_SETTING);
                this.delimiterFor(DocumentFlags.PLATFORM_SETTING);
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
            this.settings = DocumentFlags.getSettings(this.logName);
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
            if (jiLogManager.isTrace(1)) {
                jiLogManager.logText(this.logName, "QuickStart Applet: initQuickstart");
            }
            try {
                if (this.quickStart == null) {
                    boolean shown = false;
                    try {
                        shown = new UserPreferences(this.logName).getQuickstartPreference(false);
                    }
                    catch (Exception ex) {
                        if (jiLogManager.isTrace(1)) {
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
            if (jiLogManager.isTrace(1)) {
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
            if (jiLogManager.isTrace(1)) {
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
        if (jiLogManager.isTrace(11)) {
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
     * Startup settings are applied first. An exception from the print options step is tolerated,
     * but one from any other step propagates to the caller.
     */
    private final void registerDefaults() {
        this.applyStartupSettings();
        this.delimiterFor(DocumentFlags.VIEW_MODE);
        this.delimiterFor(DocumentFlags.SCALE_MODE);
        this.delimiterFor(DocumentFlags.PAGE_LAYOUT);
        this.delimiterFor(DocumentFlags.THUMBNAIL_POSITION);
        this.delimiterFor(DocumentFlags.BACKGROUND_COLOR);
        this.delimiterFor(DocumentFlags.TOOLBAR_VISIBLE);
        this.delimiterFor(DocumentFlags.STATUS_BAR_VISIBLE);
        this.delimiterFor(DocumentFlags.MENU_VISIBLE);
        try {
            this.delimiterFor(DocumentFlags.PRINT_OPTIONS);
        }
        catch (Exception exception) {
        }
        this.delimiterFor(DocumentFlags.ANNOTATION_OPTIONS);
        this.delimiterFor(DocumentFlags.CACHE_ENABLED);
        this.delimiterFor(DocumentFlags.CACHE_LIMIT);
        this.delimiterFor(DocumentFlags.LOCALE_SETTING);
        this.delimiterFor(DocumentFlags.FONT_SETTING);
        this.delimiterFor(DocumentFlags.LICENSE_SETTING);
        this.delimiterFor(DocumentFlags.LOOK_AND_FEEL);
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
        // through delimiterFor.
        jiLogManager.initTrace(this.logName, this);
        this.delimiterFor(DocumentFlags.TRACE_OPTIONS);
        try {
            // The value goes into a static field, so the last instance to read its parameters
            // decides it for all panels. An empty or missing parameter turns it off.
            String param = this.getParameter("shutdownDialogCode");
            boolean valIsNull = AppUtil.isNullOrEmpty(param);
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
        this.delimiterFor(DocumentFlags.SHUTDOWN_OPTIONS);
    }

    /**
     * Handles the mainQuickstartWindow parameter. Any exception here is swallowed, so parameter
     * reading continues.
     */
    private final void readQuickstartParameters() {
        try {
            String mainwin = this.getParameterWithDefault("mainQuickstartWindow", null);
            if (mainwin != null && jiApplet.parseFlag(mainwin)) {
                if (jiLogManager.isTrace(1)) {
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
}
