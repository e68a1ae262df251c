/*
 * Holds the parsed state of one VML shape element: its position and size, local coordinate space,
 * wrap settings, text box insets, text path styling and many Office-namespace flags, plus the
 * ShapeFill and VmlStroke objects that carry its paint. The two-argument constructor binds the
 * shape to a DocumentContext, creates a fresh fill and stroke, and passes the element to
 * readAttributes. readAttributes copies each attribute that is present over its default, splits
 * the inline style through parseStyle, and reads the wrap, OLEObject, imagedata and textbox
 * children. It then runs readStroke, readFill and readPath in that order, so later steps can
 * override earlier ones. Style and path lengths go through parseLength, whose result depends on
 * the owner's ready flag: while the flag is raised, unit suffixes are stripped and the raw number
 * is kept, and otherwise the value is converted to points.
 */
package com.renririx.ooxml.vml;

import com.renririx.ooxml.common.OpcImageStream;
import com.renririx.ooxml.common.PartContext;
import com.renririx.ooxml.wml.DocumentContext;
import com.renririx.opc.Relationship;
import com.renririx.xml.XmlElement;
import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class VmlShape2 {

    /**
     * Paint for the shape's interior. It stays null after the no-argument constructor until
     * setFill is called, yet readAttributes, readFill and readPath call into it without a null
     * check whenever a matching attribute or child is present.
     */
    private ShapeFill fill = null;

    /**
     * Outline settings. Like fill, it is null after the no-argument constructor, and readStroke
     * and readPath call into it without a null check when strokecolor, strokeweight, stroked, a
     * stroke child or strokeok is present.
     */
    private VmlStroke stroke = null;

    private boolean allowInCell = false;

    private boolean allowOverlap = false;

    private String alt = "";

    private String borderBottomColor = "";

    private String borderLeftColor = "";

    private String borderRightColor = "";

    private String borderTopColor = "";

    private boolean bullet = false;

    private boolean button = false;

    private String bwMode = "auto";

    private String bwNormal = "auto";

    private String bwPure = "auto";

    private Color chromaKey = null;

    private boolean clip = false;

    private boolean clipToWrap = false;

    private String connectorType = "straight";

    /**
     * X origin of the shape's local coordinate space, taken from the first component of
     * coordorigin. An empty component reads as 0.
     */
    protected float coordOriginX = 0.0f;

    protected float coordOriginY = 0.0f;

    /**
     * Width of the local coordinate space, taken from the first component of coordsize. It
     * defaults to 1000, and an empty component also falls back to 1000.
     */
    protected float coordSizeX = 1000.0f;

    protected float coordSizeY = 1000.0f;

    private int dgmLayout = 0;

    private int dgmLayoutMru = 0;

    private int dgmNodeKind = 1;
    private String kind = null;

    private boolean doubleClickNotify = false;

    private boolean forceDash = false;

    private boolean hr = false;

    private String hrAlign = "left";

    private String href = "";

    private boolean hrNoShade = false;

    private String hrPct = "";

    private boolean hrStd = false;

    private String id = "";

    private String insetMode = "custom";

    private boolean insetPen = true;

    private boolean ole = false;

    private boolean oleIcon = false;

    private boolean onDed = false;

    private boolean preferRelative = false;

    private boolean print = true;

    private String regroupId = "";

    private String spid = "";

    /**
     * Shape type number, parsed with Integer.parseInt from o:spt.
     */
    private int spt = 0;

    private String target = "";

    private String title = "";

    private boolean userDrawn = false;

    private boolean userHidden = false;

    private String wrapCoords = "";

    /**
     * Raw style attribute text, kept after parseStyle has copied the recognised entries into the
     * individual fields below.
     */
    private String style = null;

    /**
     * Package-private. Holds the relationship id from an OLEObject child's r:id attribute.
     */
    String oleRelId = "";

    /**
     * Package-private. Only the r:id on an imagedata child lands here, because the o:relid branch
     * in readAttributes stores its id in a local variable of the same name.
     */
    String imageRelId = "";

    private String flip = "";

    private String position = "static";

    /**
     * Length from the style's left entry, converted by parseLength. The margin, width and height
     * fields below are filled the same way from their style keys.
     */
    private double left = 0.0;

    private double marginLeft = 0.0;

    private double marginTop = 0.0;

	private double marginBottom = 0.0;	

	private double marginRight = 0.0;

	private double width = 0.0;

	private double height = 0.0;

    private String positionHorizontal = "absolute";

    private String positionHorizontalRelative = "text";

    private String positionVertical = "absolute";

    private String positionVerticalRelative = "text";

    /**
     * Stays at -1 unless the style carries mso-wrap-distance-bottom. The other three wrap
     * distances follow the same rule with their own keys.
     */
    private float wrapDistanceBottom = -1;

    private float wrapDistanceLeft = -1;

    private float wrapDistanceRight = -1;

    private float wrapDistanceTop = -1;

    private boolean wrapEdited = false;

    private String wrapStyle = "square";

    /**
     * Rotation from the style. A value ending in fd is divided by 2^16, and any other value is
     * kept as parsed.
     */
    private double rotation = 0.0;

    private boolean autoFit = false;

    private double top = 0.0;

    private String visibility = "inherit";

    private float zIndex = 0;

    /**
     * Context that supplies the OPC package, the relationships and the ready flag that parseLength
     * consults. It is null after the no-argument constructor, and in that case parseLength always
     * converts units.
     */
    private DocumentContext owner = null;

    private String direction = "ltr";

    private String layoutFlow = "horizontal";

    private String directionAlt = "context";

    private boolean fitShapeToText = false;

    private boolean fitTextToText = false;

    private String layoutFlowAlt = "bottom-to-up";

    private boolean nextTextbox = false;

    private float  rotate = 0;

    private float  textScale = 0;

    private String vTextAnchor = "alt";

    /**
     * readAttributes and layoutTextbox normalise this comma list and split it into the four double
     * fields below. Those fields start out at the parsed values of this default string.
     */
    private String inset =  "0.1in,0.05in,0.1in,0.05in"; //left,top,right,bottom

    private double insetTop = VmlValues.parseLength("0.05in");

    private double insetLeft = VmlValues.parseLength("0.1in");

    private double insetRight = VmlValues.parseLength("0.1in");

    private double insetBottom = VmlValues.parseLength("0.05in");

    /**
     * Set to true whenever the inset string is split into the four fields, and set to false
     * whenever a textbox rectangle is taken from textboxRect.
     */
    private boolean insetSet = true;

    /**
     * Text of the path's textboxrect attribute, or of whatever setInset last stored. readPath and
     * layoutTextbox turn it into the four textbox bounds below.
     */
    private String textboxRect = "";

    /**
     * Left edge of the text area. It is parsed from textboxRect while the ready flag is raised, so
     * the number is kept without any unit conversion.
     */
    private double textboxLeft = 0.0;

    private double textboxTop = 0.0;

    private double textboxRight = 0.0;

    private double textboxBottom = 0.0;

    private String font = "";

    private String fontFamily = "";

    private String fontSize = "";

    private String fontStyle = "normal";

    private String fontVariant = "normal";

    private String fontWeight = "normal";

    private boolean textShadow =  false;

    private String textDecoration = "none";

    private boolean vRotateLetters = false;

    private boolean vSameLetterHeights = false;

    private String vTextAlign = "left";

    private boolean vTextKern = false;

    private boolean vTextReverse = false;

    private String vTextSpacingMode = "tightening";

    private float  vTextSpacing = 100;

    private String textPath = "";

    private String altText = "";

    private boolean spareFlag = false;

    private boolean spareSwitch = false;

    private String spareText = "";

    private String spareLabel = "";

    private boolean gradientShapeOk = false;

    private String anchorY = "page";

    private String side = "left";

    /**
     * Wrap kind code from the w:wrap child's type attribute: none = 1, square = 2, topAndBottom =
     * 3, through = 4, tight = 5. It keeps its previous value for any other text.
     */
    private int wrapType = 1;

    private String anchorX = "page";

    /**
     * Set only through setBounds, and null until then.
     */
    private Rectangle2D.Float bounds = null;

    /**
     * Returned by isVisible. This class only reads it, so it stays false unless another class
     * assigns it.
     */
    protected boolean visible = false;

    private Relationship packagePart = null;

    /**
     * Writes the same field as setPositionHorizontalAlt. The other three position setters pair up
     * with their Alt forms in the same way.
     */
    public void setPositionHorizontal(final String s) {
        this.positionHorizontal = s;
    }

    public void setPositionHorizontalRelative(final String s) {
        this.positionHorizontalRelative = s;
    }

    public void setPositionVertical(final String s) {
        this.positionVertical = s;
    }

    public void setPositionVerticalRelative(final String s) {
        this.positionVerticalRelative = s;
    }

    public void setAlt(String alt) {
        this.alt = alt;
    }

    public float getCoordOriginX() {
        return this.coordOriginX;
    }

    public float getCoordOriginY() {
        return this.coordOriginY;
    }

    public boolean isVisible() {
		return this.visible;
	}

    public void setCoordOriginX(final float originX) {
        this.coordOriginX = originX;
    }

    public void setCoordOriginY(final float originY) {
        this.coordOriginY = originY;
    }

    public float getCoordSizeX() {
        return this.coordSizeX;
    }

    public float getCoordSizeY() {
        return this.coordSizeY;
    }

    public void setCoordSizeX(final float sizeX) {
        this.coordSizeX = sizeX;
    }

    public void setCoordSizeY(final float sizeY) {
        this.coordSizeY = sizeY;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getSpt() {
        return spt;
    }

    public void setWrapCoords(String wrapCoords) {
        this.wrapCoords = wrapCoords;
    }

    public String getFlip() {
        return flip;
    }

    public void setFlip(String flip) {
        this.flip = flip;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public double getLeft() {
        return left;
    }

    public void setLeft(final double left) {
        this.left = left;
    }

    /**
     * Stored as a double; this getter narrows it to float. getMarginTop, getWidth and getHeight
     * narrow their fields the same way.
     */
    public float getMarginLeft() {
        return (float)marginLeft;
    }

    public void setMarginLeft(final double marginLeft) {
        this.marginLeft = marginLeft;
    }

    public float getMarginTop() {
        return (float)marginTop;
    }

    public void setMarginTop(final double marginTop) {
        this.marginTop = marginTop;
    }

    public float getWidth() {
        return (float)width;
    }

    public void setWidth(final double width) {
        this.width = width;
    }

    public float getHeight() {
        return (float)height;
    }

    public void setHeight(final double height) {
        this.height = height;
    }

    public String getPositionHorizontal() {
        return positionHorizontal;
    }

    public void setPositionHorizontalAlt(String positionHorizontal) {
        this.positionHorizontal = positionHorizontal;
    }

    public String getPositionHorizontalRelative() {
        return positionHorizontalRelative;
    }

    public void setPositionHorizontalRelativeAlt(String positionHorizontalRelative) {
        this.positionHorizontalRelative = positionHorizontalRelative;
    }

    public String getPositionVertical() {
        return positionVertical;
    }

    public void setPositionVerticalAlt(final String positionVertical) {
        this.positionVertical = positionVertical;
    }

    public String getPositionVerticalRelative() {
        return positionVerticalRelative;
    }

    public void setPositionVerticalRelativeAlt(final String positionVerticalRelative) {
        this.positionVerticalRelative = positionVerticalRelative;
    }

    public float getWrapDistanceBottom() {
        return wrapDistanceBottom;
    }

    public float getWrapDistanceLeft() {
        return wrapDistanceLeft;
    }

    public float getWrapDistanceRight() {
        return wrapDistanceRight;
    }

    public float getWrapDistanceTop() {
        return wrapDistanceTop;
    }

    public double getRotation() {
        return rotation;
    }

    public void setRotation(final double rotation) {
        this.rotation = rotation;
    }

    public void setAutoFit(final boolean autoFit) {
        this.autoFit = autoFit;
    }

    public boolean isAutoFit() {
        return autoFit;
    }

    public double getTop() {
        return top;
    }

    public void setTop(final double top) {
        this.top = top;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isFitShapeToText() {
        return fitShapeToText;
    }

    public void setFitShapeToText(boolean fitShapeToText) {
        this.fitShapeToText = fitShapeToText;
    }

    public String getVTextAnchor() {
        return this.vTextAnchor;
    }

    public void setVTextAnchor(String anchor) {
        vTextAnchor = anchor;
    }

    /**
     * Returns textboxRect, which is the path's textbox rectangle string, not the inset string.
     */
    public String getInset() {
        return this.textboxRect;
    }

    /**
     * Overwrites textboxRect, so the next layoutTextbox call parses insetStr as the textbox
     * rectangle. The inset string itself is left unchanged.
     */
    public void setInset(final String insetStr) {
        this.textboxRect = insetStr;
    }

    public double getInsetTop() {
        return insetTop;
    }

    public double getInsetLeft() {
        return this.insetLeft;
    }

    public double getInsetRight() {
        return this.insetRight;
    }

    public double getInsetBottom() {
        return this.insetBottom;
    }

    public double getTextboxLeft() {
        return this.textboxLeft;
    }

    public void setTextboxLeft(final double textboxLeft) {
        this.textboxLeft = textboxLeft;
    }

    public double getTextboxTop() {
        return this.textboxTop;
    }

    public void setTextboxTop(final double textboxTop) {
        this.textboxTop = textboxTop;
    }

    public double getTextboxRight() {
        return this.textboxRight;
    }

    public void setTextboxRight(final double textboxRight) {
        this.textboxRight = textboxRight;
    }

    public double getTextboxBottom() {
        return this.textboxBottom;
    }

    public void setTextboxBottom(final double textboxBottom) {
        this.textboxBottom = textboxBottom;
    }

    public int getWrapType() {
        return this.wrapType;
    }

    public void setWrapType(final int wrapType) {
        this.wrapType = wrapType;
    }

    public ShapeFill getFill() {
        return this.fill;
    }

    public void setFill(final ShapeFill fill) {
        this.fill = fill;
    }

    public VmlStroke getStroke() {
        return this.stroke;
    }

    public void setStroke(final VmlStroke stroke) {
        this.stroke = stroke;
    }

    /**
     * Leaves owner, fill and stroke null. Reading attributes that touch fill, stroke or owner
     * therefore needs setFill and setStroke first, and owner has no setter.
     */
    public VmlShape2() {
    }

    public VmlShape2(final XmlElement element, final DocumentContext doc) {

        owner = doc;
        // The fill and stroke must exist before readAttributes runs, because the imagedata,
        // OLEObject, readFill, readStroke and readPath steps all write into them.
        fill = new ShapeFill(doc.getOwner(), owner);
        stroke = new VmlStroke(owner);
        XmlElement stylesElement = element;

        // This loop body runs exactly once, since stylesElement is cleared after the single
        // readAttributes call.
        while (stylesElement != null) {

            readAttributes(stylesElement);
            stylesElement = null;

        }
    }

    /**
     * Applies one element on top of the current state, in this order: the style string, plain and
     * Office-namespace attributes, the imagedata, OLEObject, wrap and textbox children, and then
     * readStroke, readFill and readPath. An attribute that is absent leaves its field untouched,
     * so calling this again on another element only layers new values over old ones.
     */
    public void readAttributes(final XmlElement element) {

        if (element != null) {

            // parseStyle runs first, so the later direct attributes of the same names (direction,
            // font-size and so on) replace any style-derived value. Note that parseStyle only sets
            // the position and size fields.
            if (element.hasAttribute(null, "style")) {

                style = element.getAttribute(null, "style", false);
                parseStyle(style);

            }
            // Each has-then-get pair below lets a missing attribute keep the field's declared
            // default rather than being reset.
            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "allowincell")) {

                allowInCell = element.getBooleanAttribute("urn:schemas-microsoft-com:office:office",
                        "allowincell", false);

            }
            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "allowoverlap")) {

                allowOverlap = element.getBooleanAttribute(
                        "urn:schemas-microsoft-com:office:office", "allowoverlap", false);

            }
            if (element.hasAttribute(null, "alt")) {

                alt = element.getAttribute(null, "alt", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "borderbottomcolor")) {

                borderBottomColor = element.getAttribute("urn:schemas-microsoft-com:office:office",
                        "borderbottomcolor", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "borderleftcolor")) {

                borderLeftColor = element.getAttribute("urn:schemas-microsoft-com:office:office", "borderleftcolor", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "borderrightcolor")) {

                borderRightColor = element.getAttribute("urn:schemas-microsoft-com:office:office", "borderrightcolor",
                        false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "bordertopcolor")) {

                borderTopColor = element.getAttribute("urn:schemas-microsoft-com:office:office", "bordertopcolor", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "bullet")) {

                bullet = element.getBooleanAttribute("urn:schemas-microsoft-com:office:office",
                        "bullet", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "button")) {

                button = element.getBooleanAttribute("urn:schemas-microsoft-com:office:office",
                        "button", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "bwmode")) {

                bwMode = element.getAttribute("urn:schemas-microsoft-com:office:office", "bwmode", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "bwnormal")) {

                bwNormal = element.getAttribute("urn:schemas-microsoft-com:office:office", "bwnormal", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "bwpure")) {

                bwPure = element.getAttribute("urn:schemas-microsoft-com:office:office", "bwpure", false);

            }

            if (element.hasAttribute(null, "chromakey")) {

                chromaKey = VmlValues.parseColor(element.getAttribute(null, "chromakey", false), null);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "clip")) {

                clip = element.getBooleanAttribute("urn:schemas-microsoft-com:office:office",
                        "clip", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "cliptowrap")) {

                clipToWrap = element.getBooleanAttribute("urn:schemas-microsoft-com:office:office",
                        "cliptowrap", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "connectortype")) {

                connectorType = element.getAttribute("urn:schemas-microsoft-com:office:office", "connectortype", false);

            }

            // The attribute is split on commas. For example, "10,20" gives 10 and 20; ",20" splits
            // into "" and "20", giving 0 and 20; and "10" sets only X and leaves Y unchanged. A
            // non-numeric component throws NumberFormatException from Float.parseFloat.
            if (element.hasAttribute(null, "coordorigin")) {

                final String temp = element.getAttribute(null, "coordorigin", false);
                final String[] points = temp.split(",");
                coordOriginX = (points[0].equals("")) ? 0.0f : java.lang.Float.parseFloat(points[0]);
                if (points.length > 1) {

                    coordOriginY = (points[1].equals("")) ? 0.0f : java.lang.Float.parseFloat(points[1]);

                }
            }

            // Same split as coordorigin, but an empty component becomes 1000 instead of 0. For
            // example, ",500" gives X = 1000 and Y = 500.
            if (element.hasAttribute(null, "coordsize")) {

                final String temp = element.getAttribute(null, "coordsize", false);
                final String[] points = temp.split(",");
                coordSizeX = (points[0].equals("")) ? 1000.0f : java.lang.Float.parseFloat(points[0]);
                if (points.length > 1) {

                    coordSizeY = (points[1].equals("")) ? 1000.0f : java.lang.Float.parseFloat(points[1]);

                }
            }

            // Integer.parseInt throws NumberFormatException for non-integer text. This applies to
            // all three dgm attributes and to spt.
            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "dgmlayout")) {

                dgmLayout = java.lang.Integer.parseInt(element.getAttribute("urn:schemas-microsoft-com:office:office",
                        "dgmlayout", false));

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "dgmlayoutmru")) {

                dgmLayoutMru = java.lang.Integer.parseInt(element.getAttribute(
                        "urn:schemas-microsoft-com:office:office", "dgmlayoutmru", false));

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "dgmnodekind")) {

                dgmNodeKind = java.lang.Integer.parseInt(element.getAttribute(
                        "urn:schemas-microsoft-com:office:office", "dgmnodekind", false));

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "doubleclicknotify")) {

                doubleClickNotify = element.getBooleanAttribute(
                        "urn:schemas-microsoft-com:office:office", "doubleclicknotify", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "forcedash")) {

                forceDash = element.getBooleanAttribute("urn:schemas-microsoft-com:office:office",
                        "forcedash", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "hr")) {

                hr = element.getBooleanAttribute("urn:schemas-microsoft-com:office:office",
                        "hr", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "hralign")) {

                hrAlign = element.getAttribute("urn:schemas-microsoft-com:office:office", "hralign", false);

            }

            if (element.hasAttribute(null, "href")) {

                href = element.getAttribute(null, "href", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "hrnoshade")) {

                hrNoShade = element.getBooleanAttribute("urn:schemas-microsoft-com:office:office",
                        "hrnoshade", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "hrpct")) {

                hrPct = element.getAttribute("urn:schemas-microsoft-com:office:office", "hrpct", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "hrstd")) {

                hrStd = element.getBooleanAttribute("urn:schemas-microsoft-com:office:office",
                        "hrstd", false);

            }

            if (element.hasAttribute(null, "id")) {

                id = element.getAttribute(null, "id", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "insetmode")) {

                insetMode = element.getAttribute("urn:schemas-microsoft-com:office:office", "insetmode", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "insetpen")) {

                insetPen = element.getBooleanAttribute("urn:schemas-microsoft-com:office:office",
                        "insetpen", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "ole")) {

                ole = element.getBooleanAttribute("urn:schemas-microsoft-com:office:office",
                        "ole", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "oleicon")) {

                oleIcon = element.getBooleanAttribute("urn:schemas-microsoft-com:office:office",
                        "oleicon", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "onded")) {

                onDed = element.getBooleanAttribute("urn:schemas-microsoft-com:office:office",
                        "onded", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "preferrelative")) {

                preferRelative = element.getBooleanAttribute(
                        "urn:schemas-microsoft-com:office:office", "preferrelative", false);

            }

            if (element.hasAttribute(null, "print")) {

                print = element.getBooleanAttribute(null, "print", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "regroupid")) {

                regroupId = element.getAttribute("urn:schemas-microsoft-com:office:office", "regroupid", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "spid")) {

                spid = element.getAttribute("urn:schemas-microsoft-com:office:office", "spid", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "spt")) {

                spt = java.lang.Integer.parseInt(element.getAttribute("urn:schemas-microsoft-com:office:office", "spt",
                        false));

            }

            if (element.hasAttribute(null, "target")) {

                target = element.getAttribute(null, "target", false);

            }

            if (element.hasAttribute(null, "title")) {

                title = element.getAttribute(null, "title", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "userdrawn")) {

                userDrawn = element.getBooleanAttribute("urn:schemas-microsoft-com:office:office",
                        "userdrawn", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "userhidden")) {

                userHidden = element.getBooleanAttribute(
                        "urn:schemas-microsoft-com:office:office", "userhidden", false);

            }

            if (element.hasAttribute("urn:schemas-microsoft-com:office:office", "wrapcoords")) {

                wrapCoords = element.getAttribute("urn:schemas-microsoft-com:office:office", "wrapcoords", false);

            }

            if (element.hasAttribute(null, "direction")) {

                direction = element.getAttribute(null, "direction", false);

            }

            if (element.hasAttribute(null, "layout-flow")) {

                layoutFlow = element.getAttribute(null, "layout-flow", false);

            }

            if (element.hasAttribute(null, "mso-direction-alt")) {

                directionAlt = element.getAttribute(null, "mso-direction-alt", false);

            }

            if (element.hasAttribute(null, "mso-fit-shapeto-text")) {

                fitShapeToText = element.getBooleanAttribute(null, "mso-fit-shapeto-text", false);

            }

            if (element.hasAttribute(null, "mso-fit-text-to-text")) {

                fitTextToText = element.getBooleanAttribute(null, "mso-fit-text-to-text", false);

            }

            if (element.hasAttribute(null, "mso-layout-flow-alt")) {

                layoutFlowAlt = element.getAttribute(null, "mso-layout-flow-alt", false);

            }

            if (element.hasAttribute(null, "mso-next-textbox")) {

                nextTextbox = java.lang.Boolean.getBoolean(element.getAttribute(null, "mso-next-textbox", false));

            }

            // mso-rotate, mso-text-scale and v-text-spacing go through Float.parseFloat, so a
            // value with units or other text throws NumberFormatException.
            if (element.hasAttribute(null, "mso-rotate")) {

                rotate = java.lang.Float.parseFloat(element.getAttribute(null, "mso-rotate", false));

            }

            if (element.hasAttribute(null, "mso-text-scale")) {

                textScale = java.lang.Float.parseFloat((element.getAttribute(null, "mso-text-scale", false)));

            }

            if (element.hasAttribute(null, "v-text-anchor")) {

                vTextAnchor = element.getAttribute(null, "v-text-anchor", false);

            }

            if (element.hasAttribute(null, "font")) {

                font = element.getAttribute(null, "font", false);

            }

            if (element.hasAttribute(null, "font-family")) {

                fontFamily = element.getAttribute(null, "font-family", false);

            }

            if (element.hasAttribute(null, "font-size")) {

                fontSize = element.getAttribute(null, "font-size", false);

            }

            if (element.hasAttribute(null, "font-style")) {

                fontStyle = element.getAttribute(null, "font-style", false);

            }

            if (element.hasAttribute(null, "font-variant")) {

                fontVariant = element.getAttribute(null, "font-variant", false);

            }

            if (element.hasAttribute(null, "font-weight")) {

                fontWeight = element.getAttribute(null, "font-weight", false);

            }

            if (element.hasAttribute(null, "mso-text-shadow")) {

                textShadow = element.getBooleanAttribute(null, "mso-text-shadow", false);

            }

            if (element.hasAttribute(null, "text-decoration")) {

                textDecoration = element.getAttribute(null, "text-decoration", false);

            }

            if (element.hasAttribute(null, "v-rotate-letters")) {

                vRotateLetters = element.getBooleanAttribute(null, "v-rotate-letters", false);

            }

            if (element.hasAttribute(null, "v-same-letters-heights")) {

                vSameLetterHeights = element.getBooleanAttribute(null, "v-same-letters-heights", false);

            }

            if (element.hasAttribute(null, "v-text-align")) {

                vTextAlign = element.getAttribute(null, "v-text-align", false);

            }

            if (element.hasAttribute(null, "v-text-kern")) {

                vTextKern = element.getBooleanAttribute(null, "v-text-kern", false);

            }

            if (element.hasAttribute(null, "v-text-reverse")) {

                vTextReverse = element.getBooleanAttribute(null, "v-text-reverse", false);

            }

            if (element.hasAttribute(null, "v-text-spacing-mode")) {

                vTextSpacingMode = element.getAttribute(null, "v-text-spacing-mode", false);

            }

            if (element.hasAttribute(null, "v-text-spacing")) {

                vTextSpacing = java.lang.Float.parseFloat(element.getAttribute(null, "v-text-spacing", false));

            }
            // Looks up the direct children that affect wrapping, embedded objects, image fill and
            // text insets. Any of them may be null.
            final XmlElement wrapElement = element.getChild("urn:schemas-microsoft-com:office:word", "wrap");
            final XmlElement oleElement = element.getChild("urn:schemas-microsoft-com:office:office", "OLEObject");
            final XmlElement imageDataElement = element.getChild(null, "imagedata");
            // An image reference turns the fill into an image fill: type 3, switched on, and
            // streamed from the owner's package through its relationships.
            if (imageDataElement != null) {
                if (imageDataElement.hasAttribute("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id")) {
                    imageRelId = imageDataElement.getAttribute(
                            "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id", false);
                    fill.setImage(new OpcImageStream(owner.getOpcPackage(), owner.getRelationships(), imageRelId));
                    fill.setType(3);
                    fill.setOn(true);
                }
                // If both r:id and o:relid are present, this second image replaces the first in
                // the fill. The field imageRelId keeps the r:id value, because this branch stores
                // the id in a local variable.
                if (imageDataElement.hasAttribute("urn:schemas-microsoft-com:office:office", "relid")) {
                    String imageRelId = imageDataElement.getAttribute("urn:schemas-microsoft-com:office:office", "relid", false);
                    fill.setImage(new OpcImageStream(owner.getOpcPackage(), owner.getRelationships(), imageRelId));
                    fill.setType(3);
                    fill.setOn(true);
                }
            }
            // An OLE relationship id only records the id and switches the fill on. It does not
            // change the fill type.
            if (oleElement != null) {

                if (oleElement.hasAttribute("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id")) {
                    oleRelId = oleElement.getAttribute(
                            "http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id", false);
                    fill.setOn(true);
                }
            }
            if (wrapElement != null) {

                if (wrapElement.hasAttribute(null, "anchorx")) {

                    anchorX = wrapElement.getAttribute(null, "anchorx", false);
                }
                if (wrapElement.hasAttribute(null, "anchory")) {

                    anchorY = wrapElement.getAttribute(null, "anchory", false);

                }
                if (wrapElement.hasAttribute(null, "side")) {

                    side = wrapElement.getAttribute(null, "side", false);

                }
                // Maps the type text onto the numeric codes described at the wrapType field. The
                // comparisons are case-sensitive, so for example "Square" leaves wrapType
                // unchanged.
                if (wrapElement.hasAttribute(null, "type")) {

                    final String temp = wrapElement.getAttribute(null, "type", false);
                    if (temp.equals("none")) {
                        wrapType = 1;
                    } else if (temp.equals("square")) {
                        wrapType = 2;
                    } else if (temp.equals("through")) {
                        wrapType = 4;
                    } else if (temp.equals("topAndBottom")) {
                        wrapType = 3;
                    } else if (temp.equals("tight")) {
                        wrapType = 5;
                    }
                }
            }
            // When a textbox child is present, the inset string is re-split even if the child has
            // no inset attribute. In that case the previously stored or default string is reused.
            final XmlElement textboxElement = element.getChild(null, "textbox");
            if (textboxElement != null) {
                Object textboxStyleOb = null;
                if (textboxElement.hasAttribute(null, "inset")) {
                    inset = textboxElement.getAttribute(null, "inset", false);
                }
                // Fill empty inset entries with zeros before splitting
                if (inset.charAt(0) == ',' && inset.charAt(1) == ',') {
                    // A leading ",," means left and top are both empty, so both become 0. The
                    // charAt(1) test requires the string to have at least two characters.
                    inset = inset.replaceFirst(",,", "0,0,");
                }
                if (inset.charAt(0) == ',') {
                    // A single leading comma means only the left value is empty. For example,
                    // ",0.1in,,0.05in" becomes "0,0.1in,,0.05in" here.
                    inset = inset.replaceFirst(",", "0,");
                }
                // Triple commas are handled before double ones, because a single pass of the ",,"
                // rule over ",,," only replaces the first pair and would leave ",0,,".
                inset = inset.replaceAll(",,,", ",0,0,");
                inset = inset.replaceAll(",,", ",0,");
                // Continuing the example, "0,0.1in,,0.05in" becomes "0,0.1in,0,0.05in" and splits
                // into four entries. String.split drops trailing empty entries, so a list ending
                // in commas yields fewer than four.
                final String[] paddings = inset.split(",");
                // At least two entries are required here, or paddings[1] is out of range.
                insetLeft = VmlValues.parseLength(paddings[0]);
                insetTop = VmlValues.parseLength(paddings[1]);
                if (paddings.length > 2) {
                    insetRight = VmlValues.parseLength(paddings[2]);
                }
                if (paddings.length > 3) {
                    insetBottom = VmlValues.parseLength(paddings[3]);
                } else {
                    insetBottom = 0.0;
                }
                insetSet = true;
            }
        }
        // These three calls run even when element is null and the block above was skipped, and
        // each of them dereferences element. Their order matters: readPath's fillok and strokeok
        // override filled and stroked from the other two.
        readStroke(element);
        readFill(element);
        readPath(element);
    }

    /**
     * Reads the path child's flags and, when possible, the textbox rectangle. The path's fillok
     * and strokeok switch the fill and stroke directly.
     */
    public void readPath(final XmlElement element) {

        final XmlElement pathElement = element.getChild(null, "path");
        if (pathElement != null) {

            if (pathElement.hasAttribute(null, "gradientshapeok")) {

                gradientShapeOk = pathElement.getBooleanAttribute(null, "gradientshapeok", false);

            }
            if (pathElement.hasAttribute(null, "fillok")) {

                fill.setOn(pathElement.getBooleanAttribute(null, "fillok", false));

            }
            if (pathElement.hasAttribute(null, "strokeok")) {

                stroke.setVisible(pathElement.getBooleanAttribute(null, "strokeok", false));

            }
            if (pathElement.hasAttribute(null, "textboxrect")) {

                textboxRect = pathElement.getAttribute(null, "textboxrect", false);

                // A rectangle containing '@' refers to formulas, which are not evaluated here, so
                // the textbox bounds keep their previous values.
                if (textboxRect.indexOf("@") == -1) {

                    final String[] rect = textboxRect.split(",");
                    // The simple form is four comma-separated numbers. For example,
                    // "100,200,900,800" sets left 100, top 200, right 900 and bottom 800.
                    if (rect.length == 4) {

                        // The ready flag makes parseLength strip units and keep raw numbers, so
                        // the bounds stay in shape coordinates. The finally block lowers the flag
                        // even if a parse throws.
                        owner.setReady(true);
                        try {
                            textboxLeft = parseLength(rect[0]);
                            textboxTop = parseLength(rect[1]);
                            textboxRight = parseLength(rect[2]);
                            textboxBottom = parseLength(rect[3]);
                            insetSet = false;
                        } finally {
                            owner.setReady(false);
                        }
                    } else {

                        // Other forms are flattened into up to 24 tokens, splitting first on
                        // semicolons and then on commas, so several rectangles can be listed.
                        int count = 0;
                        final String[] points = new String[24];
                        final String[] values = textboxRect.split(";");
                        for (int i = 0; i < values.length && count < points.length; i++) {

                            final String[] point = values[i].split(",");
                            for (int j = 0; j < point.length && count < points.length; j++) {

                                points[count] = point[j];
                                count++;

                            }
                        }

                        // With at least eight tokens, the second rectangle (tokens 4 to 7) is
                        // used. For example, "0,0,10,10;5,5,95,95" gives left 5, top 5, right 95
                        // and bottom 95.
                        if (count >= 8) {
                            owner.setReady(true);
                            try {
                                textboxLeft = parseLength(points[4]);
                                textboxTop = parseLength(points[5]);
                                textboxRight = parseLength(points[6]);
                                textboxBottom = parseLength(points[7]);
                                insetSet = false;
                            } finally {
                                owner.setReady(false);
                            }
                        }

                    }
                }
            }
        }

        return;

    }

    /**
     * Element attributes are applied first and the fill child afterwards, so the child's
     * parseAttributes can override filled, fillcolor and opacity. This runs after the imagedata
     * step in readAttributes.
     */
    public void readFill(final XmlElement element) {

        if (element.hasAttribute(null, "filled")) {

            fill.setOn(element.getBooleanAttribute(null, "filled", false));

        }
        if (element.hasAttribute(null, "fillcolor")) {

            String color = element.getAttribute(null, "fillcolor", false);

            if (color.equalsIgnoreCase("auto")) {
                
                // The keyword auto, compared ignoring case, is replaced with White before it
                // reaches the fill.
                color = "White";
            }
            fill.setColorName(color);
            // Setting type 0 here replaces the image type 3 chosen earlier from an imagedata child
            // on the same element.
            fill.setType(0);

        }
        if (element.hasAttribute(null, "opacity")) {

            final String value = element.getAttribute(null, "opacity", false);
            // parseFraction's result is narrowed to float before it is stored as the fill opacity.
            fill.setOpacity((float)VmlValues.parseFraction(value));

        }

        final XmlElement fillElement = element.getChild(null, "fill");
        if (fillElement != null) {

            // The fill is given the owner's owner before parsing, as the constructor does, so it
            // is attached to the same context.
            fill.setLayout(owner.getOwner());
            fill.parseAttributes(fillElement);

        }

        return;

    }
    
    /**
     * Applies outline attributes from the element and then the stroke child. The child's
     * loadAttributes runs last among these, but readPath's strokeok still runs after this whole
     * method.
     */
    public void readStroke(final XmlElement element) {

        if (element.hasAttribute(null, "strokecolor")) {

            String color = element.getAttribute(null, "strokecolor", false);
            if (color.equalsIgnoreCase("auto")) {
                
                // The keyword auto, compared ignoring case, is replaced with Black.
                color = "Black";
            }
            stroke.setStrokeColor(color);

        }
        if (element.hasAttribute(null, "strokeweight")) {

            final String value = element.getAttribute(null, "strokeweight", false);
            // Stroke weight is converted by VmlValues.parseLength, not by this class's
            // parseLength, so the owner's ready flag has no effect on it.
            stroke.setWeight(VmlValues.parseLength(value));

        }
        if (element.hasAttribute(null, "stroked")) {

            stroke.setVisible(element.getBooleanAttribute(null, "stroked", false));

        }
        final XmlElement strokeElement = element.getChild(null, "stroke");
        if (strokeElement != null) {

            stroke.loadAttributes(strokeElement);

        }
    }
    /**
     * Splits a CSS-like style into key/value pairs and copies the recognised keys into fields.
     * Keys are matched exactly, without trimming or case folding, so " left" or "Left" is ignored.
     */
    public void parseStyle(String s){
		
		HashMap<String,String> map = new HashMap<String,String>();
		String[] elements = s.split(";");
		for(int j = 0; j < elements.length; j++){
			// An entry with no colon gives a one-element array and is skipped. For "a:b:c", only
			// "b" is kept as the value.
			String[] element = elements[j].split(":");
			for(int i = 1; i < element.length; i++){
				String key = element[0];
				String value = element[1];
				// When a key appears more than once, the first value wins. For example,
				// "width:10pt;width:20pt" sets width to 10.
				if(!map.containsKey(key)){
					map.put(key, value);
				}
			}
		}
		if(map != null){
			Set set = map.entrySet();
	        Iterator iterator = set.iterator();
	        // Each key is tested independently, so the unspecified iteration order of HashMap does
	        // not change the result.
	        if(set!=null){
	        	while(iterator.hasNext()){
	        		Map.Entry me = (Map.Entry)iterator.next();
	        		if(me.getKey().toString().equals("position")){
	        			position = me.getValue().toString();
	        		}
	        		if(me.getKey().toString().equals("left")){
	        			left = parseLength(me.getValue().toString());
	        		}
	        		if(me.getKey().toString().equals("margin-left")){
	        			marginLeft = parseLength(me.getValue().toString());
	        		}
	        		if(me.getKey().toString().equals("margin-top")){
	        			marginTop = parseLength(me.getValue().toString());
	        		}
	        		if(me.getKey().toString().equals("width")){
	        			width = parseLength(me.getValue().toString());
	        		}
	        		if(me.getKey().toString().equals("height")){
	        			height = parseLength(me.getValue().toString());
	        		}
	        		if(me.getKey().toString().equals("flip")){
	        			flip = me.getValue().toString();
	        		}
	        		if(me.getKey().toString().equals("margin-bottom")){
	        			marginBottom = parseLength(me.getValue().toString());
	        		}
	        		if(me.getKey().toString().equals("margin-right")){
	        			marginRight = parseLength(me.getValue().toString());
	        		}
	        		if(me.getKey().toString().equals("mso-position-horizontal")){
	        			positionHorizontal = me.getValue().toString();
	        		}
	        		if(me.getKey().toString().equals("mso-position-horizontal-relative")){
	        			positionHorizontalRelative = me.getValue().toString();
	        		}
	        		if(me.getKey().toString().equals("mso-position-vertical")){
	        			positionVertical = me.getValue().toString();
	        		}
	        		if(me.getKey().toString().equals("mso-position-vertical-relative")){
	        			positionVerticalRelative = me.getValue().toString();
	        		}
	        		if(me.getKey().toString().equals("mso-wrap-distance-bottom")){
	        			wrapDistanceBottom = parseLength(me.getValue().toString());
	        		}
	        		if(me.getKey().toString().equals("mso-wrap-distance-left")){
	        			wrapDistanceLeft = parseLength(me.getValue().toString());
	        		}
	        		if(me.getKey().toString().equals("mso-wrap-distance-right")){
	        			wrapDistanceRight = parseLength(me.getValue().toString());
	        		}
	        		if(me.getKey().toString().equals("mso-wrap-distance-top")){
	        			wrapDistanceTop = parseLength(me.getValue().toString());
	        		}
	        		if(me.getKey().toString().equals("mso-wrap-edited")){
	        			wrapEdited = Boolean.getBoolean((me.getValue().toString()));
	        		}
	        		if(me.getKey().toString().equals("mso-wrap-style")){
	        			wrapStyle = me.getValue().toString();
	        		}
	        		// For a value with fd, "fd" is removed and the number is divided by 65536. For
	        		// example, "5898240fd" becomes 90.0, while "45" stays 45.0.
	        		if(me.getKey().toString().equals("rotation")){
	        			String value = me.getValue().toString();
	        			if(value.indexOf("fd") != -1){
	        				value = value.replaceAll("fd", "");
	        				double d = Double.parseDouble(value);
	        				rotation = d/Math.pow(2, 16);
	        			}else{
	        				rotation = Double.parseDouble(value);
	        			}
	        		}
	        		if(me.getKey().toString().equals("top")){
	        			top = parseLength(me.getValue().toString());
	        		}
	        		if(me.getKey().toString().equals("visability")){
	        			visibility = me.getValue().toString();
	        		}
	        		if(me.getKey().toString().equals("z-index")){
	        			// The z-index is parsed as a float. A non-numeric value throws
	        			// NumberFormatException.
	        			zIndex = Float.parseFloat(me.getValue().toString());
	        		}
	        	}
	        }
		}
    }
    /**
     * Converts a length to points, or returns the bare number while the owner is ready. In the
     * converting path, a missing unit counts as pixels, and a value whose last two characters are
     * not in, px, cm or mm is taken as already in points.
     */
    public float parseLength(String s){
		float value = 0;
		String unit = null;
		String valueStr = null;
		
		if(owner != null){
			// In ready mode, every occurrence of each unit string is removed before parsing. For
			// example, "0.1in" returns 0.1 and "12pt" returns 12.
			if(owner.isReady()){
				if(s.indexOf("pt") != -1){
					s = s.replaceAll("pt", "");
				}
				if(s.indexOf("in") != -1){
					s = s.replaceAll("in", "");
				}
				if(s.indexOf("px") != -1){
					s = s.replaceAll("px", "");
				}
				if(s.indexOf("cm") != -1){
					s = s.replaceAll("cm", "");
				}
				if(s.indexOf("mm") != -1){
					s = s.replaceAll("mm", "");
				}
				return Float.parseFloat(s);
			}
		}
		
		if(s.indexOf("pt") == -1 && s.indexOf("in") == -1 && s.indexOf("px") == -1 && s.indexOf("cm") == -1 && s.indexOf("mm" ) == -1){
			// With no recognised unit, the number is treated as pixels at 0.75 points each. For
			// example, "100" gives 75.
			value = (float) (Float.parseFloat(s) * .75);
			return value;
		}
		
		try{
			// The last two characters are taken as the unit and the rest as the number. For
			// example, "2.5cm" splits into "2.5" and "cm".
			valueStr = s.substring(0, s.length()-2);
			unit = s.substring(s.length()-2, s.length());
			
		}catch(Exception e){
			return 0;
		}
		
		if(unit.equals("in")){
			// Inches are converted at 72 points each, so "1in" gives 72. Below that, "10px" gives
			// 7.5, "2cm" about 56.69 and "10mm" about 28.35.
			value = 72 * Float.parseFloat(valueStr);
		}
		else if(unit.equals("px")){
			value = (float) (Float.parseFloat(valueStr) * .75);
		}
		else if(unit.equals("cm")){
			value = (float) (Float.parseFloat(valueStr) * 28.3464);	
		}
		else if(unit.equals("mm")){
			value = (float) (Float.parseFloat(valueStr) * 2.83464);
		}
		else{
			// Any other two-character suffix, such as pt, is left unconverted. For example, "12pt"
			// gives 12.
			value = Float.parseFloat(valueStr);
		}
		
		
		return value;
		
		
	}
    
    /** the role of the shape, such as "WaterMark" */
    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setBounds(Rectangle2D.Float bounds){
		this.bounds = bounds;
	}
	
	public Rectangle2D.Float getBounds(){
		return this.bounds;
	}

    /**
     * Re-derives the insets and the textbox rectangle from the stored inset and textboxRect
     * strings. Unlike readAttributes, it indexes all four inset entries, so the inset string must
     * normalise to at least four parts.
     */
    public void layoutTextbox(final PartContext cp) {

        if (inset.charAt(0) == ',' && inset.charAt(1) == ',') {
            inset = inset.replaceFirst(",,", "0,0,");
        }
        if (inset.charAt(0) == ',') {
            inset = inset.replaceFirst(",", "0,");
        }
        inset = inset.replaceAll(",,,", ",0,0,");
        inset = inset.replaceAll(",,", ",0,");
        final String[] paddings = inset.split(",");
        insetLeft = VmlValues.parseLength(paddings[0]);
        insetTop = VmlValues.parseLength(paddings[1]);
        insetRight = VmlValues.parseLength(paddings[2]);
        insetBottom = VmlValues.parseLength(paddings[3]);
        insetSet = true;
        // A rectangle containing '@' leaves the textbox bounds unchanged, the same as in readPath.
        if (textboxRect.indexOf("@") == -1) {

            final String[] rect = textboxRect.split(",");
            if (rect.length == 4) {

                // The flag is raised on cp around the four conversions and lowered afterwards.
                // parseLength takes its unit-stripping path only while owner reports ready. Each
                // entry is trimmed, so "0, 0, 100, 50" parses cleanly.
                cp.setReady(true);
                textboxLeft = parseLength(rect[0].trim());
                textboxTop = parseLength(rect[1].trim());
                textboxRight = parseLength(rect[2].trim());
                textboxBottom = parseLength(rect[3].trim());
                insetSet = false;
                cp.setReady(false);
            } else {

                int count = 0;
                final String[] points = new String[24];
                final String[] values = textboxRect.split(";");
                for (int i = 0; i < values.length && count < points.length; i++) {

                    final String[] point = values[i].split(",");
                    for (int j = 0; j < point.length && count < points.length; j++) {

                        points[count] = point[j];
                        count++;

                    }
                }
            }

        }

        return;

    }
}
