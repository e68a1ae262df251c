package viewer.applet;

import app.document.DocumentArray;
import app.document.DocumentContext;
import app.document.DocumentFlags;
import app.document.DocumentPanel;
import app.graphic.DialogUtil;
import app.io.DataSource;
import ji.res.AppResources;
import ji.res.LanguageBundle;
import ji.res.MessageResources;
import ji.res.jiRepository;
import ji.secure.EncryptedParameters;
import app.util.AppUtil;
import app.util.Config;
import app.util.DocumentSettings;
import app.util.Environment;
import app.util.Platform;
import app.util.UrlCodec;
import ji.v1base.jiAppletContainer;
import ji.v1event.SelectionListener;

import valritor.logging.jiLogManager;
import valritor.logging.jiTraceParameterProvider;
import valritor.res.LauncherResources;
import valritor.util.CodecSettings;
import valritor.util.ScriptStateListener;
import valritor.util.SecurityDialogs;

public class jiApplet extends jiAppletContainer implements SelectionListener, ScriptStateListener, jiTraceParameterProvider {
    /**
     * -1 is also the index passed to loadDocument when there is no document list.
     */
    private final int noValue = -1;
    private DocumentPanel documentPanel = null;
    private boolean mayScriptEnabled = false;
    private String localeName = null;
    private String baseUrlParam = null;
    private String scriptParam = null;
    private String baseName = null;
    private String archiveName = null;
    private String filelistParam = null;
    private String fileDirParam = null;
    private String timeout = null;
    private String documentName = null;
    private String productTitle;
    private String archiveUrl = null;
    private String imageAllowed = null;
    private String fileName = null;
    private String[] hyperlinks = null;
    private String[] pages = null;
    private String[] thumbs = null;
    private String[] docThumbs = null;
    private String[] separators = null;
    private String backgroundImagePageNumber = null;
    private String backgroundOption = null;
    private String backgroundImageSpec = null;
    private String[] backgroundImages = null;
    private String separatorAnnotationFile = null;
    private String[] documents = null;
    private ParamHolder currentDocument = new ParamHolder();
    private String thumbsRetrieveOnView = null;
    private String[] optionNames = null;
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
    private String location = null;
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
    private String eventHandlerName = null;
    private String eventHandler = null;
    private String serverEventInterest = null;
    private String serverEventHandler = null;
    private String serverFileMonitor = null;
    private String logHandler = null;
    private String documentIdParam = null;
    private String openOnClick = null;
    private String openOnClickKey = null;
    private String openOnClickTarget = null;
    private String baseDir = null;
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
    private String cachePath = null;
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
    private String helpTarget = null;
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
    private String quickStartSpec = null;
    private boolean launchQuickstart = false;
    private boolean eventsDisabled = false;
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
    private String overrideForeColorSpec = null;
    private String[] overrideForeColors = null;
    private String activeColor = null;
    private String activeColor1 = null;
    private String activeColor2 = null;
    private String mayScript = null;
    private String states = null;
    private String crc32checksumFile = null;
    private String emptyClipboardOnClose = null;
    private String traceFinalize = null;
    private String cabinets = null;
    private String cacheArchive = null;
    private String appletName = null;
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
    private String cabBase = null;
    private String archive = null;
    private DocumentSettings settings = null;
    private boolean instanceFlag = false;
    private boolean destroyed = false;
    /**
     * Only incremented, once per initParameters call.
     */
    private int loadCount = 0;
    private boolean destroying = false;
    private boolean stopPending = false;
    String logName = null;
    DocumentArray docList;

    /**
     * Runnable that moves keyboard focus into the applet once it is ready.
     */
    final class FocusTask implements Runnable {
        private final jiApplet applet;

        FocusTask() {
            super();
            this.applet = jiApplet.this;
        }

        /**
         * Does nothing while focus is blocked. Retries later when the applet is not yet ready.
         * Prefers the recorded focus component and falls back to the default target.
         */
        public void run() {
            if (!jiApplet.isFocusBlocked(this.applet)) {
                if (jiApplet.isFocusReady(this.applet)) {
                    if (jiApplet.getFocusComponent(this.applet) != null) {
                        jiApplet.getFocusComponent(this.applet).requestFocus();
                    } else {
                        jiApplet.focusDefault(this.applet);
                    }
                } else {
                    jiApplet.retryFocus(this.applet);
                }
            }
        }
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
     * Always returns at least 1. A null list, an empty list, and any exception while counting all
     * yield 1.
     */
    public final int getNumDocs() {
        if (jiLogManager.isTrace(31)) {
            jiLogManager.logText(this.logName, new StringBuffer().append(this.instanceFlag).append(">JS: getNumDocs()").toString());
        }
        int numDocs;
        try {
            if (this.docList == null) {
                numDocs = 1;
                return numDocs;
            }
            numDocs = this.docList.getCount();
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
        if (jiLogManager.isTrace(11) || jiLogManager.showAppletMethods || jiLogManager.showClose) {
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
            Object obj = null;
            if (this.docList != null) {
                // Loads the list's current document. Without a list, -1 marks the absence of one.
                loadDocument(this.docList, this.docList.getCurrentIndex());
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
        if (!DocumentFlags.isSet(this.logName, DocumentFlags.cacheDocumentParameters)) {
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
            str = LauncherResources.getInstance(this.logName).getPath();
        }
        // The launcher resource path is passed only when the platform uses launcher resources;
        // otherwise null is passed.
        Environment.getOrCreate(this.logName, true, DocumentFlags.isSet(this.logName, DocumentFlags.environmentOption), false, str);
        DataSource.init(this.logName, this.cachePath, this.productTitle, DocumentFlags.isSet(this.logName, DocumentFlags.cacheOption), DocumentFlags.isSet(this.logName, DocumentFlags.localCacheOption), new DocumentContext(this.logName));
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
                if (DocumentFlags.isSet(this.logName, DocumentFlags.cacheDocumentParameters)) {
                    // reference is non-null only when documentArray is, so this lock target
                    // exists. Locking the array serialises loadCachedParameters calls made on the
                    // same list.
                    synchronized (documentArray) {
                        this.objectCache = loadCachedParameters(documentArray, i, true);
                    }
                } else {
                    CodecSettings codecSetting = new CodecSettings();
                    if (jiLogManager.isTrace(24)) {
                        jiLogManager.logText(this.logName, new StringBuffer().append("Reading document parameters from: ").append(reference).toString());
                    }
                    byte[] data = jiRepository.readBytes(9, reference, getDocumentBaseValue(), 3, null, null, this.logName, codecSetting);
                    // Parsing runs before the null check, so parseParameters is also called with
                    // null when the read returned nothing.
                    this.objectCache = AppUtil.parseParameters(data, this.logName, DocumentFlags.isSet(this.logName, DocumentFlags.parameterDecodeOption));
                    if (data == null) {
                        String path = AppUtil.getLastUrl();
                        if (path == null) {
                            // The reported path falls back to baseDir plus the reference, or to a
                            // leading slash alone. With baseDir "res" and reference "doc1.prm" it
                            // shows "res/doc1.prm"; with no baseDir it shows "/doc1.prm".
                            path = this.baseDir != null ? new StringBuffer().append(this.baseDir).append("/").append(reference).toString() : new StringBuffer().append("/").append(reference).toString();
                        }
                        DialogUtil.showMessage(AppResources.getTitle(this.logName), new StringBuffer().append(reference).append("\n ----- ").append(MessageResources.getMessage(260, this.logName)).append(" -----\n").append(path).toString(), this, 30, null, null, this.logName);
                    }
                }
            } catch (Exception e6) {
                e6.printStackTrace();
                Object obj = null;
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
            if (jiLogManager.isTrace(1)) {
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
        if (this.quickStartConfig != null) {
            this.quickStartConfig.applyTo(this);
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
        defaultCustomResult(DocumentFlags.javaPdf);
        if (this.settings.isEnabled(DocumentFlags.javaPdf)) {
            ClassLoader classLoader = getClass().getClassLoader();
            Object obj2 = null;
            // Probe for the JAI and JPEG 2000 libraries.
            try {
                Class loadClass = classLoader.loadClass("javax.media.jai.JAI");
                loadClass = classLoader.loadClass("com.sun.media.jai.codec.ImageCodec");
                loadClass = classLoader.loadClass("com.sun.media.imageio.plugins.jpeg2000.J2KImageWriteParam");
                loadClass = classLoader.loadClass("jj2000.j2k.IntegerSpec");
                // This line is reached only when all four classes load. A missing class throws
                // ClassNotFoundException, which is caught below. In that case the flag is left as
                // it was rather than set to false.
                this.settings.setEnabled(DocumentFlags.jaiAvailable, true);
                jiLogManager.logText(this.logName, "JAVA PDF (J) can load JAI.");
            } catch (Exception ex) {
                jiLogManager.logText(this.logName, "Java PDF (J) cannot load JAI.");
            }
        }
        if (this.settings.isEnabled(DocumentFlags.securityDialog)) {
            int dialogMode = this.settings.getInt(DocumentFlags.securityDialogMode);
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
        } else if (!AppUtil.isEmpty(this.settings.getString(DocumentFlags.securityDialogClass))) {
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
}
