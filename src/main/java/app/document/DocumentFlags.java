/*
 * Declares the viewer's options as static constants of an abstract DocumentConfig subclass, and
 * adds static and instance accessors over their values. Class initialization runs the constant
 * initializers in the order they are written, and each one builds an option object from a
 * parameter name and, for most types, a default. Alias fields reuse an option object that already
 * exists. The static helpers take an instance key and read through DocumentConfig's per-key
 * lookup, while the instance methods read values held by the configuration object they are called
 * on. KeyOption links a string option to the settings registered under an instance name, so a
 * write through it lands in that instance's settings.
 */
package app.document;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;

import app.util.DocumentSettings;

/**
 * The viewer's option constants. Each constant is an option of DocumentConfig, registered under
 * the parameter name it is read from; DocumentConfig holds the values of each instance and
 * DocumentSettings is its concrete class. The static methods read an option of the instance
 * registered under a key, or its default when there is none.
 */
public abstract class DocumentFlags extends DocumentConfig
{
    /** Values of the choice options that force a mode or take it from the file's own setting. */
    public static final class Mode
    {
        /**
         * These values are positions in the choices array of the three-way ChoiceOptions below.
         * GRIDLINES_MODE and HIDDEN_CELLS_MODE list "setting", "on", "off" in that order, so index
         * 0 is USE_SETTING, 1 is FORCED_ON and 2 is FORCED_OFF. The default index 0 of those
         * options therefore means USE_SETTING, and reordering either the constants or the choice
         * strings breaks the match.
         */
        public static final int USE_SETTING = 0;
        public static final int FORCED_ON = 1;
        public static final int FORCED_OFF = 2;
    }

    /** Bits of the access mode option. */
    public static final class Access
    {
        /**
         * These are separate bits so that one accessMode value can hold several of them. isAllowed
         * tests them with a bitwise AND, so a value of 3 grants both EDIT and SAVE, 1 grants only
         * EDIT, and the accessMode default of 0 grants neither.
         */
        public static final int EDIT = 1;
        public static final int SAVE = 2;
    }

    /** The values of the useSystemColors parameter. */
    public static final class SystemColorValues
    {
        /**
         * These are instance fields rather than static ones, so they are read through the shared
         * systemColorValues object. The texts are the same as Boolean.toString gives for true and
         * false, so a parameter written that way compares equal to them.
         */
        public final String enabledValue = "true";
        public final String disabledValue = "false";
    }

    /**
     * This holder of the two useSystemColors texts is created once, when DocumentFlags is
     * initialized, and is shared by every reader of the class.
     */
    public static final SystemColorValues systemColorValues = new SystemColorValues();

    /** A string option whose name is also used as a key in URLs and parameter tables. */
    public static class KeyOption extends StringOption
    {
        /**
         * The constructor is protected, so KeyOptions are made here or in subclasses. The name
         * goes unchanged to StringOption and later doubles as the value getKey returns.
         */
        protected KeyOption(String optionName)
        {
            super(optionName);
        }

        /**
         * The key is the option name itself, so the key used in URLs and parameter tables always
         * equals the parameter name, not the Java field name.
         */
        public String getKey()
        {
            return (this.getName());
        }

        /** Sets the option of the settings registered under the instance name. */
        public void setValue(String value, String instance)
        {
            // The instance name is resolved through forKey, which creates default settings when
            // none are registered under that name. The value then goes to the setValue that takes
            // a DocumentSettings, so setting a value for a new instance name also leaves that
            // instance's settings registered. Which overload runs depends on the static type of
            // the second argument: a String reaches this method, while a DocumentSettings goes
            // straight to the other setter.
            this.setValue(value, DocumentFlags.forKey(instance));
        }
    }

    /**
     * Each constant is built once, during class initialization, in textual order. The string is
     * the parameter name the option is read from, and the second argument, where present, is the
     * option's default value. StringOption, StringArrayOption and KeyOption constructors take only
     * the name here.
     */
    public static final BooleanOption ABOUT_FORMATTED = new BooleanOption("aboutFormatted", false);
    public static final BooleanOption ABOUT_RAW = new BooleanOption("aboutRaw", false);
    /**
     * Not to be confused with ALLOW_KEY below: "allowedKey" and "allowKey" are separate options
     * with separate values.
     */
    public static final StringOption ALLOWED_KEY = new StringOption("allowedKey");
    /**
     * As a StringArrayOption this is one of the options ConfigWriter expands through expand,
     * writing one "name=value" line per element rather than a single line.
     */
    public static final StringArrayOption ALLOWED_LISTS_KEY = new StringArrayOption("allowedListsKey");
    public static final BooleanOption ALLOW_ADJUST = new BooleanOption("allowAdjust", false);
    public static final BooleanOption ALLOW_FONT_SUBSTITUTION = new BooleanOption("allowFontSubstitution", false);
    public static final StringOption ALLOW_KEY = new StringOption("allowKey");
    public static final BooleanOption ALLOW_LOCKED_EDIT = new BooleanOption("allowLockedEdit", false);
    /**
     * This is one of the few boolean options here that default to true, so it stays on unless a
     * configuration turns it off.
     */
    public static final BooleanOption ALLOW_ROTATION = new BooleanOption("allowRotation", true);
    public static final BooleanOption ALLOW_TEXT_RUBBERBAND = new BooleanOption("allowTextRubberband", false);
    public static final BooleanOption ALLOW_UPSCALING = new BooleanOption("allowUpscaling", true);
    /**
     * ANNOTATIONS_ALLOWED defaults to true while ANNOTATIONS_ENABLED on the next line defaults to
     * false. They are two independent options, so enabling one does not change the other.
     */
    public static final BooleanOption ANNOTATIONS_ALLOWED = new BooleanOption("annotationsAllowed", true);
    public static final BooleanOption ANNOTATIONS_ENABLED = new BooleanOption("annotationsEnabled", false);
    public static final StringOption ANNOTATION_DEFAULTS = new StringOption("annotationDefaults");
    public static final BooleanOption ANNOTATION_GZIP = new BooleanOption("annotationGzip", false);
    public static final BooleanOption ANNOTATION_OPTIONS = new BooleanOption("annotationOptions", false);
    public static final StringOption ANNOTATION_OVERRIDES = new StringOption("annotationOverrides");
    public static final BooleanOption ANNOTATION_SCALING = new BooleanOption("annotationScaling", false);
    public static final IntOption ANNOT_TEXT_MAX_LENGTH = new IntOption("annotTextMaxLength", 0);
    public static final BooleanOption APPLY_PLATFORM_SETTING = new BooleanOption("applyPlatformSetting", false);
    public static final BooleanOption AUTO_FIT = new BooleanOption("autoFit", false);
    /**
     * The field name is in mixed case, but it is read and written under the parameter name
     * "actionCommands". As an array option it is written one element per line.
     */
    public static final StringArrayOption ActionCommands = new StringArrayOption("actionCommands");
    public static final BooleanOption AppendExt = new BooleanOption("appendExt", false);
    public static final BooleanOption BACKGROUND_COLOR = new BooleanOption("backgroundColor", false);
    public static final IntOption BAND_MEMORY_MB = new IntOption("bandMemoryMb", 32);
    /** Decoder state and modes the PNG decoder reads and sets for a file. */
    public static final BooleanOption BITONAL_MODE = new BooleanOption("bitonalMode", false);
    public static final BooleanOption TRUE_COLOR_MODE = new BooleanOption("trueColorMode", false);
    public static final BooleanOption DECODE_BUSY = new BooleanOption("decodeBusy", false);
    /** Settings of the native PDF decoder (garrarel.pdf.jiPdfDecoder). */
    public static final BooleanOption SHARED_LOCK = new BooleanOption("sharedLock", false);
    public static final BooleanOption RGB_24BIT = new BooleanOption("rgb24bit", false);
    public static final IntOption RENDER_MODE = new IntOption("renderMode", 3);
    public static final BooleanOption NATIVE_LIB_LOAD = new BooleanOption("nativeLibLoad", false);
    public static final BooleanOption NATIVE_INIT_FLAG = new BooleanOption("nativeInitFlag", false);
    public static final BooleanOption RESOLUTION_FIX = new BooleanOption("resolutionFix", false);
    public static final BooleanOption RENDER_FIX = new BooleanOption("renderFix", false);
    public static final BooleanOption NO_STREAM_FILESYS = new BooleanOption("noStreamFilesys", false);
    public static final BooleanOption USE_AS_TEXT = new BooleanOption("useAsText", false);
    public static final BooleanOption NATIVE_WORD_SPLIT = new BooleanOption("nativeWordSplit", false);
    public static final IntOption NOTE_TYPE = new IntOption("noteType", 0);
    public static final IntOption NOTE_STYLE = new IntOption("noteStyle", 0);
    public static final BooleanOption DRAW_TO_FILE = new BooleanOption("drawToFile", false);
    /**
     * This is a LongOption, so it is read with the instance getLong(LongOption), which looks the
     * value up by option.id. The static getLong accepts only an IntOption and cannot read it. The
     * int literal default 0 is widened to long.
     */
    public static final LongOption PROGRESS_DELAY = new LongOption("progressDelay", 0);
    public static final BooleanOption RGB_DIRECT = new BooleanOption("rgbDirect", false);
    public static final BooleanOption PDF_ANNOTATIONS = new BooleanOption("pdfAnnotations", false);
    public static final BooleanOption USE_SAVED_PASSWORD = new BooleanOption("useSavedPassword", false);
    public static final StringOption BASE_RULES_KEY = new StringOption("baseRulesKey");
    public static final StringOption BODY_ORDER = new StringOption("bodyOrder");
    public static final BooleanOption BULK_PAGE_ARRAY = new BooleanOption("bulkPageArray", false);
    public static final BooleanOption BULK_QUEUE_ON_OPEN = new BooleanOption("bulkQueueOnOpen", false);
    public static final BooleanOption BURN_ANNOTATIONS = new BooleanOption("burnAnnotations", false);
    public static final BooleanOption BURN_DOCX_TO_PDF = new BooleanOption("burnDocxToPdf", false);
    public static final BooleanOption BURN_ENABLED = new BooleanOption("burnEnabled", false);
    public static final BooleanOption BURN_PDF_TO_PDF = new BooleanOption("burnPdfToPdf", false);
    public static final BooleanOption BURN_PPTX_TO_PDF = new BooleanOption("burnPptxToPdf", false);
    public static final StringOption BURN_URL = new StringOption("burnUrl");
    public static final StringOption BURN_VALUE_PARAM = new StringOption("burnValueParam");
    /**
     * BackColor is a string option, unlike BACKGROUND_COLOR above, which is a boolean. The two
     * have different parameter names ("backColor" and "backgroundColor") and hold separate values.
     */
    public static final StringOption BackColor = new StringOption("backColor");
    /**
     * Caching appears under several parameter names: cacheEnabled, enableCaching, cachingEnabled,
     * cachingDisabled, cacheOption and localCacheOption. Each is a separate object with its own
     * value, and among them only CACHE_ENABLED defaults to true.
     */
    public static final BooleanOption CACHE_ENABLED = new BooleanOption("cacheEnabled", true);
    public static final IntOption CACHE_LIMIT = new IntOption("cacheLimit", 0);
    public static final IntOption CASCADE_STEP_SIZE = new IntOption("cascadeStepSize", 20);
    public static final BooleanOption CHECKED_FEATURE = new BooleanOption("checkedFeature", false);
    public static final BooleanOption CHECK_COLOR_MODEL = new BooleanOption("checkColorModel", false);
    public static final BooleanOption CHECK_FLAG = new BooleanOption("checkFlag", false);
    public static final StringOption CHECK_KEY = new StringOption("checkKey");
    public static final BooleanOption CHOICE_GROUP = new BooleanOption("choiceGroup", false);
    public static final BooleanOption CLIP_OPTIONS = new BooleanOption("clipOptions", false);
    public static final BooleanOption COLOR_MAP_AWARE = new BooleanOption("colorMapAware", false);
    public static final BooleanOption COMPRESS_EXPORT = new BooleanOption("compressExport", false);
    public static final BooleanOption CONNECTION_FIRST_FLAG = new BooleanOption("connectionFirstFlag", false);
    public static final BooleanOption CONNECTION_FOURTH_FLAG = new BooleanOption("connectionFourthFlag", false);
    public static final IntOption CONNECTION_NUMBER = new IntOption("connectionNumber", 0);
    public static final BooleanOption CONNECTION_SECOND_FLAG = new BooleanOption("connectionSecondFlag", false);
    public static final StringOption CONNECTION_TEXT = new StringOption("connectionText");
    public static final BooleanOption CONNECTION_THIRD_FLAG = new BooleanOption("connectionThirdFlag", false);
    public static final BooleanOption CONVERT_LINE_BREAKS = new BooleanOption("convertLineBreaks", false);
    public static final BooleanOption CREATE_DOCUMENT = new BooleanOption("createDocument", false);
    public static final IntOption DATE_FORMAT = new IntOption("dateFormat", 0);
    public static final IntOption DBCS_LINE_WIDTH = new IntOption("dbcsLineWidth", 38);
    /**
     * DEBUG, DEBUG_FLAG, DEBUG_LEVEL1_FLAG, DEBUG_LEVEL2_FLAG, JS_DEBUG and debugModeKey are six
     * separate options, all false by default. Only the debugFlag field further down is an alias,
     * of DEBUG_FLAG.
     */
    public static final BooleanOption DEBUG = new BooleanOption("debug", false);
    public static final BooleanOption DEBUG_FLAG = new BooleanOption("debugFlag", false);
    public static final BooleanOption DEBUG_LEVEL1_FLAG = new BooleanOption("debugLevel1Flag", false);
    public static final BooleanOption DEBUG_LEVEL2_FLAG = new BooleanOption("debugLevel2Flag", false);
    /**
     * The color defaults are java.awt.Color constants: red here, black for DEFAULT_TEXT_COLOR and
     * defaultColor, and blue for SELECTED_COLOR. java.awt.Color is immutable, so the shared
     * constants cannot be altered through the option.
     */
    public static final ColorOption DEFAULT_LINE_COLOR = new ColorOption("defaultLineColor", Color.red);
    public static final StringOption DEFAULT_SAVE_FILENAME = new StringOption("defaultSaveFilename");
    public static final StringOption DEFAULT_SETTINGS = new StringOption("defaultSettings");
    public static final ColorOption DEFAULT_TEXT_COLOR = new ColorOption("defaultTextColor", Color.black);
    public static final StringOption DELIMITER_KEY = new StringOption("delimiterKey");
    public static final BooleanOption DETECT_ENCODING = new BooleanOption("detectEncoding", false);
    public static final StringOption DISABLED_TYPES_KEY = new StringOption("disabledTypesKey");
    /**
     * This is a KeyOption, so its value can also be set by instance name through
     * KeyOption.setValue(String, String), and its parameter name serves as the URL key.
     */
    public static final KeyOption DOCUMENT_ID = new KeyOption("documentId");
    public static final BooleanOption DOCUMENT_LIST = new BooleanOption("documentList", false);
    public static final BooleanOption DOCUMENT_LIST_SHOWN = new BooleanOption("documentListShown", false);
    public static final BooleanOption EARLY_DISPLAY_MODE = new BooleanOption("earlyDisplayMode", false);
    public static final BooleanOption EDIT_MARKUP = new BooleanOption("editMarkup", false);
    public static final BooleanOption EMAIL_HEADER = new BooleanOption("emailHeader", false);
    public static final BooleanOption ENABLE_FLAG = new BooleanOption("enableFlag", false);
    public static final IntOption ENGLISH_CASE_MASK = new IntOption("englishCaseMask", 0);
    public static final BooleanOption ENHANCE_ENABLED = new BooleanOption("enhanceEnabled", true);
    public static final BooleanOption ESCAPE_EVENT_TEXT = new BooleanOption("escapeEventText", false);
    public static final BooleanOption EXTENDED_ENHANCE_MODES = new BooleanOption("extendedEnhanceModes", false);
    public static final BooleanOption EXTENDED_LAYOUT = new BooleanOption("extendedLayout", false);
    public static final BooleanOption EXTENSION_ENABLED = new BooleanOption("extensionEnabled", false);
    public static final BooleanOption EnableCaching = new BooleanOption("enableCaching", false);
    public static final KeyOption FILENET_COLD_TEMPLATE = new KeyOption("filenetColdTemplate");
    public static final BooleanOption FIRST_CHOICE = new BooleanOption("firstChoice", false);
    public static final BooleanOption FLAG_HTML_ESCAPE = new BooleanOption("flagHtmlEscape", false);
    public static final BooleanOption FLAG_TEXT_BODY = new BooleanOption("flagTextBody", false);
    public static final BooleanOption FLAT_TOOLBAR = new BooleanOption("flatToolbar", false);
    public static final BooleanOption FONT_CHANGE = new BooleanOption("fontChange", false);
    public static final BooleanOption FONT_DIALOG = new BooleanOption("fontDialog", false);
    public static final BooleanOption FONT_SETTING = new BooleanOption("fontSetting", false);
    public static final IntOption FONT_STYLE = new IntOption("fontStyle", 0);
    public static final BooleanOption FOURTH_CHOICE = new BooleanOption("fourthChoice", false);
    public static final StringArrayOption FileList = new StringArrayOption("fileList");
    public static final BooleanOption GRADIENT_TOOLBAR = new BooleanOption("gradientToolbar", false);
    /**
     * The choices follow the index order of the Mode constants, and the default index 0 selects
     * "setting", which is Mode.USE_SETTING.
     */
    public static final ChoiceOption GRIDLINES_MODE = new ChoiceOption("gridlinesMode", new String[] {"setting", "on", "off"}, 0);
    public static final StringOption GSLibraryPath = new StringOption("gSLibraryPath");
    /**
     * This option has the same choices and default as GRIDLINES_MODE, so the Mode constants apply
     * to it the same way.
     */
    public static final ChoiceOption HIDDEN_CELLS_MODE = new ChoiceOption("hiddenCellsMode", new String[] {"setting", "on", "off"}, 0);
    public static final BooleanOption HIDDEN_CELLS_OPTION = new BooleanOption("hiddenCellsOption", false);
    public static final IntOption HTML_DECODER_MAX = new IntOption("htmlDecoderMax", 1000000);
    public static final BooleanOption HTML_FIRST = new BooleanOption("htmlFirst", false);
    public static final BooleanOption HideOverride = new BooleanOption("hideOverride", false);
    public static final BooleanOption IE_SHUTDOWN_ENABLED = new BooleanOption("ieShutdownEnabled", false);
    public static final BooleanOption IMAGE_OBSERVER = new BooleanOption("imageObserver", false);
    public static final StringOption IMAGE_TOO_LARGE_PRINT_HEADER = new StringOption("imageTooLargePrintHeader");
    public static final StringOption INTERFACE_STYLE = new StringOption("interfaceStyle");
    public static final BooleanOption INVERT_BILEVEL = new BooleanOption("invertBilevel", false);
    public static final BooleanOption JSON_EVENT_HANDLER = new BooleanOption("jsonEventHandler", false);
    public static final BooleanOption JS_DEBUG = new BooleanOption("jsDebug", false);
    public static final BooleanOption JS_SHUTDOWN_ENABLED = new BooleanOption("jsShutdownEnabled", false);
    public static final BooleanOption KEEP_TEXT_ROTATION = new BooleanOption("keepTextRotation", false);
    public static final StringOption LANGUAGE = new StringOption("language");
    public static final BooleanOption LATE_TOOLBAR_INIT = new BooleanOption("lateToolbarInit", false);
    public static final BooleanOption LICENSE_SETTING = new BooleanOption("licenseSetting", false);
    public static final StringOption LICENSE_SUFFIX = new StringOption("licenseSuffix");
    public static final IntOption LINE_WIDTH = new IntOption("lineWidth", 76);
    public static final BooleanOption LOCALE_SETTING = new BooleanOption("localeSetting", false);
    public static final BooleanOption LOCALIZE_DATES = new BooleanOption("localizeDates", false);
    public static final BooleanOption LOOK_AND_FEEL = new BooleanOption("lookAndFeel", false);
    public static final BooleanOption MAGNIFIER = new BooleanOption("magnifier", false);
    public static final IntOption MAX_CASCADE_STEPS = new IntOption("maxCascadeSteps", 10);
    /**
     * MEMORY_LIMIT is separate from MEMORY_LIMIT_MB. It is a LongOption with its own value and its
     * own parameter name, and it is read through the instance getLong(LongOption), not the static
     * getLong.
     */
    public static final LongOption MEMORY_LIMIT = new LongOption("memoryLimit", 0L);
    /** Pages of external plug-ins render at a lower resolution when they would pass MEMORY_LIMIT. */
    public static final BooleanOption AUTO_LIMIT_PDF_RESOLUTION = new BooleanOption("defaultAutoLimitPDFResolution", false);
    /**
     * This IntOption is independent of the LongOption MEMORY_LIMIT. The memoryLimitMb field
     * further down refers to this same object, so both field names read and write the single
     * parameter "memoryLimitMb".
     */
    public static final IntOption MEMORY_LIMIT_MB = new IntOption("memoryLimitMb", 100);
    public static final BooleanOption MENU_VISIBLE = new BooleanOption("menuVisible", false);
    public static final BooleanOption MONITOR_ENABLED = new BooleanOption("monitorEnabled", false);
    public static final BooleanOption MOUSE_TRACKING = new BooleanOption("mouseTracking", false);
    public static final BooleanOption MULTIPART_EMAIL = new BooleanOption("multipartEmail", false);
    public static final BooleanOption MULTIPART_LAYOUT = new BooleanOption("multipartLayout", false);
    public static final BooleanOption MULTIPLE_FILES = new BooleanOption("multipleFiles", false);
    public static final StringOption MarkColor = new StringOption("markColor");
    public static final BooleanOption MarksFilter = new BooleanOption("marksFilter", false);
    public static final StringOption MarksTextBackColor = new StringOption("marksTextBackColor");
    public static final StringOption MarksTextColor = new StringOption("marksTextColor");
    public static final BooleanOption NARROW_SMOOTH_TEXT = new BooleanOption("narrowSmoothText", false);
    public static final IntOption NET_WAIT_TIME = new IntOption("netWaitTime", 10000);
    public static final BooleanOption NO_MIN_TEXT_SIZE = new BooleanOption("noMinTextSize", false);
    public static final IntOption NUMERIC_SETTING = new IntOption("numericSetting", 0);
    public static final BooleanOption OPTION_ALLOWED = new BooleanOption("optionAllowed", false);
    public static final BooleanOption PAGE_LAYOUT = new BooleanOption("pageLayout", false);
    public static final BooleanOption PAGE_NUMBER_PARAM = new BooleanOption("pageNumberParam", false);
    public static final StringOption PARAM_SEPARATOR = new StringOption("paramSeparator");
    public static final BooleanOption PLAIN_TEXT_EMAIL = new BooleanOption("plainTextEmail", false);
    public static final StringOption PLATFORM_SETTING = new StringOption("platformSetting");
    public static final IntOption POLYGON_POINT_LIMIT = new IntOption("polygonPointLimit", 0);
    public static final BooleanOption POST_OPTION = new BooleanOption("postOption", false);
    public static final BooleanOption POST_VIEWER_CONFIG = new BooleanOption("postViewerConfig", false);
    public static final BooleanOption PREFETCH_MODE = new BooleanOption("prefetchMode", false);
    public static final IntOption PREFETCH_PAGES = new IntOption("prefetchPages", 0);
    public static final IntOption PREFETCH_THUMBS = new IntOption("prefetchThumbs", 0);
    public static final BooleanOption PRELOAD_DOCUMENT_LIST = new BooleanOption("preloadDocumentList", false);
    public static final BooleanOption PRESERVE_SELECTION = new BooleanOption("preserveSelection", false);
    public static final BooleanOption PREVENT_JRE_UNLOAD = new BooleanOption("preventJreUnload", false);
    public static final StringOption PRINTER_NAME = new StringOption("printerName");
    public static final BooleanOption PRINTING_DISABLED = new BooleanOption("printingDisabled", false);
    public static final BooleanOption PRINT_ANNOTATIONS = new BooleanOption("printAnnotations", true);
    public static final BooleanOption PRINT_DIALOG = new BooleanOption("printDialog", false);
    public static final BooleanOption PRINT_HEADER = new BooleanOption("printHeader", false);
    public static final BooleanOption PRINT_OPTIONS = new BooleanOption("printOptions", false);
    public static final BooleanOption ProtectImage = new BooleanOption("protectImage", false);
    public static final IntOption QQDelay = new IntOption("qQDelay", 0);
    public static final BooleanOption QUICKSTART_MAIN_WINDOW = new BooleanOption("quickstartMainWindow", false);
    public static final BooleanOption QUICK_START_ALLOWED = new BooleanOption("quickStartAllowed", false);
    public static final BooleanOption RAW_BYTES = new BooleanOption("rawBytes", false);
    public static final BooleanOption READ_DOCUMENT_INFO = new BooleanOption("readDocumentInfo", false);
    public static final BooleanOption READ_ONLY = new BooleanOption("readOnly", false);
    public static final BooleanOption REDACT_ENABLED = new BooleanOption("redactEnabled", false);
    public static final BooleanOption REGISTER_FILE_TYPES = new BooleanOption("registerFileTypes", false);
    public static final BooleanOption REQUEST_FOCUS = new BooleanOption("requestFocus", true);
    public static final StringOption REQUEST_URL = new StringOption("requestUrl");
    public static final BooleanOption RESOLVE_BASES = new BooleanOption("resolveBases", false);
    public static final BooleanOption RESTRICT_LOCKED_EDIT = new BooleanOption("restrictLockedEdit", false);
    public static final IntOption RETRY_COUNT = new IntOption("retryCount", 1);
    public static final BooleanOption RIGHT_TO_LEFT = new BooleanOption("rightToLeft", false);
    public static final BooleanOption ROTATED_TEXT_BOX = new BooleanOption("rotatedTextBox", false);
    public static final BooleanOption ROTATE_FLAG = new BooleanOption("rotateFlag", false);
    public static final DoubleOption RULER_SCALE_KEY = new DoubleOption("rulerScaleKey", 0.0);
    public static final BooleanOption SAVE_ENABLED = new BooleanOption("saveEnabled", false);
    public static final BooleanOption SAVE_GZIP = new BooleanOption("saveGzip", false);
    public static final StringOption SAVE_RESPONSE_HANDLER = new StringOption("saveResponseHandler");
    public static final BooleanOption SCALE_MODE = new BooleanOption("scaleMode", false);
    public static final BooleanOption SCALE_PROPORTIONAL = new BooleanOption("scaleProportional", false);
    public static final BooleanOption SECOND_CHOICE = new BooleanOption("secondChoice", false);
    public static final BooleanOption SECOND_TEST_FLAG = new BooleanOption("secondTestFlag", false);
    public static final BooleanOption SECURE_MODE = new BooleanOption("secureMode", false);
    public static final IntOption SECURITY_ID = new IntOption("securityId", -1);
    public static final BooleanOption SEGMENTED_ROTATION = new BooleanOption("segmentedRotation", false);
    public static final ColorOption SELECTED_COLOR = new ColorOption("selectedColor", Color.blue);
    public static final BooleanOption SERVER_ENABLED = new BooleanOption("serverEnabled", false);
    public static final StringOption SERVER_KEY = new StringOption("serverKey");
    public static final BooleanOption SHOW_ANNOTATIONS = new BooleanOption("showAnnotations", true);
    public static final BooleanOption SHOW_FAILED_IMAGES = new BooleanOption("showFailedImages", false);
    public static final BooleanOption SHOW_FONT_WARNING = new BooleanOption("showFontWarning", false);
    public static final BooleanOption SHOW_NAVIGATION = new BooleanOption("showNavigation", true);
    public static final BooleanOption SHOW_OUTLINE = new BooleanOption("showOutline", false);
    public static final BooleanOption SHOW_PHYSICAL_SIZE = new BooleanOption("showPhysicalSize", false);
    public static final BooleanOption SHOW_RENDER_TIMES = new BooleanOption("showRenderTimes", false);
    public static final BooleanOption SHOW_RESOLUTION = new BooleanOption("showResolution", false);
    public static final BooleanOption SHOW_SCROLLBARS = new BooleanOption("showScrollbars", true);
    public static final BooleanOption SHOW_SHORTCUTS = new BooleanOption("showShortcuts", false);
    public static final BooleanOption SHOW_STATUS_BAR = new BooleanOption("showStatusBar", true);
    public static final BooleanOption SHOW_TOOLBAR = new BooleanOption("showToolbar", true);
    public static final BooleanOption SHUTDOWN_DIALOGS_OVERRIDE = new BooleanOption("shutdownDialogsOverride", false);
    public static final BooleanOption SHUTDOWN_OPTIONS = new BooleanOption("shutdownOptions", false);
    public static final IntOption SIMULATED_DELAY = new IntOption("simulatedDelay", 0);
    public static final BooleanOption SINGLE_INSTANCE = new BooleanOption("singleInstance", false);
    public static final BooleanOption SIXTH_CHOICE = new BooleanOption("sixthChoice", false);
    public static final BooleanOption SKIP_BLANK_LINES = new BooleanOption("skipBlankLines", false);
    public static final BooleanOption SKIP_FONT_CHECK = new BooleanOption("skipFontCheck", false);
    public static final BooleanOption SLOW_READ = new BooleanOption("slowRead", false);
    public static final BooleanOption SMOOTH_TEXT = new BooleanOption("smoothText", false);
    public static final BooleanOption STANDALONE_FLAG = new BooleanOption("standaloneFlag", false);
    public static final StringOption STARTUP_SCRIPT = new StringOption("startupScript");
    public static final BooleanOption START_PAGE_OPTION = new BooleanOption("startPageOption", false);
    public static final BooleanOption STATES_LOG_FLAG = new BooleanOption("statesLogFlag", false);
    /**
     * This is a separate option from SHOW_STATUS_BAR, with its own parameter name. Both default to
     * true, and changing one leaves the other as it was.
     */
    public static final BooleanOption STATUS_BAR_VISIBLE = new BooleanOption("statusBarVisible", true);
    public static final BooleanOption STATUS_SETTING = new BooleanOption("statusSetting", false);
    public static final BooleanOption STEP_DEFAULT = new BooleanOption("stepDefault", false);
    public static final IntOption STEP_SETUP = new IntOption("stepSetup", 0);
    public static final BooleanOption STICKY_ANNOTATIONS = new BooleanOption("stickyAnnotations", false);
    public static final BooleanOption STREAMER_ENABLED = new BooleanOption("streamerEnabled", false);
    public static final StringOption STREAMER_PARAM = new StringOption("streamerParam");
    public static final StringOption STREAMER_URL = new StringOption("streamerUrl");
    public static final BooleanOption STRICT_PARSING = new BooleanOption("strictParsing", false);
    public static final BooleanOption STRIP_XML_DECL = new BooleanOption("stripXmlDecl", false);
    public static final BooleanOption STRIP_XML_PROLOG = new BooleanOption("stripXmlProlog", false);
    public static final BooleanOption SUPPRESS_TRIAL = new BooleanOption("suppressTrial", false);
    public static final BooleanOption SWING_MODE = new BooleanOption("swingMode", false);
    public static final BooleanOption SYNCHRONOUS_COMMANDS = new BooleanOption("synchronousCommands", false);
    public static final BooleanOption SYNC_LOAD = new BooleanOption("syncLoad", false);
    public static final BooleanOption SYNC_POOL_LOAD = new BooleanOption("syncPoolLoad", false);
    /**
     * ShowToolbar is an alias that refers to the SHOW_TOOLBAR object itself. No second option is
     * built, so reading or setting through either field reaches the one value under "showToolbar".
     */
    public static final BooleanOption ShowToolbar = SHOW_TOOLBAR;
    public static final IntOption TAB_SIZE = new IntOption("tabSize", 8);
    public static final BooleanOption TEST_FLAG = new BooleanOption("testFlag", false);
    public static final StringOption TEXT_ENCODING = new StringOption("textEncoding");
    public static final BooleanOption TEXT_ROTATION = new BooleanOption("textRotation", false);
    public static final BooleanOption TEXT_SELECTABLE = new BooleanOption("textSelectable", false);
    public static final IntOption TEXT_SETTING = new IntOption("textSetting", 0);
    public static final BooleanOption THIRD_CHOICE = new BooleanOption("thirdChoice", false);
    public static final BooleanOption THUMBNAIL_POSITION = new BooleanOption("thumbnailPosition", false);
    public static final IntOption TIMEOUT_SECONDS = new IntOption("timeoutSeconds", 60);
    /**
     * TOOLBAR_VISIBLE is a separate option from SHOW_TOOLBAR and its alias ShowToolbar, and is
     * read under its own parameter name, "toolbarVisible".
     */
    public static final BooleanOption TOOLBAR_VISIBLE = new BooleanOption("toolbarVisible", true);
    public static final BooleanOption TRACE_OPTIONS = new BooleanOption("traceOptions", false);
    public static final StringArrayOption TYPE_LIST_KEY = new StringArrayOption("typeListKey");
    public static final StringOption TYPE_PARAM_KEY = new StringOption("typeParamKey");
    public static final BooleanOption USER_FONTS = new BooleanOption("userFonts", false);
    public static final BooleanOption USE_CUSTOM_IMAGE_DECODER = new BooleanOption("useCustomImageDecoder", false);
    public static final BooleanOption USE_DEFAULT_DATA_SOURCE = new BooleanOption("useDefaultDataSource", false);
    public static final BooleanOption USE_DEFAULT_IMAGE_VIEW = new BooleanOption("useDefaultImageView", true);
    public static final BooleanOption USE_FILE_URLS = new BooleanOption("useFileUrls", false);
    public static final BooleanOption USE_FONT_SERVICE = new BooleanOption("useFontService", false);
    public static final BooleanOption USE_INCHES = new BooleanOption("useInches", false);
    public static final BooleanOption VALIDATE_ON_QUEUE = new BooleanOption("validateOnQueue", false);
    public static final StringOption VIEWER_TYPE = new StringOption("viewerType");
    /**
     * VIEW_MODE has only two choices, and the Mode constants do not apply to it. The default index
     * 0 selects "sheet".
     */
    public static final ChoiceOption VIEW_MODE = new ChoiceOption("viewMode", new String[] {"sheet", "page"}, 0);
    public static final BooleanOption WHEEL_SUPPORT = new BooleanOption("wheelSupport", true);
    public static final BooleanOption XY_SCROLL_OPTION = new BooleanOption("xyScrollOption", false);
    /**
     * accessMode holds a combination of Access bits that isAllowed tests. Its default of 0 grants
     * no mode.
     */
    public static final IntOption accessMode = new IntOption("accessMode", 0);
    public static final BooleanOption altViewer = new BooleanOption("altViewer", false);
    public static final IntOption alternateModeFlag = new IntOption("alternateModeFlag", 0);
    public static final BooleanOption annotationEditing = new BooleanOption("annotationEditing", false);
    public static final StringOption annotationHideButtons = new StringOption("annotationHideButtons");
    public static final KeyOption annotationHideContextButtons = new KeyOption("annotationHideContextButtons");
    public static final KeyOption annotationHideContextButtonsIds = new KeyOption("annotationHideContextButtonsIds");
    /**
     * The field name differs from the parameter name, so lookups by parameter, and getKey, use
     * "attach".
     */
    public static final KeyOption attachKey = new KeyOption("attach");
    public static final BooleanOption bulkResourceRequest = new BooleanOption("bulkResourceRequest", false);
    public static final BooleanOption cacheDocumentParameters = new BooleanOption("cacheDocumentParameters", false);
    public static final BooleanOption cacheOption = new BooleanOption("cacheOption", false);
    public static final BooleanOption cacheRemovalFlag = new BooleanOption("cacheRemovalFlag", false);
    public static final BooleanOption cacheSubsetFonts = new BooleanOption("cacheSubsetFonts", false);
    public static final BooleanOption cachingDisabled = new BooleanOption("cachingDisabled", false);
    public static final BooleanOption cachingEnabled = new BooleanOption("cachingEnabled", false);
    public static final StringOption classicKey = new StringOption("classicKey");
    public static final StringOption colorDefinedKey = new StringOption("colorDefinedKey");
    public static final StringOption cookies = new StringOption("cookies");
    public static final BooleanOption customLevel = new BooleanOption("customLevel", false);
    /**
     * debugFlag refers to the existing DEBUG_FLAG object, so no new option is created and both
     * names share the value under "debugFlag".
     */
    public static final BooleanOption debugFlag = DEBUG_FLAG;
    public static final BooleanOption debugModeKey = new BooleanOption("debugModeKey", false);
    public static final IntOption decimalsFlag = new IntOption("decimalsFlag", 0);
    public static final ColorOption defaultColor = new ColorOption("defaultColor", Color.black);
    public static final StringOption defaultFlags = new StringOption("defaultFlags");
    public static final BooleanOption dependentFlag = new BooleanOption("dependentFlag", false);
    public static final StringOption documentCookies = new StringOption("documentCookies");
    public static final BooleanOption e9 = new BooleanOption("e9", false);
    public static final IntOption editionKey = new IntOption("editionKey", 0);
    public static final BooleanOption embedded = new BooleanOption("embedded", false);
    public static final StringOption encryptedFlagKey = new StringOption("encryptedFlagKey");
    public static final StringOption enhanceOptionKey = new StringOption("enhanceOptionKey");
    public static final BooleanOption environmentOption = new BooleanOption("environmentOption", false);
    public static final BooleanOption featureFallbackFlag = new BooleanOption("featureFallbackFlag", false);
    public static final BooleanOption featureFlag = new BooleanOption("featureFlag", false);
    public static final BooleanOption featureKey = new BooleanOption("featureKey", false);
    public static final StringOption firstOptionKey = new StringOption("firstOptionKey");
    public static final BooleanOption flag = new BooleanOption("flag", false);
    public static final BooleanOption flagSp = new BooleanOption("flagSp", false);
    public static final BooleanOption flagU1 = new BooleanOption("flagU1", false);
    public static final BooleanOption fontSelection = new BooleanOption("fontSelection", false);
    public static final BooleanOption hideButtonsFlag = new BooleanOption("hideButtonsFlag", false);
    public static final StringOption initialPage = new StringOption("initialPage");
    public static final BooleanOption jaiAvailable = new BooleanOption("jaiAvailable", false);
    public static final BooleanOption javaPdf = new BooleanOption("javaPdf", false);
    public static final BooleanOption knownPath = new BooleanOption("knownPath", false);
    public static final StringOption legacyKey = new StringOption("legacyKey");
    public static final StringArrayOption listedNames = new StringArrayOption("listedNames");
    public static final BooleanOption listingEnabled = new BooleanOption("listingEnabled", false);
    public static final BooleanOption localCacheOption = new BooleanOption("localCacheOption", false);
    public static final DoubleOption maxSheetViewHeightKey = new DoubleOption("maxSheetViewHeightKey", 0.0);
    public static final DoubleOption maxSheetViewWidthKey = new DoubleOption("maxSheetViewWidthKey", 0.0);
    public static final IntOption maxTextLength = new IntOption("maxTextLength", 0);
    /**
     * memoryLimitMb is an alias of MEMORY_LIMIT_MB, so no new option is created and both field
     * names share the value under "memoryLimitMb".
     */
    public static final IntOption memoryLimitMb = MEMORY_LIMIT_MB;
    public static final BooleanOption noStampRescale = new BooleanOption("noStampRescale", false);
    public static final BooleanOption oemFlag = new BooleanOption("oemFlag", false);
    public static final StringOption overriddenKey = new StringOption("overriddenKey");
    public static final BooleanOption overrideFlag = new BooleanOption("overrideFlag", false);
    public static final BooleanOption pageDepthScaling = new BooleanOption("pageDepthScaling", false);
    public static final BooleanOption parameterDecodeOption = new BooleanOption("parameterDecodeOption", false);
    public static final BooleanOption partnerBrandingFlag = new BooleanOption("partnerBrandingFlag", false);
    public static final BooleanOption plainStampScaling = new BooleanOption("plainStampScaling", false);
    public static final IntOption productIdKey = new IntOption("productIdKey", 0);
    public static final BooleanOption propagate = new BooleanOption("propagate", false);
    public static final BooleanOption readyFlag = new BooleanOption("readyFlag", false);
    public static final BooleanOption refreshFlag = new BooleanOption("refreshFlag", false);
    public static final BooleanOption renderOption = new BooleanOption("renderOption", false);
    public static final BooleanOption retryPrompt = new BooleanOption("retryPrompt", false);
    public static final StringOption secondOptionKey = new StringOption("secondOptionKey");
    public static final BooleanOption securityDialog = new BooleanOption("securityDialog", false);
    public static final StringOption securityDialogClass = new StringOption("securityDialogClass");
    public static final IntOption securityDialogMode = new IntOption("securityDialogMode", 0);
    public static final StringOption securityUrl = new StringOption("securityUrl");
    public static final StringOption settingsKey = new StringOption("settingsKey");
    public static final BooleanOption shiftZoomKeys = new BooleanOption("shiftZoomKeys", false);
    public static final IntOption simulatedDelayKey = new IntOption("simulatedDelayKey", 0);
    public static final IntOption standardModeFlag = new IntOption("standardModeFlag", 0);
    public static final StringOption startupValue = new StringOption("startupValue");
    public static final BooleanOption textDialogOption = new BooleanOption("textDialogOption", false);
    public static final StringOption units = new StringOption("units");
    public static final StringOption urlEncodingFlag = new StringOption("urlEncodingFlag");
    /** Makes the options of DocumentOptions before the default tables are sized from the counts. */
    static final Object moreOptions = DocumentOptions.PAGINATION;

    /**
     * The class is abstract, so only a concrete subclass reaches this constructor. The name is
     * passed to DocumentConfig unchanged.
     */
    protected DocumentFlags(String name)
    {
        super(name);
    }

    /*********************************************************************************/
    /*                       Lookup by instance key                                  */
    /*********************************************************************************/

    /**
     * Returns the settings registered under the key, creating them with default values when
     * there are none yet.
     */
    public static DocumentSettings forKey(String key)
    {
        // The true argument makes findOrLoadConfig create settings when the key has none. As a
        // result, a lookup for an unknown key leaves a newly registered instance behind, and a
        // caller that only wants to test whether an instance exists should not use this method.
        return (DocumentConfig.findOrLoadConfig(key, true));
    }

    public static long getLong(String key, IntOption option)
    {
        // This reads an IntOption of the instance under the key through
        // DocumentConfig.getIntOption and returns it as a long. A LongOption must be read with the
        // instance getLong(LongOption), because this static form does not accept one.
        return (DocumentConfig.getIntOption(key, option));
    }

    /**
     * Returns the value of the option under the key as a path: a value ending in a separator
     * has the key appended.
     */
    public static String resolvePath(String key, StringOption option)
    {
        // The raw value is read first, and a null value passes straight through to the return.
        String path = DocumentConfig.getStringOption(key, option);

        // Only a trailing slash or backslash causes the append, and both the key and the value
        // must be non-null. For example, with key "inst1" the value "cache/" gives "cache/inst1"
        // and "cache\" gives "cache\inst1". The value "cache" comes back unchanged, and with a
        // null key "cache/" stays "cache/".
        if ((path != null) && (key != null) && (path.endsWith("/") || path.endsWith("\\")))
        {
            path = path + key;
        }

        return (path);
    }

    /**
     * Returns true when the option under the key holds the text given.
     */
    public static boolean matches(String key, StringOption option)
    {
        // The value is compared with the key itself, not with a separate argument.
        String value = DocumentConfig.getStringOption(key, option);

        // The comparison ignores case: key "Main" with value "main" gives true, and value "main2"
        // gives false. A null value or a null key returns false before equalsIgnoreCase is
        // reached, so neither throws.
        return ((value != null) && (key != null) && value.equalsIgnoreCase(key));
    }

    /*********************************************************************************/
    /*                       Options of this instance                                */
    /*********************************************************************************/

    public boolean getBoolean(BooleanOption option)
    {
        // This is a thin wrapper over getBoolOption on this configuration object. The static
        // helpers above read the instance found by a key, whereas this reads the object it is
        // called on.
        return (this.getBoolOption(option));
    }

    public long getLong(LongOption option)
    {
        // The value is read through getLongValue using the option's id field rather than the
        // option object.
        return (this.getLongValue(option.id));
    }

    /**
     * Returns true when the access mode option holds the mode bit given.
     */
    public boolean isAllowed(IntOption option, int mode)
    {
        // getIntFor gives this configuration's int value for the option, and the AND picks out the
        // requested bits. With accessMode 2, Access.SAVE (2) gives 2 and so true, while
        // Access.EDIT (1) gives 0 and so false. If the mode holds several bits, any one match is
        // enough: 3 against a value of 1 gives true. A mode of 0 always gives false.
        return ((this.getIntFor(option) & mode) != 0);
    }

    /**
     * Writes the text given to the stream in the encoding given; nothing is written for null.
     */
    public void writeTo(OutputStream out, String encoding, String text, String name) throws IOException
    {
        // A null text writes nothing and returns without touching the stream. The stream is
        // neither flushed nor closed here, so the caller keeps ownership of it.
        if (text != null)
        {
            // getBytes with a charset name throws UnsupportedEncodingException, which is an
            // IOException, for an unknown encoding name, and it passes to the caller before
            // anything is written. A null encoding ends in a NullPointerException from getBytes.
            out.write(text.getBytes(encoding));
        }
    }
}
