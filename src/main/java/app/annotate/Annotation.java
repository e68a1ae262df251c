/*
 * Holds one page annotation and answers the editor's and model's questions about it. Which
 * geometry field is live depends on the type code: LINE and ARROW use start and end, the
 * point-list types use points, and all others use rect. getBounds, moveTo, getShape and the handle
 * methods each branch the same way, so changing the type through setType, setShape, setPoint,
 * setContent or initData switches which field they read. New instances take negative ids from a
 * static counter shared by all instances, which setId pushes past any negative id it is given.
 * Text editing keeps a caret and an ordered selection within text, and copyFor clones with
 * separate geometry.
 */
package app.annotate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import app.awt.Extent;
import app.awt.LongPoint;
import app.awt.LongRectangle;
import app.awt.PolygonExt;
import app.document.DocumentPanel;
import app.image.ImageSource;
import app.image.PageImage;
import ji.font.FontInfo;
import ji.secure.Permissions;
import ji.secure.SecurityModel;
import ji.v1event.ActivationListener;

/**
 * An annotation on a page: its type, its geometry in page image pixels (a rectangle, a start and
 * an end point, or a point list), its colours, line width, text and font, its link, who made and
 * changed it, its flags and its security. The editor draws and edits it; the annotation model
 * writes it and the parser reads it back.
 */
public class Annotation implements Cloneable {

    /** Type codes. */
    public static final int RECTANGLE = 1, OVAL = 2, POLY = 3, LINE = 4, ARROW = 5, OPENPOLY = 6, TEXT = 7,
            NOTE = 8, STAMP = 9, FREEHAND = 10, HYPERLINK = 11, HIGHLIGHTPOLY = 12, HIGHLIGHT = 13,
            REDACTPOLY = 14, PAGEROTATION = 16, ANNOTINFO = 20;

    /** Type names, by code, as the tool bar and annotation files name them. */
    static final String[] TYPE_NAMES = { "", "RECTANGLE", "OVAL", "POLY", "LINE", "ARROW", "OPENPOLY", "TEXT",
            "NOTE", "STAMP", "FREEHAND", "HYPERLINK", "HIGHLIGHTPOLY", "HIGHLIGHT", "REDACTPOLY", "", "PAGEROTATION",
            "", "", "", "ANNOTINFO" };

    /** Other tool bar names, by the type they draw. */
    private static final String[][] TYPE_ALIASES = { { "SQUARE", "1" }, { "REDACT", "1" }, { "CIRCLE", "2" },
            { "ANGLE", "3" }, { "RULER", "4" }, { "SOLIDTEXT", "7" } };

    /**
     * The last negative id handed out or reserved; shared by every instance and changed only
     * inside the two synchronized static methods, so concurrent constructors get distinct ids.
     */
    private static long lastId = 0;

    /**
     * Codes outside the name table give an empty type name, and getBounds then falls back to rect
     * like any box type.
     */
    private int type;
    private int subType = 0;
    private long id;
    /**
     * A non-numeric server id; when present getKey returns it instead of the number, and a later
     * numeric setId clears it.
     */
    private String key = null;
    private String history = null;
    private Permissions permissions = new Permissions();
    private String name = null;
    private int page = 1;
    private int state = 0;
    private int status = 0;
    private int index = 0;
    /**
     * Tells an index of 0 set on purpose from no index at all, which getIntOr needs; once set it
     * is not cleared.
     */
    private boolean hasIndex = false;
    private int layer = 0;

    // geometry, in page image pixels
    private LongRectangle rect = new LongRectangle(0, 0, 0, 0);
    /**
     * Origin of box types and first end of lines; setRadius centres the oval on it and moveTo
     * resets it to a box's new top left.
     */
    private LongPoint start = new LongPoint(0, 0);
    private LongPoint end = new LongPoint(0, 0);
    private PolygonExt points = new PolygonExt();
    /**
     * Kept only for the editor to read back; resetGeometry drops it.
     */
    private PolygonExt savedShape = null;
    private long anchorX = 0, anchorY = 0;
    /**
     * Always 0 to 359 after setRotation, which getAnchorCorner and getRotationSteps rely on.
     */
    private int rotation = 0;
    private int textRotation = 0;
    private int orientation = 0;
    private double angle = 0.0;
    private double length = 0.0;
    private Dimension baseSize = null;
    private Dimension pageSize = null;
    private Dimension imageSize = null;
    private double imageResolution = 0.0;
    private double xResolution = 0.0, yResolution = 0.0, scaleInfo = 1.0;
    private double scale = 1.0, scaleX = 1.0, scaleY = 1.0, scaleFactor = 1.0;
    /**
     * Index of the handle being dragged, -1 for none; getSelectedPoint returns it.
     */
    private int activeHandle = -1;
    private LongRectangle drawnBounds = null;
    private LongRectangle selectionBounds = null;
    private LongRectangle dialogContainer = null;
    private PolygonExt displayInfo = null;
    private PolygonExt pointer = null;
    private java.awt.geom.AffineTransform transform = null;
    /**
     * Hit rectangles recorded while drawing; once any is present they replace the handles computed
     * from the geometry, see getHandle.
     */
    private Vector handleAreas = new Vector();
    private boolean anchorsShown = false;
    private LongRectangle hotArea = null;
    private LongRectangle displayArea = null;
    private LongRectangle textBounds = null;
    private LongRectangle labelBounds = null;
    private PolygonExt clipShape = null;
    private LongPoint secondPoint = new LongPoint(0, 0), thirdPoint = new LongPoint(0, 0);
    private boolean toolbarHidden = false;
    private PolygonExt drawnOutline = null;
    /**
     * Written by setBounds only; getBounds computes from the geometry and does not read it.
     */
    private LongRectangle paintedBounds = null;
    private boolean expandShown = false, toolbarShown = false, headsDominant = false, borderPending = false, autoFit = false;
    public long minWidth = 0;
    public long minHeight = 0;
    private boolean autoWidth = true, autoHeight = true;

    // appearance
    private Color lineColor = Color.red;
    private Color fillColor = null;
    private int lineWidth = 2;
    /**
     * -1 means no scaled width yet, so getLineThickness falls back to lineWidth.
     */
    private int scaledLineWidth = -1;
    private boolean filled = false;
    private boolean fillEnabled = false;
    private boolean transparent = false;
    private boolean borderVisible = true;
    private int arrowSize = 3;
    private int arrowStyle = 0;
    private boolean doubleHeaded = false;
    private boolean curved = false;
    private boolean closed = false;
    private boolean dashed = false;
    /**
     * Opacity in percent; isBlended is true below 100.
     */
    private int alpha = 100;
    private int align = 0;
    private String label = null;
    private String tooltip = null;

    // text
    private String text = "";
    /**
     * Built lazily by getFontItem from fontName and fontSize and set back to null whenever either
     * changes, so the next call rebuilds it.
     */
    private FontInfo font = null;
    private String fontName = null;
    private int fontSize = 12;
    private boolean underline = false, strikethrough = false;
    private boolean multiline = false, wrap = false;
    private int caret = 0;
    /**
     * -1 in both means no selection; moveCaret keeps selectionStart <= selectionEnd when one
     * exists.
     */
    private int selectionStart = -1, selectionEnd = -1;
    private boolean selectionChanged = false;
    private String clipboardText = null;
    /**
     * Text saved by beginEdit; undo swaps it with the current text.
     */
    private String undoText = null;
    private long lastKeyTime = 0;

    // link and metadata
    private String link = null;
    private String viewState = null;
    private String title = null;
    private String author = null;
    private String modifiedBy = null;
    private String comment = null;
    /**
     * Set when the object is built; setNote may replace it.
     */
    private Date created = new Date();
    private Date modified = null;
    /**
     * Upper-cased keys to trimmed values, rebuilt from data by setData; null until then, in which
     * case getProperty returns null.
     */
    private Hashtable properties = null;
    private String[] data = null;
    /**
     * Keys are strings: named ones (history, documentId, annotatedId, pluginId) and decimal
     * attribute numbers from setAttribute, whose values are String arrays while the named ones are
     * read as String.
     */
    private Hashtable attributes = new Hashtable();

    // flags
    private boolean visible = true;
    /**
     * Kept apart from visible: isVisible needs visible true and hidden false.
     */
    private boolean hidden = false;
    private boolean selected = false;
    private boolean locked = false;
    private boolean readOnly = false;
    private boolean deleted = false;
    private boolean burnedIn = false;
    private boolean redact = false;
    /**
     * Set by setChanged(true), and by setAuthorName and setModifiedInfo when their changed
     * argument is true; only setModified clears it.
     */
    private boolean modifiedFlag = false;
    private boolean changed = false;
    private boolean dirty = false;
    private boolean saved = false;
    private boolean editing = false;
    private boolean drawing = false;
    private boolean drawn = false;
    private boolean complete = true;
    private boolean highlighted = false;
    private boolean outlined = false;
    private boolean active = true;
    private boolean selectable = true;
    private boolean internal = false;
    private boolean persistent = true;
    private boolean pinned = false;
    private boolean focused = false;
    /**
     * An annotation whose security model is password protected stays protected until this is set.
     */
    private boolean unlocked = false;
    private boolean confirmed = false;
    private boolean stale = false;
    private boolean resized = false;
    private boolean exclusive = false;
    private boolean option = false;
    private boolean inView = false;
    private boolean autoAdjust = false;
    private boolean refreshPending = false;
    private long changeTime = 0;

    private SecurityModel security = new SecurityModel();
    private DocumentPanel document = null;
    private String documentKey = null;
    private ImageSource source = null;

    public Annotation(int type) {
        this.type = type;
        // Each new annotation gets a fresh negative id; setId replaces it when a numeric id is
        // known.
        this.id = nextId();
    }

    /** New annotations take negative ids until a server gives them their own. */
    private static synchronized long nextId() {
        // Pre-decrements, then subtracts one: from 0 the first call leaves lastId at -1 and
        // returns -2, the next leaves -2 and returns -3, so the returned id is always one below
        // the stored value.
        return --lastId - 1;
    }

    // ---- type

    public int getType() { return type; }
    void setType(int type) { this.type = type; }
    public int getSubType() { return subType; }
    /**
     * Gaps in the table (15 and 17 to 19) and codes outside it give an empty name.
     */
    public String getTypeName() { return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : ""; }

    /** The type of a type name, or 0. */
    public static int typeOf(String typeName) {
        // Starts at 1 and skips empty entries so an empty name never matches a gap; the comparison
        // ignores case, and null matches nothing and gives 0.
        for (int i = 1; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].length() > 0 && TYPE_NAMES[i].equalsIgnoreCase(typeName)) return i;
        }
        // Tool bar aliases map to the type they draw, e.g. "circle" gives OVAL (2).
        for (int i = 0; i < TYPE_ALIASES.length; i++) {
            if (TYPE_ALIASES[i][0].equalsIgnoreCase(typeName)) return Integer.parseInt(TYPE_ALIASES[i][1]);
        }
        return 0;
    }

    /** The type name that a toolbar item's defaults give the type. */
    public static String typeFor(int type, Annotation2 defaults) {
        // The defaults argument is not consulted; the result equals getTypeName for that code.
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "";
    }

    public static boolean isValidType(String typeName) { return typeOf(typeName) > 0; }

    private boolean isLine() { return type == LINE || type == ARROW; }
    private boolean isPointType() { return type == POLY || type == OPENPOLY || type == FREEHAND || type == HIGHLIGHTPOLY || type == REDACTPOLY; }
    private boolean isText() { return type == TEXT || type == STAMP; }

    // ---- identity

    public long getId() { return id; }
    /** A numeric id becomes the annotation's own; any other is kept as its key on the server. */
    public void setId(String newId) {
        try {
            // Surrounding blanks are trimmed before parsing, so " 42 " becomes id 42.
            id = Long.parseLong(newId.trim());
            // Reserving keeps later generated ids below this one, so a negative id read back is
            // not handed out again.
            reserveId(id);
            key = null;
        } catch (NumberFormatException e) {
            // A non-numeric id leaves the numeric id as it was and is kept as the key.
            key = newId;
        }
    }

    private static synchronized void reserveId(long used) {
        // Example: with lastId at -2, reserveId(-10) sets it to -11, so the next nextId returns
        // -13; positive ids, and negative ids the counter has already passed, change nothing.
        if (used < 0 && used - 1 < lastId) lastId = used - 1;
    }

    public void setHistory(String stamp) { history = stamp; }
    public void setHistoryId(long historyId) { attributes.put("history", "" + historyId); }
    /**
     * The panel is not used: the server key if one was set, else the id in decimal.
     */
    public String getKey(DocumentPanel panel) { return key != null ? key : "" + id; }
    /**
     * Returns the index only if setIndex was ever called, else the fallback.
     */
    public int getIntOr(int otherwise) { return hasIndex ? index : otherwise; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public void setTooltip(String tooltip) { this.tooltip = tooltip; }
    public String getBookmark() { return name == null ? "" : name; }
    public String getKeySuffix() { return "" + id; }
    public String getDocumentId() { return (String) attributes.get("documentId"); }
    public String getAnnotatedId() { return (String) attributes.get("annotatedId"); }
    public String getPluginId() { return (String) attributes.get("pluginId"); }
    public long getGroupId() { return id; }

    // ---- page, order and state

    /** The page the annotation is on; the argument is not needed for a page-bound annotation. */
    public int getPage(int page) { return this.page; }
    public void setPage(int page) { this.page = page; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; hasIndex = true; }
    public boolean hasIndex() { return hasIndex; }
    public int getOrder() { return index; }
    public void setLayer(int layer) { this.layer = layer; }
    public void setState(int state) { this.state = state; }
    public void setStatus(int status) { this.status = status; }
    public int getStatus() { return status; }

    // ---- geometry

    /** The rectangle of a box type (rectangle, oval, text, note), in page image pixels. */
    public LongRectangle getRectangle() { return rect; }
    /**
     * A box type's rectangle is replaced outright; start is not moved with it.
     */
    public void setRectangle(long x, long y, long w, long h) { rect = new LongRectangle(x, y, w, h); }
    /**
     * Builds a new rectangle from r instead of keeping r itself.
     */
    public void setBox(LongRectangle r) { rect = new LongRectangle(r); }
    public long getBoxWidth() { return rect.width; }
    public long getBoxHeight() { return rect.height; }
    /**
     * A zero or negative width or height counts as no box.
     */
    public boolean hasBox() { return rect.width > 0 && rect.height > 0; }

    /** The bounds of whatever the annotation draws, in page image pixels. */
    public LongRectangle getBounds() {
        // For lines the bounds span both ends whichever way they point: start (10,50) and end
        // (40,20) give (10,20) sized 30 by 30.
        if (isLine()) {
            return new LongRectangle(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.abs(end.x - start.x), Math.abs(end.y - start.y));
        }
        // An empty point list falls through to rect.
        if (isPointType() && points.count() > 0) {
            return new LongRectangle(points.getBounds());
        }
        return new LongRectangle(rect);
    }

    /** The bounds the annotation was last drawn in (its line width included): kept apart, its shape stays. */
    public void setBounds(LongRectangle r) { paintedBounds = r; }

    /** Moves the annotation to the bounds given, keeping its shape. */
    private void moveTo(LongRectangle r) {
        // Only the offset from the current bounds' corner is used for lines and point lists, so
        // their size stays; box types take r as a whole, so a different size in r resizes them.
        LongRectangle b = getBounds();
        long dx = r.x - b.x, dy = r.y - b.y;
        if (isLine()) {
            start = new LongPoint(start.x + dx, start.y + dy);
            end = new LongPoint(end.x + dx, end.y + dy);
        } else if (isPointType()) {
            // The offset is narrowed to int for the polygon.
            points.translate((int) dx, (int) dy);
        } else {
            // end is not moved for box types; only rect and start follow.
            rect = new LongRectangle(r);
            start = new LongPoint(r.x, r.y);
        }
    }

    public Extent getExtent() {
        LongRectangle b = getBounds();
        return new Extent(b.width, b.height);
    }

    public LongPoint getPosition() {
        LongRectangle b = getBounds();
        return new LongPoint(b.x, b.y);
    }

    /** For lines the point being dragged (the end); for other types the origin. */
    public void setPosition(int x, int y) {
        // For lines only the end point moves; start stays where the drag began.
        if (isLine()) {
            end = new LongPoint(x, y);
        } else {
            start = new LongPoint(x, y);
            // An oval collapses to a zero-size rectangle at the point, while other box types keep
            // their size and move their corner there.
            if (type == OVAL) {
                rect = new LongRectangle(x, y, 0, 0);
            } else {
                rect = new LongRectangle(x, y, rect.width, rect.height);
            }
        }
    }

    public void setStartPosition(int x, int y) { start = new LongPoint(x, y); }
    public LongPoint getOrigin() { return new LongPoint(start.x, start.y); }
    public LongPoint getStartPoint() { return start; }
    public LongPoint getEndPoint() { return end; }
    public long getEndX() { return end.x; }
    public long getEndY() { return end.y; }
    public void setStart(LongPoint p) { start = new LongPoint(p.x, p.y); }
    public void setEnd(LongPoint p) { end = new LongPoint(p.x, p.y); }
    public void setStartPoint(long x, long y) { start = new LongPoint(x, y); }
    public void setEndPoint(long x, long y) { end = new LongPoint(x, y); }
    public LongPoint getDisplayStart() { return start; }
    public LongPoint getDisplayEnd() { return end; }
    public LongPoint getHandle1() { return start; }
    public LongPoint getHandle2() { return end; }
    public LongPoint getAnchor() { return new LongPoint(anchorX, anchorY); }
    public void setAnchor(long x, long y) { anchorX = x; anchorY = y; }
    public long getX() { return getBounds().x; }
    public long getY() { return getBounds().y; }

    /** Moves the annotation so its bounds start at the point. */
    public void setOrigin(long x, long y) {
        // Example: a box at (5,5) sized 20 by 10 moved to (30,40) ends up at (30,40) with the same
        // size.
        LongRectangle b = getBounds();
        moveTo(new LongRectangle(x, y, b.width, b.height));
    }

    /** Moves the annotation by the distance given. */
    public void shiftBy(long dx, long dy) {
        LongRectangle b = getBounds();
        // Goes through the current bounds, so lines and point lists shift as a whole.
        setOrigin(b.x + dx, b.y + dy);
    }

    /** A sheet view's row and column headings; no annotation here records them, so the page's own apply. */
    public boolean hasHeaderOffset() { return false; }
    public long getHeaderSize() { return 0; }
    public long getHeaderExtent() { return 0; }

    /**
     * Sets both line ends at once, the ints widened to longs.
     */
    public void setLine(int x1, int y1, int x2, int y2) { start = new LongPoint(x1, y1); end = new LongPoint(x2, y2); }

    public void setAnchorX(int x) { anchorX = x; }
    public void setAnchorY(int y) { anchorY = y; }
    public long getAnchorX() { return anchorX; }
    public long getAnchorY() { return anchorY; }

    /** The corner of a rotated text box its anchor stays at: 0 top left, 1 top right, 2 bottom left, 3 bottom right. */
    public int getAnchorCorner() {
        // Rotations other than 0, 90, 180 and 270 anchor at the top left, like 0.
        switch (rotation) {
            case 90: return 2;
            case 180: return 3;
            case 270: return 1;
            default: return 0;
        }
    }

    /** An oval around the origin with the radii given. */
    public void setRadius(long rx, long ry) { rect = new LongRectangle(start.x - rx, start.y - ry, 2 * rx, 2 * ry); }
    /**
     * Widens to the long version, which centres on start: origin (100,100) with radii 30 and 20
     * gives the rectangle (70,80) sized 60 by 40.
     */
    public void setRadius(int rx, int ry) { setRadius((long) rx, (long) ry); }
    /**
     * Integer halves: a width of 61 puts the centre 30 pixels in.
     */
    public LongPoint getCenter() { return new LongPoint(rect.x + rect.width / 2, rect.y + rect.height / 2); }
    public long getRadiusX() { return rect.width / 2; }
    public long getRadiusY() { return rect.height / 2; }
    /**
     * Half of the larger side, so an ellipse reports its larger radius.
     */
    public long getRadius() { return Math.max(rect.width, rect.height) / 2; }

    public void setNoteBounds(int x, int y, int w, int h, String text, boolean outline) {
        // Replaces the box, moves start to its corner and sets the text; outline decides
        // borderVisible.
        rect = new LongRectangle(x, y, w, h);
        start = new LongPoint(x, y);
        this.text = text;
        borderVisible = outline;
    }

    /** The points of a point-list type; none given (the editor's null after each change it makes) keeps them. */
    public PolygonExt getPolygon() { return points; }
    /**
     * The PolygonExt given is kept itself, not copied, whereas the Polygon overload below turns
     * null into an empty list.
     */
    public void setPolygon(PolygonExt p) { if (p != null) points = p; }
    public void setPolygon(Polygon p) { points = p == null ? new PolygonExt() : new PolygonExt(p); }
    /**
     * Changes the type too, which can switch the geometry the other methods read.
     */
    public void setShape(int type, Polygon p) { this.type = type; setPolygon(p); }

    /** The outline of the annotation as a polygon. */
    public PolygonExt getShape() {
        // Point types return the live list, so changing the returned polygon changes the
        // annotation; other types get a new polygon built on each call.
        if (isPointType()) return points;
        PolygonExt p = new PolygonExt();
        if (isLine()) {
            p.addPoint(start);
            p.addPoint(end);
        } else {
            p.addRectangle(rect);
        }
        return p;
    }

    public PolygonExt getSavedShape() { return savedShape; }
    public void setSavedShape(PolygonExt p) { savedShape = p; }
    public void setPoint(int type, int x, int y, long w, long h) {
        // Sets type, start and the box at once, with the box's corner at the point.
        this.type = type;
        start = new LongPoint(x, y);
        rect = new LongRectangle(x, y, w, h);
    }
    public void setPointer(PolygonExt p) { pointer = p; }

    /** A pointer (an arrow head shape) at the point, w by h. */
    public PolygonExt buildPointer(int x, int y, double w, double h) {
        // Example: at (0,0) with w 10 and h 8 the points are (0,0), (10,4), (5,4) and (5,8);
        // fractions from w and h are truncated by the long casts.
        PolygonExt p = new PolygonExt();
        p.addPoint(new LongPoint(x, y));
        p.addPoint(new LongPoint(x + (long) w, y + (long) (h / 2)));
        p.addPoint(new LongPoint(x + (long) (w / 2), y + (long) (h / 2)));
        p.addPoint(new LongPoint(x + (long) (w / 2), y + (long) h));
        return p;
    }

    public int getRotation() { return rotation; }
    /**
     * Normalises any int into 0..359: -90 gives 270 and 450 gives 90.
     */
    public void setRotation(int rotation) { this.rotation = ((rotation % 360) + 360) % 360; }
    public int getPageRotation() { return 0; }
    public void setTextRotation(int r) { textRotation = r; }
    public int getOrientation() { return orientation; }
    public void setOrientation(int o) { orientation = o; }
    public boolean isRotated() { return rotation != 0; }
    public void setAngle(double a) { angle = a; }
    public void setLength(double l) { length = l; }

    /** The angle at the middle point of a three point measure, in degrees. */
    public double computeAngle() {
        // Needs three points with the vertex second; fewer give 0.
        if (points.count() < 3) return 0;
        LongPoint a = points.getPoint(0), b = points.getPoint(1), c = points.getPoint(2);
        // Difference of the two arm directions: a=(10,0), b=(0,0), c=(0,10) give 0 minus 90
        // degrees, so 90 after abs.
        double d = Math.atan2(a.y - b.y, a.x - b.x) - Math.atan2(c.y - b.y, c.x - b.x);
        double deg = Math.abs(Math.toDegrees(d));
        // A difference over 180 degrees, such as 270, is folded to the smaller angle, here 90, so
        // results lie in 0..180.
        return deg > 180 ? 360 - deg : deg;
    }

    /** The length of a line, or of a two point measure. */
    public double computeLength() {
        // Lines measure from start to end, e.g. (0,0) to (3,4) gives 5; other types use only the
        // first two points.
        if (isLine()) return Math.hypot(end.x - start.x, end.y - start.y);
        if (points.count() < 2) return 0;
        LongPoint a = points.getPoint(0), b = points.getPoint(1);
        return Math.hypot(b.x - a.x, b.y - a.y);
    }

    /**
     * subType 1 marks an angle measure and 2 a length measure; in this class it is set only
     * through setContent.
     */
    public boolean isAngleMeasure() { return subType == 1; }
    public boolean isLengthMeasure() { return subType == 2; }

    public Dimension getBaseSize() { return baseSize; }
    /**
     * Copies the dimension given, so later changes to the caller's object do not reach here.
     */
    public void setBaseSize(Dimension d, double xRes, double yRes, double scale) { baseSize = d == null ? null : new Dimension(d); xResolution = xRes; yResolution = yRes; scaleInfo = scale; }
    public Dimension getPageSize() { return pageSize; }
    public void setPageSize(Dimension d) { pageSize = d; }
    public Dimension getOriginalSize() { return pageSize; }
    public Dimension getImageSize() { return imageSize; }
    public void setImageSize(Dimension d, double resolution) { imageSize = d; imageResolution = resolution; }
    /**
     * Never below 1, also when no image size is set.
     */
    public long getImageWidth() { return imageSize == null ? 1 : Math.max(imageSize.width, 1); }
    public void setResolution(double xRes, double yRes, double scale) { xResolution = xRes; yResolution = yRes; scaleInfo = scale; }
    public void setViewBounds(Dimension size, int offsetX, int offsetY, double scale) { imageSize = size; }
    public void setImageInfo(Dimension size, double xRes, double yRes, int orientation) { imageSize = size; xResolution = xRes; yResolution = yRes; this.orientation = orientation; }
    public void setPageScale(int offsetX, int offsetY, double scale) { this.scale = scale; }
    public void setTransform(java.awt.geom.AffineTransform t) { transform = t; }
    /**
     * Only records the page image's size as the base size; the other arguments are not used, and a
     * null page leaves it as is.
     */
    public void setupGeometry(PageImage page, int width, int height, double resolution) { if (page != null) baseSize = new Dimension(page.getWidth(), page.getHeight()); }
    public void scaleTo(Dimension d, double xRes, double yRes) { baseSize = d; }
    public void adjustSize(Dimension imageSize, int page) { this.imageSize = imageSize; }
    public boolean isRelative() { return false; }
    public double getScale() { return scale; }
    public void setScale(double s) { scale = s; }
    public double getScaleX() { return scaleX; }
    public double getScaleY() { return scaleY; }
    public void setScaleX(double s) { scaleX = s; }
    public void setScaleY(double s) { scaleY = s; }
    public void setScaleFactor(double s) { scaleFactor = s; }
    public void setScaledBounds(double s) { scaleFactor = s; }
    public void setScaling(boolean b) { }
    /**
     * Notes keep their size, so isScalable is false only for them.
     */
    public boolean hasFixedSize() { return type == NOTE; }
    public boolean keepsAspectRatio() { return false; }
    public boolean isFixedAspect() { return false; }
    public boolean isScalable() { return !hasFixedSize(); }
    /**
     * Moving needs the annotation unlocked, writable and its permissions to allow moves.
     */
    public boolean canMove() { return !locked && !readOnly && permissions.isMovable(); }
    /**
     * Text and stamp annotations sized automatically get at least the default box.
     */
    public void computeSize() { if (isText() && autoWidth) applyDefaultSize(); }
    /**
     * Grows the box to at least 200 by 40 and never shrinks it: 150 by 60 becomes 200 by 60, and
     * the corner stays.
     */
    public void applyDefaultSize() { rect = new LongRectangle(rect.x, rect.y, Math.max(rect.width, 200), Math.max(rect.height, 40)); }
    public void setAutoWidth(boolean b) { autoWidth = b; }
    public void setAutoHeight(boolean b) { autoHeight = b; }
    /**
     * A width of 1 or less counts as unsized and gets the default box.
     */
    public void refreshBounds() { if (isText() && rect.width <= 1) applyDefaultSize(); }
    public void updateBounds() { }

    /** The hit areas of the handles drawn for the selected annotation. */
    public void addHandleArea(long x, long y, int w, int h) { handleAreas.addElement(new LongRectangle(x, y, w, h)); }
    public void clearHandleAreas() { handleAreas.removeAllElements(); }
    public void resetAnchors() { anchorsShown = false; }
    public void setAnchorsShown(boolean b) { anchorsShown = b; }

    /**
     * Handles: those drawn (corners, ends or points, in drawing order), or for lines their two ends
     * and for box types the four corners when none is drawn yet; then the whole shape.
     */
    public int getHandleCount() { return handleAreas.size() > 0 ? handleAreas.size() + 1 : (isLine() ? 3 : (isPointType() ? points.count() + 1 : 5)); }

    public LongRectangle getHandle(int i) {
        // With recorded areas, an index past the last one, as the final handle counted by
        // getHandleCount is, gives the whole bounds.
        if (handleAreas.size() > 0) return i < handleAreas.size() ? (LongRectangle) handleAreas.elementAt(i) : getBounds();
        // Computed handles are 8 by 8 squares, twice this half size, centred on their point.
        int s = 4;
        LongPoint p;
        if (isLine()) {
            p = i == 0 ? start : (i == 1 ? end : null);
        } else if (isPointType()) {
            p = i < points.count() ? points.getPoint(i) : null;
        } else {
            // Corners clockwise from top left: for a box at (10,10) sized 100 by 50, handle 2 is
            // the square at (106,56) sized 8 by 8.
            switch (i) {
                case 0: p = new LongPoint(rect.x, rect.y); break;
                case 1: p = new LongPoint(rect.x + rect.width, rect.y); break;
                case 2: p = new LongPoint(rect.x + rect.width, rect.y + rect.height); break;
                case 3: p = new LongPoint(rect.x, rect.y + rect.height); break;
                default: p = null;
            }
        }
        // An index with no point of its own, like the last one, stands for the whole shape and
        // gets the bounds.
        if (p == null) return getBounds();
        return new LongRectangle(p.x - s, p.y - s, 2 * s, 2 * s);
    }

    /** The kind of a handle: the index of a corner or end point, or -1 for the whole shape. */
    public int getHandleType(int i) { return i == getHandleCount() - 1 ? -1 : i; }

    public boolean hasHotArea() { return hotArea != null; }
    public void setHotArea(long x, long y, long w, long h) { hotArea = new LongRectangle(x, y, w, h); }
    public void clearHotArea() { hotArea = null; }
    public void setActiveHandle(int i) { activeHandle = i; }
    public int getSelectedPoint() { return activeHandle; }

    public void setDrawnBounds(LongRectangle r) { drawnBounds = r; }
    /**
     * These three all return the bounds last passed to setDrawnBounds, or null before that.
     */
    public LongRectangle getDisplayBounds() { return drawnBounds; }
    public LongRectangle getPreviousBounds() { return drawnBounds; }
    public LongRectangle getRegion() { return drawnBounds; }
    /**
     * Text, stamp and note annotations return their live box; others have none.
     */
    public LongRectangle getContentBounds() { return isText() || type == NOTE ? rect : null; }
    public LongRectangle getTextBounds() { return textBounds; }
    public void setTextBounds(long x, long y, long w, long h) { textBounds = new LongRectangle(x, y, w, h); }
    public LongRectangle getLabelBounds() { return labelBounds; }
    public void setLabelBounds(long x, long y, long w, long h) { labelBounds = new LongRectangle(x, y, w, h); }
    /** The area drawn on the view, to be repainted when the annotation changes. */
    public LongRectangle getDisplayArea() { return displayArea != null ? displayArea : getBounds(); }
    /**
     * Until this is set, or after resetDisplayArea, the display area falls back to the geometry's
     * bounds.
     */
    public void setDisplayArea(long x, long y, long w, long h) { displayArea = new LongRectangle(x, y, w, h); }
    public void resetDisplayArea() { displayArea = null; }
    public void setClipShape(PolygonExt p) { clipShape = p; }
    /** The outline drawn with the selected annotation's handles (in the drawing's pixels), kept apart from its own points. */
    public void setPoints(PolygonExt p) { drawnOutline = p; }
    /** The clip an annotation is drawn in: the anchor area given, or its own clip shape. */
    public Rectangle getClipRect(LongRectangle anchor) { return clipShape != null ? clipShape.getBounds() : (anchor == null ? null : anchor.toRectangle()); }
    /**
     * Truncates the box to int sizes.
     */
    public Dimension getDimension() { return new Dimension((int) rect.width, (int) rect.height); }
    public LongPoint getSecondPoint() { return secondPoint; }
    public LongPoint getThirdPoint() { return thirdPoint; }
    public void setSecondPoint(LongPoint p) { secondPoint = new LongPoint(p.x, p.y); }
    public void setThirdPoint(LongPoint p) { thirdPoint = new LongPoint(p.x, p.y); }
    public long getRawSize() { return lineWidth; }
    /**
     * Shares the field with setScaledLineWidth, so either sets the thickness getLineThickness
     * reports.
     */
    public void setScaledSize(long size) { scaledLineWidth = (int) size; }
    /**
     * Uses the pointer set by setPointer when there is one, else the outline.
     */
    public PolygonExt getArrowShape() { return pointer != null ? pointer : getShape(); }
    public void setExpandShown(boolean b) { expandShown = b; }
    public void setToolbarShown(boolean b) { toolbarShown = b; }
    public void setHeadsDominant(boolean b) { headsDominant = b; }
    public void setBorderPending(boolean b) { borderPending = b; }
    public void setAutoFit(boolean b) { autoFit = b; }
    public void setPointMapping(int from, int to) { }
    public void refreshLabel() { }
    /**
     * Drops the saved shape and the display area, so getDisplayArea falls back to the bounds.
     */
    public void resetGeometry() { savedShape = null; displayArea = null; }
    /**
     * Quarter turns in the rotation: 270 gives 3; an angle between quarters, such as 135, counts
     * the whole quarters only, here 1.
     */
    public int getRotationSteps() { return rotation / 90; }
    public int getStackCount() { return 0; }
    /** The line style: 0 solid. */
    public int getStyle() { return dashed ? 1 : 0; }
    public long getDisplayDelay() { return 0; }
    public long getEditDelay() { return 0; }
    public Color getFrameColor() { return null; }
    public int getFrameLeft() { return -1; }
    public int getFrameTop() { return -1; }
    public int getFrameRight() { return -1; }
    public int getFrameBottom() { return -1; }
    public void setFrameDrawn(boolean b) { }
    public PolygonExt getLabelShape() { return null; }
    public int getLabelStyle() { return 0; }

    /** Read from a file: shown, and changed only by a user allowed to. */
    public void setDisplayOptions(boolean show, String user, boolean mayChange) { visible = show; readOnly = !mayChange; }
    public void setSelectionBounds(long x, long y, long w, long h) { selectionBounds = new LongRectangle(x, y, w, h); }
    public LongRectangle getDialogContainer() { return dialogContainer; }
    public void setDialogContainer(LongRectangle r) { dialogContainer = r; }
    public PolygonExt getDisplayInfo() { return displayInfo; }
    public void setDisplayInfo(PolygonExt p) { displayInfo = p; }

    // ---- appearance

    public Color getColor() { return lineColor; }
    public Color getLineColor() { return lineColor; }
    public void setColor(Color c) { lineColor = c; }
    public Color getFillColor() { return fillColor; }
    public void setFillColor(Color c) { fillColor = c; }
    /**
     * Line, text and base colour are one value.
     */
    public Color getTextColor() { return lineColor; }
    public Color getBaseColor() { return lineColor; }
    public void setFillEnabled(boolean b) { fillEnabled = b; }
    /** An area (a box type, or a shape made one): its outline is closed. */
    public boolean isFilled() { return filled || type == RECTANGLE || type == OVAL || type == HIGHLIGHT || (fillEnabled && fillColor != null && !transparent); }
    /**
     * setFilled(false) does not make rectangle, oval or highlight types unfilled, since isFilled
     * counts those filled regardless.
     */
    public void setFilled(boolean b) { filled = b; }
    public boolean isTransparent() { return transparent; }
    public void setTransparent(boolean b) { transparent = b; }
    public boolean isSolidColor() { return redact; }
    public int getLineWidth() { return lineWidth; }
    /**
     * Negative widths are clamped to 0; setStrokeWidth stores its value as given.
     */
    public void setLineWidth(int w) { lineWidth = Math.max(w, 0); }
    public int getRawLineWidth() { return lineWidth; }
    /**
     * The scaled width once one is set, else the raw width.
     */
    public int getLineThickness() { return scaledLineWidth >= 0 ? scaledLineWidth : lineWidth; }
    public void setScaledLineWidth(long w) { scaledLineWidth = (int) w; }
    public int getStrokeWidth() { return lineWidth; }
    public void setStrokeWidth(int w) { lineWidth = w; }
    public boolean hasFixedLineWidth() { return type == NOTE; }
    public boolean supportsWidth() { return !isText() && type != NOTE; }
    /**
     * Text types are at their minimum at font size 4 or less, others at line width 1 or less; the
     * panel is not used.
     */
    public boolean isAtMinimumWidth(DocumentPanel panel) { return isText() ? fontSize <= 4 : lineWidth <= 1; }
    public int getArrowSize() { return arrowSize; }
    public int getHeadScale() { return arrowSize; }
    /**
     * At least 1.
     */
    public void setArrowSize(int s) { arrowSize = Math.max(s, 1); }
    public void setArrowStyle(int s) { arrowStyle = s; }
    public boolean isDoubleHeaded() { return doubleHeaded; }
    public void setArrowHead(boolean b) { }
    public void setCurved(boolean b) { curved = b; }
    public void setClosed(boolean b) { closed = b; }
    /**
     * Only open polylines and freehand strokes can be open, and setClosed(true) closes them.
     */
    public boolean isOpenPath() { return !closed && (type == OPENPOLY || type == FREEHAND); }
    public boolean isDashed() { return dashed; }
    public void applyDashStyle() { }
    public void setAlpha(int a) { alpha = a; }
    public void setAlign(int a) { align = a; }
    public int getAlign() { return align; }
    public boolean isOutlined() { return outlined; }
    public void setOutlined(boolean b) { outlined = b; }
    public void setBorderVisible(boolean b) { borderVisible = b; }
    public boolean hasRoundedCorners() { return false; }
    public int getCornerRadius() { return 0; }
    public Color getSelectionColor() { return Color.blue; }
    public boolean hasInteriorPaint() { return fillColor != null; }
    /**
     * True only when both colours are null.
     */
    public boolean needsDefaultOutline() { return lineColor == null && fillColor == null; }

    // ---- text and font

    public String getText() { return text; }
    /**
     * null becomes the empty string, and the caret is pulled back to the end if the new text is
     * shorter; the selection bounds are left as they were.
     */
    public void setText(String t) { text = t == null ? "" : t; caret = Math.min(caret, text.length()); }
    public void setText(AnnotationHost host, String t) { setText(t); }

    /** Sets who wrote the text, the type, and the text at the point. */
    public void setContent(String user, int type, int subType, String text, int x, int y, boolean selectable) {
        // The author is set only if none is known yet, so setting the content again keeps the
        // first writer; the box keeps its size and moves to the point.
        this.type = type;
        this.subType = subType;
        if (author == null) author = user;
        setText(text);
        start = new LongPoint(x, y);
        rect = new LongRectangle(x, y, rect.width, rect.height);
        this.selectable = selectable;
    }

    /**
     * null text leaves the current text in place.
     */
    public void restoreText(DocumentPanel panel, String t) { if (t != null) setText(t); }
    /**
     * Cached until the font name or size changes; without a name it uses SansSerif, plain, at
     * fontSize.
     */
    public FontInfo getFontItem() { if (font == null) font = new FontInfo(new Font(fontName == null ? "SansSerif" : fontName, Font.PLAIN, fontSize)); return font; }
    public Font getFont() { return getFontItem().font; }
    /**
     * Copies the name and size out of the font so a later rebuild after setSize keeps the same
     * face; a FontInfo without a font only replaces the cache.
     */
    public void setFont(FontInfo f) { font = f; if (f != null && f.font != null) { fontName = f.font.getName(); fontSize = f.font.getSize(); } }
    public void setFont(Font f) { setFont(new FontInfo(f)); }
    public void setFontName(String name) { fontName = name; font = null; }
    public void resetFont() { font = null; }
    public int getFontSize() { return fontSize; }
    /**
     * Sizes of 0 or less are ignored.
     */
    public void setSize(int size) { if (size > 0) { fontSize = size; font = null; } }
    public int getFontAngle() { return textRotation; }
    public int getFontResourceHeight() { return fontSize; }
    public double getTextScale() { return 1.0; }
    public int getImageFontSize(AnnotationHost host, ActivationListener listener) { return fontSize; }
    public boolean isNewFont() { return font == null; }
    public boolean isCustomFont() { return false; }
    public boolean isUnderline() { return underline; }
    public void setUnderline(boolean b) { underline = b; }
    public boolean isStrikethrough() { return strikethrough; }
    public void setStrikethrough(boolean b) { strikethrough = b; }
    public void setMultiline(boolean b) { multiline = b; }
    public void setWrap(boolean b) { wrap = b; }
    public boolean isInlineEditable() { return type == STAMP; }
    public boolean isSizedByDrag() { return type == TEXT; }

    public int getCaretPosition() { return caret; }
    public int getInsertIndex() { return caret; }
    /**
     * Clamped into 0..text length; unlike moveCaret it leaves the selection alone.
     */
    public void setInsertIndex(int i) { caret = Math.max(0, Math.min(i, text.length())); }
    public int getSelectionStart() { return selectionStart; }
    public int getSelectionEnd() { return selectionEnd; }
    public void clearTextSelection() { selectionStart = selectionEnd = -1; }
    public void setSelectionChanged(boolean b) { selectionChanged = b; }
    public boolean isCaretAtEnd() { return caret >= text.length(); }
    public void setLastKeyTime(long t) { lastKeyTime = t; }
    public String getClipboardText() { return clipboardText; }
    public void setClipboardText(String t) { clipboardText = t; }
    public void beginEdit() { undoText = text; }
    /**
     * Swaps the two texts, so a second undo restores what the first removed: after beginEdit on
     * "ab" and typing "c", undo gives "ab" and another undo gives "abc" again.
     */
    public void undo(DocumentPanel panel) { if (undoText != null) { String t = text; setText(undoText); undoText = t; } }

    /** Moves the caret; with the shift key the selection is grown from where the caret was. */
    private void moveCaret(int to, boolean extend) {
        // Clamping makes moves past either end stop at 0 or at the text length.
        to = Math.max(0, Math.min(to, text.length()));
        if (extend) {
            // A new selection starts empty at the old caret.
            if (selectionStart < 0) selectionStart = selectionEnd = caret;
            // Moves whichever end the caret is on: in "hello" with the caret at 3, shift-left
            // twice selects 1..3, and a shift-right then shrinks it to 2..3.
            if (caret == selectionStart) selectionStart = to; else selectionEnd = to;
            // When the moving end crosses the other, the two are swapped so start stays the
            // smaller.
            if (selectionStart > selectionEnd) { int t = selectionStart; selectionStart = selectionEnd; selectionEnd = t; }
        } else {
            // A move without shift drops any selection.
            clearTextSelection();
        }
        caret = to;
        selectionChanged = true;
    }

    /**
     * Index just after the previous newline: in "ab\ncd" position 4 gives 3, and position 0 gives
     * 0.
     */
    private int lineStart(int at) { return at > 0 ? text.lastIndexOf('\n', at - 1) + 1 : 0; }

    /**
     * Index of the next newline at or after the position, or the text length on the last line.
     */
    private int lineEnd(int at) { int i = text.indexOf('\n', at); return i < 0 ? text.length() : i; }

    public void moveLeft(boolean extend) { moveCaret(caret - 1, extend); }
    public void moveRight(boolean extend) { moveCaret(caret + 1, extend); }
    public void moveToTextStart(boolean extend) { moveCaret(0, extend); }
    public void moveToTextEnd(boolean extend) { moveCaret(text.length(), extend); }
    public void moveToLineStart(boolean extend) { moveCaret(lineStart(caret), extend); }
    public void moveToLineEnd(boolean extend) { moveCaret(lineEnd(caret), extend); }
    /**
     * Keeps the column, capped by the previous line's length: in "ab\ncdef" the caret at 7 (column
     * 4) moves to 2, the end of "ab"; on the first line it goes to 0.
     */
    public void moveUp(boolean extend) { int ls = lineStart(caret); moveCaret(ls == 0 ? 0 : lineStart(ls - 1) + Math.min(caret - ls, ls - 1 - lineStart(ls - 1)), extend); }
    /**
     * Keeps the column, capped by the next line's end: in "abcd\nef" the caret at 3 moves to 7,
     * the end of "ef"; on the last line it goes to the text end.
     */
    public void moveDown(boolean extend) { int le = lineEnd(caret); moveCaret(le >= text.length() ? text.length() : Math.min(le + 1 + caret - lineStart(caret), lineEnd(le + 1)), extend); }

    public void moveWordLeft(boolean extend) {
        // Skips whitespace left of the caret, then the word before it, landing on that word's
        // start.
        int i = caret;
        while (i > 0 && Character.isWhitespace(text.charAt(i - 1))) i--;
        while (i > 0 && !Character.isWhitespace(text.charAt(i - 1))) i--;
        moveCaret(i, extend);
    }

    public void moveWordRight(boolean extend) {
        // Skips the rest of the current word, then the whitespace after it, landing on the next
        // word's start.
        int i = caret;
        while (i < text.length() && !Character.isWhitespace(text.charAt(i))) i++;
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
        moveCaret(i, extend);
    }

    public int[] getGlyphX() { return null; }
    public int[] getGlyphY() { return null; }
    public int[] getGlyphWidths() { return null; }
    public int[] getGlyphHeights() { return null; }
    public String[] getGlyphIds() { return null; }
    public boolean supportsPartialRepaint(int rotation) { return false; }
    public void updateLayout(DocumentPanel panel, PageImage page) { }
    public boolean hasPlaceholder() { return false; }
    public boolean isPlaceholderShown() { return false; }
    public void clearPlaceholder() { }

    // ---- link and metadata

    public String getLink(DocumentPanel panel) { return link; }
    /**
     * Both link getters return the same field; the panel arguments are not used.
     */
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public void setLink(String link, DocumentPanel panel) { this.link = link; }
    public boolean isLinkable(DocumentPanel panel) { return true; }
    public String getTarget() { return link; }
    public String getViewState() { return viewState; }
    public void setViewState(String s, DocumentPanel panel) { viewState = s; }
    public boolean hasViewState(DocumentPanel panel) { return viewState != null; }
    /**
     * Stores the value as the view state, like setViewState.
     */
    public void applyValue(String value, DocumentPanel panel) { viewState = value; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getAuthor() { return author; }
    /**
     * A true changed marks the annotation modified, but false does not clear the mark.
     */
    public void setAuthorName(String author, boolean changed) { this.author = author; if (changed) modifiedFlag = true; }
    public String getBWName() { return modifiedBy; }
    public void setModifiedBy(String who) { modifiedBy = who; }
    /**
     * Here who becomes the author, while setLastModified stores who as modifiedBy.
     */
    public void setModifiedInfo(Date when, String who, boolean changed) { modified = when; author = who; if (changed) modifiedFlag = true; }
    public void setLastModified(Date when, String who) { modified = when; modifiedBy = who; }
    /**
     * Falls back to the creation date until a modification date is set.
     */
    public Date getDate() { return modified != null ? modified : created; }
    public long getCreated() { return created.getTime(); }
    /**
     * Replaces the creation date; the author is filled in only when unset, and changed is not
     * used.
     */
    public void setNote(Date when, String who, boolean changed) { created = when; if (author == null) author = who; }
    public void setComment(String c) { comment = c; }
    public String getComment() { return comment; }
    public long getChangeTime() { return changeTime; }
    /**
     * 0 when no modification date is set.
     */
    public long getModifyTime() { return modified == null ? 0 : modified.getTime(); }
    public void resetTimes() { changeTime = 0; }

    /** The entries of a data annotation (ANNOTINFO, page rotation), each KEY=VALUE. */
    public void initData(int type, String[] data) { this.type = type; setData(data); }

    /**
     * Example: {"page = 3", "none", "=x"} gives the single entry PAGE to "3"; entries without a
     * name before '=' are dropped, a repeated key keeps its last value, and null data gives an
     * empty table.
     */
    public void setData(String[] data) {
        this.data = data;
        // A fresh table on each call, so keys from earlier data do not linger.
        properties = new Hashtable();
        for (int i = 0; data != null && i < data.length; i++) {
            int eq = data[i].indexOf('=');
            if (eq > 0) properties.put(data[i].substring(0, eq).trim().toUpperCase(), data[i].substring(eq + 1).trim());
        }
    }

    public String[] getData() { return data; }
    /**
     * The key is upper-cased to match setData, so lookups ignore case.
     */
    public String getProperty(String key) { return properties == null ? null : (String) properties.get(key.toUpperCase()); }

    public static String[] buildInfoData(int page, String filterId, String filterVersion) {
        // Read back through setData these become the keys FILTERID, FILTERVERSION and PAGE.
        return new String[] { "FILTERID=" + filterId, "FILTERVERSION=" + filterVersion, "PAGE=" + page };
    }

    /**
     * Numeric keys are stored as their decimal strings, so they share the table with the named
     * string attributes; a null values argument removes the key.
     */
    public void setAttribute(int key, String[] values) { if (values == null) attributes.remove("" + key); else attributes.put("" + key, values); }
    public boolean hasAttribute(int key) { return attributes.containsKey("" + key); }

    // ---- flags

    public boolean isVisible() { return visible && !hidden; }
    public void setVisible(boolean b) { visible = b; }
    public void setVisibleFlag(boolean b, String user, boolean checkOwner) { visible = b; }
    /**
     * The user and owner check are not used here.
     */
    public boolean isVisible(String user, boolean checkOwner) { return isVisible(); }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean b) { hidden = b; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean b) { selected = b; }
    public boolean isSelectedAt(int i) { return selected; }
    public void resetSelection() { selectionBounds = null; }
    public boolean isLocked() { return locked; }
    public void setLocked(boolean b) { locked = b; }
    /**
     * Protected while the security model asks for a password and setUnlocked(true) has not been
     * called.
     */
    public boolean isProtected() { return security.isPasswordProtected() && !unlocked; }
    public boolean isUnlocked() { return unlocked; }
    public void setUnlocked(boolean b) { unlocked = b; }
    public boolean isReadOnly() { return readOnly; }
    public void setReadOnly(boolean b) { readOnly = b; }
    public boolean isDeleted() { return deleted; }
    public boolean isBurnedIn() { return burnedIn; }
    public void setBurnedIn(boolean b) { burnedIn = b; }
    public boolean isBurnMarked() { return burnedIn; }
    public void setBurnState(boolean b) { burnedIn = b; }
    public void setRedact(boolean b) { redact = b; }
    public boolean isRedact() { return redact; }
    public void setModified(boolean b) { modifiedFlag = b; }
    public boolean isModified() { return modifiedFlag; }
    /**
     * true also marks the annotation modified; false clears only changed.
     */
    public void setChanged(boolean b) { changed = b; if (b) modifiedFlag = true; }
    public boolean isChanged() { return changed; }
    public void setDirty(boolean b) { dirty = b; }
    public void setSaved(boolean b) { saved = b; }
    public void setEditing(boolean b) { editing = b; }
    public boolean isEditing() { return editing; }
    public void setDrawing(boolean b) { drawing = b; }
    public void setDrawn(boolean b) { drawn = b; }
    public void setComplete(boolean b) { complete = b; }
    public boolean isComplete() { return complete; }
    public boolean isHighlighted() { return highlighted; }
    public void setHighlighted(boolean b) { highlighted = b; }
    public boolean isActive() { return active; }
    public void setActive(boolean b) { active = b; }
    public boolean isEnabled() { return !deleted; }
    public void setSelectable(boolean b) { selectable = b; }
    public boolean isSelectable() { return selectable; }
    public void setInternal(boolean b) { internal = b; }
    public void setPersistent(boolean b) { persistent = b; }
    public void setPinned(boolean b) { pinned = b; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean b) { focused = b; }
    public void setExclusive(boolean b) { exclusive = b; }
    public boolean excludesOthers() { return exclusive; }
    public boolean isExcludable() { return redact; }
    public boolean isConfirmed() { return confirmed; }
    public void setConfirmed(boolean b) { confirmed = b; }
    public void setStale(boolean b) { stale = b; }
    public boolean needsReset(int rotation) { return stale; }
    public void setResized(boolean b) { resized = b; }
    public void setOption(boolean b) { option = b; }
    public boolean isFirstOption() { return option; }
    /**
     * The two option answers are always opposite.
     */
    public boolean isSecondOption() { return !option; }
    public void setInView(boolean b) { inView = b; }
    public void setAutoAdjust(boolean b) { autoAdjust = b; }
    public boolean isAdjustable() { return autoAdjust; }
    public boolean isRefreshPending() { return refreshPending; }
    public void clearRefreshPending() { refreshPending = false; }
    public boolean needsRefresh() { return changed; }
    public boolean isFixed() { return false; }
    public boolean isFront() { return selected; }
    public boolean isOverlay() { return false; }
    public boolean isFloating() { return true; }
    public boolean isFreeform() { return type == FREEHAND; }
    public boolean isAnchored() { return false; }
    public boolean isShared() { return false; }
    public boolean isGrouped() { return false; }
    public boolean isSimple() { return !isText(); }
    public boolean isSimpleDraw() { return false; }
    public boolean isShapeDrawable() { return true; }
    public boolean isArc() { return curved; }
    public boolean isReversed() { return false; }
    public boolean isRotatable() { return isText() || type == RECTANGLE; }
    /**
     * True for rotations that are not a multiple of 90.
     */
    public boolean isAngled() { return rotation % 90 != 0; }
    public boolean isAngleFlipped() { return false; }
    public boolean isBlended() { return alpha < 100; }
    public boolean isCompactBox() { return false; }
    public boolean isDraftActive() { return false; }
    public boolean isLineHandleActive() { return false; }
    public boolean hasToggleState() { return false; }
    public boolean hasLineStyle() { return dashed; }
    public boolean hasToolbar() { return true; }
    public boolean isToolbarHidden() { return toolbarHidden; }
    /** The view hides the toolbar of an annotation selected or moved until one of its handles is dragged (the editor lays it out then). */
    public void setToolbarHidden(boolean b) { toolbarHidden = b; }
    public boolean hasFrame() { return false; }
    public boolean isFrameShown() { return false; }
    public boolean needsLabel() { return false; }
    public boolean isIncluded() { return selected; }
    public boolean isHiddenInView() { return hidden; }
    public boolean isHiddenInPrint() { return false; }
    public int getVisibility() { return isVisible() ? 1 : 0; }
    /**
     * 1 for internal annotations, 2 otherwise.
     */
    public int getSource() { return internal ? 1 : 2; }
    public boolean usesMode(int rotation) { return false; }

    // ---- who may see and change it

    private boolean isOwner(String user) { return author == null || user == null || author.equals(user); }

    /**
     * Without checkOwner everyone counts as owner; with it, an unknown author or user matches too,
     * and otherwise the names must be equal: author "a" and user "b" give false.
     */
    public boolean isOwnedBy(String user, boolean checkOwner) { return !checkOwner || isOwner(user); }
    /**
     * Needs the annotation unlocked, writable and owned; isEditable below asks the permissions
     * instead of the owner.
     */
    public boolean isEditableBy(String user, boolean checkOwner) { return !readOnly && !locked && isOwnedBy(user, checkOwner); }
    public boolean isEditable() { return !readOnly && !locked && permissions.isEditable(); }
    /**
     * Deleting needs both the permission and the right to edit.
     */
    public boolean canDelete(String user, boolean checkOwner) { return permissions.isDeletable() && isEditableBy(user, checkOwner); }
    /**
     * Always checks ownership, whatever checkOwner says.
     */
    public boolean canEditSecurity(String user, boolean checkOwner) { return isOwnedBy(user, true); }
    public boolean matchesText(String user, boolean checkOwner) { return isOwnedBy(user, checkOwner) || isVisible(); }
    public boolean isAllowed(boolean editMode, String user, boolean checkOwner) { return !editMode || isVisible(user, checkOwner); }
    /**
     * An annotation without an author matches no one.
     */
    public boolean matchesOriginator(String user, boolean includeDeleted) { return (includeDeleted || !deleted) && author != null && author.equals(user); }
    /**
     * Compares the type name only, so a tool bar alias such as SQUARE does not match a rectangle.
     */
    public boolean matchesType(String typeName, boolean includeDeleted) { return (includeDeleted || !deleted) && getTypeName().equalsIgnoreCase(typeName); }
    public boolean matchesSource(String source, boolean checkOwner) { return true; }

    public SecurityModel getSecurityModel() { return security; }
    public Permissions getPermissions() { return permissions; }

    /** The document panel and source the annotation belongs to. */
    public void bindDocument(DocumentPanel panel, String documentKey, ActivationListener listener, ImageSource source) {
        // The listener is not kept; a later prepare replaces only the panel.
        this.document = panel;
        this.documentKey = documentKey;
        this.source = source;
    }

    public void prepare(DocumentPanel panel, ActivationListener listener, PageImage page, String debug, DocumentPanel panel2) { document = panel; }

    /** A copy with its own geometry, for the panel given. */
    public Annotation copyFor(DocumentPanel panel) {
        try {
            // The shallow clone shares everything not replaced below, among them the permissions,
            // security model, font, data, properties and saved shape.
            Annotation copy = (Annotation) super.clone();
            copy.rect = new LongRectangle(rect);
            copy.start = new LongPoint(start.x, start.y);
            copy.end = new LongPoint(end.x, end.y);
            // The geometry is separate, so moving the copy leaves the original in place; the
            // handle list and attribute table are cloned as containers, with their entries still
            // shared.
            copy.points = points.copy();
            copy.handleAreas = (Vector) handleAreas.clone();
            copy.attributes = (Hashtable) attributes.clone();
            copy.document = panel;
            return copy;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch is not expected to run.
            throw new InternalError(e);
        }
    }

    public String toString() {
        // Type name, id, page and computed bounds.
        return getTypeName() + "[" + id + ", page " + page + ", " + getBounds() + "]";
    }
}
