package app.document;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.document.DocumentConfig.BooleanOption;
import app.document.DocumentConfig.ColorOption;
import app.document.DocumentConfig.DoubleOption;
import app.document.DocumentConfig.IntOption;
import app.document.DocumentConfig.LongOption;
import app.document.DocumentConfig.StringOption;
import app.image.ImageSource;
import app.image.ImageView2;
import app.image.PageImage;
import app.io.DataSource;
import app.io.DocumentSource;
import app.io.IoSource;
import app.util.AnswerMap;
import app.util.DocumentSettings;
import app.util.Platform;
import html.filter.ConvertibleFilter;
import html.filter.FilterContext;
import html.filter.FilterFactory;
import html.filter.ImageFilter;
import ji.conversation.PayloadBuilder;
import ji.v1event.ActivationListener;
import ji.v1event.Event;
import ji.v1event.SelectionListener;

import valritor.logging.jiLogManager;

/**
 * The document view of one viewer instance. It opens a document (a file, a URL, or a list of
 * them, one page each) through the filter its format needs, reads and decodes the page asked for
 * in the background and shows it in its page view (ImageView2). The applet and the standalone start
 * drive it; its options live in the instance's DocumentSettings, and the flags of its tools, menus
 * and keys in the panel.
 */
public class DocumentPanel extends DocumentView implements ActivationListener, app.annotate.AnnotationHost,
        ji.v1event.jiDocumentListener, ActionListener, java.awt.event.ItemListener, EditContext {

    /** An entry of a document list: a document and the page it opens at. */
    public static class ListItem {
        /**
         * The document of the entry: a URL opens by its external form, any other object by its
         * string form (see pathOf).
         */
        public Object source;
        /**
         * The page the entry opens at; itemPage raises values below 1 to page 1. Index entries
         * (addIndexItem) use it for the page a title points to.
         */
        public int index;

        public ListItem(Object source, int index) {
            this.source = source;
            this.index = index;
        }

        /**
         * Lists show the source's string form, which is "null" for a null source.
         */
        public String toString() {
            return String.valueOf(source);
        }
    }

    /** Told when annotations change. */
    public interface AnnotationListener {
        /**
         * Called by confirmChange, which runs after a script change to the annotations when that
         * change asks to be applied.
         */
        void annotationsChanged(DocumentPanel panel);
    }

    /** Message of the last load, read by the folder scan. */
    private static String lastMessage = null;
    /** Default page size for formats without one (text), and its physical size in inches. */
    private static Dimension defaultPageSize = new Dimension(850, 1100);
    private static double physicalWidth = 8.5, physicalHeight = 11.0;
    private static int filterMode = 0;
    /**
     * Static, so all panels in the JVM share it: it maps a sub-window's instance name to its
     * parent's. The constructor fills it and resolveKey reads it.
     */
    private static final Hashtable keyAliases = new Hashtable();

    /**
     * Cleared by finishInitialization; nothing in this class sets it true.
     */
    public boolean initializing = false;
    public static boolean allowDestroyAfterStop = false;
    public static boolean keepDocumentOnStop = false;
    public static boolean shutdownDialogCodeEnabled = false;

    /**
     * The key under which settings are looked up, log entries are written and loader threads are
     * named; the identity getters below all return it.
     */
    private final String instanceName;
    private boolean scriptable;
    private Applet applet;
    private Applet owner;
    /**
     * The licence source; getResourceText and getTitleWithVersion read it only when it is an
     * IoHelper.
     */
    private final IoSource ioSource;
    private final String viewerMode;
    private final DocumentPanel parentPanel;
    private final String viewerConfig;

    private final ImageView2 view;
    /**
     * Holds one row per tool bar. initToolbar replaces this flow layout with a vertical box, so
     * the rows stack.
     */
    private final Panel toolbar = new Panel(new FlowLayout(FlowLayout.LEFT, 2, 1));
    private final Label statusBar = new Label();
    /**
     * Shows "n / c" for the page shown. initToolbar puts it right after the previous-page entry of
     * the tool bar tables.
     */
    private final Label pageLabel = new Label("", Label.CENTER);
    private DocumentPanel subWindow = null;

    // ---- the open document (guarded by this)
    private String documentPath = null;
    /**
     * With a list, page numbers are list positions, and each page change opens another document
     * through startLoad.
     */
    private Object[] fileList = null;      // a document made of files, one page each
    /**
     * Zero-based position in fileList of the entry shown, or -1 when no list is open.
     */
    private int listIndex = -1;
    private DocumentSource source = null;
    private ImageFilter filter = null;
    private PageImage currentPage = null;
    private int pageNumber = 0;
    /**
     * Stays 0 until the first page header of a single document is read; a list sets it to the list
     * length at once.
     */
    private int pageCount = 0;
    /**
     * The page used when openPage gets a page below 1. setStartPage keeps it at 1 or more.
     */
    private int startPage = 1;
    /**
     * False only while a document load thread of the latest generation runs. isFinished needs both
     * this flag and pageLoaded.
     */
    private boolean documentLoaded = true;
    /**
     * Set true when a page is shown, and also when a load fails, so waiters stop waiting in either
     * case.
     */
    private boolean pageLoaded = true;
    private boolean loadSuccessful = false;
    private String errorMessage = null;
    /**
     * Counts load requests. A background load keeps the value it started with and gives up when
     * the value has moved on, so only the newest request may change the open document.
     */
    private int loadGeneration = 0;
    private long loadStart = 0;

    // ---- start and display state
    private boolean started = false;
    /**
     * While set, attach, layoutToolbars, prepareDisplay and finishInitialization report that the
     * panel cannot start.
     */
    private String startError = null;
    /**
     * Set by startViewer. releaseResources closes the document when the panel is stopping or was
     * never ready.
     */
    private boolean ready = false;
    private boolean stopping = false;
    private boolean active = true;
    /**
     * Passed to the filter chooser on each open. While set, canEdit is false and so is
     * canEditAnnotations.
     */
    private boolean readOnly = false;
    /**
     * True after a script changes annotations; a successful save or burn sets it back to false.
     */
    private boolean modified = false;
    private boolean parametersProcessed = false;
    private boolean eventsDisabled = false;
    private String identifier = null;
    private String documentName = null;
    private String defaultPath = null;
    private String language = null;
    private URL resourceBase = null;
    private Dimension preferredViewSize = null;
    private int timeoutSeconds = 0;
    private long timeoutStart = 0;
    private boolean timedOut = false;

    // ---- flags and values of tools, menus, keys, buttons and page state
    private final Hashtable ui = new Hashtable();
    /**
     * Loose values of the panel keyed by strings: colours, URLs, settings of annotations and
     * printing, scroll positions and the like.
     */
    private final Hashtable values = new Hashtable();
    /**
     * Tool bar additions stored as "index:spec" by addToolbarItems, and bare commands added by
     * addCommand.
     */
    private final Vector commands = new Vector();
    private final Vector indexItems = new Vector();
    /**
     * Each entry is a String[] of description, URL and filter; setStampText changes the
     * description in place.
     */
    private final Vector stamps = new Vector();
    /**
     * Maps a ticket from queueViewChange to {scale, x, y} until applyViewChange takes it out.
     */
    private final Hashtable pendingViews = new Hashtable();
    /**
     * Tickets start at 1 and only grow, so no two pending changes share a ticket.
     */
    private int nextViewTicket = 1;
    /**
     * Rotation per page at index page-1. setRotation grows it as needed; pages beyond its end keep
     * the view's current rotation.
     */
    private int[] rotations = new int[0];
    /**
     * One flag per page. getHighlights resizes it to pageCount before each read.
     */
    private boolean[] highlights = new boolean[0];
    private AnnotationListener annotationListener = null;

    /**
     * pooled and options are not read by this constructor.
     */
    public DocumentPanel(boolean scriptable, Applet applet, Applet owner, IoSource ioSource, String viewerMode,
                         DocumentPanel parentPanel, String viewerConfig, String instanceName, boolean pooled,
                         boolean options) {
        // The PanelLayout installed here is what getLayout casts to, so the panel's layout must
        // stay a PanelLayout.
        super(new PanelLayout());
        this.scriptable = scriptable;
        this.applet = applet;
        this.owner = owner;
        this.ioSource = ioSource;
        this.viewerMode = viewerMode;
        this.parentPanel = parentPanel;
        this.viewerConfig = viewerConfig;
        this.instanceName = instanceName;
        // a panel opened from another (its sub-window) answers to the other's instance
        if (parentPanel != null && instanceName != null) keyAliases.put(instanceName, parentPanel.getInstanceName());
        view = new ImageView2();
        // The view is given the panel so that it can call back into the document while it draws.
        view.setDocument(this);
        getLayout().setView(view);
        // The view fills the centre; layoutBars adds the tool bar above it and the status bar
        // below it.
        add(view, BorderLayout.CENTER);
        setBackground(Color.lightGray);
        // The same listener goes on the panel and on the view's canvas, so the page keys work
        // whichever of the two has focus.
        KeyAdapter keys = new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                handleKey(e);
            }
        };
        addKeyListener(keys);
        view.getCanvas().addKeyListener(keys);
        app.graphic.ViewerCommands.install(this);
    }

    // =====================================================================================
    // identity and context

    public String getInstanceName() { return instanceName; }

    /** The key the instance logs and keeps its settings under. */
    public String getResourceName() { return instanceName; }

    /**
     * getId, getLogSource, getViewerContext and getState all return the instance name, so every
     * caller keys on the same string.
     */
    public String getId() { return instanceName; }

    public String getLogSource() { return instanceName; }

    public String getViewerContext() { return instanceName; }

    public String getState() { return instanceName; }

    /**
     * The applet given to the constructor or first attached; the current owner is the fallback.
     */
    public Applet getApplet() { return applet != null ? applet : owner; }

    public Applet getJiApplet() { return owner; }

    public ImageView2 getImageView() { return view; }

    /** The open document as the parts outside the panel see it. */
    public DocumentView getDocument() { return this; }

    public DocumentView getRenderer() { return this; }

    /** The source of the instance's licence and settings files. */
    public IoSource getIoSource() { return ioSource; }

    /** The builder of payloads for conversations with the server, when one is configured. */
    public PayloadBuilder getLicense() { return (PayloadBuilder) values.get("payloadBuilder"); }

    /** The instance a key belongs to: a sub-window's key gives its parent panel's. */
    public static String resolveKey(String key) {
        // Only one level is resolved, and an alias is not looked up again. Example: a sub-window
        // "v2" made with parent "v1" resolves to "v1", and "v1", which has no entry, resolves to
        // itself.
        String k = (String) keyAliases.get(key);
        return k != null ? k : key;
    }

    /** The instance key a component of another instance should use. */
    public static String initWheelSupport(String parentId) {
        // Gives the instance key resolved through resolveKey, so a sub-window's components use the
        // parent's key.
        return resolveKey(parentId);
    }

    public void setAppletName(String name) { values.put("appletName", name); }

    public void setLanguage(String lang) { language = lang; }

    public void setResourceBase(URL url) { resourceBase = url; }

    public void setIdentifier(String s) { identifier = s; }

    public void setCookieHeader(String s) { values.put("cookieHeader", s); }

    /** Ties the panel to an applet; false while the panel cannot start. */
    public boolean attach(Applet a) {
        // owner always follows the latest applet given, while applet keeps the first one. The
        // return value tells whether the panel can start.
        owner = a;
        if (applet == null) applet = a;
        return startError == null;
    }

    /** Lets go of the applet when it is destroyed. */
    public void loadSource(Applet a) {
        // Each reference is cleared only when it is this applet, so detaching some other applet
        // leaves the panel's own in place.
        if (owner == a) owner = null;
        if (applet == a) applet = null;
    }

    public void registerShutdown(Applet a) {
        // The applet is kept under "shutdownApplet" in the values table.
        values.put("shutdownApplet", a);
    }

    // =====================================================================================
    // options of the instance (DocumentSettings)

    private DocumentSettings settings() {
        // Looked up again on every call, with true passed as DocumentConfig.findOrLoadConfig's
        // second argument. When that call returns null, a new DocumentSettings named after the
        // instance is returned, so callers never get null.
        DocumentSettings s = DocumentConfig.findOrLoadConfig(instanceName, true);
        return s != null ? s : new DocumentSettings(instanceName);
    }

    public boolean getBooleanSetting(BooleanOption o) { return settings().getBoolOption(o); }
    /**
     * hasFlag and getImageAt are other names for getBooleanSetting.
     */
    public boolean hasFlag(BooleanOption o) { return getBooleanSetting(o); }
    public boolean getImageAt(BooleanOption o) { return getBooleanSetting(o); }

    public void setBooleanSetting(BooleanOption o, boolean b) { settings().assignBool(o, b); }
    /**
     * getAnnotation writes the option, just like setBooleanSetting.
     */
    public void getAnnotation(BooleanOption o, boolean b) { setBooleanSetting(o, b); }

    /** Sets a boolean option from its text ("true" or "false"). */
    public void setFlagText(BooleanOption o, String text) { setBooleanSetting(o, "true".equalsIgnoreCase(text)); }

    public String getStringSetting(StringOption o) { return settings().getStringFor(o); }

    public void setProperty(StringOption o, String v) { settings().setStringOption(o, v); }
    /** A value a decoder keeps by name for the session (the open password of a PDF). */
    public String getParameter(String name) { return (String) values.get("param." + name); }
    /**
     * A null value is ignored, so an earlier value stays. The session argument is not read, and
     * values last as long as the panel.
     */
    public void setParameter(String name, String v, boolean session) { if (v != null) values.put("param." + name, v); }
    /** The document has one page only. */
    public boolean isSinglePage() { return getPageCount() <= 1; }
    /** The bytes a decoder may hold for one pass of a page: an eighth of the heap, at least what it holds. */
    public int getBufferSize(int kind, ji.logging.jiLogger log, int held) { return (int) Math.min(Integer.MAX_VALUE, Math.max(held, Runtime.getRuntime().maxMemory() / 8)); }
    /**
     * Writes the string option through setProperty.
     */
    public void restartWithKeys(StringOption o, String v) { setProperty(o, v); }

    /**
     * Int, long and double options go straight to the instance's DocumentSettings.
     */
    public int getIntOption(IntOption o) { return settings().getIntFor(o); }
    public void setIntOption(IntOption o, int v) { settings().setIntOption(o, v); }
    public void setLongSetting(LongOption o, long v) { settings().setLongOption(o, v); }
    public void setRulerScale(DoubleOption o, double v) { settings().setDoubleFor(o, v); }

    /** The options of the instance. */
    public DocumentSettings getOptions() { return settings(); }

    /** The answers stored for the document's conversations. */
    public AnswerMap getSettings(boolean create) {
        // The map is made only when create is true. With create false and no earlier map, null is
        // returned.
        AnswerMap m = (AnswerMap) values.get("answers");
        if (m == null && create) values.put("answers", m = new AnswerMap(false));
        return m;
    }

    /** Fields of the open document for templates and the pool: name, page, page count, format. */
    public Hashtable getDocumentInfo() {
        // A new table on each call; callers may change it freely.
        Hashtable h = new Hashtable();
        // Read under the lock so that the name, page and count all come from the same load state.
        // With nothing open, page and pages are both "0", and format appears only once a page
        // header exists.
        synchronized (this) {
            if (documentPath != null) h.put("name", documentPath);
            h.put("page", String.valueOf(pageNumber));
            h.put("pages", String.valueOf(pageCount));
            if (currentPage != null && currentPage.formatName != null) h.put("format", currentPage.formatName);
        }
        return h;
    }

    /** The document information for the trace report. */
    public String getDocumentInfoText() {
        // One "key = value" line per field, in the Hashtable's own order, which is not fixed.
        StringBuffer sb = new StringBuffer();
        Hashtable h = getDocumentInfo();
        for (Enumeration e = h.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            sb.append(k).append(" = ").append(h.get(k)).append("\n");
        }
        return sb.toString();
    }

    /** The key of the open document's data (its path), used to name spooled copies. */
    public synchronized Object getDocumentData() { return documentPath != null ? documentPath : instanceName; }

    // =====================================================================================
    // flags of tools, menus, keys and buttons

    private void setUi(String key, boolean b) {
        // Keys that start with "button" or "toolbar" rebuild the tool bar at once. This also
        // covers the "buttons." group keys, since they start with "button". Other flags take
        // effect the next time their readers look.
        ui.put(key, b ? Boolean.TRUE : Boolean.FALSE);
        if (key.startsWith("button") || key.startsWith("toolbar")) rebuildToolbars();
    }

    /**
     * Returns dflt when nothing is stored under key.
     */
    private int intValue(String key, int dflt) {
        Integer i = (Integer) values.get(key);
        return i == null ? dflt : i.intValue();
    }

    /**
     * Returns dflt for a key that was never set.
     */
    private boolean ui(String key, boolean dflt) {
        Boolean b = (Boolean) ui.get(key);
        return b == null ? dflt : b.booleanValue();
    }

    /**
     * Ids are stored as "button.<id>"; getHiddenButtons takes the 7-character prefix off again.
     */
    private void setButton(String name, boolean b) { setUi("button." + name, b); }

    /**
     * A button shows only when neither its button. flag nor its enabled. flag has been set false;
     * both default to true.
     */
    private boolean button(String name) { return ui("button." + name, true) && ui("enabled." + name, true); }

    /**
     * hideButton clears the shown flag, while disableButton clears the enabled flag; each is
     * enough to keep addTool from adding the button.
     */
    public void hideButton(String name) { setButton(name, false); }
    public void disableButton(String name) { setUi("enabled." + name, false); }

    /**
     * Each setter switches the shown flag of one tool bar id. These are the ids that runCommand
     * dispatches on.
     */
    public void setFirstPageButton(boolean b) { setButton("firstd", b); }
    public void setLastPageButton(boolean b) { setButton("lastd", b); }
    public void setNextPageButton(boolean b) { setButton("nextd", b); }
    public void setPreviousPageButton(boolean b) { setButton("prevd", b); }
    public void setGotoPageButton(boolean b) { setButton("gotopage", b); }
    public void setZoomInButton(boolean b) { setButton("zoomin", b); }
    public void setZoomOutButton(boolean b) { setButton("zoomout", b); }
    public void setFitWidthButton(boolean b) { setButton("ftow", b); }
    public void setFitHeightButton(boolean b) { setButton("ftoh", b); }
    public void setFitPageButton(boolean b) { setButton("best", b); }
    public void setRotateLeftButton(boolean b) { setButton("rotl", b); }
    public void setRotateRightButton(boolean b) { setButton("rotr", b); }
    public void setFlipButton(boolean b) { setButton("fliph", b); }
    public void setInvertButton(boolean b) { setButton("invert", b); }
    public void setThumbnailButton(boolean b) { setButton("thumbs", b); }
    public void setMagnifierButton(boolean b) { setButton("magnify", b); }
    public void setAnnotateButton(boolean b) { setButton("annedit", b); }
    public void setCopyButton(boolean b) { setButton("copy", b); }
    public void setHelpButton(boolean b) { setButton("help", b); }
    public void setAboutButton(boolean b) { setButton("about", b); }
    public void setSearchButton(boolean b) { setButton("search", b); }
    public void setSaveButton(boolean b) { setButton("save", b); }
    public void setOpenButton(boolean b) { setButton("open", b); }
    public void setEmailButton(boolean b) { setButton("email", b); }
    public void setExportButton(boolean b) { setButton("export", b); }
    public void setSelectButton(boolean b) { setButton("select", b); }
    public void setPanButton(boolean b) { setButton("pan", b); }
    public void setFullScreenButton(boolean b) { setButton("newwin", b); }
    public void setPropertiesButton(boolean b) { setButton("properties", b); }
    public void setUndoButton(boolean b) { setButton("undo", b); }
    public void setRedoButton(boolean b) { setButton("redo", b); }
    public void setRefreshButton(boolean b) { setButton("refresh", b); }
    public void setCloseButton(boolean b) { setButton("close", b); }
    public void setPrintButton(boolean b) { setButton("print", b); }
    /**
     * The same flag as setPrintButton.
     */
    public void setPrintButtonVisible(boolean b) { setButton("print", b); }
    /**
     * Only stored; initToolbar does not read it.
     */
    public void setPrintButtonOverridden(boolean b) { setUi("printButtonOverridden", b); }

    /** Shows or hides the eleven buttons of a tool bar, in its order. */
    private void setButtons(String[] names, boolean[] b) {
        // Pairs names and flags by position and stops at the shorter array. It writes the table
        // directly, so the tool bar is rebuilt once for the whole set rather than once per flag.
        for (int i = 0; i < names.length && i < b.length; i++) ui.put("button." + names[i], b[i] ? Boolean.TRUE : Boolean.FALSE);
        rebuildToolbars();
    }

    /**
     * Eleven ids, one per argument of setPrimaryButtons in order. For example, the fourth argument
     * d is "print" and the eleventh, k, is "help".
     */
    private static final String[] PRIMARY_BUTTONS = { "open", "close", "save", "print", "firstd", "prevd", "nextd", "lastd", "zoomin", "zoomout", "help" };
    /**
     * The order of setSecondaryButtons' arguments: a is "ftow" and k is "magnify".
     */
    private static final String[] SECONDARY_BUTTONS = { "ftow", "ftoh", "best", "zoom100", "rotr", "rotl", "rotv", "fliph", "flipv", "invert", "magnify" };
    /**
     * The order of setAnnotationButtons' arguments: a is "annsave" and k is "annhighlightpoly".
     */
    private static final String[] ANNOTATION_BUTTONS = { "annsave", "anndelete", "annselect", "annline", "annarrow", "anntext", "anntext2", "annnote", "annhighlight", "annhyperlink", "annhighlightpoly" };

    /**
     * Shows or hides the eleven buttons of PRIMARY_BUTTONS, argument a for the first id and k for
     * the last.
     */
    public void setPrimaryButtons(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g, boolean h, boolean i, boolean j, boolean k) {
        setButtons(PRIMARY_BUTTONS, new boolean[] { a, b, c, d, e, f, g, h, i, j, k });
    }

    /**
     * The same for SECONDARY_BUTTONS.
     */
    public void setSecondaryButtons(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g, boolean h, boolean i, boolean j, boolean k) {
        setButtons(SECONDARY_BUTTONS, new boolean[] { a, b, c, d, e, f, g, h, i, j, k });
    }

    /**
     * The same for ANNOTATION_BUTTONS.
     */
    public void setAnnotationButtons(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g, boolean h, boolean i, boolean j, boolean k) {
        setButtons(ANNOTATION_BUTTONS, new boolean[] { a, b, c, d, e, f, g, h, i, j, k });
    }

    /** Button groups the script turns on and off: file, print, image, top, view and the rest. */
    public void setFileButtonsVisible(boolean b) { setUi("buttons.file", b); }
    /**
     * Every group flag defaults to true, so all groups are shown until a setter turns one off.
     */
    public boolean isFileButtonsVisible() { return ui("buttons.file", true); }
    public void setPrintButtonsVisible(boolean b) { setUi("buttons.print", b); }
    public boolean isPrintButtonsVisible() { return ui("buttons.print", true); }
    public void setImageButtonsVisible(boolean b) { setUi("buttons.image", b); }
    public boolean isImageButtonsVisible() { return ui("buttons.image", true); }
    public void setTopButtonsVisible(boolean b) { setUi("buttons.top", b); }
    public boolean isTopButtonsVisible() { return ui("buttons.top", true); }
    public void setViewAndTopButtonsVisible(boolean b) { setUi("buttons.viewtop", b); }
    public boolean isViewAndTopButtonsVisible() { return ui("buttons.viewtop", true); }
    public void setNewWindowButtonsVisible(boolean b) { setUi("buttons.newwindow", b); }
    public boolean isNewWindowButtonsVisible() { return ui("buttons.newwindow", true); }
    public void setViewButtonsVisible(boolean b) { setUi("buttons.view", b); }
    /**
     * The argument is not read; the call only rebuilds the tool bar from the flags as they stand.
     */
    public void applyFlags(boolean b) { rebuildToolbars(); }
    public boolean isViewButtonsVisible() { return ui("buttons.view", true); }
    public void setPageButtonsEnabled(boolean b) { setUi("buttons.page", b); }
    public boolean isPageButtonsEnabled() { return ui("buttons.page", true); }
    /**
     * setPageButtonsVisible and setPageButtonsEnabled write the same flag.
     */
    public void setPageButtonsVisible(boolean b) { setUi("buttons.page", b); }
    /**
     * Writes "buttons.image", the flag setImageButtonsVisible writes.
     */
    public void setZoomButtonsVisible(boolean b) { setUi("buttons.image", b); }

    /** The groups of tool bar buttons by their ids in ToolbarConfig's tables; top and view are its types 1 and 2. */
    private static final String[][] BUTTON_GROUPS = { { "file", "open", "close", "save" }, { "print", "print" },
        { "image", "zoomarea", "zoomin", "zoomout", "zoom100", "ftow", "ftoh", "best", "rotr", "rotl", "rotv", "fliph", "flipv", "invert" },
        { "page", "firstd", "prevd", "nextd", "lastd" }, { "newwindow", "newwin" } };

    private boolean groupShown(int type, String id) {
        // Index 0 of each group is the group's name, so lastIndexOf(id) > 0 matches only the
        // members. Example: "zoomin" is in the image group, so it is hidden while "buttons.image"
        // is false; "print" matches its group because the name is repeated as a member at index 1.
        for (int g = 0; g < BUTTON_GROUPS.length; g++)
            if (java.util.Arrays.asList(BUTTON_GROUPS[g]).lastIndexOf(id) > 0 && !ui("buttons." + BUTTON_GROUPS[g][0], true)) return false;
        // Type 1 is checked against "buttons.top" and any other type against "buttons.view"; both
        // types are also checked against "buttons.viewtop".
        return ui(type == 1 ? "buttons.top" : "buttons.view", true) && ui("buttons.viewtop", true);
    }

    /**
     * Writes the eight group flags directly and rebuilds once. These include top, view and
     * viewtop, which groupShown checks for every button.
     */
    public void setAllButtonState(boolean b) {
        String[] groups = { "file", "print", "image", "top", "viewtop", "newwindow", "view", "page" };
        for (int i = 0; i < groups.length; i++) ui.put("buttons." + groups[i], b ? Boolean.TRUE : Boolean.FALSE);
        rebuildToolbars();
    }

    /**
     * True only while every group flag that setAllButtonState writes is true.
     */
    public boolean isAllButtonsVisible() {
        return isFileButtonsVisible() && isPrintButtonsVisible() && isImageButtonsVisible() && isTopButtonsVisible() && isViewAndTopButtonsVisible()
            && isNewWindowButtonsVisible() && isViewButtonsVisible() && isPageButtonsEnabled();
    }

    /** Keyboard groups. */
    public void setFileEnabled(boolean b) { setUi("keys.file", b); }
    /**
     * Key groups default to true, just as the button groups do.
     */
    public boolean isFileEnabled() { return ui("keys.file", true); }
    public boolean isPrintKeysEnabled() { return ui("keys.print", true); }
    public void setPageNavEnabled(boolean b) { setUi("keys.page", b); }
    public boolean isPageNavEnabled() { return ui("keys.page", true); }
    public void setSelectEnabled(boolean b) { setUi("keys.select", b); }
    public boolean isSelectEnabled() { return ui("keys.select", true); }
    public void setViewEnabled(boolean b) { setUi("keys.view", b); }
    public boolean isViewEnabled() { return ui("keys.view", true); }
    /**
     * Switches all six key groups through setAllKeysEnabled.
     */
    public void setKeyboardEnabled(boolean b) { setAllKeysEnabled(b); }
    public void setKeyboardShortcuts(boolean b) { setUi("keys.shortcuts", b); }

    /**
     * Six groups are set; "keys.shortcuts" and "keys.invert" are left as they are.
     */
    public void setAllKeysEnabled(boolean b) {
        String[] groups = { "file", "print", "image", "page", "select", "view" };
        for (int i = 0; i < groups.length; i++) ui.put("keys." + groups[i], b ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Checks exactly the six groups that setAllKeysEnabled writes, since isZoomEnabled reads
     * "keys.image".
     */
    public boolean allViewOptionsSet() {
        return isFileEnabled() && isPrintKeysEnabled() && isZoomEnabled() && isPageNavEnabled() && isSelectEnabled() && isViewEnabled();
    }

    /** Menu groups. */
    public void setFileMenusEnabled(boolean b) { setUi("menus.file", b); }
    public boolean isFileMenusEnabled() { return ui("menus.file", true); }
    public void setPreferenceMenusEnabled(boolean b) { setUi("menus.preference", b); }
    public boolean isPreferenceMenusEnabled() { return ui("menus.preference", true); }
    public void setPrintMenusEnabled(boolean b) { setUi("menus.print", b); }
    public boolean isPrintMenusEnabled() { return ui("menus.print", true); }
    public void setCacheMenusEnabled(boolean b) { setUi("menus.cache", b); }
    public boolean isCacheMenusEnabled() { return ui("menus.cache", true); }
    public void setImageMenusEnabled(boolean b) { setUi("menus.image", b); }
    public boolean isImageMenusEnabled() { return ui("menus.image", true); }
    public void setViewMenusEnabled(boolean b) { setUi("menus.view", b); }
    public boolean isViewMenusEnabled() { return ui("menus.view", true); }
    public void setPageMenusEnabled(boolean b) { setUi("menus.page", b); }
    public boolean isPageMenusEnabled() { return ui("menus.page", true); }
    public void setSelectMenusEnabled(boolean b) { setUi("menus.select", b); }
    public boolean isSelectMenusEnabled() { return ui("menus.select", true); }
    public void setMenuBarEnabled(boolean b) { setUi("menubar", b); }
    public void setContextMenuEnabled(boolean b) { setUi("contextmenu", b); }
    public void setContextMenuItems(String[] items) { values.put("contextMenuItems", items); }
    public void repaintMenus() { repaint(); }

    /**
     * The eight groups that allAdjustmentsSet checks; "menus.invert", "menubar" and "contextmenu"
     * are not touched.
     */
    public void setAllMenusEnabled(boolean b) {
        String[] groups = { "file", "preference", "print", "cache", "image", "view", "page", "select" };
        for (int i = 0; i < groups.length; i++) ui.put("menus." + groups[i], b ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * True only while all eight menu groups are enabled.
     */
    public boolean allAdjustmentsSet() {
        return isFileMenusEnabled() && isPreferenceMenusEnabled() && isPrintMenusEnabled() && isCacheMenusEnabled()
            && isImageMenusEnabled() && isViewMenusEnabled() && isPageMenusEnabled() && isSelectMenusEnabled();
    }

    /** Tool options: each sets the buttons, keys and menus of one tool. */
    public void setZoomEnabled(boolean b) { setUi("keys.image", b); }
    /**
     * The zoom keys are the "keys.image" group.
     */
    public boolean isZoomEnabled() { return ui("keys.image", true); }
    /**
     * Shows or hides both zoom buttons together; each change rebuilds the tool bar.
     */
    public void setZoomToolVisible(boolean b) { setButton("zoomin", b); setButton("zoomout", b); }
    public void setRotateEnabled(boolean b) { setUi("tool.rotate", b); }
    public void setRotateToolVisible(boolean b) { setButton("rotl", b); setButton("rotr", b); }
    /**
     * Goes to the instance settings, so a false value makes setRotation ignore later calls.
     */
    public void setRotationAllowed(boolean b) { setBooleanSetting(DocumentFlags.ALLOW_ROTATION, b); }
    /**
     * setFlipAllowed and setFlipEnabled write the same flag.
     */
    public void setFlipAllowed(boolean b) { setUi("tool.flip", b); }
    public void setFlipEnabled(boolean b) { setUi("tool.flip", b); }
    public boolean isFlipEnabled() { return ui("tool.flip", true); }
    public void setInvertAllowed(boolean b) { setUi("tool.invert", b); }
    public void setInvertTool(boolean b) { setButton("invert", b); }
    /**
     * Follows the invert button's shown and enabled flags, not the view's inversion.
     */
    public boolean isInvertActive() { return button("invert"); }
    public void setInvertMenuEnabled(boolean b) { setUi("menus.invert", b); }
    public boolean isInvertMenuEnabled() { return ui("menus.invert", true); }
    public void setInvertEnabled(boolean b) { setUi("keys.invert", b); }
    public boolean isInvertEnabled() { return ui("keys.invert", true); }
    public void setMagnifyEnabled(boolean b) { setUi("tool.magnify", b); }
    public boolean isMagnifyEnabled() { return ui("tool.magnify", true); }
    public void setMagnifyTool(boolean b) { setButton("magnify", b); }
    public void setMagnify(boolean b) { setUi("tool.magnify", b); }
    public void setMagnifier(boolean b) { setUi("magnifier", b); }
    /**
     * Off by default, unlike most flags.
     */
    public boolean isMagnifier() { return ui("magnifier", false); }
    public void setInfoEnabled(boolean b) { setUi("tool.info", b); }
    public boolean isInfoEnabled() { return ui("tool.info", true); }
    public void setAdjustEnabled(boolean b) { setUi("tool.adjust", b); }
    public boolean isAdjustEnabled() { return ui("tool.adjust", true); }
    public void setAdjustPanel(boolean b) { setUi("panel.adjust", b); }
    public void setAnnotationPanel(boolean b) { setUi("panel.annotation", b); }
    public void setPanEnabled(boolean b) { setUi("tool.pan", b); }
    public void setEnhanceEnabled(boolean b) { setUi("tool.enhance", b); }
    public void setEnhanceAuto(boolean b) { setUi("enhance.auto", b); }
    public void setThumbnailsEnabled(boolean b) { setUi("thumbnails", b); }
    public void setPageNumberVisible(boolean b) { setUi("pagenumber", b); }
    public void setPageCountVisible(boolean b) { setUi("pagecount", b); }
    public void setIconsVisible(boolean b) { setUi("icons", b); }
    public void setTooltips(boolean b) { setUi("tooltips", b); }
    public void setBusyCursor(boolean b) { setUi("busycursor", b); }
    public void setAutoFocus(boolean b) { setUi("autofocus", b); }
    public void setMouseWheelZoom(boolean b) { setUi("wheelzoom", b); }
    public void setFloatingToolbar(boolean b) { setUi("toolbar.floating", b); }
    public void setToolbarStyle(int style) { values.put("toolbarStyle", new Integer(style)); }
    public void setToolbarEnabled(boolean b) { setUi("toolbar", b); }
    public boolean isToolbarVisible() { return ui("toolbar", true); }
    /**
     * Lays the bars out again at once, so the status bar appears or goes away without waiting for
     * a rebuild.
     */
    public void setStatusBarEnabled(boolean b) { setUi("statusbar", b); layoutBars(); }
    /**
     * Shows or hides the status bar, as setStatusBarEnabled does.
     */
    public void setAnnotationState(boolean b) { setStatusBarEnabled(b); }
    public boolean isStatusBarEnabled() { return ui("statusbar", true); }
    public void setImageToolbarCollapsed(boolean b) { setUi("toolbar.imageCollapsed", b); }
    public void setViewToolbarCollapsed(boolean b) { setUi("toolbar.viewCollapsed", b); }
    public void setAnnotationToolbarVisible(boolean b) { setUi("toolbar.annotation", b); }
    /**
     * The annotation tool bar flag defaults to false.
     */
    public boolean isAnnotationToolbarVisible() { return ui("toolbar.annotation", false); }
    public void setClipOptions(boolean b) { setUi("tool.clip", b); }
    public void refreshClip() { repaint(); }
    public void setSnapshotEnabled(boolean b) { setUi("snapshot", b); }
    public void setDocumentListEnabled(boolean b) { setUi("documentlist", b); }
    public void setListNames(boolean b) { setUi("list.names", b); }
    public void setListIcons(boolean b) { setUi("list.icons", b); }
    public void setListSorted(boolean b) { setUi("list.sorted", b); }
    public void setListSelectable(boolean b) { setUi("list.selectable", b); }
    public void setBookmarks(boolean b) { setUi("bookmarks", b); }
    public void setViewState(boolean b) { setUi("viewstate", b); }
    public void setRestoreView(boolean b) { setUi("restoreview", b); }
    public void setPageBorderVisible(boolean b) { setUi("pageborder", b); }
    public void setAutoCrop(boolean b) { setUi("autocrop", b); }
    public void setAutoScale(boolean b) { setUi("autoscale", b); }
    public void setFocusGrab(boolean b) { setUi("focusgrab", b); }
    /**
     * Stored as "layout.0" to "layout.6" in argument order.
     */
    public void setLayoutOptions(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g) {
        boolean[] v = { a, b, c, d, e, f, g };
        for (int i = 0; i < v.length; i++) ui.put("layout." + i, v[i] ? Boolean.TRUE : Boolean.FALSE);
    }
    /**
     * Three flags per kind. Example: kind 2 with (true, false, true) stores "adjust.2.buttons"
     * true, "adjust.2.keys" false and "adjust.2.menus" true.
     */
    public void setAdjustOptions(int kind, boolean buttons, boolean keys, boolean menus) {
        ui.put("adjust." + kind + ".buttons", buttons ? Boolean.TRUE : Boolean.FALSE);
        ui.put("adjust." + kind + ".keys", keys ? Boolean.TRUE : Boolean.FALSE);
        ui.put("adjust." + kind + ".menus", menus ? Boolean.TRUE : Boolean.FALSE);
    }
    public void setSelectionEvents(boolean b) { setUi("events.selection", b); }
    public void setRenderEvents(boolean b) { setUi("events.render", b); }
    /**
     * Only kept in the field; the shown event methods do not read it.
     */
    public void setEventsDisabled(boolean b) { eventsDisabled = b; }
    public void setScriptable(boolean b) { scriptable = b; }
    /** Server mode: the burn server (ServerEnvironment) is asked for what it offers. */
    public void setServerMode(boolean b) { setUi("servermode", b); setBooleanSetting(DocumentFlags.SERVER_ENABLED, b); }
    /**
     * The same field as setReadOnly.
     */
    public void setViewOnly(boolean b) { readOnly = b; }
    public void setPrintAllowed(boolean b) { setUi("print.allowed", b); }
    /**
     * Sets the print key group and the print button together.
     */
    public void setPrintEnabled(boolean b) { setUi("keys.print", b); setButton("print", b); }
    public void setPrintShrink(boolean b) { setUi("print.shrink", b); }
    public void setColorPrint(boolean b) { setUi("print.mono", b); }
    public boolean isColorPrint() { return ui("print.mono", true); }
    public void setPrintAutoRotate(boolean b) { setUi("print.autorotate", b); }
    public void setPrintJobName(String s) { values.put("printJobName", s); }
    /**
     * True until setPrintAllowed(false).
     */
    public boolean isPrintAvailable() { return ui("print.allowed", true); }
    /**
     * Read from the instance settings, not from the ui table.
     */
    public boolean isPrintDialogShown() { return getBooleanSetting(DocumentFlags.PRINT_DIALOG); }
    public void setTextSelection(boolean b) { setUi("textselection", b); }
    public void setSnap(boolean b) { setUi("snap", b); }
    public void setDraggingEnabled(boolean b) { setUi("dragging", b); }
    public boolean isDraggingEnabled() { return ui("dragging", true); }
    public void setShowExternalEmailImages(boolean b) { setUi("email.externalImages", b); }
    public void setHasMarks(boolean b) { setUi("marks", b); }
    public void setNeedsUpdate(boolean b) { setUi("needsupdate", b); }
    /**
     * Unlike the option overload, this stores a plain ui flag named "setting".
     */
    public void setBooleanSetting(boolean b) { setUi("setting", b); }
    public void setParametersProcessed(boolean b) { parametersProcessed = b; }
    public void setActive(boolean b) { active = b; }
    public void setRendering(boolean b) { setUi("rendering", b); }
    public void setRunning(boolean b) { setUi("running", b); }
    public void setModeActive(boolean b) { setUi("mode", b); }
    public boolean isModeActive() { return ui("mode", false); }
    public void setFrameMode(boolean b) { setUi("framemode", b); }
    public void setZoom100(boolean b) { setButton("zoom100", b); }
    public boolean isZoom100() { return button("zoom100"); }
    public void setFitOverridden(boolean b) { setUi("fit.overridden", b); }
    /**
     * Only true changes the view, to fit the page; false just records the flag.
     */
    public void setFit(boolean b) { setUi("fit", b); if (b) view.setZoomMode(ImageView2.ZOOM_FIT_PAGE); }
    /** No dialogs while the panel is not shown (the folder scan). */
    public boolean isDialogSuppressed() { return !isShowing(); }
    public boolean isAlternateUi() { return ui("alternateUi", false); }
    public boolean isFeatureEnabled() { return ui("feature", true); }
    public boolean isLibraryAllowed() { return ui("library.allowed", true); }
    public boolean isK8Flag() { return ui("k8", false); }
    /**
     * False while the panel is read-only.
     */
    public boolean isUnrestricted() { return !readOnly; }
    /**
     * More than one page, counting list entries as pages.
     */
    public boolean isNavigable() { return getPageCount() > 1; }
    /**
     * True only while the view is at a fixed scale, not at a fit mode.
     */
    public boolean isScrollable() { return view.getZoomMode() == ImageView2.ZOOM_SCALE; }
    public boolean isKeyboardShortcuts() { return ui("keys.shortcuts", true); }
    public boolean isLinked() { return ui("linked", false); }
    public void setNavigationVisible(boolean b) { setUi("navigation", b); }
    public void setRenderMode(int v) { values.put("renderMode", new Integer(v)); }
    public void setDetailLevel(int v) { values.put("detailLevel", new Integer(v)); }
    public int getViewerType() { return intValue("viewerType", 0); }
    /**
     * Sets the magnifier and link flags in one call.
     */
    public void setLinkedView(boolean b, boolean link) { setUi("magnifier", b); setUi("linked", link); }

    // =====================================================================================
    // start

    /** Lays out the tool bars; false when the panel cannot start. */
    public boolean layoutToolbars(SelectionListener listener) {
        // A null listener keeps the one stored before.
        if (listener != null) values.put("selectionListener", listener);
        // Builds the bars now; the result only reports whether the panel can start.
        initToolbar();
        return startError == null;
    }

    /** Builds the page tool bar: first, previous, the page label, next, last, zoom, fit and rotation. */
    public void initToolbar() {
        // Starting empty lets the method rebuild from scratch whenever a flag changes.
        toolbar.removeAll();
        // the buttons of the main and page tool bars that their tables show, named by their ids, a row each
        toolbar.setLayout(new javax.swing.BoxLayout(toolbar, javax.swing.BoxLayout.Y_AXIS));
        // Type 1 is the main tool bar and type 2 the page tool bar, each in a fresh row. Items
        // that are missing, hidden, springy or spacers are skipped.
        for (int type = 1; type <= 2; type++) {
            toolRow = newRow();
            toolbar.add(toolRow);
            // The tables are asked per instance, so different instances can get different items.
            app.graphic.ToolbarItem[] items = toolbarConfig.buildToolbars(type, null, null, null, instanceName);
            for (int i = 0; items != null && i < items.length; i++) {
                if (items[i] == null || !items[i].isVisible() || items[i].springy || items[i].itemId.startsWith("spacer")) continue;
                // A button is added when its group and bar flags allow it (groupShown) and its own
                // flags allow it (addTool); its label is its id.
                if (groupShown(type, items[i].itemId)) addTool(items[i].itemId, items[i].itemId);
                // The page label goes after "prevd" whether or not the prevd button was added, so
                // hiding the button keeps the page counter.
                if ("prevd".equals(items[i].itemId)) toolRow.add(pageLabel);
            }
        }
        // toolRow is the page row at this point, so the search panel ends up on the page tool bar.
        app.graphic.ViewerCommands.addSearchPanel(this, toolRow);
        // The annotate button follows the settings' ANNOTATIONS_ALLOWED, not a ui flag, and also
        // goes on the page row.
        if (getBooleanSetting(DocumentFlags.ANNOTATIONS_ALLOWED)) addTool("annedit", "Annotate");
        // The annotation row appears only in annotation mode, which the "annedit" command toggles
        // before it rebuilds.
        if (ui("annotation.mode", false)) {
            toolbar.add(toolRow = newRow()); // the annotation tool bar (ToolbarConfig type 3) is a row of its own
            addTool("annselect", "Select");
            addTool("annrectangle", "Rectangle");
            addTool("annarrow", "Arrow");
            addTool("anntext", "Text");
            addTool("annnote", "Note");
            addTool("annlinecolor", "Colour");
            addTool("anndelete", "Delete");
            addTool("annload", "Load");
            addTool("annsave", "Save");
        }
        // Puts the bars back into the panel according to the "toolbar" and "statusbar" flags.
        layoutBars();
    }

    /**
     * Gives the button tables for both the tool bar and the popup menu, so the two list the same
     * main items.
     */
    private final ToolbarConfig toolbarConfig = new ToolbarConfig();

    /** The items of the view's popup menu (ViewerPopupMenu): the main tool bar's, as menu items. */
    public app.graphic.ToolbarItem[] getMenuItems(int menuId) {
        // menuId is not read; the popup always mirrors tool bar type 1.
        return app.graphic.ViewerCommands.toMenuItems(toolbarConfig.buildToolbars(1, null, null, null, instanceName));
    }

    /** Menu items (ViewerPopupMenu) run their commands. */
    public void actionPerformed(ActionEvent e) { runCommand(e.getActionCommand(), e.getModifiers(), null, e); }

    /**
     * Only menu items are handled, and they run with no modifiers and no point.
     */
    public void itemStateChanged(java.awt.event.ItemEvent e) {
        if (e.getSource() instanceof java.awt.MenuItem) runCommand(((java.awt.MenuItem) e.getSource()).getActionCommand(), 0, null, null);
    }
    /**
     * The row addTool adds to. It starts as the tool bar itself, and initToolbar moves it to each
     * new row.
     */
    private Panel toolRow = toolbar;

    /** A tool bar row: its tools flow on as many lines as the tool bar's width needs, and it is as high as those lines. */
    private Panel newRow() {
        // The height is worked out by running the FlowLayout's wrapping by hand: a tool that would
        // pass the right edge starts a new line, unless it is the first on its line.
        return new Panel(new FlowLayout(FlowLayout.LEFT, 2, 1)) {
            public Dimension getPreferredSize() {
                // Before the tool bar has a width, the limit is unbounded, so everything fits on
                // one line. h starts at 2 for the row's top and bottom gaps.
                int max = toolbar.getWidth() > 0 ? toolbar.getWidth() - 4 : Integer.MAX_VALUE, x = 0, line = 0, h = 2;
                for (int i = 0; i < getComponentCount(); i++) {
                    Dimension d = getComponent(i).getPreferredSize();
                    // Worked example: the tool bar is 104 wide, so max is 100, and there are three
                    // 40x20 buttons. x goes 40, then 82; the third would reach 122, so h becomes
                    // 2+20+1 = 23 and x restarts at 40; the result is 23+20 = 43.
                    if (x > 0 && x + d.width > max) {
                        h += line + 1;
                        x = line = 0;
                    }
                    // A gap of 2 comes before every tool except the first on a line, which matches
                    // the FlowLayout's gap.
                    x += (x > 0 ? 2 : 0) + d.width;
                    line = Math.max(line, d.height);
                }
                // The width is the FlowLayout's own one-line preference; only the height reflects
                // the wrapping.
                return new Dimension(super.getPreferredSize().width, h + line);
            }
        };
    }

    /**
     * The button's text is only its label; its listener runs command, so the label can be any
     * text.
     */
    private void addTool(final String command, String text) {
        // Buttons hidden or disabled through their flags are left out of the row entirely.
        if (!button(command)) return;
        Button b = new Button(text);
        b.setActionCommand(command);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Tool bar clicks run with no modifiers and no point.
                runCommand(command, 0, null, e);
            }
        });
        toolRow.add(b);
    }

    /**
     * Both bars are removed first, so re-adding never duplicates one and a bar whose flag is off
     * goes away. validate then lays out the panel again.
     */
    private void layoutBars() {
        remove(toolbar);
        remove(statusBar);
        if (ui("toolbar", true)) add(toolbar, BorderLayout.NORTH);
        if (ui("statusbar", true)) add(statusBar, BorderLayout.SOUTH);
        validate();
    }

    /**
     * Rebuilds only a tool bar that has been built before. Until layoutToolbars or initToolbar
     * runs, flag changes just wait in the table.
     */
    public void rebuildToolbars() {
        if (toolbar.getComponentCount() > 0) initToolbar();
    }

    /**
     * Example: addToolbarItems("s", 1) stores "1:s". The entries are kept but do not take part in
     * initToolbar.
     */
    public void addToolbarItems(String spec, int toolbarIndex) {
        commands.addElement(toolbarIndex + ":" + spec);
    }

    public void addCommand(String command) { commands.addElement(command); }

    /**
     * Rebuilds from the current flags; custom entries take no other part here.
     */
    public void evaluateCustomButtons() { rebuildToolbars(); }

    /** Gets the panel ready to be shown. */
    public void prepareDisplay() {
        // started reflects startError at this moment.
        started = startError == null;
        validate();
    }

    /**
     * Marks initialization as over; started follows startError as in prepareDisplay.
     */
    public void finishInitialization() {
        initializing = false;
        started = startError == null;
    }

    public boolean isStarted() { return started; }

    public String getStartError() { return startError; }

    /** Shows the view that stands when no document is open. */
    public void showDefaultView() {
        // The view is cleared only when no document is open; an open document stays on view.
        if (getCurrentDocument() == null) view.setPage(null);
        updatePageLabel();
    }

    /** Starts taking input once the window shows. */
    public void startViewer() {
        // Focus goes to the canvas, so the page keys work at once.
        ready = true;
        view.getCanvas().requestFocus();
    }

    public void setReady(boolean b) { ready = b; }
    public boolean isReady() { return ready; }
    public void setStopping(boolean b) { stopping = b; }
    public boolean isStopped() { return stopping; }
    public boolean isTitleMessageEnabled() { return false; }

    /**
     * Marks the panel as stopping, so releaseResources closes the document, and turns the timeout
     * off.
     */
    public void handleAppletStopped() {
        stopping = true;
        stopTimer();
    }

    /** True when a licence for the viewer is installed: read from the instance's licence data. */
    public boolean isLicensed() {
        // Also true in evaluation mode, as Platform reports it.
        return Platform.isKnownLicense(instanceName) || Platform.isEvaluation();
    }

    /**
     * Editing needs both a writable panel and ANNOTATIONS_ALLOWED in the settings.
     */
    public boolean canEdit() { return !readOnly && getBooleanSetting(DocumentFlags.ANNOTATIONS_ALLOWED); }

    // =====================================================================================
    // opening documents and pages

    /**
     * Opens the document at path (a file or URL) and shows the page; it loads in the background,
     * isDocumentLoaded tells when it is done and isLoadSuccessful how it went.
     */
    public void openPage(String path, int page) {
        // The list state is cleared first, so readPage numbers the new document's pages itself
        // instead of taking list positions.
        synchronized (this) {
            fileList = null;
            listIndex = -1;
        }
        replaceText(false, null); // the hits of the document open before are not this one's
        // Returns at once; the document loads on a thread started by startLoad.
        startLoad(path, page);
    }

    /**
     * Shared by openPage, openObjects and list entries in showPage. The lock covers closing the
     * old document and taking the new generation, so no reader sees a mix of the two.
     */
    private void startLoad(String path, int page) {
        final int generation;
        synchronized (this) {
            // closeSource expects the lock to be held, which this block provides. It also keeps
            // the old path for openDocument.
            closeSource();
            documentPath = path;
            documentLoaded = false;
            pageLoaded = false;
            loadSuccessful = false;
            errorMessage = null;
            pageNumber = 0;
            // A list keeps the count openObjects set; a single document reads 0 until readPage
            // learns its count.
            if (fileList == null) pageCount = 0;
            // This load's generation; any load still running from before now fails its generation
            // check.
            generation = ++loadGeneration;
            loadStart = System.currentTimeMillis();
        }
        setStatusText(""); // no status of the document before stays over this one
        final String p = path;
        // A page below 1 means the start page. Example: with startPage 3, openPage(path, 0) opens
        // page 3.
        final int n = page < 1 ? startPage : page;
        // A daemon thread named after the instance, so it does not keep the JVM running.
        Thread t = new Thread("DocumentLoader-" + instanceName) {
            public void run() {
                loadDocument(p, n, generation);
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * Runs on the loader thread. Any failure goes to loadFailed with the same generation, so a
     * failure that arrives late is only logged.
     */
    private void loadDocument(String path, int page, int generation) {
        DocumentSource ds = null;
        try {
            // an attachment reference ("mail.eml#attach=1") opens the attachment's file
            if (path.indexOf('#') > 0) path = app.net.ReferenceResolver.resolveReference(path, path.substring(0, path.indexOf('#')), this, instanceName, new app.net.AttachmentLoader(instanceName), false);
            // Opens the source. The filter is chosen from its content and the path, with readOnly
            // passed along.
            ds = new DocumentSource(path, false, true, 0, false, instanceName);
            ImageFilter f = FilterFactory.selectFilter(ds, path, null, this, readOnly, null, this, instanceName);
            // An unknown format goes down the same failure path as an I/O error.
            if (f == null) throw new Exception("The format of " + path + " is not supported");
            synchronized (this) {
                // If a newer request started meanwhile, this source is closed and nothing is
                // stored in the fields.
                if (generation != loadGeneration) {
                    ds.close();
                    return;
                }
                // From here on the source and filter belong to the panel, and closeSource is the
                // one that closes them.
                source = ds;
                filter = f;
            }
            // Reads and shows the first page for this generation; readPage checks the generation
            // again before it stores anything.
            readPage(page, generation);
        } catch (Throwable t) {
            // The source is closed here only if it was never stored in the field; once stored,
            // closeSource owns it.
            if (ds != null && source != ds) {
                try {
                    ds.close();
                } catch (Exception e) {
                }
            }
            // Logs the failure and shows its message, unless a newer load has started since.
            loadFailed(t, generation);
        } finally {
            // Runs on every path, the early return included. Only the latest generation marks the
            // document as loaded, so an older thread cannot end a newer load's wait.
            synchronized (this) {
                if (generation == loadGeneration) documentLoaded = true;
            }
        }
    }

    /** Reads and decodes one page of the open document and shows it. */
    private void readPage(int page, int generation) throws Exception {
        // Shared by the load thread and the page thread of showPage. A failure throws, and each
        // caller sends it to loadFailed.
        PageImage pi;
        // decodePage locks the same filter, so printing or saving never decodes through it while a
        // page for display is being decoded.
        synchronized (filter) {
            // The context gets the page number, then the header read fills in the page's sizes.
            FilterContext fc = new FilterContext(source, source.getPath(), this, this, instanceName);
            fc.setPage(page);
            pi = FilterFactory.readHeader(filter, fc);
            // A null header becomes an exception carrying the filter's own message when it has
            // one.
            if (pi == null) {
                String m = filter.getErrorMessage();
                throw new Exception(m != null ? m : "Unable to read page " + page);
            }
            // The image source is sized from the header's pixel width and height. It goes into the
            // context before prepareDecode and onto the page after.
            ImageSource is = new ImageSource(pi.getWidth(), pi.getHeight());
            fc.setImage(pi);
            fc.imageSource = is;
            filter.prepareDecode(fc);
            pi.source = is;
        }
        // Storing the page, its number and the count happens under the panel lock, so the getters
        // never see a mix of old and new.
        synchronized (this) {
            // A page decoded for an older request is disposed instead of being shown.
            if (generation != loadGeneration) {
                pi.dispose(this, instanceName);
                return;
            }
            PageImage old = currentPage;
            currentPage = pi;
            // imageHeader is set together with currentPage, and cleared when a load fails or the
            // document closes.
            imageHeader = pi;
            // For a list, the page number is the position in the list. Example: listIndex 2 of
            // five entries gives "3 / 5".
            if (fileList != null) {
                pageNumber = listIndex + 1;
                pageCount = fileList.length;
            } else {
                // The header's own page number wins when it is positive; otherwise the page asked
                // for is used.
                pageNumber = pi.pageNumber > 0 ? pi.pageNumber : page;
                // The count is the larger of the header's and the filter's counts, and never below
                // 1. Example: header 0 and filter 12 give 12; both 0 give 1.
                pageCount = Math.max(Math.max(pi.getPageCount(), filter.getPageCount()), 1);
            }
            loadSuccessful = true;
            pageLoaded = true;
            // Read through the static getVersion; the folder scan reads it after each load.
            lastMessage = "OK";
            // The old page is disposed only after the new one has replaced it, and never when both
            // are the same object.
            if (old != null && old != pi) old.dispose(this, instanceName);
        }
        // The view is updated outside the lock, so drawing does not hold up the getters.
        view.setPage(pi);
        // Must follow setPage, so the rotation stored for this page replaces whatever the previous
        // page had.
        applyPageRotation();
        updatePageLabel();
        // Reads the annotation file now that a page is shown, once for each file.
        openAnnotations();
    }

    /** Reads and decodes page n of the open document without showing it (printing, saving). */
    public PageImage decodePage(int n) throws Exception {
        // Nothing is stored in the panel: the caller gets the decoded page and is the one who
        // disposes of it.
        DocumentSource ds;
        ImageFilter f;
        String path;
        // A snapshot under the lock, so a close running at the same time cannot swap the source
        // and filter halfway through.
        synchronized (this) {
            ds = source;
            f = filter;
            path = ds == null ? null : ds.getPath();
        }
        // With no open document the result is null.
        if (f == null || ds == null) return null;
        synchronized (f) {
            FilterContext fc = new FilterContext(ds, path, this, this, instanceName);
            fc.setPage(n);
            PageImage pi = FilterFactory.readHeader(f, fc);
            // Unlike readPage, a page that cannot be read gives null instead of an exception.
            if (pi == null) return null;
            ImageSource is = new ImageSource(pi.getWidth(), pi.getHeight());
            fc.setImage(pi);
            fc.imageSource = is;
            f.prepareDecode(fc);
            pi.source = is;
            return pi;
        }
    }

    /**
     * A filter that lays its pages out in the background reports the page count as it grows
     * (10, 11) and pages it has redone (12); a redone page that is on view is read again.
     */
    public void onDocumentChange(ji.v1event.DocumentEvent2 e) {
        // Runs when the filter reports a change in its pages.
        int type = e.getEventType();
        // For a list, the count stays the list length; only a positive count from the filter is
        // taken.
        if (type == 10 || type == 11) {
            synchronized (this) {
                if (fileList == null && e.getPageCount() > 0) pageCount = e.getPageCount();
            }
            updatePageLabel();
        } else if (type == 12 && e.getPageNumber() == getPageNumber()) {
            // The redone page is read again through the usual background path, which replaces the
            // page on view.
            showPage(e.getPageNumber());
        }
    }

    /**
     * Called from loader threads with the generation they started with.
     */
    private void loadFailed(Throwable t, int generation) {
        // When the throwable has no message, its toString is used.
        String m = t.getMessage() != null ? t.getMessage() : t.toString();
        // I/O failures get only the log line; any other throwable is also passed to
        // handleException, wrapped in an Exception when it is an Error.
        if (!(t instanceof java.io.IOException)) jiLogManager.handleException(instanceName, t instanceof Exception ? (Exception) t : new Exception(t));
        jiLogManager.logText(instanceName, "Unable to open " + documentPath + ": " + m);
        synchronized (this) {
            // A failure that belongs to an older request stops here, after logging, so it cannot
            // overwrite a newer load's state.
            if (generation != loadGeneration) return;
            loadSuccessful = false;
            // pageLoaded turns true so waiters stop waiting; loadSuccessful stays false, which
            // tells them the load failed.
            pageLoaded = true;
            errorMessage = m;
            lastMessage = m;
            imageHeader = null;
        }
        // The view shows the failure where the page would be, and the status bar shows the
        // message.
        view.setMessage("Unable to open " + documentPath + "\n" + m);
        setStatusText(m);
    }

    /** Shows page n of the open document (1-based); it loads in the background. */
    public void showPage(int n) {
        // Checks and marks the request under the lock, then does the slow work outside it.
        Object next = null;
        final int generation;
        synchronized (this) {
            // With a list, n is a list position, and the entry at that position becomes the
            // document.
            if (fileList != null) {
                // Positions outside the list are ignored.
                if (n < 1 || n > fileList.length) return;
                listIndex = n - 1;
                next = fileList[n - 1];
            }
            // Nothing happens without an open filter and source, unless the page is a list entry.
            if (next == null && (filter == null || source == null)) return;
            // Pages past pageCount are refused. With a count still unknown (0), any page from 1 up
            // is tried. Example: with pageCount 5, showPage(6) returns.
            if (n < 1 || (pageCount > 0 && n > pageCount)) return;
            // Only the page flags are reset, since the document stays open and documentLoaded
            // stays true.
            pageLoaded = false;
            loadSuccessful = false;
            documentLoaded = true;
            // This page's generation; startLoad takes another one for a list entry, which
            // supersedes it at once.
            generation = ++loadGeneration;
            loadStart = System.currentTimeMillis();
        }
        if (next != null) {
            // A list entry opens as a new document at the entry's own page.
            startLoad(pathOf(next), itemPage(next));
            return;
        }
        final int page = n;
        // The page is read on its own daemon thread, and its failure goes to loadFailed with the
        // same generation.
        Thread t = new Thread("PageLoader-" + instanceName) {
            public void run() {
                try {
                    readPage(page, generation);
                } catch (Throwable e) {
                    loadFailed(e, generation);
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * A ListItem is unwrapped first; URLs give their external form and anything else its string
     * form.
     */
    private static String pathOf(Object o) {
        if (o instanceof ListItem) o = ((ListItem) o).source;
        return o instanceof URL ? ((URL) o).toExternalForm() : String.valueOf(o);
    }

    /**
     * Plain entries open at page 1, and a ListItem at its index, raised to at least 1.
     */
    private static int itemPage(Object o) {
        return o instanceof ListItem ? Math.max(((ListItem) o).index, 1) : 1;
    }

    /** Opens a list of files or URLs as one document, one page each. */
    public void openObjects(Object[] objects, int page) {
        // An empty or null list is ignored, and the open document stays.
        if (objects == null || objects.length == 0) return;
        // The page is clamped into the list. Example: with 3 objects, page 0 becomes 1 and page 9
        // becomes 3.
        int n = Math.max(1, Math.min(page, objects.length));
        synchronized (this) {
            // A shallow copy, so later changes to the caller's array do not change the list.
            fileList = objects.clone();
            // The count is known at once, before any entry is read.
            pageCount = fileList.length;
            listIndex = n - 1;
        }
        // Clears the search hits of the document open before.
        replaceText(false, null);
        // startLoad keeps fileList, since the list was set just before.
        startLoad(pathOf(objects[n - 1]), itemPage(objects[n - 1]));
    }

    /**
     * A non-null name becomes the document name that getDocumentName and getTitle report.
     */
    public void openObjectsAt(String name, Object[] objects, int page) {
        if (name != null) documentName = name;
        openObjects(objects, page);
    }

    public void openObjectPairs(Object[] objects, Object[] extra, int page) {
        // A null array is stored as an empty one.
        values.put("pageExtras", extra == null ? new Object[0] : extra);
        openObjects(objects, page);
    }

    public void openObjectPairsAt(String name, Object[] objects, Object[] extra, int page) {
        if (name != null) documentName = name;
        openObjectPairs(objects, extra, page);
    }

    public void setPageObjects(Object[] objects) { openObjects(objects, 1); }
    /**
     * Only stores the objects; the page argument is not read.
     */
    public void loadObjectArray(Object[] objects, int page) { values.put("backgroundObjects", objects); }

    public synchronized boolean isFileList() { return fileList != null; }

    /**
     * These all open one document through openPage, at page 1 unless a page is given; reloadUrl
     * opens the document afresh too.
     */
    public void openPath(String path) { openPage(path, 1); }
    public void openSource(String path, int page) { openPage(path, page); }
    public void openUrl(URL url, int page) { openPage(url.toExternalForm(), page); }
    public void reloadUrl(URL url, int page) { openPage(url.toExternalForm(), page); }
    public void loadSource(String path) { openPage(path, 1); }
    public void loadSource(URL url) { openPage(url.toExternalForm(), 1); }
    public void openFileOrQueue(String path, int page) { openPage(path, page); }
    /**
     * These setters only store their values.
     */
    public void setOpenSource(String path) { values.put("openSource", path); }
    public void setSourceObject(Object o) { values.put("sourceObject", o); }
    /**
     * A null value removes the entry.
     */
    public void setDocumentSource(Object o) { if (o == null) values.remove("documentSource"); else values.put("documentSource", o); }
    public void clearSource(Object o) { setDocumentSource(o); }

    /** Opens a document given as bytes, through a temporary file. */
    public void openBytes(byte[] bytes, int page) {
        // The bytes are written in full and the stream closed before the file is opened, since the
        // loader reads from disk.
        try {
            String name = DataSource.getInstance(instanceName).createTempName();
            FileOutputStream out = new FileOutputStream(name);
            // The stream is closed even when the write fails.
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            // Failures of the temp file are logged, and nothing is opened.
            openPage(name, page);
        } catch (Exception e) {
            jiLogManager.handleException(instanceName, e);
        }
    }

    /** Opens the documents named in a text file, one path or URL a line. */
    public void openList(String listPath, int page) {
        // Collects the lines first, then opens them all as one list document.
        Vector v = new Vector();
        try {
            // The list is read through the same DocumentSource as a document, so it can be a file
            // or a URL.
            DocumentSource ds = new DocumentSource(listPath, false, true, 0, false, instanceName);
            try {
                String line;
                // Each line is trimmed, and blank lines are skipped.
                while ((line = ds.readLine()) != null) {
                    if (line.trim().length() > 0) v.addElement(line.trim());
                }
            } finally {
                // The source is closed even when reading fails partway.
                ds.close();
            }
            // The path is kept only when reading ended without error, for reloadList to use.
            values.put("listPath", listPath);
        } catch (Exception e) {
            jiLogManager.handleException(instanceName, e);
        }
        // Lines read before a failure are still opened. A list with no usable line opens nothing.
        if (v.size() > 0) openObjects(v.toArray(), page);
    }

    /**
     * Another name for openList.
     */
    public void loadFileList(String listPath, int page) { openList(listPath, page); }

    /**
     * Re-reads the list and stays at the current position, at least 1; openObjects clamps it to
     * the new list's length.
     */
    public void reloadList() {
        String p = (String) values.get("listPath");
        if (p != null) openList(p, Math.max(getPageNumber(), 1));
    }

    /**
     * Only the first entry opens, as a single document and not as a list.
     */
    public void setDocumentList(Object[] docs, boolean open) {
        values.put("documentList", docs);
        if (open && docs != null && docs.length > 0) openPage(pathOf(docs[0]), 1);
    }

    /**
     * The cast picks the Object[] overload.
     */
    public void setDocumentList(String[] docs, boolean open) { setDocumentList((Object[]) docs, open); }

    /** Loads documents ahead for later opening; here their names are kept. */
    public void preloadDocuments(URL[] urls, AppletContext context, boolean images) { values.put("preload", urls); }

    /**
     * These read the load flags under the lock. A waiter should check isFinished, then
     * isLoadSuccessful.
     */
    public synchronized boolean isDocumentLoaded() { return documentLoaded; }
    public synchronized boolean isPageLoaded() { return pageLoaded; }
    public synchronized boolean isLoadSuccessful() { return loadSuccessful; }
    public synchronized boolean hasLoadedDocument() { return currentPage != null; }
    public synchronized boolean isOpen() { return documentPath != null; }
    public synchronized boolean hasDocumentState() { return currentPage != null; }
    public synchronized boolean isRenderReady() { return pageLoaded; }
    /**
     * True once both the document and the page flags are set; loadFailed sets pageLoaded too.
     */
    public synchronized boolean isFinished() { return documentLoaded && pageLoaded; }
    /** The document was read whole from a URL (a remote source), not from a file here. */
    public synchronized boolean isSourceAvailable() { return source != null && source.isCached(); }
    /**
     * Always false.
     */
    public synchronized boolean isSourceWritable() { return false; }
    public synchronized Object getSavedValue() { return currentPage; }
    public synchronized Object getPageSource() { return currentPage == null ? null : currentPage.source; }
    /**
     * Example: "scan.tif#2" while page 2 is shown; null before a page is read.
     */
    public synchronized Object getPageState() { return currentPage == null ? null : documentPath + "#" + pageNumber; }

    /**
     * A single document gives its path, or an empty array when closed; a list gives each entry's
     * path in order.
     */
    public synchronized String[] getPageStates() {
        if (fileList == null) return documentPath == null ? new String[0] : new String[] { documentPath };
        String[] s = new String[fileList.length];
        for (int i = 0; i < s.length; i++) s[i] = pathOf(fileList[i]);
        return s;
    }

    /** Waits until the page is shown or the timeout passes; true when it was shown. */
    public boolean waitAndCheckIdle() {
        // Waits through waitUntilRenderDone, then reports whether the last load succeeded.
        waitUntilRenderDone();
        return isLoadSuccessful();
    }

    /**
     * Polls every 50 ms for at most 30 seconds; an interrupt ends the wait at once.
     */
    public void waitUntilRenderDone() {
        long end = System.currentTimeMillis() + 30000;
        while (!isFinished() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * These three return the same count; getPageNumber is 0 with nothing shown.
     */
    public synchronized int getPageCount() { return pageCount; }
    public synchronized int getDocumentPageCount() { return pageCount; }
    public synchronized int getMaxPages() { return pageCount; }
    public synchronized int getPageNumber() { return pageNumber; }
    public synchronized String getErrorMessage() { return errorMessage; }

    /**
     * The argument is not read.
     */
    public int countPages(boolean all) { return getPageCount(); }

    /** The message of the last load, "OK" when it succeeded. */
    public static String getVersion() { return lastMessage; }

    /** The path of the open document, or null. */
    public synchronized String getCurrentDocument() { return documentPath; }
    /**
     * The page object the view shows; closeSource disposes of it.
     */
    public synchronized PageImage getCurrentPage() { return currentPage; }
    public synchronized ImageFilter getFilter() { return filter; }

    /**
     * A name given through setDocumentName or openObjectsAt wins over the path.
     */
    public synchronized String getDocumentName() { return documentName != null ? documentName : documentPath; }
    public void setDocumentName(String s) { documentName = s; }
    public void setDefaultPath(String s) { defaultPath = s; }
    public String getDefaultPath() { return defaultPath; }

    /** The label of page n: its number. */
    public String getPageLabel(int n, Object unused) {
        // Labels come from setLabels. A page outside them, or with a null label, gives its number.
        // Example: with {"i", "ii"}, page 2 gives "ii" and page 3 gives "3".
        String[] labels = (String[]) values.get("labels");
        if (labels != null && n >= 1 && n <= labels.length && labels[n - 1] != null) return labels[n - 1];
        return String.valueOf(n);
    }

    public void showThumbnail(int n) { app.graphic.ViewerCommands.showThumbnail(this, n); }
    /**
     * Values below 1 become 1.
     */
    public void setStartPage(int n) { startPage = Math.max(n, 1); }

    /**
     * Does nothing on the last page, or while the count is unknown (0).
     */
    public void goNextPage() {
        int n = getPageNumber();
        if (n < getPageCount()) showPage(n + 1);
    }

    /**
     * Does nothing on page 1 or with nothing shown.
     */
    public void goPreviousPage() {
        int n = getPageNumber();
        if (n > 1) showPage(n - 1);
    }

    /**
     * The same as showPage(1).
     */
    public void goHome() { showPage(1); }

    /** Runs a tool bar command by name. */
    public void runCommand(String command, int modifiers, Point at, ActionEvent e) {
        // ViewerCommands gets the first chance at every command. When it handles one, nothing else
        // runs.
        if (app.graphic.ViewerCommands.run(this, command)) return;
        // Inside a page, the four page commands go to the applet as events and are not run here.
        if (reportDocumentCommand(command)) return;
        // zoomin and zoomout use fixed factors 1.25 and 0.8, unlike zoomIn and zoomOut. Rotations
        // go through setRotation, so ALLOW_ROTATION can block them. "close" closes the document.
        // "annedit" toggles annotation mode and rebuilds to add or drop the annotation row. The
        // named ann commands are matched before the catch-all, which starts creating the type
        // named by the rest: "annline" starts type "line".
        if ("nextd".equals(command)) goNextPage();
        else if ("prevd".equals(command)) goPreviousPage();
        else if ("firstd".equals(command)) goHome();
        else if ("lastd".equals(command)) showPage(getPageCount());
        else if ("zoomin".equals(command)) zoomBy(1.25);
        else if ("zoomout".equals(command)) zoomBy(0.8);
        else if ("best".equals(command)) view.setZoomMode(ImageView2.ZOOM_FIT_PAGE);
        else if ("ftow".equals(command)) view.setZoomMode(ImageView2.ZOOM_FIT_WIDTH);
        else if ("ftoh".equals(command)) view.setZoomMode(ImageView2.ZOOM_FIT_HEIGHT);
        else if ("zoom100".equals(command)) view.setScale(1.0);
        else if ("rotr".equals(command)) setRotation(getRotation() + 90);
        else if ("rotl".equals(command)) setRotation(getRotation() - 90);
        else if ("rotv".equals(command)) rotate180();
        else if ("fliph".equals(command)) view.setFlipped(!view.isFlipped());
        else if ("invert".equals(command)) view.setInverted(!view.isInverted());
        else if ("zoomarea".equals(command)) toggleZoom();
        else if ("adjust".equals(command) || "adjustimage".equals(command)) toggleAdjustTool(at);
        else if ("close".equals(command)) reloadDocument();
        else if ("annedit".equals(command)) { setAnnotationMode(!ui("annotation.mode", false)); view.startAnnotation(0); rebuildToolbars(); }
        else if ("annsave".equals(command)) saveAnnotations();
        else if ("annload".equals(command)) loadAnnotations();
        else if ("anndelete".equals(command)) view.deleteAnnotation();
        else if ("annlinecolor".equals(command)) view.chooseLineColor();
        else if ("annselect".equals(command)) view.startAnnotation(0);
        else if (command.startsWith("ann")) addAnnotation(command.substring(3), null);
    }

    /**
     * Only Page Down, Page Up, Home and End are handled, and only while the page keys are enabled.
     */
    private void handleKey(KeyEvent e) {
        if (!isPageNavEnabled()) return;
        switch (e.getKeyCode()) {
            case KeyEvent.VK_PAGE_DOWN: goNextPage(); break;
            case KeyEvent.VK_PAGE_UP: goPreviousPage(); break;
            case KeyEvent.VK_HOME: goHome(); break;
            case KeyEvent.VK_END: showPage(getPageCount()); break;
            default: break;
        }
    }

    /**
     * Example: "3 / 12". The label is empty while the count is 0.
     */
    private void updatePageLabel() {
        int n = getPageNumber(), c = getPageCount();
        pageLabel.setText(c > 0 ? n + " / " + c : "");
        // Validating the tool bar lets the label's new width be laid out.
        toolbar.validate();
    }

    /** Moves in the list of documents: forward or back. */
    private static final String[] DOCUMENT_COMMANDS = { "nextd", "prevd", "firstd", "lastd" };

    /**
     * Hands an event to the applet the panel is shown in, which passes it on to its page's event
     * handler and its server event handler; the answer of the page, or null outside a page.
     */
    public String reportEvent(ji.v1event.DocumentEvent3 e) {
        // The owner is read once, so a change of owner during the call does not matter. Without a
        // SelectionListener owner the result is null.
        Applet a = owner;
        return a instanceof SelectionListener ? ((SelectionListener) a).javaScriptUpdate(e) : null;
    }

    /** In a page the document commands go to the applet as events 16 to 19: it moves through its documents. */
    private boolean reportDocumentCommand(String command) {
        // The position in DOCUMENT_COMMANDS gives the event id: nextd 16, prevd 17, firstd 18 and
        // lastd 19.
        for (int i = 0; i < DOCUMENT_COMMANDS.length; i++) {
            if (DOCUMENT_COMMANDS[i].equals(command) && owner instanceof SelectionListener) {
                // Reported only when the owner is a SelectionListener, which is exactly when
                // reportEvent passes it on.
                reportEvent(new ji.v1event.DocumentEvent3(16 + i, command));
                return true;
            }
        }
        return false;
    }

    /** Moves to the next (or previous) hit of the search; the first call of a step does nothing. */
    public void navigate(boolean back, boolean first) {
        // The first call of a step is ignored, so each step moves once.
        if (first) return;
        ji.filter.search.DocumentSearch search = app.graphic.ViewerCommands.getSearch(this);
        // Stays within the hits: with 5 hits and the current hit 4, forward stays at 4; with
        // current 0, back stays at 0.
        int n = search.getHitCount(), c = search.getCurrent();
        if (n > 0) search.show(back ? Math.max(c - 1, 0) : Math.min(c + 1, n - 1));
    }

    // =====================================================================================
    // closing

    /** Closes the open document and clears the view. */
    public void reloadDocument() {
        // Raising the generation makes every running loader drop its result.
        synchronized (this) {
            loadGeneration++;
            closeSource();
            documentPath = null;
            fileList = null;
            listIndex = -1;
            pageNumber = 0;
            pageCount = 0;
            // Both flags turn true, so a waiter returns at once; loadSuccessful keeps its last
            // value.
            documentLoaded = true;
            pageLoaded = true;
            imageHeader = null;
        }
        // The view and label are cleared outside the lock.
        view.setPage(null);
        updatePageLabel();
    }

    /**
     * closeDocument, closeAll and refreshLight all close the document through reloadDocument.
     */
    public void closeDocument() { reloadDocument(); }
    public void closeAll() { reloadDocument(); }
    public void refreshLight() { reloadDocument(); }
    /**
     * With keep set nothing happens; the other arguments are not read.
     */
    public void unload(boolean keep, Object target, int page, boolean notify) { if (!keep) reloadDocument(); }

    /** Opens the last document again (after closeDocument). */
    public void openDocument() {
        // lastPath is written by closeSource, so this reopens the document closed last, at the
        // start page.
        String p = (String) values.get("lastPath");
        if (p != null) openPage(p, Math.max(startPage, 1));
    }

    /**
     * Must run under the panel's lock, as startLoad and reloadDocument call it. It releases the
     * filter, then the page, then the source, and clears each field.
     */
    private void closeSource() {
        // Remembers the path for openDocument.
        if (documentPath != null) values.put("lastPath", documentPath);
        if (filter != null) {
            try {
                // The filter is released before the page is disposed, since it is handed the
                // current page.
                filter.releaseResources(currentPage, this);
            } catch (Exception e) {
                jiLogManager.handleException(instanceName, e);
            }
            // FilterFactory drops the filter for this instance, and the field is cleared so no
            // later decode uses it.
            FilterFactory.forget(filter, instanceName);
            filter = null;
        }
        if (currentPage != null) {
            currentPage.dispose(this, instanceName);
            currentPage = null;
        }
        // A failing close is ignored; the field is cleared all the same.
        if (source != null) {
            try {
                source.close();
            } catch (Exception e) {
            }
            source = null;
        }
    }

    /**
     * Lets go of what the panel holds. The applet calls this when an open is done: a ready panel
     * keeps its document then, and closes it once it stops (or was never ready).
     */
    public void releaseResources() {
        // A ready panel keeps its document open unless it is stopping.
        if (stopping || !ready) reloadDocument();
        stopTimer();
        // Releases what FilterFactory holds for this instance, after the timer is stopped.
        FilterFactory.release(instanceName);
    }

    // =====================================================================================
    // view: zoom, rotation, flip, inversion, adjustments

    private void zoomBy(double f) { view.setScale(view.getScale() * f); }

    /** Sets the zoom: a factor ("1.5"), a percentage ("150%"), or "fit", "width", "height". */
    public void setZoom(String zoom) {
        // A null zoom is ignored.
        if (zoom == null) return;
        // Case and surrounding blanks do not matter: " Width " fits the width.
        String z = zoom.trim().toLowerCase();
        // Any text starting with "fit", as well as "best" and "page", fits the whole page.
        if (z.startsWith("fit") || z.equals("best") || z.equals("page")) view.setZoomMode(ImageView2.ZOOM_FIT_PAGE);
        else if (z.startsWith("width")) view.setZoomMode(ImageView2.ZOOM_FIT_WIDTH);
        else if (z.startsWith("height")) view.setZoomMode(ImageView2.ZOOM_FIT_HEIGHT);
        else {
            try {
                // Example: "150%" gives 1.5 and "0.75" gives 0.75. Text that is not a number is
                // logged, and the zoom stays.
                double d = z.endsWith("%") ? Double.parseDouble(z.substring(0, z.length() - 1)) / 100.0 : Double.parseDouble(z);
                // Zero and negative factors are ignored.
                if (d > 0) view.setScale(d);
            } catch (NumberFormatException e) {
                jiLogManager.logText(instanceName, "Invalid zoom: " + zoom);
            }
        }
    }

    /**
     * Percent to factor: 150 gives 1.5; zero and negative values are ignored.
     */
    public void setZoom(int percent) { if (percent > 0) view.setScale(percent / 100.0); }

    /** The zoom text for a factor, capped at 1 unless upscaling is allowed. */
    public String computeZoom(double factor, boolean allowUpscaling) {
        // Example: 2.0 gives "2.0" with upscaling and "1.0" without; 0.5 gives "0.5" either way.
        return String.valueOf(allowUpscaling ? factor : Math.min(factor, 1.0));
    }

    /** The zoom that fits the page into width x height, times factor. */
    public String computeFitZoom(double factor, int width, int height, boolean allowUpscaling) {
        // Example: a 1000x2000 page in 500x500 with factor 1 gives min(0.5, 0.25) = 0.25, returned
        // as "0.25".
        PageImage pi = getCurrentPage();
        // With no page, or a size of zero, the factor alone is used.
        if (pi == null || pi.getWidth() <= 0 || pi.getHeight() <= 0 || width <= 0 || height <= 0) return computeZoom(factor, allowUpscaling);
        double s = Math.min((double) width / pi.getWidth(), (double) height / pi.getHeight()) * factor;
        return computeZoom(s, allowUpscaling);
    }

    public void applyActualSize() { view.setScale(1.0); }
    public double getScale() { return view.getScale(); }
    public void setViewScale(double s) { view.setScale(s); }
    public void setZoomValue(double s) { values.put("zoomRate", new Double(s)); }
    /**
     * Defaults to 1.25. zoomOut divides by it, so zooming in and then out returns to the scale
     * before (1.25 in, 0.8 out).
     */
    public double getZoomValue() { Double d = (Double) values.get("zoomRate"); return d == null ? 1.25 : d.doubleValue(); }
    public void zoomIn() { zoomBy(getZoomValue()); }
    public void zoomOut() { zoomBy(1.0 / getZoomValue()); }
    public void zoom100() { view.setScale(1.0); }
    public void fitWidth() { view.setZoomMode(ImageView2.ZOOM_FIT_WIDTH); }
    public void fitHeight() { view.setZoomMode(ImageView2.ZOOM_FIT_HEIGHT); }
    /**
     * The same as setScaleMode.
     */
    public void setScale(int mode) { setScaleMode(mode); }

    /** Scale modes of the script: 0 fit width, 1 fit page, 2 fixed. */
    public void setScaleMode(int mode) {
        // Mode 0 fits the width and mode 1 the page. Any other mode fixes the scale the view has
        // now.
        if (mode == 0) view.setZoomMode(ImageView2.ZOOM_FIT_WIDTH);
        else if (mode == 1) view.setZoomMode(ImageView2.ZOOM_FIT_PAGE);
        else view.setScale(view.getScale());
    }

    /** The mode setScaleMode set: 0 fit to width, 1 fit to page, 2 a scale. */
    public int getScaleMode() {
        // Maps the view's modes back: fit height, like a fixed scale, gives 2.
        int m = view.getZoomMode();
        return m == ImageView2.ZOOM_FIT_WIDTH ? 0 : m == ImageView2.ZOOM_FIT_PAGE ? 1 : 2;
    }

    /** Zooms so that the region (page pixels) fills the view. */
    public void showRegion(int x1, int y1, int x2, int y2, boolean mirror, int rotate) {
        // Example: a 200x100 region in an 800x600 view gives min(4, 6) = 4.
        int w = Math.abs(x2 - x1), h = Math.abs(y2 - y1);
        Dimension v = view.getViewSize();
        // An empty region, or a view with no size yet, leaves the scale alone.
        if (w > 0 && h > 0 && v.width > 0 && v.height > 0) view.setScale(Math.min((double) v.width / w, (double) v.height / h));
        // The flip and rotation are applied even when the scale is not; setRotation still needs
        // ALLOW_ROTATION.
        view.setFlipped(mirror);
        setRotation(rotate);
    }

    /** Keeps a pending view change (zoom and scroll position) and returns its ticket. */
    public synchronized int queueViewChange(double scale, int x, int y, boolean option) {
        // option is not read. The ticket is what applyViewChange needs later.
        int t = nextViewTicket++;
        pendingViews.put(new Integer(t), new double[] { scale, x, y });
        return t;
    }

    /** Applies the view change of a ticket. */
    public void applyViewChange(int ticket, boolean apply) {
        // The ticket is removed even when apply is false, so each ticket works once.
        double[] v;
        synchronized (this) {
            v = (double[]) pendingViews.remove(new Integer(ticket));
        }
        if (v == null || !apply) return;
        view.setScale(v[0]);
        // The scroll position is only stored here; the getters report it back.
        values.put("scrollX", new Integer((int) v[1]));
        values.put("scrollY", new Integer((int) v[2]));
    }

    public int getXScroll() { Integer i = (Integer) values.get("scrollX"); return i == null ? 0 : i.intValue(); }
    public int getYScroll() { Integer i = (Integer) values.get("scrollY"); return i == null ? 0 : i.intValue(); }
    public void setYScroll(int y) { values.put("scrollY", new Integer(y)); }
    public void setPageMode(String mode) { values.put("pageMode", mode); }
    public void setScrollStep(int v) { values.put("scrollStep", new Integer(v)); }
    public void setScrollPosition(int x, int y) { values.put("scrollX", new Integer(x)); values.put("scrollY", new Integer(y)); }
    public void setScrollbarsVisible(boolean b) { setUi("scrollbars", b); }
    public boolean hasScrollbars() { return ui("scrollbars", true); }
    public void setVisibleRect(Rectangle r) { values.put("magBounds", r); }
    public void setMagFactor(int f) { values.put("magFactor", new Integer(f)); }
    /**
     * Defaults to 2.
     */
    public int getMagFactor() { Integer i = (Integer) values.get("magFactor"); return i == null ? 2 : i.intValue(); }

    /** View modes of the panel: page, thumbnails and the side layouts. */
    public void setViewMode(int mode) { values.put("viewMode", new Integer(mode)); }
    public int getViewMode() { Integer i = (Integer) values.get("viewMode"); return i == null ? 0 : i.intValue(); }
    /**
     * An index of 0 or below leaves the view mode alone.
     */
    public void setPageDisplay(boolean b, int index) { setUi("pagedisplay", b); if (index > 0) setViewMode(index); }
    public void setDisplayMode(int mode) { values.put("displayMode", new Integer(mode)); }
    public void setDisplayMode(boolean output, Object target, int page, boolean notify) { setUi("output", output); }
    public void setDualPage(boolean b) { setUi("dualpage", b); }
    public void setZoomAreaFlag(boolean b) { setUi("areazoom.enabled", b); }
    public boolean isZoomAreaMode() { return ui("areazoom.enabled", true); }
    public void setZoomAction(boolean b) { setUi("areazoom", b); }
    /**
     * Flips the area-zoom action flag, which starts out false.
     */
    public void toggleZoom() { setUi("areazoom", !isZoomAreaSet()); }
    public boolean isZoomAreaSet() { return ui("areazoom", false); }
    /**
     * A size set through setPreferredViewSize wins over the view's own size.
     */
    public Dimension getPreferredViewSize() { return preferredViewSize != null ? preferredViewSize : view.getViewSize(); }
    public void setPreferredViewSize(Dimension d) { preferredViewSize = d; }

    public int getRotation() { return view.getRotation(); }

    /**
     * Ignored while ALLOW_ROTATION is off. The value stored for the page is what the view reports
     * after the change, not the argument.
     */
    public void setRotation(int degrees) {
        if (!getBooleanSetting(DocumentFlags.ALLOW_ROTATION)) return;
        view.setRotation(degrees);
        // With nothing shown the page number is 0, and nothing is stored.
        int n = getPageNumber();
        synchronized (this) {
            // The array grows to the page number. Example: for page 4 with two entries, a
            // four-entry array takes the two old values and page 3 reads 0.
            if (n > 0) {
                if (rotations.length < n) {
                    int[] r = new int[n];
                    System.arraycopy(rotations, 0, r, 0, rotations.length);
                    rotations = r;
                }
                rotations[n - 1] = view.getRotation();
            }
        }
    }

    /**
     * all turns the same rotation onto every page.
     */
    public void setRotation(int degrees, boolean all) {
        if (all) setRotationAll(degrees);
        else setRotation(degrees);
    }

    /**
     * Unlike setRotation, this does not check ALLOW_ROTATION.
     */
    public void setRotationAll(int degrees) {
        synchronized (this) {
            // One entry per page, at least one, all set to degrees.
            rotations = new int[Math.max(getPageCount(), 1)];
            for (int i = 0; i < rotations.length; i++) rotations[i] = degrees;
        }
        view.setRotation(degrees);
    }

    /**
     * A copy of the caller's array, or an empty one for null, is applied to the page shown right
     * away.
     */
    public synchronized void applyRotations(int[] r) {
        rotations = r == null ? new int[0] : r.clone();
        applyPageRotation();
    }

    /**
     * Pages with no stored entry keep the view's current rotation.
     */
    private void applyPageRotation() {
        int n = getPageNumber();
        int r;
        synchronized (this) {
            if (n < 1 || n > rotations.length) return;
            r = rotations[n - 1];
        }
        view.setRotation(r);
    }

    /** The rotation after turning the current one by the given degrees. */
    public int getRotationTransformation(int degrees) { return ((getRotation() + degrees) % 360 + 360) % 360; }
    /**
     * Goes through setRotation, so it needs ALLOW_ROTATION and is stored for the page.
     */
    public void rotate180() { setRotation(getRotation() + 180); }
    public void setImageQuality(int v) { values.put("imageQuality", new Integer(v)); }

    /** Flip: 0 none, 1 horizontal. */
    public void setOrientation(int flip) { view.setFlipped(flip != 0); }
    /**
     * 1 while the view is flipped horizontally, otherwise 0.
     */
    public int getOrientation() { return view.isFlipped() ? 1 : 0; }

    public void setInverted(boolean b) { view.setInverted(b); }
    public boolean isInverted() { return view.isInverted(); }
    /** Limiting the resolution of PDF pages to the memory value, and the PDF depth and resolution. */
    public void setInvert(boolean b) { setUi("pdf.autolimit", b); }
    public boolean isInvert() { return ui("pdf.autolimit", false); }
    public void setPdfMemoryLimit(int v) { values.put("pdf.memory", new Integer(v)); }
    /**
     * Defaults to 0.
     */
    public int getPdfMemoryLimit() { return intValue("pdf.memory", 0); }
    public void setPdfPixelDepth(int v) { values.put("pdf.depth", new Integer(v)); }
    /**
     * Defaults to 24.
     */
    public int getPdfPixelDepth() { return intValue("pdf.depth", 24); }
    public void setPdfResolution(int v) { values.put("pdf.resolution", new Integer(v)); }
    public int getPdfResolution() { return intValue("pdf.resolution", 0); }
    /**
     * Any value other than 0 inverts the view.
     */
    public void setInversion(int v) { view.setInverted(v != 0); }

    public void setAntialias(boolean b) { view.setAntialias(b); }
    /**
     * Smoothing back on, as the view starts.
     */
    public void resetSmoothing() { view.setAntialias(true); }

    /** Background image shown behind pages. */
    public void setBackgroundImageEnabled(boolean b) { setUi("background.enabled", b); }
    public boolean isBackgroundImageEnabled() { return ui("background.enabled", false); }
    public void setBackgroundImageMode(int mode) { values.put("backgroundMode", new Integer(mode)); }
    /**
     * A null image is ignored; mode is not read.
     */
    public void setBackgroundImage(Object image, int mode) { if (image != null) values.put("backgroundImage", image); }
    public void setBackgroundImages(Object[] images, int mode) { if (images != null) values.put("backgroundImages", images); }
    public void setBackgroundSource(Object o) { values.put("backgroundSource", o); }
    /**
     * Both overloads only store the path or URL as the background image.
     */
    public void loadSourceAt(String path, int page) { values.put("backgroundImage", path); }
    public void loadSourceAt(URL url, int page) { values.put("backgroundImage", url); }

    /** Brightness, contrast and luminance on the 0..512 scale. */
    public void setBrightness(int v) { view.setBrightness(v); }
    public void setContrast(int v) { view.setContrast(v); }
    public void setGamma(int v) { view.setGamma(v); }
    public void setScriptBrightness(int v) { view.setBrightness(v); }
    /**
     * The reset methods all use 256, the middle of the 0..512 scale.
     */
    public void resetBrightness() { view.setBrightness(256); }
    public int getBrightness() { return view.getBrightness(); }
    public void setScriptContrast(int v) { view.setContrast(v); }
    public void resetContrast() { view.setContrast(256); }
    public int getContrast() { return view.getContrast(); }
    public void setScriptGamma(int v) { view.setGamma(v); }
    public void resetGamma() { view.setGamma(256); }
    public int getGamma() { return view.getGamma(); }
    /**
     * Each step is 32 on that scale, applied to the view's current value.
     */
    public void increaseGamma() { view.setGamma(view.getGamma() + 32); }
    public void decreaseGamma() { view.setGamma(view.getGamma() - 32); }
    public void increaseBrightness() { view.setBrightness(view.getBrightness() + 32); }

    /** Enhancement of scanned pages (smoothing of bilevel pages when zoomed out). */
    public void setEnhance(boolean b) { setUi("enhance", b); view.setAntialias(b); }
    /**
     * Defaults to true.
     */
    public boolean isEnhance() { return ui("enhance", true); }
    /**
     * mode is kept for getEnhanceMode, which returns 0 when none is set.
     */
    public void setEnhanceMode(boolean b, int mode) { setEnhance(b); values.put("enhanceMode", new Integer(mode)); }
    public int getEnhanceMode() { Integer i = (Integer) values.get("enhanceMode"); return i == null ? 0 : i.intValue(); }

    /** The adjust tool (brightness, contrast) shown at a point. */
    public void toggleAdjustTool(Point p) { setUi("adjusttool", !isPointMode()); }
    /**
     * Off until toggleAdjustTool or handlePoint turns it on.
     */
    public boolean isPointMode() { return ui("adjusttool", false); }
    public void handlePoint(boolean show, Point p) { setUi("adjusttool", show); }

    /**
     * Repaints both the view and its canvas, since the page is drawn on the canvas.
     */
    public void refreshView() { view.repaint(); view.getCanvas().repaint(); }
    public void refreshPageSource() { refreshView(); }
    /** Starts the timeout again (wakeUp). */
    public void resumeDisplay() { setTimeoutValue(timeoutSeconds); }

    /** Sizes of the page shown: its pixels and its resolution. */
    public synchronized int getDocumentWidth() { return currentPage == null ? 0 : currentPage.getWidth(); }
    /**
     * Pixel sizes of the page shown, or 0 with no page.
     */
    public synchronized int getDocumentHeight() { return currentPage == null ? 0 : currentPage.getHeight(); }
    /**
     * getImageWidth and getImageHeight give the page's horizontal and vertical resolution, rounded
     * to whole numbers.
     */
    public synchronized int getImageWidth() { return currentPage == null ? 0 : (int) Math.round(currentPage.dpiX); }
    public synchronized int getImageHeight() { return currentPage == null ? 0 : (int) Math.round(currentPage.dpiY); }

    /** Memory held by the page shown, in bytes. */
    public synchronized long getMemorySize() {
        // 0 with no page or no decoded image.
        if (currentPage == null || currentPage.source == null) return 0;
        BufferedImage img = currentPage.source.getImage();
        // Widened to long before multiplying. Example: 1000x1000 at 24 bits gives 3,000,000 bytes,
        // and at 1 bit 125,000.
        return img == null ? 0 : (long) img.getWidth() * img.getHeight() * Math.max(img.getColorModel().getPixelSize(), 1) / 8;
    }

    public static Dimension getDefaultPageSize() { return defaultPageSize; }
    /**
     * A null size is ignored.
     */
    public static void setDefaultPageSize(Dimension d) { if (d != null) defaultPageSize = d; }
    public static void setPhysicalPageSize(double w, double h) { physicalWidth = w; physicalHeight = h; }
    /** True when page sizes are given in inches rather than pixels. */
    public boolean usesPhysicalUnits() { return getBooleanSetting(DocumentFlags.USE_INCHES); }
    public static void setFilter(int f) { filterMode = f; }
    public void setPageSize(int w, int h) { values.put("pageSize", new Dimension(w, h)); }
    public void setPageColors(int[] c) { values.put("pageColors", c); }
    public void clearPageColors(Object unused) { values.remove("pageColors"); }
    public void setColors(String[] c) { values.put("colors", c); }
    /**
     * Only the colour arrays are kept, with a null array stored as an empty one.
     */
    public void setColors(String[] fillKeys, Color[] fills, String[] lineKeys, Color[] lines) { values.put("fillColors", fills == null ? new Color[0] : fills); values.put("lineColors", lines == null ? new Color[0] : lines); }
    public void setExtraColors(String[] keys, Color[] colors) { values.put("textColors", colors == null ? new Color[0] : colors); }
    public void setCustomColors(int[] rgb) { values.put("customColors", rgb); }
    public void setForegroundColors(Color[] c) { values.put("foreColors", c); }
    public void setOverrideForeColors(Color[] c) { values.put("overrideForeColors", c); }
    public void setForegroundColor(Color c) { putColor("foreColor", c); }
    public void setOverrideForeColor(Color c) { putColor("overrideForeColor", c); }
    public void setDefaultColor(Color c) { putColor("defaultColor", c); }
    public void setLineColor(Color c) { putColor("lineColor", c); }
    public void setFillColor(Color c) { putColor("fillColor", c); }
    /**
     * A null colour removes the key, so readers fall back to their defaults.
     */
    private void putColor(String key, Color c) { if (c == null) values.remove(key); else values.put(key, c); }
    public void setDefaultZoom(double zoom) { values.put("defaultZoom", new Double(zoom)); }
    public void setLayers(String[] l) { values.put("layers", l); }
    /**
     * Only the texts are kept; getPageLabel reads them, and a null clears them.
     */
    public void setLabels(String[] texts, Color[] colors, String[] altTexts, Color[] altColors) { if (texts == null) values.remove("labels"); else values.put("labels", texts); }
    public void setDocLabels(String[] texts, Color[] colors) { if (texts == null) values.remove("docLabels"); else values.put("docLabels", texts); }
    public void setPageLabel(String s) { values.put("pageLabel", s); }
    public void setMark(String name, int index) { values.put("mark." + name, new Integer(index)); }
    /**
     * The standard colours are white for the background and black for the foreground.
     */
    public void showImageBackColorDialog() { showColorDialog("backColor", Color.white); }
    public void showImageForeColorDialog() { showColorDialog("foreColor", Color.black); }
    /** The colour picker (ColorPicker) for a colour of the page image (black on white unless set); the colour chosen with OK is kept under the key. */
    private void showColorDialog(final String key, Color standard) {
        // The picker starts from the colour kept under the key, or the standard one when none is
        // kept. Its parent is the panel's frame.
        new app.graphic.ColorPicker(app.awt.AwtUtil.getParentFrame(this), new app.graphic.ColorListener(instanceName) {
            public void onColorChosen(app.graphic.ColorPicker picker, String color) { if (!picker.isAccepted()) putColor(key, app.util.AppUtil.parseColor(color)); }
        }, ji.res.MessageResources.getMessage(499, instanceName), this, null, values.containsKey(key) ? (Color) values.get(key) : standard, false, false, false, false, instanceName).show();
    }

    // =====================================================================================
    // status, titles and timers

    public void setStatusText(String s) {
        // A null text is ignored; an empty text clears the status bar and the view's status.
        if (s == null) return;
        statusBar.setText(s);
        view.setStatusText(s);
    }

    public String getStatusText() { return statusBar.getText(); }

    public void setStatus(String text, int type, boolean right) {
        // The type is not read; right aligns the bar's text to the right.
        statusBar.setAlignment(right ? Label.RIGHT : Label.LEFT);
        setStatusText(text);
    }

    /**
     * Only code 0 does anything, and it clears only the status bar, not the view's text.
     */
    public void setStatus(int code) { if (code == 0) statusBar.setText(""); }

    /**
     * full is not read; the title is the document name.
     */
    public String getTitle(boolean full) { return getDocumentName(); }
    /** The viewer's version, as the script's getVersion gives it. */
    public String getVersionText() { return app.util.VersionInfo.getVersionText(); }
    /** The company the licence is issued to (LicenseDtoFactory); none without a licence. */
    public String getResourceText(boolean full) {
        // null unless the licence source is an IoHelper.
        return ioSource instanceof app.io.IoHelper ? ji.info.LicenseDtoFactory.createDto(null, (app.io.IoHelper) ioSource).getCompany() : null;
    }
    /** The version and licence information (LicenseFormatter), a line each, as the licence gives it. */
    public String getTitleWithVersion(boolean full) {
        if (!(ioSource instanceof app.io.IoHelper)) return null;
        app.io.IoHelper licence = (app.io.IoHelper) ioSource;
        String locale = ji.res.MessageResources.getLocale(instanceName);
        // A missing subtitle, date or footer becomes empty text, so the formatter never gets null.
        String subtitle = ji.res.MessageResources.getSubtitle(), date = licence.getStartDate("license"), footer = ji.res.MessageResources.getFooter();
        // Each part of the licence text goes on its own line.
        return new ji.info.LicenseFormatter(locale, "", "\n", "", "", "\n").formatLicense(ji.res.AppResources.getTitle(instanceName),
                subtitle == null ? "" : subtitle, date == null ? "" : date, licence, footer == null ? "" : footer);
    }
    /**
     * Example: "rotation=90;flip=0;scale=1.5".
     */
    public String getTransformation() { return "rotation=" + getRotation() + ";flip=" + getOrientation() + ";scale=" + getScale(); }

    /**
     * Restarts the clock and clears an expired state; 0 or less turns the timeout off.
     */
    public void setTimeoutValue(int seconds) {
        timeoutSeconds = seconds;
        timeoutStart = System.currentTimeMillis();
        timedOut = false;
    }

    public int getTimeoutValue() { return timeoutSeconds; }

    /**
     * Once timed out, the state stays set until setTimeoutValue is called again.
     */
    public boolean hasTimedOut() {
        if (timeoutSeconds > 0 && getTimeRemaining() <= 0) timedOut = true;
        return timedOut;
    }

    /**
     * Whole seconds, rounded down. Example: 60 seconds with 25.5 elapsed gives 60 - 25 = 35. 0
     * when off or expired.
     */
    public int getTimeRemaining() {
        if (timeoutSeconds <= 0) return 0;
        return (int) Math.max(0, timeoutSeconds - (System.currentTimeMillis() - timeoutStart) / 1000);
    }

    /**
     * Turns counting off; a timed-out state already set stays set.
     */
    public void stopTimer() { timeoutSeconds = 0; }

    // =====================================================================================
    // copy, save, print

    /** Copies the page shown to the clipboard. */
    public void copyPage() {
        // Nothing is copied without a decoded page.
        PageImage pi = getCurrentPage();
        if (pi == null || pi.source == null) return;
        // The image at the time of the copy is what the clipboard hands out, in image flavour
        // only.
        final Image img = pi.source.getImage();
        Transferable t = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.imageFlavor }; }
            public boolean isDataFlavorSupported(DataFlavor f) { return DataFlavor.imageFlavor.equals(f); }
            public Object getTransferData(DataFlavor f) { return img; }
        };
        try {
            // Failures such as a missing system clipboard are logged.
            Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
            c.setContents(t, null);
        } catch (Exception e) {
            jiLogManager.handleException(instanceName, e);
        }
    }

    /**
     * Copies the whole page, the same as copyPage.
     */
    public void copyAreaToClipboard() { copyPage(); }

    /** Saves the document: a copy of its file, or the filter's conversion for another format. */
    public void restartWithName(String file) { saveDocument(file, null); }

    /**
     * With a format, a filter that can convert is used; see saveDocument.
     */
    public void restartWithKeys(String file, String format) { saveDocument(file, format); }

    /** Saves the page shown as an image file (PNG, or the format of the file's extension). */
    public void searchCurrentPageWith(String file) { savePage(file); }

    /** Saves the selected (checked) pages as one TIFF file. */
    public void saveAs(String file) { app.graphic.ViewerCommands.saveTiff(this, app.util.DocumentPrinter.checkedPages(getCheckedPages()), file); }

    /**
     * The location goes to the annotation save URL, with the mode "".
     */
    public void setSaveLocation(String s) { setAnnotationSave(s, ""); }
    /**
     * The mode is kept twice: for annotation saving, and as "saveMode" for isSaveToDisk.
     */
    public void saveWithMode(String location, String mode) { setAnnotationSave(location, mode); values.put("saveMode", mode); }
    public void setPostPrefix(String s) { values.put("postPrefix", s); }

    /**
     * The source's path is used when open, otherwise the document path.
     */
    private void saveDocument(String file, String format) {
        String path;
        ImageFilter f;
        synchronized (this) {
            path = source != null ? source.getPath() : documentPath;
            f = filter;
        }
        // Nothing happens without a document or a target file.
        if (path == null || file == null) return;
        try {
            // Converts only when a format is given and the filter can convert; otherwise the file
            // is copied byte for byte, even when a format was asked for.
            if (format != null && f instanceof ConvertibleFilter && ((ConvertibleFilter) f).isConvertible()) {
                ((ConvertibleFilter) f).convertTo(file, 0, format, false);
            } else {
                DocumentSource.copyFile(path, file, instanceName, true);
            }
        } catch (Exception e) {
            jiLogManager.handleException(instanceName, e);
        }
    }

    /**
     * Nothing happens without a decoded page or a file name.
     */
    private void savePage(String file) {
        PageImage pi = getCurrentPage();
        if (pi == null || pi.source == null || file == null) return;
        try {
            // Example: "page.JPG" gives "jpg", and "notes" gives "png". A name whose only dot is
            // the first character also counts as having no extension.
            String ext = file.lastIndexOf('.') > 0 ? file.substring(file.lastIndexOf('.') + 1).toLowerCase() : "png";
            // ImageIO returns false when it has no writer for the format; the PNG goes to the same
            // file name then.
            if (!javax.imageio.ImageIO.write(pi.source.getImage(), ext, new File(file))) {
                javax.imageio.ImageIO.write(pi.source.getImage(), "png", new File(file));
            }
        } catch (Exception e) {
            jiLogManager.handleException(instanceName, e);
        }
    }

    /**
     * Exporting needs a multi-page document that is not a list; printing only needs it not to be a
     * list.
     */
    public boolean canExportPages() { return getPageCount() > 1 && !isFileList(); }
    public boolean canPrintPages() { return !isFileList(); }

    /** Printing goes through the print adapter of the viewer (DocumentPrinter). */
    public void printCurrentPage() { app.util.DocumentPrinter.printPages(this, new int[] { getPageNumber() }); }
    /**
     * The checked pages come from getCheckedPages, as DocumentPrinter maps them.
     */
    public void printSelectedPages() { app.util.DocumentPrinter.printPages(this, app.util.DocumentPrinter.checkedPages(getCheckedPages())); }
    public void printRangePages() { app.util.DocumentPrinter.printRange(this); }
    public void printVisiblePages() { printCurrentPage(); }
    /**
     * Prints every page with the view's current rotation.
     */
    public void printTransformedDoc() { app.util.DocumentPrinter.printPages(this, app.util.DocumentPrinter.pages(1, getPageCount()), getRotation()); }
    public void printAll() { app.util.DocumentPrinter.printPages(this, app.util.DocumentPrinter.pages(1, getPageCount())); }
    public void setDefaultSelectAnnotation(boolean b) { setUi("annotation.defaultSelect", b); }

    // =====================================================================================
    // selection, search, pages checked

    public synchronized boolean[] getHighlights() {
        // The array is resized to pageCount, keeping flags that still fit. Example: three flags
        // and a count of 5 give those three plus two false.
        if (highlights.length != pageCount) {
            boolean[] b = new boolean[pageCount];
            System.arraycopy(highlights, 0, b, 0, Math.min(b.length, highlights.length));
            highlights = b;
        }
        // The live array is returned, so changes the caller makes show up in later reads.
        return highlights;
    }

    /**
     * All flags cleared, sized to the current count.
     */
    public synchronized void clearSelection() { highlights = new boolean[pageCount]; }

    /**
     * Example: with checked {true, false}, page 1 is true, and pages 2 and 3 are false.
     */
    public boolean isPageChecked(int page) {
        boolean[] c = getCheckedPages();
        return page >= 1 && page <= c.length && c[page - 1];
    }

    public void checkPage(int page) { setChecked(page, true); }
    public void uncheckPage(int page) { setChecked(page, false); }
    public void refreshSeparators() { refreshView(); }
    public void openSeparators(URL[] urls) { values.put("separators", urls); }

    /** Text search runs through the search panel of the viewer (DocumentSearch). */
    public void searchText(String text, boolean matchCase, boolean words, boolean multiple) { values.put("searchText", text); app.graphic.ViewerCommands.getSearch(this).search(text, matchCase, words); }
    /**
     * Neither argument is read; the stored search text and the search panel's hits are cleared.
     */
    public void replaceText(boolean b, String key) { values.remove("searchText"); app.graphic.ViewerCommands.getSearch(this).search(null); }

    // =====================================================================================
    // annotations: kept by the annotation editor; the panel keeps the settings it is given

    public void setAnnotsVisible(boolean b) { setBooleanSetting(DocumentFlags.SHOW_ANNOTATIONS, b); }
    public boolean isShowAnnotations() { return getBooleanSetting(DocumentFlags.SHOW_ANNOTATIONS); }
    public void setAnnotationsAllowed(boolean b) { setBooleanSetting(DocumentFlags.ANNOTATIONS_ALLOWED, b); }
    public void setAnnotationMode(boolean b) { setUi("annotation.mode", b); }
    public void setAnnotationEdit(boolean b) { setUi("annotation.edit", b); }
    public void setMarkupMode(boolean b, int index, boolean notify) { setUi("markup", b); values.put("markupIndex", new Integer(index)); }
    public void setAnnotationListener(AnnotationListener l) { annotationListener = l; }
    public void setAnnotationSize(int v) { values.put("annotation.size", new Integer(v)); }
    public void setAnnotationWidth(int v) { values.put("annotation.width", new Integer(v)); }
    public void setAnnotationFill(boolean b) { setUi("annotation.fill", b); }
    public void setAnnotationFontSize(int v) { values.put("annotation.fontSize", new Integer(v)); }
    public void setAnnotationTemplate(String s) { values.put("annotation.template", s); }
    public void setAnnotationUser(String s) { values.put("annotation.user", s); }
    public void setDefaultTool(String s) { values.put("defaultTool", s); }
    public void setAnnotationSettings(String defaults, String overrides, String t1, String t2, String t3, boolean b) { if (defaults != null) values.put("annotation.defaults", defaults); if (overrides != null) values.put("annotation.overrides", overrides); }
    public void setRedactionSemiTransparent(boolean b) { setUi("redaction.semitransparent", b); }
    public void setAnnotationsSemiTransparent(boolean b, String author) { setUi("semitransparent." + author, b); }
    public boolean isAnnotationsSemiTransparent(String author) { return ui("semitransparent." + author, false); }
    public void setTemplateSource(String s) { values.put("annotation.templateSource", s); }
    public void setTemplateSource(URL u) { values.put("annotation.templateSource", u); }
    public void setTemplateUrl(URL u) { values.put("annotation.templateSource", u); }
    public void loadTemplateFile(URL u) { values.put("annotation.templateSource", u); }
    public void setValueSource(String s) { values.put("annotation.valueSource", s); }
    public void setValueUrl(URL u) { values.put("annotation.valueSource", u); }
    public void loadAnnotationFile(Object o) { if (o == null) values.remove("annotation.file"); else values.put("annotation.file", o); }
    public void loadAnnotationFile(String s) { values.put("annotation.file", s); }
    public void loadAnnotationFile(URL u) { values.put("annotation.file", u); }
    /**
     * The URL goes both to the values table and to the BURN_URL setting.
     */
    public void burnToUrl(String url, boolean b) { values.put("annotation.burnUrl", url); setProperty(DocumentFlags.BURN_URL, url); }
    /** The page script's reloadAnnotations: the annotation file given is read again, now. */
    public void requestSave() { modified = false; annotationsReadFrom = null; openAnnotations(); }
    /**
     * Saves through saveAnnotations.
     */
    public void burnCurrent() { saveAnnotations(); }
    /** Sends the annotations to the burn server (annotationBurnURL). */
    public void burnAnnotated(boolean flatten) { if (app.graphic.ViewerCommands.burn(this)) modified = false; }

    /** The annotations of the document, encoded as the annotation editor saves them. */
    public byte[] getAnnotationData() throws Exception {
        // Makes the editor and list first if needed, then encodes the whole list.
        app.annotate.AnnotationEditor editor = getAnnotationEditor();
        return editor.encodeAnnotations(annotationList, this, this, true, null, null, true, false, null, false, null);
    }
    public void waitForSave() { }
    public void flushEdits() { }
    /**
     * Tells the annotation listener, when there is one.
     */
    public void confirmChange() { if (annotationListener != null) annotationListener.annotationsChanged(this); }
    // the annotations the page script names: by name, or by type name; an empty name or "*" is any,
    // a page below 1 any page

    private synchronized Vector findAnnotations(String name, int page) {
        // Makes the list exist before it is read.
        getAnnotationEditor();
        Vector found = new Vector();
        for (int i = 0; i < annotationList.size(); i++) {
            app.annotate.Annotation a = (app.annotate.Annotation) annotationList.elementAt(i);
            // Names and type names match without regard to case. An empty or null name, or "*",
            // matches any annotation.
            boolean named = name == null || name.length() == 0 || name.equals("*") || name.equalsIgnoreCase(a.getName())
                    || name.equalsIgnoreCase(a.getTypeName());
            // A page below 1 means any page.
            if (named && (page < 1 || a.getPage(page) == page)) found.addElement(a);
        }
        return found;
    }

    /**
     * Unlike findAnnotations, an empty or null name matches nothing. "*" gives the first
     * annotation.
     */
    private app.annotate.Annotation findAnnotation(String name) {
        Vector v = findAnnotations(name, 0);
        return v.isEmpty() || name == null || name.length() == 0 ? null : (app.annotate.Annotation) v.elementAt(0);
    }

    /** The annotations were changed by script: drawn again, and told when apply is set. */
    private void annotationsChanged(boolean apply) {
        // Marks the document modified and redraws the canvas; the listener is told only when apply
        // is set.
        modified = true;
        view.getCanvas().repaint();
        if (apply) confirmChange();
    }

    /**
     * Counts with findAnnotations' rules for names and pages.
     */
    public int countAnnotations(String name, int page) { return findAnnotations(name, page).size(); }
    public String getLabels(String name, int page, int index) {
        Vector v = findAnnotations(name, page);
        // An index outside the matches gives "" instead of null.
        return index < 0 || index >= v.size() ? "" : ((app.annotate.Annotation) v.elementAt(index)).getLabel();
    }
    public String getAnnotationText(String name) { app.annotate.Annotation a = findAnnotation(name); return a == null ? null : a.getText(); }
    /**
     * null when nothing is selected.
     */
    public String getActiveName() { app.annotate.Annotation a = view.getSelectedAnnotation(); return a == null ? null : a.getName(); }
    public String getAnnotationOnPage(String type, int page) {
        Vector v = findAnnotations(type, page);
        return v.isEmpty() ? null : ((app.annotate.Annotation) v.elementAt(0)).getName();
    }
    /** The names of the selected annotations (the view selects one at a time). */
    public String getSelectedAnnotationNames() { String n = getActiveName(); return n == null ? "" : n; }
    /** Adds the annotations a definition text gives ([name] lines, then KEY=VALUE lines). */
    public boolean openUrl(String properties) {
        // null text adds nothing.
        if (properties == null) return false;
        app.annotate.AnnotationList read;
        try {
            // Text that cannot be parsed is logged, and false is returned with the list unchanged.
            read = getAnnotationEditor().parseAnnotationString(properties, this, this, null);
        } catch (Exception e) {
            jiLogManager.handleException(instanceName, e);
            return false;
        }
        // Text that defines no annotations returns false and changes nothing.
        if (read == null || read.size() == 0) return false;
        // Every parsed annotation is added to the panel's list, with the panel as host.
        for (int i = 0; i < read.size(); i++) annotationList.add((app.annotate.Annotation) read.elementAt(i), this);
        annotationsChanged(true);
        return true;
    }
    /** Sets the text of the named annotation; a definition text for a name not there adds it. */
    public boolean addTextEntry(String name, String text, boolean apply) {
        // Looked up with findAnnotation, so an empty name never matches.
        app.annotate.Annotation a = findAnnotation(name);
        // When no annotation has the name, only text starting with "[" is tried as a definition;
        // any other text returns false.
        if (a == null) return text != null && text.trim().startsWith("[") && openUrl(text);
        a.setText(text);
        a.setModified(true);
        annotationsChanged(apply);
        return true;
    }
    /**
     * Deletes the named annotation and returns false when there is none or it was not removed.
     */
    public boolean findText(String name) {
        app.annotate.Annotation a = findAnnotation(name);
        if (a == null || !annotationList.remove(a)) return false;
        // A deleted annotation that was selected is unselected, so the view keeps no hold on it.
        if (view.getSelectedAnnotation() == a) view.selectAnnotation(null, false, false);
        annotationsChanged(true);
        return true;
    }
    /** Deletes the annotations of a type (or name) on the page. */
    public boolean goToDestination(String name, int page) {
        // Every match is removed, using the rules of findAnnotations.
        Vector v = findAnnotations(name, page);
        for (int i = 0; i < v.size(); i++) annotationList.remove((app.annotate.Annotation) v.elementAt(i));
        // Unselects when the selected annotation is among the removed ones.
        if (v.contains(view.getSelectedAnnotation())) view.selectAnnotation(null, false, false);
        if (!v.isEmpty()) annotationsChanged(true);
        return !v.isEmpty();
    }
    /** Selects the named annotation, showing its page. */
    public boolean addNote(String name) {
        // Returns false when no annotation has the name.
        app.annotate.Annotation a = findAnnotation(name);
        if (a == null) return false;
        // Asks the annotation for its page given the page shown; another positive page is opened
        // first.
        int page = a.getPage(getPageNumber());
        // The page opens in the background, so the selection may come before the page is drawn.
        if (page > 0 && page != getPageNumber()) showPage(page);
        view.selectAnnotation(a, false, false);
        return true;
    }
    /** Starts creating annotations of a type, with the defaults of a tool bar item. */
    public void addAnnotation(String type, Object defaults) { values.put("annotation.pending", type); getAnnotationEditor(); view.startAnnotation(app.annotate.Annotation.typeOf(type)); }
    /**
     * Stored as "type;properties" and not acted on here.
     */
    public void addStamp(String type, String properties, String less, String greater, String equals) { values.put("annotation.pending", type + ";" + properties); }
    /**
     * The entry is a String[] of description, URL and filter.
     */
    public void addStampMenu(String description, String url, String filter, String less, String greater, String equals) { stamps.addElement(new String[] { description, url, filter }); }
    /**
     * An index outside the stamps returns false.
     */
    public boolean setStampText(String description, int index) { if (index < 0 || index >= stamps.size()) return false; ((String[]) stamps.elementAt(index))[0] = description; return true; }
    public void clearStamps() { stamps.removeAllElements(); }
    /**
     * An index equal to the size appends.
     */
    public boolean insertStamp(String description, int index, String url, String less, String greater, String equals) { if (index < 0 || index > stamps.size()) return false; stamps.insertElementAt(new String[] { description, url, null }, index); return true; }
    /**
     * An index outside the stamps returns false.
     */
    public boolean removeStamp(int index) { if (index < 0 || index >= stamps.size()) return false; stamps.removeElementAt(index); return true; }

    /** Where annotations are sent (mode "" uploads a file, "post" posts them, others send to a servlet). */
    public void setAnnotationSave(String url, String mode) { values.put("annotation.saveUrl", url); values.put("annotation.saveMode", mode); }
    /** The local file annotations are saved to. */
    public void setAnnotationLocalSave(String path) { values.put("annotation.localSave", path); }
    /**
     * Read by openAnnotations and saveAnnotations.
     */
    public void setAnnotationEncoding(String encoding) { values.put("annotation.encoding", encoding); }

    private app.annotate.AnnotationEditor annotationEditor = null;
    private app.annotate.AnnotationList annotationList = null;
    /**
     * The file read last, so the same file is not read twice. Clearing it makes the next
     * openAnnotations read again.
     */
    private Object annotationsReadFrom = null;

    /** The annotation editor of the panel, made on first use; it draws on the view. */
    public synchronized app.annotate.AnnotationEditor getAnnotationEditor() {
        // Made on first use under the lock. The user set at that moment is the one the editor
        // keeps; later setAnnotationUser calls do not reach it.
        if (annotationEditor == null) {
            String user = (String) values.get("annotation.user");
            annotationEditor = new app.annotate.AnnotationEditor(instanceName, 0, false, user);
            annotationEditor.initialise(view, 0, false, user, null, false);
            annotationList = new app.annotate.AnnotationList(instanceName);
            // The view draws the editor's annotations from this list.
            view.setAnnotations(annotationEditor, annotationList);
        }
        return annotationEditor;
    }

    /** With a page shown, the annotations of the annotation file are read, once for each file. */
    private void openAnnotations() {
        // Nothing is read while ANNOTATIONS_ALLOWED is off.
        if (!getBooleanSetting(DocumentFlags.ANNOTATIONS_ALLOWED)) return;
        app.annotate.AnnotationEditor editor = getAnnotationEditor();
        Object file = values.get("annotation.file");
        // No file set, or the one already read, means nothing to do.
        if (file == null || file.equals(annotationsReadFrom)) return;
        // Marked before reading, so a file that fails is not tried again on every page.
        annotationsReadFrom = file;
        try {
            // The encoding and the gzip setting are the ones set at the time of the read.
            app.annotate.AnnotationList read = editor.readAnnotations(String.valueOf(file), this, this,
                    (String) values.get("annotation.encoding"), getBooleanSetting(DocumentFlags.SAVE_GZIP), false, false, false);
            // The list read replaces the panel's list contents through restoreFrom.
            if (read != null) annotationList.restoreFrom(read, this);
        } catch (Exception e) {
            jiLogManager.handleException(instanceName, e);
        }
        // Repaints both the view and the canvas, so new annotations show at once.
        view.repaint();
        view.getCanvas().repaint();
    }

    /** The file the user picks for annotations, or null. */
    private String chooseAnnotationFile(int mode) {
        // A modal file dialog on the panel's frame; cancelling gives null.
        java.awt.FileDialog d = new java.awt.FileDialog(app.awt.AwtUtil.getParentFrame(this), "", mode);
        d.setVisible(true);
        return d.getFile() == null ? null : new File(d.getDirectory(), d.getFile()).getPath();
    }

    /** Reads the annotations of a file the user picks. */
    public void loadAnnotations() {
        // The chosen file becomes the annotation file, replacing any set before.
        String file = chooseAnnotationFile(java.awt.FileDialog.LOAD);
        if (file == null) return;
        loadAnnotationFile(file);
        // Cleared so the file is read even when it is the one read before.
        annotationsReadFrom = null;
        openAnnotations();
    }

    /** Sends the annotations to the save URL and writes them to the local save file, as given. */
    public boolean saveAnnotations() {
        // Makes the editor first, so the list exists.
        app.annotate.AnnotationEditor editor = getAnnotationEditor();
        String url = (String) values.get("annotation.saveUrl");
        String file = (String) values.get("annotation.localSave");
        String encoding = (String) values.get("annotation.encoding");
        boolean ok = true;
        // with no save URL or file given, the user names the file
        if (url == null && file == null && (file = chooseAnnotationFile(java.awt.FileDialog.SAVE)) == null) return false;
        try {
            // The save URL is used when one is set, with the saved mode and the document name.
            if (url != null) {
                ok = editor.sendAnnotations(annotationList, new URL(url), (String) values.get("annotation.saveMode"),
                        getDocumentName(), this, this, this, true, encoding, null, false, null, null, false);
            }
            // A local file is written too when one is set or was chosen; ok &= makes both have to
            // succeed.
            if (file != null) {
                ok &= editor.saveAnnotations(annotationList, this, true, file, null, encoding, true, null,
                        getBooleanSetting(DocumentFlags.SAVE_GZIP)) != null;
            }
        } catch (Exception e) {
            jiLogManager.handleException(instanceName, e);
            ok = false;
        }
        // Only a full success clears the modified flag.
        if (ok) modified = false;
        return ok;
    }

    // what the annotation editor asks of the panel (AnnotationHost and the editor's calls)
    public java.awt.Component getComponent() { return this; }
    /**
     * Always false.
     */
    public boolean getFrame() { return false; }
    public String getSecurityClassName() { return (String) values.get("annotation.securityClass"); }
    public void setMessage(String message) { setStatusText(message); }
    public boolean isDisabled() { return !isEnabled(); }
    /**
     * True while rendering is paused through setRenderingPaused.
     */
    public boolean isSuspended() { return ui("renderingPaused", false); }
    /**
     * Applies a state text, as openStates reads it.
     */
    public void applySettings(String states) { openStates(states); }
    /**
     * Draws the whole canvas again; the arguments are not read.
     */
    public void drawAnnotations(app.annotate.AnnotationList list, int page, PageImage pi, ActivationListener l) { view.getCanvas().repaint(); }
    /**
     * Passes the event to onActivate.
     */
    public void fireEvent(Event e) { onActivate(e); }
    /**
     * Every annotation gets the same answer, from canEditAnnotations.
     */
    public boolean isAnnotationAllowed(app.annotate.Annotation a, boolean b) { return canEditAnnotations(); }
    /** The annotation is being edited: selected, and one that may be changed. */
    public boolean isEditable(app.annotate.Annotation a, boolean editMode) { return getBooleanSetting(DocumentFlags.ANNOTATIONS_ALLOWED) && a.isSelected() && a.isEditable(); }
    /**
     * Always false.
     */
    public boolean updateCustomButtons(Object buttons, Object listener) { return false; }

    /** The annotations of a page. */
    public app.annotate.AnnotationList getAnnotations(int page) {
        // A new list on each call; its annotations are the panel's own objects.
        app.annotate.AnnotationList list = new app.annotate.AnnotationList(instanceName);
        // Empty until the annotation editor has been made.
        for (int i = 0; annotationList != null && i < annotationList.size(); i++) {
            app.annotate.Annotation a = (app.annotate.Annotation) annotationList.elementAt(i);
            if (a.getPage(page) == page) list.add(a, this);
        }
        return list;
    }

    /** Follows an annotation link: a page of the document, or another annotation's page. */
    public void navigateTo(String link) {
        // Only link types 0 and 1 move to a page; any other type is left alone.
        if (link == null) return;
        app.annotate.LinkTarget t = new app.annotate.LinkTarget(link, instanceName);
        if (t.getType() == 0 || t.getType() == 1) showPage(t.getPage());
    }

    /** The viewer's state, as posted with the annotations. */
    public void writeParameters(java.io.OutputStream out, String charset, java.util.Locale locale) throws java.io.IOException {
        // Writes the state text of encodeStateForSave in the given charset; the locale is not
        // read.
        out.write(encodeStateForSave().getBytes(charset));
    }

    // =====================================================================================
    // document index, hyperlinks, sub-window, scripts, data source

    public void addIndexItem(String title, int page) { indexItems.addElement(new ListItem(title, page)); }

    /**
     * Walks backwards, so removing entries does not skip the next one. Every entry with the title
     * is removed.
     */
    public void removeIndexItem(String title) {
        for (int i = indexItems.size() - 1; i >= 0; i--) {
            if (String.valueOf(((ListItem) indexItems.elementAt(i)).source).equals(title)) indexItems.removeElementAt(i);
        }
    }

    public void setIndexList(Object o) { values.put("indexList", o); }
    public void setDocumentIndexList(Object o) { values.put("documentIndexList", o); }
    public void setHyperlink(URL url, AppletContext context, boolean newWindow) { if (url == null) values.remove("hyperlink"); else values.put("hyperlink", url); }
    public void setArchive(URL url, AppletContext context, boolean images) { if (url != null) values.put("archive", url); }
    /**
     * The server URL is what makes isServerManaged true.
     */
    public void setServerUrl(String url, String mode) { values.put("serverUrl", url); values.put("serverMode", mode); }
    public void setRedirectUrl(String url) { values.put("redirectUrl", url); }

    /** Applies a start-up value: a page number opens that page. */
    public void applyValue(String value, boolean now) {
        // The value is kept under "startupValue" even when it is not a number.
        if (value == null) return;
        values.put("startupValue", value);
        try {
            // Only with now is the page opened. Text that is not a number opens nothing.
            if (now) showPage(Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
        }
    }

    /** Opens the document at path (the initial page setting), if one is given. */
    public void openDocument(String path, boolean keep, boolean notify) {
        // An empty or null path opens nothing; page 1 is shown.
        if (path != null && path.length() > 0) openPage(path, 1);
    }

    /** Attribute values for annotations created later, by index. */
    public void setValueAttributes(int count, int[] a, int[] b, double[] c, Point[] d, double[] e, int[] f, int[] g, int[] h, boolean[] i) {
        // Stored as {count, a, ..., i}, with the count first and the nine arrays after it in
        // order.
        values.put("valueAttributes", new Object[] { new Integer(count), a, b, c, d, e, f, g, h, i });
    }

    public void setAttributes(int count, int[] a, int[] b, double[] c, Point[] d, double[] e, int[] f, int[] g, int[] h, boolean[] i) {
        values.put("attributes", new Object[] { new Integer(count), a, b, c, d, e, f, g, h, i });
    }

    /** Totals of the two counters the document information reports, for the page shown. */
    public synchronized int getPrimaryTotal() { return currentPage == null ? 0 : currentPage.primaryCount; }
    /**
     * 0 with no page shown.
     */
    public synchronized int getSecondaryTotal() { return currentPage == null ? 0 : currentPage.secondaryCount; }

    /**
     * A null name or URL leaves the value stored before.
     */
    public void setDataSource(URL url, String name) { if (name != null) values.put("dataSourceName", name); if (url != null) values.put("dataSourceUrl", url); }
    public void setLogHandler(URL url) { values.put("logHandler", url); }
    public void setServerFileMonitor(URL url) { values.put("serverFileMonitor", url); }
    public void setHelpPage(String s) { values.put("helpPage", s); }
    /**
     * True only while a sub-window exists and is on screen.
     */
    public boolean isSubWindowOpen() { return subWindow != null && subWindow.isShowing(); }
    public DocumentPanel getSubWindowViewer() { return subWindow; }

    public void prepareStartupScript() { values.put("startupScript", Boolean.TRUE); }
    public void runStartupScript(Object script) { values.remove("startupScript"); }
    public void clearStartupScript() { values.remove("startupScript"); }
    /**
     * Sets ready; when nothing was opened, the default view is shown.
     */
    public void applyOpenState(boolean ready, boolean opened, boolean keep) { this.ready = ready; if (!opened) showDefaultView(); }
    public void notifyAppletEvent(boolean active, String name, Object window) { this.active = active; }

    /** The bulk queue collects page requests and runs them at once. */
    public void createBulkQueue() { values.put("bulkQueue", new Vector()); }
    /**
     * Drops the queue and repaints only when asked.
     */
    public void executeBulkQueue(boolean redraw) { values.remove("bulkQueue"); if (redraw) refreshView(); }

    public void setModified(boolean b) { modified = b; }
    /**
     * repaint redraws the panel; notify is not read.
     */
    public void setModified(boolean b, boolean repaint, boolean notify) { modified = b; if (repaint) repaint(); }
    public boolean isModified() { return modified; }
    public void setReadOnly(boolean b) { readOnly = b; }
    public boolean isReadOnly() { return readOnly; }
    /**
     * True while the panel is not on screen.
     */
    public boolean isScreenshotReady() { return !isShowing(); }

    /** Text states: the page and rotation of the view, written by encodeStateForSave. */
    public String encodeStateForSave() {
        // Example: "page=3;rotation=90;scale=1.5". openStates reads this form back.
        return "page=" + getPageNumber() + ";rotation=" + getRotation() + ";scale=" + getScale();
    }

    /**
     * A null text does nothing.
     */
    public void openStates(String states) {
        if (states == null) return;
        String[] parts = states.split(";");
        for (int i = 0; i < parts.length; i++) {
            // Parts without "=" are skipped.
            int eq = parts[i].indexOf('=');
            if (eq < 0) continue;
            // Keys other than page, rotation and scale are ignored.
            String k = parts[i].substring(0, eq).trim(), v = parts[i].substring(eq + 1).trim();
            try {
                // A number that does not parse is logged, and the remaining parts are still
                // applied.
                if (k.equals("page")) showPage(Integer.parseInt(v));
                else if (k.equals("rotation")) setRotation(Integer.parseInt(v));
                else if (k.equals("scale")) view.setScale(Double.parseDouble(v));
            } catch (NumberFormatException e) {
                jiLogManager.logText(instanceName, "Invalid state " + parts[i]);
            }
        }
    }

    /** A graphics for measuring text while the panel is not shown. */
    public Graphics getGraphics() {
        // A panel not on screen has no graphics, so a 1x1 image's graphics stand in for text
        // measuring.
        Graphics g = super.getGraphics();
        if (g == null) g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
        return g;
    }

    // =====================================================================================
    // links between panels (a panel linked to this one follows its view)

    public void setTextMode(boolean b) { setUi("textmode", b); }
    public void setCropArea(int x, int y, int w, int h) { values.put("cropArea", new Rectangle(x, y, w, h)); }
    public void setTrim(int v) { values.put("trim", new Integer(v)); }
    public void setNavigationControls(boolean visible, boolean enabled) { setUi("navigation", visible); setPageNavEnabled(enabled); }
    public void setRgbTrim(int channel, int v) { values.put("rgbTrim." + channel, new Integer(v)); }
    /**
     * Stores the text, or the index as text when text is null.
     */
    public void applyLinkOption(int command, int index, String text) { values.put("link." + command, text == null ? String.valueOf(index) : text); }
    public void setDocTypeFlag(boolean b) { setUi("doctype", b); }
    public void setRgbMode(int v) { values.put("rgbMode", new Integer(v)); }
    public void applyObject(int index, Object o) { if (o != null) values.put("linkObject." + index, o); }
    public void setRenderType(int v) { values.put("renderType", new Integer(v)); }
    public void setDepth(int v) { values.put("depth", new Integer(v)); }
    public void setFileMenuVisible(boolean b) { setUi("menus.file", b); }
    /**
     * setToolbarEnabled rebuilds through setUi, and layoutBars then adds or drops the tool bar.
     */
    public void setToolbarVisible(boolean b) { setToolbarEnabled(b); layoutBars(); }
    /**
     * A null list is ignored; otherwise it goes through setDocumentList.
     */
    public void setDocumentArray(DocumentArray list, boolean open) { if (list != null) setDocumentList(list.toArray(), open); }
    public void setMargins(Rectangle r) { if (r != null) values.put("margins", r); }

    /** Buttons added by custom tool bar entries (PanelBuilder): enabled state or mode, with the graphic. */
    public void addButton(String name, boolean enabled, Object graphic) { setUi("enabled." + name, enabled); if (graphic != null) values.put("graphic." + name, graphic); }
    /**
     * Stores the mode and, when given, the graphic; the enabled flag is not touched.
     */
    public void addButton(String name, int mode, Object graphic) { values.put("mode." + name, new Integer(mode)); if (graphic != null) values.put("graphic." + name, graphic); }

    // =====================================================================================
    // what the annotation editor asks of the panel

    public static boolean useOwnerDialogs = false;

    /**
     * Needs both the print permission and the print key group.
     */
    public boolean isPrintEnabled() { return isPrintAvailable() && isPrintKeysEnabled(); }
    public boolean isPrinting() { return values.get("printRequest") != null; }
    /**
     * True only when the print request is "selected".
     */
    public boolean isPrintSelection() { return "selected".equals(values.get("printRequest")); }
    public boolean showsSignatures() { return ui("signatures", true); }
    public boolean isPreview() { return ui("preview", false); }
    public boolean isUserAware() { return values.get("annotation.user") != null; }
    public boolean isStrict() { return ui("strict", false); }
    public boolean isScaled() { return getBooleanSetting(DocumentFlags.ANNOTATION_SCALING); }
    public boolean isSimpleMode() { return ui("simple", false); }
    /**
     * Needs a writable panel, ANNOTATIONS_ALLOWED, and the edit flag, which defaults to true.
     */
    public boolean canEditAnnotations() { return canEdit() && ui("annotation.edit", true); }
    public boolean isShaded() { return ui("annotation.shaded", false); }
    public boolean isMultiPage() { return getPageCount() > 1; }
    public boolean isMapMode() { return ui("map", false); }
    public boolean isFiltered() { return values.get("annotation.filter") != null; }
    public boolean isFilterEnabled() { return ui("annotation.filterEnabled", true); }
    public boolean hasAnnotationFilter() { return isFiltered(); }
    public String getAllowedTypes() { return (String) values.get("annotation.filter"); }
    /**
     * True above 100 per cent.
     */
    public boolean isEnlarged() { return getScale() > 1.0; }
    public boolean isRoundedFillEnabled() { return ui("roundedFill", true); }
    /**
     * True once a server URL is set.
     */
    public boolean isServerManaged() { return values.get("serverUrl") != null; }
    public boolean isSecured() { return values.get("annotation.security") != null; }
    public Object getSecurityInfo() { return values.get("annotation.security"); }
    public String getSecurityLibraryName() { return (String) values.get("annotation.securityLibrary"); }
    public boolean usesSecurityHandler() { return getSecurityLibraryName() != null; }
    public String getCustomSecurityClass() { return getSecurityLibraryName(); }
    public String getRequestUrl() { return getStringSetting(DocumentFlags.REQUEST_URL); }
    public boolean isCompatMode() { return ui("compat", false); }
    public boolean isHistoryEnabled() { return ui("history", false); }
    public boolean isEmbedded() { return applet != null; }
    public boolean isAuthenticated() { return values.get("cookieHeader") != null; }
    /**
     * True unless the save mode is "servlet" or "post", including when no mode is set.
     */
    public boolean isSaveToDisk() { return !"servlet".equals(values.get("saveMode")) && !"post".equals(values.get("saveMode")); }
    public boolean markClicked() { return hasDocumentState(); }
    public boolean isLoading() { return !isFinished(); }
    public boolean hasRotation() { return getRotation() != 0; }
    /**
     * True at any fit mode, or at a fixed scale other than 1.
     */
    public boolean isScaledView() { return view.getZoomMode() != ImageView2.ZOOM_SCALE || getScale() != 1.0; }
    public boolean isPointerScaled() { return ui("pointerScaled", true); }
    public double getRotationAngle() { return getRotation(); }
    public int getAnnotationTypeIndex() { return intValue("annotationType", 0); }
    public String getDescription() { return getDocumentName(); }
    public String getSelectedText() { return (String) values.get("selectedText"); }
    public Vector getPendingList() { return (Vector) values.get("bulkQueue"); }
    /**
     * The default path wins over the document name; pageRef is not read.
     */
    public String getDocumentId(Object pageRef) { return getDefaultPath() != null ? getDefaultPath() : getDocumentName(); }

    /**
     * Read from the instance settings on every call.
     */
    public Color getColor(ColorOption o) { return settings().getColor(o); }

    /** The page header of page n when it is the one shown, for annotation geometry. */
    public synchronized PageImage getPageInfo(int n) { return currentPage != null && (n == pageNumber || n < 1) ? currentPage : null; }
    /**
     * The sizes as the view displays them.
     */
    public int getWidthInfo() { return view.getDisplaySize().width; }
    public int getHeightInfo() { return view.getDisplaySize().height; }
    /**
     * The constructor installs a PanelLayout, which this cast needs.
     */
    public PanelLayout getLayout() { return (PanelLayout) super.getLayout(); }
    public ImageView2 getRenderContext() { return view; }

    /**
     * Clears the modified flag without saving anything.
     */
    public void markAnnotationsSaved() { modified = false; }

    /** The redaction licence: as the viewer licence, read from the instance's licence data. */
    public boolean isLicensedForEdit() { return isLicensed(); }

    /** The buttons hidden with hideButton. */
    public String[] getHiddenButtons() {
        // Lists the ids whose "button." flag is false, whether set through hideButton, setButton
        // or setButtons. Disabled buttons are not listed. Example: after hideButton("print"),
        // {"print"}.
        Vector v = new Vector();
        for (Enumeration e = ui.keys(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            if (k.startsWith("button.") && !ui(k, true)) v.addElement(k.substring(7));
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }
    /**
     * isSuspended reads this flag.
     */
    public void setRenderingPaused(boolean b) { setUi("renderingPaused", b); }

    /** Writes an event of the annotations to the log and reports it to the page (24 saved, 25 save failed). */
    public void logEvent(Object source, int id, String text, int a, int b, int c, int d) {
        // The log line is written only with annotation tracing on; the event goes to the page
        // every time.
        if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) jiLogManager.logText(instanceName, "event " + id + ": " + text);
        reportEvent(new ji.v1event.DocumentEvent3(id, text));
    }

    // =====================================================================================
    // ActivationListener: events of the filters

    public void onActivate(Event e) {
    }
}
