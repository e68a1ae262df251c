package viewer.applet;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.net.URL;
import java.util.Locale;

import app.awt.ItemList;
import app.document.DocumentArray;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import ji.ext.jiQuickStart;
import app.io.IoHelper;
import ji.logging.jiLogger;
import ji.res.jiRepository;
import app.util.AppUtil;
import app.util.ColorScheme2;
import app.util.Config;
import app.util.DocumentSettings;
import app.util.Platform;
import ji.v1base.jiAppletContainer;
import ji.v1event.SelectionListener;

import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.util.ScriptStateListener;

/**
 * A container for the ji applet.
 */
public class jiApplet extends jiAppletContainer implements SelectionListener,
    ScriptStateListener, jiTraceParameterProvider {

    /** used for integer values to indicate not set. */
    private final int noValue = -1;
    /** The actual DocumentPanel that draws the document. */
    private DocumentPanel document = null;

    /**
     * cache for document pool, if applicable
     */
    private ji.document.pool.cache.PooledDocument cachedDocument = null;

    /**
     * pool for documents. Only used if documentPoolEnabled is true
     */
    static ji.document.pool.cache.DocumentPool documentPool;
    /** if true use document pool for document pages, default is false */
    private boolean documentPoolEnabled = false;
    /**
     * Parameter values kept as raw text. Null means the parameter was not given, and
     * initializeImage then leaves the matching setting alone or applies its own default.
     */
    private String localeName = null;
    private String baseName = null;
    private String scrollOffset = null;
    private String defaultZoom = null;
    private String productTitle;
    private String archiveUrl = null;
    private String imageAllowed = null;
    private String fileName = null;
    private String[] preloadUrls = null;
    private String[] layerNames = null;
    private String[] extraParams = null;
    private String[] documentNames = null;
    private String[] documentUrls = null;
    private String buildId = null;
    private String documentId = null;
    private String backgroundImageSpec = null;
    private String[] backgroundImages = null;
    private String appletTitle = null;
    private String[] paramNames = null;
    private ParamHolder lifecycleLock = new ParamHolder();
    private String scriptableSpec = null;
    private String[] repositoryPaths = null;
    private String[] fileTypes = null;
    private String[] fillColorKeys = null;
    private String pageMode = null;
    private String[] layerSpec = null;
    private String[] colorSpec = null;
    private String layerSpecOverride = null;
    private String colorSpecOverride = null;
    private String pageTarget = null;
    private String[] fillColorStrings = null;
    private String[] primaryItems = null;
    private String[] secondaryItems = null;
    private String[] tertiaryItems = null;
    private String[] quaternaryItems = null;
    private String pageNumberSpec = null;
    private String fontScale = null;
    private String fontFamily = null;
    private String fontStyle = null;
    private String fontName = null;
    private String fontSize = null;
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
    private String statusText = null;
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
    private String eventHandler = null;
    private String eventInterest = null;
    private String serverEventInterest = null;
    private String serverEventHandler = null;
    private String serverFileMonitor = null;
    private String logHandler = null;
    private String annotationUser = null;
    private String cacheSpec = null;
    private String imageUrl = null;
    private String imageType = null;
    private String viewerMode = null;
    private String annotationTemplate = null;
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
    private String quickStartSpec = null;
    private boolean eventsDisabled = false;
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
    private String[] argList = null;
    private String fallbackSpec = null;
    private String primarySpec = null;
    private String secondarySpec = null;
    private String initialZoom = null;
    private String saveSpec = null;
    private String fitSpec = null;
    private String traceFinalizeSpec = null;
    private String appletName = null;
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
    private String rulerUnits = null;
    private String coordinateFormat = null;
    private String fontEncoding = null;
    private String fallbackFont = null;
    /**
     * Entries for the document list; initializeImage uses it only when non-empty and locks it
     * while preloading entries.
     */
    DocumentArray docList;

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
        if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
                || jiLogManager.isTraceTime()) {
            jiLogManager.logText(logName, "jiStartInit1");
        }
        try {
            prepareStartup();
            try {
                if (resourceOverrides != null) {
                    // Each entry has the form key=value and is split at the first '=', so the
                    // value may itself contain '='; both sides are trimmed. An entry without '='
                    // throws and is skipped alone, without affecting the others. Overrides are in
                    // place before any message lookup below.
                    for (int i = 0; i < resourceOverrides.length; i++) {
                        try {
                            int j = resourceOverrides[i].indexOf("=");
                            ji.res.MessageResources.setMessage(AppUtil.trimValue(resourceOverrides[i].substring(0, j)),
                                    AppUtil.trimValue(resourceOverrides[i].substring(j + 1)));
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
            if (traceFinalizeSpec != null) {
                jiLogManager.setTraceFinalize(toBoolean(traceFinalizeSpec));
            }
            // The look and feel is applied only when Swing is available; a failing parameter
            // lookup is ignored and leaves the default.
            String lookAndFeel = null;
            try {
                lookAndFeel = getParameterWithDefault("SwingLookAndFeel", null);
            } catch (Exception e) {}
            if (lookAndFeel != null && Platform.isSwingAvailable()) {
                setLookAndFeel(lookAndFeel);
            }
            // With events disabled, none of the quick-start, profile, background or startup-mode
            // settings below are touched.
            if (!eventsDisabled) {
                // An explicit quickStart value is copied into the shared setting; without one,
                // quick start is switched off.
                if (quickStartSpec != null) {
                    if (jiLogManager.isTrace(1)) {
                        jiLogManager.logText(logName, "QuickStart Applet: setting to " + toBoolean(quickStartSpec));
                    }
                    DocumentSettings.setBooleanSetting(DocumentFlags.QUICK_START_ALLOWED, toBoolean(quickStartSpec), logName);
                } else if (!eventsDisabled) {
                    if (jiLogManager.isTrace(1)) {
                        jiLogManager.logText(logName, "QuickStart Applet: disabling qs");
                    }
                    DocumentSettings.setBooleanSetting(DocumentFlags.QUICK_START_ALLOWED, false, logName);
                }
                if (dataSourceSpec != null) {
                    settings.setBoolean(DocumentFlags.USE_DEFAULT_DATA_SOURCE, false);
                }
                if (startupModeSpec != null) {
                    AppUtil.setStartupMode(toInt(startupModeSpec));
                }
                // Runs after startupModeSpec, so when CREATE_DOCUMENT is false mode 2 replaces any
                // mode given by parameter.
                if (!settings.getBoolean(DocumentFlags.CREATE_DOCUMENT)) {
                    AppUtil.setStartupMode(2);
                }
                // Only the Config color changes here, plus the applet background for a
                // ColorScheme2 scheme; the document's own background is set near the end of
                // configuration. Parse errors are ignored.
                if (backgroundSpec != null && !eventsDisabled) {
                    try {
                        Config.getInstance().setBackgroundColor(backgroundSpec);
                        if (Config.getColorScheme(logName) instanceof ColorScheme2) {
                            setBackground(AppUtil.parseColor(backgroundSpec));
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
            if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
                    || jiLogManager.isTraceTime()) {
                jiLogManager.logText(logName, "jiStartInit2");
            }
            // A document left from an earlier call is reused as is: no creation and no toolbar
            // setup, and the start counts as successful at once.
            if (document != null) {
                startFailed = false;
                if (displayModeSpec != null) {
                    document.setDisplayMode(toInt(displayModeSpec));
                }
            } else {
                getSize();
                jiLogManager.showClose = jiLogManager.isTrace(38);
                jiLogManager.monitorWaitLoops = jiLogManager.isTrace(38);
                // The filter is created once and cleared before registering, so a repeated call
                // ends up with just the events in eventInterest instead of adding to the old list.
                if (eventInterest != null && !eventsDisabled) {
                    if (eventFilter == null) {
                        eventFilter = new ItemList("jiApplet-jsEventList");
                    }
                    clearEvents(-1, eventFilter);
                    registerEvents(eventInterest, -1, eventFilter);
                } else if (eventHandler != null && !eventsDisabled) {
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
                    clearEvents(1, eventSelector);
                    registerEvents(serverEventInterest, 1, eventSelector);
                } else if (serverEventHandler != null && !eventsDisabled) {
                    jiLogManager.logText(logName,
                            "The serverEventHandler parameter has been set but no events have been registered as being of interest.");
                    jiLogManager.logText(logName,
                            "Use the serverEventInterest parameter to specify events you wish to register an interest in and receive events for.");
                }
                if (!eventsDisabled) {
                    if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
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
                if (actualApplet == null && jiLogManager.isTrace(1)) {
                    jiLogManager.logText(logName, "QuickStart Applet: actual applet is null");
                }
                // A pooled document is reused only if AwtUtil reports it usable. It is then taken
                // off the shutting-down list and registered again under its instance name. A
                // missing or unusable one leaves document null, so createDocument() below builds a
                // fresh one.
                if (documentPoolEnabled) {
                    app.io.DocumentLoader loader = app.io.DocumentLoader.getInstance(logName);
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
                                AppUtil.registerInstance((Object) document, document.getInstanceName());
                            } else {
                                document = null;
                            }
                        }
                    } else if (jiLogManager.isTrace(11)) {
                        jiLogManager.logText(logName, "Failure creating pooled document");
                    }
                }
                // With toolbars initialized early, an INTERFACE_STYLE of "modern" or "undefined"
                // selects the modern style before the document is created.
                if (!settings.getBoolean(DocumentFlags.LATE_TOOLBAR_INIT)) {
                    String style = settings.getString(DocumentFlags.INTERFACE_STYLE);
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
                    document = createDocument(true, actualApplet, this, ioHelper, viewerMode, null, viewerConfig,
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
                    if (jiLogManager.isTrace(1)) {
                        jiLogManager.logText(logName, "QuickStart Applet: quickStartAllowed = "
                                + DocumentSettings.getBooleanSetting(DocumentFlags.QUICK_START_ALLOWED, logName));
                    }
                    if (jiQuickStart.isAvailable(logName)) {
                        if (jiLogManager.isTrace(1)) {
                            jiLogManager.logText(logName, "QuickStart Applet: quickStartAvailable = true");
                        }
                        initQuickstart();
                    } else if (jiLogManager.isTrace(1)) {
                        jiLogManager.logText(logName, "QuickStart Applet: quickStartAvailable = false");
                    }
                }
                if (jiLogManager.isTrace(1)) {
                    jiLogManager.logText(logName, "QuickStart Applet: helper = " + quickStartHelper);
                }
                // With events disabled the document gets initEventsDisabled() instead of commands,
                // repositories and toolbars, and parametersApplied stays false.
                if (eventsDisabled) {
                    initEventsDisabled();
                } else {
                    if (jiLogManager.isTraceTime()) {
                        jiLogManager.logTime(logName, "Start3");
                    }
                    if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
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
                            names[i] = AppUtil.resolveUrl(getResourceBase(), repositoryPaths[i], logName).toString();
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
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit4");
                }
                document.setResourceBase(getResourceBase());
                if (showIconsSpec != null) {
                    document.setIconsVisible(toBoolean(showIconsSpec));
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
                        document.setDisplayMode(toInt(displayModeSpec));
                        // Display mode 1 also sets MEMORY_LIMIT to 209715200, which is 200 * 1024
                        // * 1024.
                        if (toInt(displayModeSpec) == 1) {
                            document.setLongSetting(DocumentFlags.MEMORY_LIMIT, 209715200L);
                        }
                    }
                }
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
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
                    document.setServerMode(toBoolean(serverModeSpec));
                }
                if (annotationsAllowedSpec != null) {
                    boolean allowed = toBoolean(annotationsAllowedSpec);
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
                        markupIndex = toInt(markupIndexSpec);
                    }
                    document.setMarkupMode(toBoolean(markupSpec), markupIndex, false);
                }
                if (snapSpec != null) {
                    document.setSnap(toBoolean(snapSpec));
                }
                if (printAnnotationsSpec != null) {
                    document.setBooleanSetting(DocumentFlags.PRINT_ANNOTATIONS, toBoolean(printAnnotationsSpec));
                }
                if (printHeaderSpec != null) {
                    document.setBooleanSetting(DocumentFlags.PRINT_HEADER, toBoolean(printHeaderSpec));
                }
                // fitOverridden records whether the fit came from a parameter, and is reset when
                // the parameter is absent.
                if (fitSpec != null) {
                    document.setFitOverridden(true);
                    document.setFit(toBoolean(fitSpec));
                } else {
                    document.setFitOverridden(false);
                }
                if (fontDirectory != null) {
                    ji.font.FontSettings.setFontDirectory(fontDirectory);
                }
                if (fontCacheSize != null) {
                    ji.font.FontSettings.setCacheSize(toInt(fontCacheSize));
                }
                if (filterSpec != null) {
                    DocumentPanel.setFilter(toInt(filterSpec));
                }
                // minimumTextSize calls the same setter further down, so it wins when both are
                // given.
                if (minimumFontSize != null) {
                    ji.font.FontSettings.setMinimumSize(toInt(minimumFontSize));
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
                        markupIndex = toInt(markupIndexSpec);
                    }
                    document.setMarkupMode(true, markupIndex, false);
                }
                // With no toolbarStyle the style is reset to 0 on every configuring call rather
                // than left as it was.
                if (toolbarStyle != null) {
                    document.setToolbarStyle(toInt(toolbarStyle));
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
                    document.setContextMenuEnabled(toBoolean(contextMenuSpec));
                }
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit6a");
                }
                if (DocumentSettings.getBooleanSetting(DocumentFlags.PRINTING_DISABLED, logName)) {
                    document.setPrintAllowed(false);
                }
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit6b");
                }
                if (annotationSizeSpec != null) {
                    document.setAnnotationSize(toInt(annotationSizeSpec));
                }
                if (annotationWidthSpec != null) {
                    document.setAnnotationWidth(toInt(annotationWidthSpec));
                }
                if (annotationFillSpec != null) {
                    document.setAnnotationFill(toBoolean(annotationFillSpec));
                }
                if (annotationFontSizeSpec != null) {
                    document.setAnnotationFontSize(toInt(annotationFontSizeSpec));
                }
                if (initPending) {
                    // Selection events are turned on when "68" is among the client events
                    // registered from eventInterest.
                    if (eventFilter != null && eventFilter.contains((Object) "68")) {
                        document.setSelectionEvents(true);
                    }
                    if (floatingToolbarSpec != null) {
                        document.setFloatingToolbar(toBoolean(floatingToolbarSpec));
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
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit7");
                }
                if (smoothScrollSpec != null) {
                    AppUtil.smoothScrolling = toBoolean(smoothScrollSpec);
                }
                if (annotationTemplate != null) {
                    document.setAnnotationTemplate(annotationTemplate);
                }
                configureDocument(codeBase, document);
                if (rgbValueList != null) {
                    int[] nrgb = new int[rgbValueList.length];
                    for (int i = 0; i < rgbValueList.length; i++) {
                        nrgb[i] = AppUtil.parseInt(rgbValueList[i], 0);
                    }
                    document.setCustomColors(nrgb);
                }
                if (defaultZoom != null) {
                    document.setDefaultZoom(AppUtil.parseDouble(defaultZoom, 25.0));
                }
                document.setToolbarVisible(flags.getBoolean(DocumentFlags.SHOW_TOOLBAR));
                document.setStatusBarVisible(flags.getBoolean(DocumentFlags.SHOW_STATUS_BAR));
                // Applied on every configuring call and after the localeName value set at
                // creation, so this flag's language is the one that sticks.
                document.setLanguage(flags.getString(DocumentFlags.LANGUAGE));
                if (initPending && restoreSpec != null) {
                    document.setRestoreView(toBoolean(restoreSpec));
                }
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit9");
                }
                if (keyboardSpec != null) {
                    document.setKeyboardEnabled(toBoolean(keyboardSpec));
                }
                if (mouseWheelSpec != null) {
                    document.setMouseWheelZoom(toBoolean(mouseWheelSpec));
                }
                if (defaultTool != null) {
                    document.setDefaultTool(defaultTool);
                }
                if (annotationModeSpec != null) {
                    annotationMode = toBoolean(annotationModeSpec);
                    document.setAnnotationMode(annotationMode);
                }
                // annotationEditSpec counts only while annotationMode is true, and that field
                // keeps its previous value when annotationModeSpec is absent.
                if (annotationEditSpec != null && annotationMode) {
                    document.setAnnotationListener((DocumentPanel.AnnotationListener) null);
                    document.setAnnotationEdit(toBoolean(annotationEditSpec));
                }
                if (thumbnailSpec != null) {
                    document.setThumbnailsEnabled(toBoolean(thumbnailSpec));
                }
                if (annotationsSpec != null) {
                    document.setBooleanSetting(DocumentFlags.SHOW_ANNOTATIONS, toBoolean(annotationsSpec));
                }
                // An index alone implies page display on; a flag alone uses index 0.
                if (pageSpec != null && pageIndexSpec != null) {
                    document.setPageDisplay(toBoolean(pageSpec), toInt(pageIndexSpec));
                } else if (pageSpec != null) {
                    document.setPageDisplay(toBoolean(pageSpec), 0);
                } else if (pageIndexSpec != null) {
                    document.setPageDisplay(true, toInt(pageIndexSpec));
                }
                if (pageNumberSpec != null) {
                    document.setPageNumberVisible(toBoolean(pageNumberSpec));
                }
                if (scriptableSpec != null) {
                    document.setScriptable(toBoolean(scriptableSpec));
                }
                if (fontFamily != null) {
                    ji.font.FontSettings.setFamily(fontFamily);
                }
                if (fontScale != null) {
                    ji.font.FontSettings.setScale(toInt(fontScale));
                }
                if (fontStyle != null) {
                    ji.font.FontSettings.setBold(toBoolean(fontStyle));
                }
                if (fontName != null) {
                    ji.font.FontSettings.setFontName(fontName);
                }
                if (fontSize != null) {
                    ji.font.FontSettings.setSize(toInt(fontSize));
                }
                if (fontWeight != null) {
                    ji.font.FontSettings.setWeight(toInt(fontWeight));
                }
                // Printing and print shrinking default to true when their parameters are absent,
                // so each configuring call resets them.
                if (printEnabled != null) {
                    document.setPrintEnabled(toBoolean(printEnabled));
                } else {
                    document.setPrintEnabled(true);
                }
                if (printShrink != null) {
                    document.setPrintShrink(toBoolean(printShrink));
                } else {
                    document.setPrintShrink(true);
                }
                if (viewSpec != null) {
                    document.setViewOnly(toBoolean(viewSpec));
                }
                // A non-blank SERVER_KEY enables saving whatever saveSpec says; otherwise saveSpec
                // decides.
                if (saveSpec != null) {
                    if (!AppUtil.isBlank(document.getStringSetting(DocumentFlags.SERVER_KEY))) {
                        DocumentSettings.setBooleanSetting(DocumentFlags.SAVE_ENABLED, true, logName);
                    } else {
                        DocumentSettings.setBooleanSetting(DocumentFlags.SAVE_ENABLED, toBoolean(saveSpec), logName);
                    }
                }
                if (zoomEnabledSpec != null) {
                    document.setZoomEnabled(toBoolean(zoomEnabledSpec));
                }
                if (rotateEnabledSpec != null) {
                    document.setRotateEnabled(toBoolean(rotateEnabledSpec));
                }
                if (antialiasSpec != null) {
                    document.setAntialias(toBoolean(antialiasSpec));
                }
                if (fontScaleFactor != null) {
                    ji.font.FontSettings.setScaleFactor(toDouble(fontScaleFactor));
                }
                if (fallbackFont != null) {
                    ji.font.FontSettings.setFallbackFont(fallbackFont);
                }
                if (minimumTextSize != null) {
                    ji.font.FontSettings.setMinimumSize(toInt(minimumTextSize));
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
                                        loadDocumentEntry(docList, i, true);
                                    }
                                }
                                document.setDocumentArray(docList, false);
                            } else {
                                document.setDocumentList((Object[]) docList.toArray(), false);
                            }
                        }
                    }
                    if (listNamesSpec != null) {
                        document.setListNames(toBoolean(listNamesSpec));
                    }
                    if (listIconsSpec != null) {
                        document.setListIcons(toBoolean(listIconsSpec));
                    }
                    if (listSortSpec != null) {
                        document.setListSorted(toBoolean(listSortSpec));
                    }
                    if (listSelectSpec != null) {
                        document.setListSelectable(toBoolean(listSelectSpec));
                    }
                    if (autoScaleSpec != null) {
                        document.setAutoScale(toBoolean(autoScaleSpec));
                    }
                }
                if (editFlagSpec != null) {
                    AppUtil.editingAllowed = toBoolean(editFlagSpec);
                }
                // Hiding the zoom tool also disables zoom, overriding zoomEnabledSpec applied
                // earlier; showing it does not re-enable zoom. The rotate tool in the next block
                // behaves the same way.
                if (zoomToolSpec != null) {
                    boolean visible = toBoolean(zoomToolSpec);
                    if (!visible) {
                        document.setZoomEnabled(false);
                    }
                    document.setZoomToolVisible(visible);
                }
                if (rotateToolSpec != null) {
                    boolean visible = toBoolean(rotateToolSpec);
                    if (!visible) {
                        document.setRotateEnabled(false);
                    }
                    document.setRotateToolVisible(visible);
                }
                if (bookmarkMode != null) {
                    document.setBookmarks(toBoolean(bookmarkMode));
                }
                if (viewStateSpec != null) {
                    document.setViewState(toBoolean(viewStateSpec));
                }
                if (invertSpec != null) {
                    document.setInvert(toBoolean(invertSpec));
                }
                document.setScrollbarsShown(document.getBooleanSetting(DocumentFlags.SHOW_SCROLLBARS));
                if (dataSourceSpec != null) {
                    try {
                        // A blank value clears the data source with a null URL; resolution errors
                        // are printed and configuration goes on.
                        if (AppUtil.isBlank(dataSourceSpec)) {
                            document.setDataSource((URL) null, dataSourceName);
                        } else {
                            document.setDataSource((URL) AppUtil.resolveUrl(codeBase, dataSourceSpec, logName),
                                    dataSourceName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (initPending) {
                    if (magnifyToolSpec != null) {
                        document.setMagnifyTool(toBoolean(magnifyToolSpec));
                    }
                    if (panSpec != null) {
                        document.setPanEnabled(toBoolean(panSpec));
                    }
                    // Page and zoom buttons default to visible when their parameters are absent.
                    if (pageButtonsSpec != null) {
                        document.setPageButtonsVisible(toBoolean(pageButtonsSpec));
                    } else {
                        document.setPageButtonsVisible(true);
                    }
                    if (zoomButtonsSpec != null) {
                        document.setZoomButtonsVisible(toBoolean(zoomButtonsSpec));
                    } else {
                        document.setZoomButtonsVisible(true);
                    }
                    // The page count parameter counts only for viewer type 0.
                    if (document.getViewerType() == 0 && pageCountSpec != null) {
                        document.setPageCountVisible(toBoolean(pageCountSpec));
                    }
                }
                // An explicit printButton value fixes both the button and its visibility; without
                // it, visibility follows isPrintAvailable().
                if (printButtonSpec != null) {
                    document.setPrintButtonOverridden(true);
                    document.setPrintButton(toBoolean(printButtonSpec));
                    document.setPrintButtonVisible(toBoolean(printButtonSpec));
                } else {
                    document.setPrintButtonOverridden(false);
                    document.setPrintButtonVisible(document.isPrintAvailable());
                }
                // Ignored unless the document's ALLOW_ROTATION setting is on.
                if (rotationSpec != null && document.getBooleanSetting(DocumentFlags.ALLOW_ROTATION)) {
                    document.setRotationAllowed(toBoolean(rotationSpec));
                }
                // flipSpec takes precedence over flipSpecAlt.
                if (flipSpec != null) {
                    document.setFlipAllowed(toBoolean(flipSpec));
                } else if (flipSpecAlt != null) {
                    document.setFlipAllowed(toBoolean(flipSpecAlt));
                }
                if (invertAllowedSpec != null) {
                    document.setInvertAllowed(toBoolean(invertAllowedSpec));
                }
                if (rulerUnits != null) {
                    applyUnits(AppUtil.trimValue(rulerUnits.toLowerCase()));
                }
                if (coordinateFormat != null) {
                    // The field itself is replaced by its trimmed lower-case form. Matching is by
                    // prefix: "DMS" and "dms-long" give 1, "radians" gives 2, and anything else
                    // gives 0.
                    coordinateFormat = AppUtil.trimValue(coordinateFormat.toLowerCase());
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
                            DocumentPanel.setPhysicalPageSize(toDouble(widthText), toDouble(heightText));
                        } else {
                            Dimension defaultSize = DocumentPanel.getDefaultPageSize();
                            Dimension size = new Dimension(toInt(widthText), toInt(heightText));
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
                    AppUtil.setThreadCount(toInt(threadCountSpec));
                }
                if (DocumentSettings.getBooleanSetting(DocumentFlags.REGISTER_FILE_TYPES, logName)) {
                    // Install our MIME type aliases in ji
                    registerMimeTypes(document);
                    // Install our known file extensions
                    registerFileExtensions(document);
                }
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit10");
                }
                if (initPending) {
                    if (annotationPanelSpec != null) {
                        document.setAnnotationPanel(toBoolean(annotationPanelSpec));
                    }
                    if (adjustPanelSpec != null) {
                        document.setAdjustPanel(toBoolean(adjustPanelSpec));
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
                if (brightnessSpec != null) {
                    // Example: 50 gives 50 * 512 / 100 = 256, 100 gives 512, and 33 gives 16896 /
                    // 100 = 168 because integer division truncates.
                    document.setBrightness(toInt(brightnessSpec) * 512 / 100);
                }
                if (contrastSpec != null) {
                    document.setContrast(toInt(contrastSpec) * 512 / 100);
                }
                if (gammaSpec != null) {
                    document.setGamma(toInt(gammaSpec) * 512 / 100);
                }
                if (enhanceSpec != null) {
                    document.setEnhanceEnabled(toBoolean(enhanceSpec));
                }
                if (enhanceAutoSpec != null) {
                    document.setEnhanceAuto(toBoolean(enhanceAutoSpec));
                }
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit11");
                }
                // Any one of brightness, contrast or gamma forces enhancement on and automatic,
                // overriding enhanceSpec and enhanceAutoSpec applied just above; moving those
                // calls after this block would change the outcome.
                if (brightnessSpec != null || contrastSpec != null || gammaSpec != null) {
                    document.setEnhanceEnabled(true);
                    document.setEnhanceAuto(true);
                }
                // Reset on each call, so magnifierEnabled is true only when magnifierSpec says so
                // in this call.
                magnifierEnabled = false;
                if (helpPage != null) {
                    document.setHelpPage(helpPage);
                }
                if (magnifierSpec != null) {
                    magnifierEnabled = toBoolean(magnifierSpec);
                    document.setMagnifier(magnifierEnabled);
                }
                if (initPending) {
                    if (firstPageButtonSpec != null) {
                        document.setFirstPageButton(toBoolean(firstPageButtonSpec));
                    }
                    if (lastPageButtonSpec != null) {
                        document.setLastPageButton(toBoolean(lastPageButtonSpec));
                    }
                    if (nextPageButtonSpec != null) {
                        document.setNextPageButton(toBoolean(nextPageButtonSpec));
                    }
                    if (previousPageButtonSpec != null) {
                        document.setPreviousPageButton(toBoolean(previousPageButtonSpec));
                    }
                    if (gotoPageButtonSpec != null) {
                        document.setGotoPageButton(toBoolean(gotoPageButtonSpec));
                    }
                    if (zoomInButtonSpec != null) {
                        document.setZoomInButton(toBoolean(zoomInButtonSpec));
                    }
                    if (zoomOutButtonSpec != null) {
                        document.setZoomOutButton(toBoolean(zoomOutButtonSpec));
                    }
                    if (fitWidthButtonSpec != null) {
                        document.setFitWidthButton(toBoolean(fitWidthButtonSpec));
                    }
                    if (fitHeightButtonSpec != null) {
                        document.setFitHeightButton(toBoolean(fitHeightButtonSpec));
                    }
                    // The fit-page button is forced off for any viewer type other than 0.
                    if (document.getViewerType() == 0) {
                        if (fitPageButtonSpec != null) {
                            document.setFitPageButton(toBoolean(fitPageButtonSpec));
                        }
                    } else {
                        document.setFitPageButton(false);
                    }
                    if (rotateLeftButtonSpec != null) {
                        document.setRotateLeftButton(toBoolean(rotateLeftButtonSpec));
                    }
                    if (rotateRightButtonSpec != null) {
                        document.setRotateRightButton(toBoolean(rotateRightButtonSpec));
                    }
                    if (flipButtonSpec != null) {
                        document.setFlipButton(toBoolean(flipButtonSpec));
                    }
                    if (invertButtonSpec != null) {
                        document.setInvertButton(toBoolean(invertButtonSpec));
                    }
                    if (thumbnailButtonSpec != null) {
                        document.setThumbnailButton(toBoolean(thumbnailButtonSpec));
                    }
                    if (magnifierButtonSpec != null) {
                        document.setMagnifierButton(toBoolean(magnifierButtonSpec));
                    }
                    if (annotateButtonSpec != null) {
                        document.setAnnotateButton(toBoolean(annotateButtonSpec));
                    }
                    if (copyButtonSpec != null) {
                        document.setCopyButton(toBoolean(copyButtonSpec));
                    }
                    if (helpButtonSpec != null) {
                        document.setHelpButton(toBoolean(helpButtonSpec));
                    }
                    if (aboutButtonSpec != null) {
                        document.setAboutButton(toBoolean(aboutButtonSpec));
                    }
                    if (searchButtonSpec != null) {
                        document.setSearchButton(toBoolean(searchButtonSpec));
                    }
                    if (saveButtonSpec != null) {
                        document.setSaveButton(toBoolean(saveButtonSpec));
                    }
                    if (openButtonSpec != null) {
                        document.setOpenButton(toBoolean(openButtonSpec));
                    }
                    if (emailButtonSpec != null) {
                        document.setEmailButton(toBoolean(emailButtonSpec));
                    }
                    if (exportButtonSpec != null) {
                        document.setExportButton(toBoolean(exportButtonSpec));
                    }
                    if (selectButtonSpec != null) {
                        document.setSelectButton(toBoolean(selectButtonSpec));
                    }
                    if (panButtonSpec != null) {
                        document.setPanButton(toBoolean(panButtonSpec));
                    }
                    if (fullScreenButtonSpec != null) {
                        document.setFullScreenButton(toBoolean(fullScreenButtonSpec));
                    }
                    if (propertiesButtonSpec != null) {
                        document.setPropertiesButton(toBoolean(propertiesButtonSpec));
                    }
                    if (undoButtonSpec != null) {
                        document.setUndoButton(toBoolean(undoButtonSpec));
                    }
                    if (redoButtonSpec != null) {
                        document.setRedoButton(toBoolean(redoButtonSpec));
                    }
                    if (refreshButtonSpec != null) {
                        document.setRefreshButton(toBoolean(refreshButtonSpec));
                    }
                    if (closeButtonSpec != null) {
                        document.setCloseButton(toBoolean(closeButtonSpec));
                    }
                    // Auto crop defaults to off when its parameter is absent.
                    if (autoCropSpec != null) {
                        document.setAutoCrop(toBoolean(autoCropSpec));
                    } else {
                        document.setAutoCrop(false);
                    }
                    if (hidePageBorderSpec != null) {
                        // The parameter names hiding, so its value is inverted.
                        document.setPageBorderVisible(!toBoolean(hidePageBorderSpec));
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
                        document.setToolbarEnabled(toBoolean(toolbarSpec));
                    }
                    if (statusBarSpec != null) {
                        document.setStatusBarEnabled(toBoolean(statusBarSpec));
                    }
                    if (menuBarSpec != null) {
                        document.setMenuBarEnabled(toBoolean(menuBarSpec));
                    }
                    document.setNavigationVisible(document.getBooleanSetting(DocumentFlags.SHOW_NAVIGATION));
                    if (tooltipsSpec != null) {
                        document.setTooltips(toBoolean(tooltipsSpec));
                    }
                    if (busyCursorSpec != null) {
                        document.setBusyCursor(toBoolean(busyCursorSpec));
                    }
                    if (keyboardShortcutsSpec != null) {
                        document.setKeyboardShortcuts(toBoolean(keyboardShortcutsSpec));
                    }
                    if (autoFocusSpec != null) {
                        document.setAutoFocus(toBoolean(autoFocusSpec));
                    }
                    if (logHandler != null) {
                        // A null result or a String from resolveUrl is treated as an invalid URL
                        // and reported in a dialog instead of being set.
                        Object xt = AppUtil.resolveUrl(codeBase, logHandler, logName);
                        if (xt != null && !(xt instanceof String)) {
                            document.setLogHandler((URL) AppUtil.resolveUrl(codeBase, logHandler, logName));
                        } else {
                            app.graphic.DialogUtil.showMessage("ViewONE Startup problem",
                                    "The logHandler parameter is an incorrect URL (" + logHandler + ")", null, logName);
                        }
                    }
                    if (serverFileMonitor != null) {
                        // Same rule as for logHandler: a null or String result is reported instead
                        // of set.
                        Object xt = AppUtil.resolveUrl(codeBase, serverFileMonitor, logName);
                        if (xt != null && !(xt instanceof String)) {
                            document.setServerFileMonitor((URL) xt);
                        } else {
                            app.graphic.DialogUtil.showMessage("ViewONE Startup problem",
                                    "The serverFileMonitor parameter is an incorrect URL (" + serverFileMonitor + ")",
                                    null, logName);
                        }
                    }
                }
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit12");
                }
                if (annotationUser != null) {
                    document.setAnnotationUser(annotationUser);
                }
                if (renderSpec != null) {
                    document.setRenderMode(toInt(renderSpec));
                }
                if (levelSpec != null) {
                    document.setDetailLevel(toInt(levelSpec));
                }
                if (scrollStepSpec != null) {
                    document.setScrollStep(toInt(scrollStepSpec));
                }
                if (textSpec != null) {
                    document.setTextSelection(toBoolean(textSpec));
                }
                if (fontSmoothingSpec != null) {
                    // Exactly one rendering option ends up true: quality when smoothing is on,
                    // speed when off. balanced is always cleared.
                    if (toBoolean(fontSmoothingSpec)) {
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
                    // widthSpec keeps the preferred height.
                    Dimension size = document.getPreferredViewSize();
                    if (widthSpec != null) {
                        size.width = toInt(widthSpec);
                    }
                    if (heightSpec != null) {
                        size.height = toInt(heightSpec);
                    }
                    document.setPreferredViewSize(size);
                    if (marginSpec != null) {
                        document.setMargins(parseMargins(marginSpec));
                    }
                }
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit12A1");
                }
                if (archiveUrl != null) {
                    Object oa = AppUtil.resolveUrl(codeBase, archiveUrl, logName);
                    if (oa != null) {
                        document.setArchive((URL) oa, getAppletContext(), toBoolean(imageAllowed));
                    }
                }
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit12A2");
                }
                // Any failure in the startup script is swallowed so configuration goes on. Without
                // a STARTUP_SCRIPT flag the prepared script is cleared.
                try {
                    document.prepareStartupScript();
                    if (flags.getString(DocumentFlags.STARTUP_SCRIPT) != null) {
                        Object obj = AppUtil.resolveUrl(getResourceBase(),
                                AppUtil.trimValue(flags.getString(DocumentFlags.STARTUP_SCRIPT)), logName);
                        document.runStartupScript(obj);
                    } else {
                        document.clearStartupScript();
                    }
                } catch (Exception e) {}
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit12A3");
                }
                Config.invokeLater(new Runnable() {
                    public void run() {
                        jiApplet.finishStartup(jiApplet.this);
                    }
                }, logName);
                if (this.scrollOffset != null) {
                    document.setScrollOffset(toInt(this.scrollOffset));
                }
                AppUtil.setInitialized(true);
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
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
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit12A5");
                }
                validate();
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
                        || jiLogManager.isTraceTime()) {
                    jiLogManager.logText(logName, "jiStartInit12A6");
                }
                if (document != null) {
                    document.setMark(markName, toInt(markIndex));
                }
                if (initPending) {
                    if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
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
                                initShutdownSupport();
                            }
                        } else {
                            ji.applet.support.JsLog.log(logName, "Not initing shutdown support, startup was unsuccessful");
                            shutdownQuickstart();
                        }
                    }
                }
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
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
                        if (jiLogManager.isTrace(11)) {
                            jiLogManager.logText(logName, "jiStartInit license is ok");
                        }
                        startFailed = false;
                        // Zoom precedence: initialZoom wins outright. Otherwise a positive
                        // zoomFactorSpec is used, fitted to fitWidthSpec and fitHeightSpec only
                        // when both are given. Otherwise actualSizeSpec set to true gives zoom
                        // 1.0. A factor of zero or below is ignored and leaves the zoom unchanged.
                        if (initialZoom != null) {
                            document.setZoom(initialZoom);
                        } else {
                            boolean allowUpscaling = settings.getBoolean(DocumentFlags.ALLOW_UPSCALING);
                            if (zoomFactorSpec != null) {
                                double zoomFactor = toDouble(zoomFactorSpec);
                                if (zoomFactor > 0.0) {
                                    if (fitWidthSpec != null && fitHeightSpec != null) {
                                        document.setZoom(document.computeFitZoom(zoomFactor, toInt(fitWidthSpec),
                                                toInt(fitHeightSpec), allowUpscaling));
                                    } else {
                                        document.setZoom(document.computeZoom(zoomFactor, allowUpscaling));
                                    }
                                }
                            } else if (actualSizeSpec != null && toBoolean(actualSizeSpec)) {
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
                        if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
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
                        if (jiLogManager.isTrace(11)) {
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
                            Object oa = AppUtil.resolveUrl(codeBase, preloadUrls[i], logName);
                            if (oa != null && oa instanceof URL) {
                                urls[i] = (URL) oa;
                            }
                        }
                        document.preloadDocuments(urls, getAppletContext(), toBoolean(imageAllowed));
                    }
                }
            }
            if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
                    || jiLogManager.isTraceTime()) {
                jiLogManager.logText(logName, "jiStartInit14");
            }
            if (!destroying && !stopPending && !eventsDisabled) {
                // Skipped while destroying or stopping and when events are disabled; in those
                // cases only the finally block reacts to a failed start.
                if (startFailed) {
                    // Read before destroyImage() so the grey fallback depends on the panel as it
                    // was before teardown. Both the Config default background and the applet's own
                    // are then set to grey (153, 153, 153).
                    boolean displayable = document.isDisplayable();
                    destroyImage();
                    initFailed = true;
                    if (!displayable) {
                        if (jiLogManager.isTrace(11)) {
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
            if (jiLogManager.isTrace(11)) {
                jiLogManager.logText(logName, "jiStartInit exception occurred:" + e.getMessage());
            }
            e.printStackTrace();
            try {
                destroyImage();
                initFailed = true;
            } catch (Exception e2) {}
        } finally {
            // startFailed is cleared in only two places: when a document already existed on entry,
            // and when the license check passes. Every other exit ends up here, including an
            // attach that did not succeed and the events-disabled path. Here commandLock is
            // released so it is not left held, and readyForCommands is forced back to false.
            if (startFailed) {
                try {
                    if (jiLogManager.isTrace(11)) {
                        jiLogManager.logText(logName, "jiStartInit startFailed=" + startFailed);
                    }
                } catch (Exception e) {}
                commandLock.release();
                if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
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
                        showMessage(message, ji.res.MessageResources.getMessage(192, logName));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose
                || jiLogManager.isTraceTime()) {
            jiLogManager.logText(logName, "jiStartInit15");
        }
    }
}
