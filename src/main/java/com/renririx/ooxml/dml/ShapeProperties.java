/*
 * Holds the resolved drawing properties of one shape (position and size in points, rotation,
 * flips, line look, arrow ends, fill and geometry) and fills them from DrawingML elements.
 * parseShapeProperties is the entry point: it reads the line, then the fill, then the transform,
 * and builds the geometry last because the geometry rectangle is derived from the position and
 * size the transform just set. A second constructor seeds a new instance from a placeholder's
 * properties before the shape's own elements are parsed on top. Colours go through parseColor,
 * which resolves preset, scheme, scRGB and sRGB colours and applies channel, shade and tint
 * modifiers.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.color.ColorUtil;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.opc.OpcPackage2;
import com.renririx.xml.XmlElement;
import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;

/**
 * Represents a Shape's Property.
 * 
 * <P>Shape Properties are used for two purposes:
 * <p>
 * The first purpose is to describe an instance of a graphical element inside a 
 * document. This is known as instance mode, and allows the presence of the xfrm
 * element so that the graphical element can be positioned and transformed on the 
 * page. 
 * </p>
 * <p>
 * The other type (graphical element definition) is used to describe a 
 * shape contained inside the style or formatting collections, such as a theme. 
 * These shape properties are used in a definition file (*.thmx) or a 
 * theme as the style for a graphical element. In this mode, fill is a 
 * theme color placeholder, and been enhanced to support a full set of DrawingML 
 * shape properties, such as custom geometry, effects, etc. Furthermore,
 * shapes' sz (size) and position are not allowed in shape definitions. 
 * </p>
 */
public class ShapeProperties {
    /** DrawingML main namespace. */
    static final String DRAWINGML_NS = "http://schemas.openxmlformats.org/drawingml/2006/main";

    /** Arrow end types. */
    private static final int TYPE_NONE = 0;
    /**
     * Values returned by getHeadType and getTailType; an unrecognised type string yields -1 rather
     * than one of these.
     */
    private static final int TYPE_TRIANGLE = 1;
    private static final int TYPE_STEALTH = 2;
    private static final int TYPE_DIAMOND = 3;
    private static final int TYPE_OVAL = 4;
    private static final int TYPE_ARROW = 5;

    /** Arrow end lengths and widths. */
    private static final int LENGTH_SHORT = 0;
    /**
     * parseArrowWidth also returns these length constants, so widths and lengths share the 0 to 2
     * scale.
     */
    private static final int LENGTH_MIDDLE = 1;
    private static final int LENGTH_LONG = 2;
    private static final int WIDTH_MIDDLE = 1;

    /** Shape Position X Value. */
    private float x;
    /** Shape Position Y Value. */
    private float y;
    /** Shape Size Width. */
    private float width;
    /** Shape Size Height. */
    private float height;

    /**
     * Child Offset specifies the offset of child shapes in a group shape.
     * These attributes define the offset within the local coordinate 
     * system of the parent group shape as a whole. 
     * In this coordinate space, 0 px represents the left edge of the 
     * image as placed by the cNvPr of the parent group shape. The x-axis
     *  of the local coordinate system is horizontal, with positive values
     *  going right. The child coordinates are scaled (and possibly rotated
     *  or flipped) by the x and y attributes of the parent group shape.
     */
    private float childX;
    /** See @childX */
    private float childY;
    /**
     * Specifies the extents (size) of the children bounding box. The 
     * equality chExt.cx = ext.cx implies the child coordinates are
     * unscaled along the x-axis, that is, any increase in the child 
     * x-coordinate will result in a corresponding positive increase 
     * in the group transformation. If chExt.cx != ext.cx, then the 
     * child coordinates are scaled or compressed along the x-axis. 
     */
    private float childWidth;
    /** See @childWidth */
    private float childHeight;
    /** Placeholder index and type of the shape. */
    private long placehlderIdx;
    /**
     * Empty for shapes that are not placeholders; set only through setPlaceholder.
     */
    private String placehlderType;
    /** Rotation of the shape in degree. */
    private int rotation;
    /** Vertical and Horizontal flip.*/
    private boolean flipH;
    private boolean flipV;
    /** Name of predefine shape. */
    private String presetName = "";
    /**
     * Line cap name as written in the ln element; starts as "sq" until a style or ln element
     * replaces it.
     */
    private String cap;
    private Color lineColor;
    /** Array of float indicating dash info and space info. */
    private float[] dashPattern;
    private boolean lineVisible = true;

    private ShapeGeometry geometry = null;
    /**
     * Line width in points, converted from EMU in parseLine or taken from a line style.
     */
    private float lineWidth = 0;
    private String lineJoin = "round";
    private float miterLimit = 1.0f;
    private int headType = TYPE_NONE;
    private int headLength = LENGTH_MIDDLE;
    private int headWidth = WIDTH_MIDDLE;
    private int tailType = TYPE_NONE;
    private int tailLength = LENGTH_MIDDLE;
    private int tailWidth = WIDTH_MIDDLE;
    /**
     * Maps scheme colour names to other scheme names before they are resolved; may be null, in
     * which case names are used unchanged.
     */
    private HashMap colorMap = null;
    /** A reference to the PresentationContext */
    private final PresentationContext context;
    /** A reference to the OPC part */
    private final OpcPackage2 part;
    private FillBase fill = null;
    private int id;
    /**
     * Scale factors default to 1 and are only changed through their setters.
     */
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;

    /**
     * Starts from a placeholder's properties: the line settings, a clone of the fill, preset name,
     * position, size, rotation and flips are taken from source, while geometry, arrow ends, child
     * offsets, scales and placeholder identity start empty or default. Geometry stays null until a
     * parse method builds it.
     */
    public ShapeProperties(PresentationContext context, int id, OpcPackage2 part, ShapeProperties source, HashMap colorMap){
        this.placehlderIdx = 0;
        this.id = id;
        this.placehlderType = "";
        this.cap = "sq";
        this.context = context;
        this.part = part;
        this.colorMap = colorMap;

        cap = source.cap;
        if(source.getFill() != null)
            this.fill = (FillBase)source.getFill().clone();
        lineJoin = source.getLineJoin();
        miterLimit = source.getMiterLimit();
        this.lineVisible = source.isLineVisible();
        this.lineColor = source.getLineColor();
        this.dashPattern = source.getDashPattern();
        this.lineWidth = source.getLineWidth();
        this.presetName = source.getPresetName();
        this.x = source.getX();
        this.y = source.getY();
        this.width = source.getWidth();
        this.height = source.getHeight();
        this.rotation = source.getRotation();
        this.flipH = source.isFlipH();
        this.flipV = source.isFlipV();
        this.presetName = source.getPresetName();
	}

    public ShapeProperties(PresentationContext context, int id, OpcPackage2 part, HashMap colorMap) {
        placehlderIdx = 0;
        placehlderType = "";
        cap = "sq";
        scaleX = 1.0f;
        scaleY = 1.0f;
        fill = null;
        rotation = 0;
        flipH = false;
        flipV = false;
        presetName = "";
        geometry = null;
        lineWidth = 0;
        lineJoin = "round";
        miterLimit = 1.0f;
        headType = TYPE_NONE;
        headLength = LENGTH_MIDDLE;
        headWidth = WIDTH_MIDDLE;
        tailType = TYPE_NONE;
        tailLength = LENGTH_MIDDLE;
        tailWidth = WIDTH_MIDDLE;
        lineVisible = true;

        this.id = id;
        this.context = context;
        this.part = part;
        this.colorMap = colorMap;

        cap = "sq";
    }

	/**
	 * Copies the cap, join, miter limit, visibility, colour, dashes and width from the line style.
	 * When the style has no concrete colour, its scheme name is resolved through getFontForScript,
	 * except for "phClr", which leaves the colour null so a colour given with the style reference
	 * can supply it.
	 */
	public void applyStyleRef(LineStyle style) {
        cap = style.getCapType();
        lineJoin = style.getJoinType();
        miterLimit = style.getMiterLimit();
        lineVisible = style.isVisible();
        lineColor = style.getColor();
        if (lineColor == null) {
            String schemeName = style.getSchemeColor();
            if (schemeName.compareToIgnoreCase("phClr") != 0) {
                lineColor = ColorUtil.parseColor(context.getPresentation().getFontForScript(schemeName));
            }
        }
        dashPattern = style.getDashArray();
        lineWidth = style.getWidth();
	}

    /**
     * Stores a clone, so later changes to the passed fill do not reach this shape.
     */
    public void setFill(FillBase fill){
        this.fill = (FillBase) fill.clone();
    }

    public FillBase getFill(){
        return fill;
    }

    /**
     * Returns false only for a null element. The ln element is parsed before the fill, and xfrm
     * before the geometry, because the geometry rectangle is built from x, y, width and height;
     * with no prstGeom or custGeom a "rect" preset is applied.
     */
    public boolean parseShapeProperties(XmlElement spPr){
        if(spPr == null)
            return false;
        XmlElement ln = spPr.getChild(DRAWINGML_NS, "ln");
        if (ln != null)
            parseLine(ln);
            // noFill yields a disabled FillBase of type 0; without any recognised fill child the
            // existing fill, for instance one from a placeholder or style, is kept.
            if(spPr.getChild(DRAWINGML_NS, "noFill") != null){
                this.fill = new FillBase(0);
                fill.setEnabled(false);
            } else {
            XmlElement solidFill;
            if ((solidFill = spPr.getChild(DRAWINGML_NS, "solidFill")) != null)
                this.fill = new SolidColorFill(solidFill, context.getPresentation(), colorMap);
            else if ((solidFill = spPr.getChild(DRAWINGML_NS, "blipFill")) != null)
                this.fill = new BlipFill(solidFill, part, context.getOpcPackage());
            else if ((solidFill = spPr.getChild(DRAWINGML_NS, "gradFill")) != null)
                this.fill = new GradientFill(solidFill, context.getPresentation(), colorMap);
        }
            XmlElement xfrm = spPr.getChild(DRAWINGML_NS, "xfrm");
        if (xfrm != null)
            parseTransform(xfrm);
        XmlElement geom;
        if ((geom = spPr.getChild(DRAWINGML_NS, "prstGeom")) != null)
            parsePresetGeometry(geom);
        else if ((geom = spPr.getChild(DRAWINGML_NS, "custGeom")) != null)
            parseCustomGeometry(geom);
        else
            this.applyPresetGeometry("rect");

        return true;
    }

        /**
         * lineWidth is set before parseDashPattern runs, because preset dashes are scaled by it.
         * Example: w="25400" gives 2.0 points, and a "dash" preset then becomes {10, 6}.
         */
        public boolean parseLine(XmlElement ln) {
        if (ln == null)
            return false;
        if(ln.hasAttribute(null, "cap"))
            cap = ln.getAttribute(null, "cap", false);

            if(ln.hasAttribute(null, "w")) {
            lineWidth = ln.getIntAttribute(null, "w", 0);
            // EMU to points
            lineWidth = lineWidth / 12700.0f;
            }
            // noFill hides the line but leaves its colour unchanged.
            if (ln.getChild(DRAWINGML_NS, "noFill") != null) {
            lineVisible = false;
            } else {
                XmlElement el = ln.getChild(DRAWINGML_NS, "solidFill");
            if (el != null) {
                lineColor = parseColor(el);
            }
            }

            lineJoin = parseLineJoin(ln);
            dashPattern = parseDashPattern(ln);

        XmlElement el = ln.getChild(DRAWINGML_NS, "headEnd");
        if (el != null)
            parseArrowEnd(el, true);
        el = ln.getChild(DRAWINGML_NS, "tailEnd");
            if (el != null)
            parseArrowEnd(el, false);

        return true;
    }

    /**
     * Returns "bevel" when a bevel child exists, even if miter is also present, then "miter",
     * otherwise "round". As a side effect a miter lim value is divided by 100000 with integer
     * division into miterLimit, so lim="800000" gives 8.
     */
    public String parseLineJoin(XmlElement ln) {
        if (ln == null)
            return null;
        if (ln.getChild(DRAWINGML_NS, "bevel") != null)
            return "bevel";
        XmlElement el;
        if ((el = ln.getChild(DRAWINGML_NS, "miter")) != null) {
                if (el.hasAttribute(null, "lim")) {
                    miterLimit = el.getIntAttribute(null, "lim", 0) / 100000;
                }
                return "miter";
            }
        return "round";
    }

    /**
     * Returns null when no dash element applies. custDash entries are percentages of the line
     * width in 1/100000 units, so d="300000" and sp="100000" with a 2 point line give {6, 2}. A
     * custDash without ds children falls through to prstDash.
     */
    public float[] parseDashPattern(XmlElement ln) {
        XmlElement el = null;
        XmlElement[] els = null;
        float[] dashPattern = null;
        String dash = "";
        if (ln == null)
            return null;
        if((el = ln.getChild(DRAWINGML_NS, "custDash")) != null) {
                   els = el.getChildren(DRAWINGML_NS, "ds");
                   if(els != null){
                       dashPattern = new float[els.length * 2];
                       for (int i = 0; i < dashPattern.length; i +=2) {
                           dashPattern[i] = (els[i / 2].getIntAttribute(null, "d", 0) / 100000f) * lineWidth;
                           dashPattern[i + 1] = (els[i / 2].getIntAttribute(null, "sp", 0) / 100000f) * lineWidth;
                       }
                return dashPattern;
            }
                }
        // Most presets are multiples of lineWidth; sysDashDot and sysDashDotDot use fixed point
        // values, and an unknown val returns null.
        if ((el = ln.getChild(DRAWINGML_NS, "prstDash")) != null) {
            if(!el.hasAttribute(null, "val"))
                return dashPattern;
            dash = el.getAttribute(null, "val", false);
                if (dash.equals("dash")) {
                dashPattern = new float[] {
                    5 * lineWidth, 3 * lineWidth
                };
            } else if (dash.equals("dashDot")) {
                dashPattern = new float[] {
                    5 * lineWidth, 3 * lineWidth, lineWidth,
                    3 * lineWidth
                };
            } else if (dash.equals("dot")) {
                dashPattern = new float[] {
                    lineWidth, lineWidth * 2
                };
            } else if (dash.equals("lgDash")) {
                dashPattern = new float[] {
                    10 * lineWidth, 3 * lineWidth
                };
            } else if (dash.equals("lgDashDot")) {
                dashPattern = new float[] {
                    10 * lineWidth, 3 * lineWidth, lineWidth,
                    3 * lineWidth
                };
            } else if (dash.equals("lgDashDotDot")) {
                dashPattern = new float[] {
                    10 * lineWidth, 3 * lineWidth, lineWidth,
                    3 * lineWidth, lineWidth, 3 * lineWidth
                };
            } else if (dash.equals("sysDash")) {
                dashPattern = new float[] {
                    3 * lineWidth, lineWidth
                };
            } else if (dash.equals("sysDashDot")) {
                dashPattern = new float[] {
                    8, 3, 5, 3
                };
            } else if (dash.equals("sysDashDotDot")) {
                dashPattern = new float[] {
                    8, 3, 5, 3, 5, 3
                };
            } else if (dash.equals("sysDot")) {
                dashPattern = new float[] {
                    lineWidth, lineWidth
                };
            }
            return dashPattern;
            }
            return dashPattern;
    }

    /**
     * Each attribute is applied only when present, so a missing type, len or w keeps the current
     * value for that end.
     */
    private void parseArrowEnd(XmlElement headend, boolean isheadend) {
        String s = "";
        if (headend.hasAttribute(null, "type")) {
            s = headend.getAttribute(null, "type", false);
            if (isheadend)
                headType = parseArrowType(s);
            else
                tailType = parseArrowType(s);
        }
        if (headend.hasAttribute(null, "len")) {
            s = headend.getAttribute(null, "len", false);
            if (isheadend)
                headLength = parseArrowLength(s);
            else
                tailLength = parseArrowLength(s);
        }
        if (headend.hasAttribute(null, "w")) {
            s = headend.getAttribute(null, "w", false);
            if (isheadend)
                headWidth = parseArrowWidth(s);
            else
                tailWidth = parseArrowWidth(s);
        }
    }

    private int parseArrowWidth(String s) {
        if (s.equals("small"))
            return LENGTH_SHORT;
        if (s.equals("med"))
            return LENGTH_MIDDLE;
        if (s.equals("lg"))
            return LENGTH_LONG;
        else
            return LENGTH_MIDDLE;
    }

    private int parseArrowLength(String s) {
        if (s.equals("small"))
            return LENGTH_SHORT;
        if (s.equals("med"))
            return LENGTH_MIDDLE;
        if (s.equals("lg"))
            return LENGTH_LONG;
        else
            return LENGTH_MIDDLE;
    }

    /**
     * Returns -1 for any string not in the list, including differing case.
     */
    private int parseArrowType(String s) {
        if (s.equals("none"))
            return TYPE_NONE;
        else if (s.equals("triangle"))
            return TYPE_TRIANGLE;
        else if (s.equals("stealth"))
            return TYPE_STEALTH;
        else if (s.equals("diamond"))
            return TYPE_DIAMOND;
        else if (s.equals("oval"))
            return TYPE_OVAL;
        else if (s.equals("arrow"))
            return TYPE_ARROW;
        else
            return -1;
    }

    /**
     * Resolves the first recognised colour child, checked in the order prstClr, schemeClr,
     * scrgbClr, srgbClr, and returns opaque white, without modifiers, when none is present.
     * Modifiers are then read from that colour element: red, green, blue and alpha replace a
     * channel from a 1/100000 fraction, so val="50000" gives 127.
     */
    public Color parseColor(XmlElement color) {
        XmlElement el = null;
        Color c = null;
        int r, g, b, a;
        String colorName = null;
        float lum = 0;

        if ((el = color.getChild(DRAWINGML_NS, "prstClr")) != null) {
            if (el.hasAttribute(null, "val"))
                c = ColorUtil.parseColor(el.getAttribute(null, "val", false));
        } else if ((el = color.getChild(DRAWINGML_NS, "schemeClr")) != null) {
            if (el.hasAttribute(null, "val")) {
                colorName = el.getAttribute(null, "val", false);
                // The colour map is applied first, so a name such as a background alias is
                // replaced by the scheme name it maps to before lookup.
                if(colorMap != null && colorMap.containsKey(colorName))
                    colorName = (String)colorMap.get(colorName);
                if (context != null)
                    c = ColorUtil.parseColor(context.getPresentation().getFontForScript(colorName));
            }
        } else if ((el = color.getChild(DRAWINGML_NS, "scrgbClr")) != null) {
            r = 0;
            g = 0;
            b = 0;
            if (el.hasAttribute(null, "r")) {
                r = el.getIntAttribute(null, "r", 0);
            }
            if (el.hasAttribute(null, "g")) {
                g = el.getIntAttribute(null, "g", 0);
            }
            if (el.hasAttribute(null, "b")) {
                b = el.getIntAttribute(null, "b", 0);
            }
            // scRGB components are fractions in 1/100000, scaled to 0 to 255 with integer
            // arithmetic; r="100000" gives 255.
            c = new Color(r * 255 / 100000, g * 255 / 100000, b * 255 / 100000);
        } else if ((el = color.getChild(DRAWINGML_NS, "srgbClr")) != null) {
            if (el.hasAttribute(null, "val")) {
                c = ColorUtil.parseColor(el.getAttribute(null, "val", false));
            }
        } else {
            c = new Color(255, 255, 255);
            return c;
        }
        r = c.getRed();
        g = c.getGreen();
        b = c.getBlue();
        a = c.getAlpha();

        XmlElement cEl;
        if ((cEl = el.getChild(DRAWINGML_NS, "red")) != null) {
            r = (cEl.getIntAttribute(null, "val", 0)) * 255 / 100000;
        }
        if ((cEl = el.getChild(DRAWINGML_NS, "green")) != null) {
            g = (cEl.getIntAttribute(null, "val", 0)) * 255 / 100000;
        }
        if ((cEl = el.getChild(DRAWINGML_NS, "blue")) != null) {
            b = (cEl.getIntAttribute(null, "val", 0)) * 255 / 100000;
        }
        if ((cEl = el.getChild(DRAWINGML_NS, "alpha")) != null) {
            a = (cEl.getIntAttribute(null, "val", 0)) * 255 / 100000;
        }

        c = new Color(r, g, b, a);

        // Shade scales each channel towards black: val="50000" turns red 200 into 100.
        if ((cEl = el.getChild(DRAWINGML_NS, "shade")) != null) {
            lum = cEl.getFloatAttribute(null, "val", 0f) / (float)100000;
            c = new Color((int) (r * lum), (int) (g * lum), (int) (b * lum), a);
        }
        // Tint blends each channel towards white from the unshaded r, g and b, so when both are
        // present the tint result replaces the shade result. val="25000" turns 200 into 241.
        if ((cEl = el.getChild(DRAWINGML_NS, "tint")) != null) {
            lum = cEl.getFloatAttribute(null, "val", 0f) / (float)100000;
            c = new Color((int) (r * lum + 255*(1 - lum)), (int) (g * lum + 255 * (1 - lum)), (int) (b * lum + 255 * (1 - lum)), a);
        }
        return c;
    }

    /**
     * Parses the TransformShape data.
     *
     * @param xfrm the Element contains the TransformShape data.
     * @return false if xfrm is null, true otherwise.
     */
    public boolean parseTransform(XmlElement xfrm) {
        if(xfrm == null)
            return false;
        if(xfrm.hasAttribute(null, "flipH"))
            flipH = xfrm.getBooleanAttribute(null, "flipH", false);
        if(xfrm.hasAttribute(null, "flipV"))
            flipV = xfrm.getBooleanAttribute(null, "flipV", false);
        // Rotation is stored in whole degrees; rot="5400000" gives 90.
        if(xfrm.hasAttribute(null, "rot")) {
            rotation = xfrm.getIntAttribute(null, "rot", 0);
            rotation = rotation / 60000;
        }
        // Offsets and extents are converted from EMU to points at 12700 EMU per point; cx="914400"
        // gives a width of 72.
        XmlElement off = xfrm.getChild(DRAWINGML_NS, "off");
        if (off != null) {
            if (off.hasAttribute(null, "x")) {
                x = off.getFloatAttribute(null, "x", 0.0f) / 12700.0f;
            }
            if (off.hasAttribute(null, "y")) {
                y = off.getFloatAttribute(null, "y", 0.0f) / 12700.0f;
            }
    	}

        XmlElement ext = xfrm.getChild(DRAWINGML_NS, "ext");
        if (ext != null) {
            if (ext.hasAttribute(null, "cx")) {
                width = ext.getFloatAttribute(null, "cx", 0.0f) / 12700.0f;
            }
            if (ext.hasAttribute(null, "cy")) {
                height = ext.getFloatAttribute(null, "cy", 0.0f) / 12700.0f;
            }
    	}

        // Child offset and extent matter only for group shapes and are kept separately from the
        // shape's own position.
        XmlElement chOff = xfrm.getChild(DRAWINGML_NS, "chOff");
        if (chOff != null) {
            if (chOff.hasAttribute(null, "x")) {
                childX = chOff.getFloatAttribute(null, "x", 0.0f) / 12700.0f;
            }
            if (chOff.hasAttribute(null, "y")) {
                childY = chOff.getFloatAttribute(null, "y", 0.0f) / 12700.0f;
            }
    	}

        XmlElement chExt = xfrm.getChild(DRAWINGML_NS, "chExt");
        if (chExt != null) {
            if (chExt.hasAttribute(null, "cx")) {
                childWidth = chExt.getFloatAttribute(null, "cx", 0.0f) / 12700.0f;
            }
            if (chExt.hasAttribute(null, "cy")) {
                childHeight = chExt.getFloatAttribute(null, "cy", 0.0f) / 12700.0f;
            }
    	}

        return true;
    }

    /**
     * Parses a preset geometry element and builds the geometry from the
     * registered preset of that name.
     */
    @SuppressWarnings("null")
    public boolean parsePresetGeometry(XmlElement prstGeom) {
        if(prstGeom.hasAttribute(null, "prst")) {
            String name = prstGeom.getAttribute(null, "prst", true);
            presetName = name;
            XmlElement custGeom = PresetShapeRegistry.getPreset(presetName);
            if(custGeom == null)
                return false;
            XmlElement avLst = prstGeom.getChild(DRAWINGML_NS, "avLst");
            geometry= new ShapeGeometry(custGeom, new Rectangle2D.Float(x * 12700.0f, y * 12700.0f,
                                                                width * 12700.0f, height * 12700.0f), avLst);
            return true;
        } 
        return false;
    }

    /**
     * Builds geometry from a registered preset without adjustment values, using the current
     * position and size; call it after the transform has been read.
     */
    public boolean applyPresetGeometry(String name){
        XmlElement custGeom = PresetShapeRegistry.getPreset(name);
        if (custGeom == null)
            return false;
        geometry= new ShapeGeometry(custGeom, new Rectangle2D.Float(x * 12700.0f, y * 12700.0f,
                                                                width * 12700.0f, height * 12700.0f), null);
        return true;
    }

    /**
     * Uses the given element directly as the geometry definition, with no adjustment list.
     */
    public boolean parseCustomGeometry(XmlElement custGeom) {
        this.geometry = new ShapeGeometry(custGeom, new Rectangle2D.Float(x * 12700.0f, y * 12700.0f,
                                                                width * 12700.0f, height * 12700.0f), null);
        return true;
    }

    public void setPlaceholder(long idx, String type){
        placehlderIdx = idx;
        placehlderType = type;
    }

    public int getId(){
        return id;
    }

    public long getPlaceholderIdx() {
        return placehlderIdx;
    }
    public String getPlaceholderType() {
        return placehlderType;
    }
    public String getCap() {
        return cap;
    }
    public float getY() {
        return y;
    }
    public void setY(float y) {
        this.y = y;
    }
    public float getX() {
        return x;
    }
    public void setX(float x) {
        this.x = x;
    }
    public float getWidth() {
		return width;
	}
	public void setWidth(float width) {
		this.width = width;
	}
	public float getHeight() {
		return height;
	}
	public void setHeight(float height) {
		this.height = height;
	}
	public float getChildX() {
	    return childX;
	}
	public float getChildY() {
	    return childY;
	}
	public float getChildWidth() {
	    return childWidth;
	}
	public float getChildHeight() {
	    return childHeight;
	}
	public Color getLineColor() {
	    return lineColor;
	}
    public void setLineColor(Color color ){
        lineColor = color;
    }
	public float getLineWidth() {
	    return lineWidth;
	}
	public String getLineJoin() {
	    return lineJoin;
	}
	public float getMiterLimit() {
	    return miterLimit;
	}
	public float[] getDashPattern() {
	    return dashPattern;
	}
	public boolean isLineVisible() {
	    return lineVisible;
	}
	public String getPresetName() {
	    return presetName;
	}

    /**
     * The name is stored even when no preset of that name exists, in which case the previous
     * geometry remains.
     */
    public void setPresetName(String name){
        presetName = name;
        applyPresetGeometry(name);
    }

    public int getRotation() {
	    return rotation;
	}
	public boolean isFlipH() {
	    return flipH;
	}
	public boolean isFlipV() {
	    return flipV;
	}
	public int getHeadType() {
		return headType;
	}
	public int getHeadLength() {
		return headLength;
	}
	public int getHeadWidth() {
		return headWidth;
	}
	public int getTailType() {
		return tailType;
	}
	public int getTailLength() {
		return tailLength;
	}
	public int getTailWidth() {
		return tailWidth;
	}

    public ShapeGeometry getGeometry() {
        return geometry;
    }

    /**
     * Returns the horizontal scale factor set through setScaleX.
     */
    public float getLineWidthScale() {
        return scaleX;
    }

    public void setScaleX(float val) {
        scaleX = val;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float val) {
        scaleY = val;
    }
}
