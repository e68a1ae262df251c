package com.renririx.ooxml.vml;

import com.renririx.xml.XmlElement;
import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.common.ImageSource;
import com.renririx.ooxml.common.OpcImageStream;
import com.renririx.ooxml.color.ColorUtil;
import com.renririx.ooxml.wml.DocumentContext;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Fill settings read from a VML fill element. Every field keeps its default when its attribute is
 * absent.
 */
public class ShapeFill {
    private boolean alignShape=true;
    private String title=null;
    private int type=0;
    private Color color=Color.WHITE;
    private float focus=0;
    private boolean colorGiven=false;
    private double focusPositionY=0;
    private double focusPositionX=0;
    private double focusSizeY=0;
    private double focusSizeX=0;
    private double originY=1;
    private double originX=1;
    private double positionY=1;
    private double positionX=1;
    private float sizeWidth=0;
    private float sizeHeight=0;
    private String src=null;

    /**
     * Returns the size height.
     * @return The sizeHeight assigned to the attribute.
     */
    public float getSizeHeight() {
        return sizeHeight;
    }

    /**
     * Returns the size width.
     * @return The sizeWidth assigned to the attribute.
     */
    public float getSizeWidth() {
        return sizeWidth;
    }

    public void setLayout(ConversionContext layout) {
        this.layout=layout;
    }

    /**
     * Returns the position y.
     * @return The positionY assigned to the attribute.
     */
    public double getPositionY() {
        return positionY;
    }

    /**
     * Returns the position x.
     * @return The positionX assigned to the attribute.
     */
    public double getPositionX() {
        return positionX;
    }

    /**
     * Returns the origin y.
     * @return The originY assigned to the attribute.
     */
    public double getOriginY() {
        return originY;
    }

    /**
     * Returns the origin x.
     * @return The originX assigned to the attribute.
     */
    public double getOriginX() {
        return originX;
    }

    /**
     * Returns the focus size y.
     * @return The focusSizeY assigned to the attribute.
     */
    public double getFocusSizeY() {
        return focusSizeY;
    }

    /**
     * Returns the focus size x.
     * @return The focusSizeX assigned to the attribute.
     */
    public double getFocusSizeX() {
        return focusSizeX;
    }

    /**
     * Returns the focus position y.
     * @return The focusPositionY assigned to the attribute.
     */
    public double getFocusPositionY() {
        return focusPositionY;
    }

    /**
     * Returns the focus position x.
     * @return The focusPositionX assigned to the attribute.
     */
    public double getFocusPositionX() {
        return focusPositionX;
    }

    /**
     * Returns the focus.
     * The focus attribute is given as a percentage and stored as a fraction.
     * @return The focus assigned to the attribute.
     */
    public void setFocus(float focus) {
        this.focus = focus;
    }

    /**
     * Takes the color of the document's default fill, unless a color was given to this fill.
     */
    public void setDefaults(ShapeFill defaults) {
        if (defaults != null && !colorGiven && defaults.getColor() != null)
            this.color = defaults.getColor();
    }

    public float getFocus() {
        return focus;
    }

    /**
     * Returns the color attribute.
     * @return The color attribute.
     */
    public Color getColor() {
        return color;
    }

    /** The color the fill paints with. */
    public Color getEffectiveColor() {
        return color;
    }

    /**
     * Returns the src attribute.
     * @return The src attribute.
     */
    public String getSrc() {
        return src;
    }

    /**
     * Returns the type.
     * 0 solid, 1 tile, 2 pattern, 3 frame, 4 gradient, 5 gradient radial,
     * 6 gradient center, -1 unknown.
     * @return The type attribute.
     */
    public int getType() {
        return type;
    }

    public boolean isAlignShape() {
        return alignShape;
    }

    private String altRef=null;
    private String aspect="ignore";
    private ArrayList colors=null;
    private boolean on=true;
    private String method="sigma";

    private ConversionContext layout=null;

    /**
     * The DocumentContext supplies the package and relationships that image references are
     * resolved against.
     */
    public ShapeFill(ConversionContext layout,DocumentContext context) {
        this.layout=layout;
        this.context=context;
    }

    /**
     * Leaves context null, so parsing an element with an image reference throws.
     */
    public ShapeFill() {
    }

    /**
     * Any element, including null, may be passed. Null leaves every default in place.
     */
    public void parseAttributes(XmlElement e) {
        readAttributes(e);
    }

    /**
     * Order matters here. The color is read before color2 because it is color2's fallback. The
     * type attribute and the o:fill child are read after color so that they override the solid
     * type a color implies.
     */
    private void readAttributes(XmlElement e) {
        if (e!=null) {
            if (e.hasAttribute(null,"on"))
                on=parseTrueFalse(e.getAttribute(null,"on",false));
            if (e.hasAttribute(null,"color")) {
                String colorStr=e.getAttribute(null,"color",false);
                // "auto" is treated as white.
                if (colorStr.equalsIgnoreCase("auto")) colorStr="White";
                this.color=VmlValues.parseColor(colorStr,null);
                colorGiven=true;
                // A color attribute alone makes the fill solid, unless a later type overrides it.
                type=0;
            }
            if (e.hasAttribute(null,"alignshape")) {
                alignShape=parseTrueFalse(e.getAttribute(null,"alignshape",false));
            }
            if (e.hasAttribute("urn:schemas-microsoft-com:office:office","althref")) {
                altRef=e.getAttribute("urn:schemas-microsoft-com:office:office","althref",false);
            }
            if (e.hasAttribute(null,"angle")) {
                angle=Float.parseFloat(e.getAttribute(null,"angle",false));
            }
            if (e.hasAttribute(null,"aspect")) {
                aspect=e.getAttribute(null,"aspect",false);
            }

            if (e.hasAttribute(null,"color2")) {
                String colorStr=e.getAttribute(null,"color2",false);
                if (colorStr.equalsIgnoreCase("auto")) colorStr="White";
                // An unparseable color2 falls back to the fill color just read.
                color2=VmlValues.parseColor(colorStr,color);
            }
            if (e.hasAttribute(null,"colors")) {
                colors=VmlValues.parseGradientStops(e.getAttribute(null,"colors",false));
            }
            if (e.hasAttribute(null,"focus")) {
                String val=e.getAttribute(null,"focus",false);
                // Drops the last character, expected to be "%", then scales to a fraction. For
                // example, "50%" gives 0.5 and "-100%" gives -1.0.
                focus=Float.parseFloat(val.substring(0,val.length()-1))/100f;
            }
            if (e.hasAttribute(null,"focusposition")) {
                String segs[]=e.getAttribute(null,"focusposition",false).split(",");
                focusPositionX=Float.parseFloat(segs[0].substring(0,segs[0].length()));
                // With a single value only X is set, and Y keeps 0.
                if (segs.length>1) {
                    focusPositionY=Float.parseFloat(segs[1].substring(0,segs[1].length()));
                }
            }
            if (e.hasAttribute(null,"focussize")) {
                String segs[]=e.getAttribute(null,"focussize",false).split(",");
                // A malformed number resets both sizes to 0, so the pair never mixes a parsed X
                // with a stale Y. A value with no comma throws ArrayIndexOutOfBoundsException,
                // which is not caught here.
                try {
                    focusSizeX=Float.parseFloat(segs[0].substring(0,segs[0].length()));
                    focusSizeY=Float.parseFloat(segs[1].substring(0,segs[1].length()));
                } catch(java.lang.NumberFormatException ex) {
                    focusSizeX=0;focusSizeY=0;
                }
            }
            if (e.hasAttribute("http://schemas.openxmlformats.org/officeDocument/2006/relationships","id")) {
                String relId=e.getAttribute("http://schemas.openxmlformats.org/officeDocument/2006/relationships","id",false);
                // Requires the context from the two-argument constructor.
                image=new OpcImageStream(context.getOpcPackage(),context.getRelationships(),relId);
            }
            if (e.hasAttribute(null,"method")) {
                method=e.getAttribute(null,"method",false);
            }
            if (e.hasAttribute(null,"opacity")) {
                // Opacity is stored as a fraction from parseFraction and narrowed to float.
                opacity=(float)VmlValues.parseFraction(e.getAttribute(null,"opacity",false));
            }
            if (e.hasAttribute("urn:schemas-microsoft-com:office:office","opacity2")) {
                opacity2=(float)VmlValues.parseFraction(e.getAttribute("urn:schemas-microsoft-com:office:office","opacity2",false));
            }
            if (e.hasAttribute(null,"origin")) {
                String[] segs=e.getAttribute(null,"origin",false).split(",");
                // Origin needs both parts. A single value throws ArrayIndexOutOfBoundsException.
                originX=VmlValues.parseFraction(segs[0]);
                originY=VmlValues.parseFraction(segs[1]);
            }
            if (e.hasAttribute(null,"position")) {
                String[] segs=e.getAttribute(null,"position",false).split(",");
                positionX=VmlValues.parseFraction(segs[0]);
                positionY=VmlValues.parseFraction(segs[1]);
            }
            if (e.hasAttribute(null,"recolor")) {
                recolor=parseTrueFalse(e.getAttribute(null,"recolor",false));
            }
            // Read after r:id, so when both are present this image wins.
            if (e.hasAttribute("urn:schemas-microsoft-com:office:office","relid")) {
                String relId=e.getAttribute("urn:schemas-microsoft-com:office:office","relid",false);
                image=new OpcImageStream(context.getOpcPackage(),context.getRelationships(),relId);
            }
            if (e.hasAttribute(null,"rotate")) {
                // Only the exact value "t" enables rotation. Any other value, including "true",
                // disables it.
                if (e.getAttribute(null,"rotate",false).compareTo("t")==0)
                    rotate=true;
                else
                    rotate=false;

            }
            if (e.hasAttribute(null,"size")) {
                // Needs "width,height". A single value throws ArrayIndexOutOfBoundsException.
                String[] segs=e.getAttribute(null,"size",false).split(",");
                sizeWidth=VmlValues.parseLength(segs[0]);
                sizeHeight=VmlValues.parseLength(segs[1]);
            }
            if (e.hasAttribute(null,"src")) {
                src=e.getAttribute(null,"src",false);
            }
            if (e.hasAttribute("urn:schemas-microsoft-com:office:office","title")) {
                title=e.getAttribute("urn:schemas-microsoft-com:office:office","title",false);
            }
            if (e.hasAttribute(null,"type")) {
                type=parseType(e.getAttribute(null,"type",false));
            }
            // The o:fill child's type takes precedence over the element's own type attribute.
            XmlElement openFill=e.getChild("urn:schemas-microsoft-com:office:office","fill");
            if (openFill!=null) {
                if (openFill.hasAttribute(null,"type")) {
                    this.type=parseType(openFill.getAttribute(null,"type",false));
                }
            }
        }
    }

    private float angle=0;

    private boolean rotate=false;

    /**
     * Returns the angle.
     * @return The angle assigned to the attribute.
     */
    public float getAngle() {
        return angle;
    }

    /**
     * Sets the angle.
     * @param angle The new angle value.
     */
    public void setAngle(float angle) {
        this.angle=angle;
    }

    /**
     * Returns the altRef attribute.
     * @return The altRef attribute.
     */
    public String getAltRef() {
        return altRef;
    }

    /**
     * Returns the aspect attribute.
     * @return The aspect attribute.
     */
    public String getAspect() {
        return aspect;
    }

    /**
     * Returns the color2 attribute.
     * @return The color2 attribute.
     */
    public Color getColor2() {
        return color2;
    }

    /**
     * Returns the colors attribute.
     * @return The colors attribute.
     */
    public ArrayList getColors() {
        return colors;
    }

    /**
     * Returns the method.
     * @return The method attribute.
     */
    public String getMethod() {
        return method;
    }

    /**
     * Returns the on attribute.
     * @return The on attribute.
     */
    public boolean isOn() {
        return on;
    }

    /**
     * Sets the on attribute.
     * @param on The new on state.
     */
    public void setOn(boolean on) {
        this.on=on;
    }

    /**
     * Returns the layout.
     * @return The layout.
     */
    public ConversionContext getLayout() {
        return layout;
    }

    /**
     * Returns the opacity.
     * @return The opacity assigned to the attribute.
     */
    public float getOpacity() {
        return opacity;
    }

    /**
     * Returns the recolor attribute.
     * @return The recolor state.
     */
    public boolean isRecolor() {
        return recolor;
    }

    /**
     * Returns the rotate attribute.
     * @return The rotate state.
     */
    public boolean isRotate() {
        return rotate;
    }

    /**
     * Sets the title attribute.
     * @param title The new title value.
     */
    public void setTitle(String title) {
        this.title=title;
    }

    /**
     * Sets the type attribute.
     * @param type The new type value.
     */
    public void setType(int type) {
        this.type=type;
    }

    /**
     * Sets the rotate attribute.
     * @param rotate The new rotate state.
     */
    public void setRotate(boolean rotate) {
        this.rotate=rotate;
    }

    /**
     * Sets the opacity.
     * @param opacity The new opacity value.
     */
    public void setOpacity(float opacity) {
        this.opacity=opacity;
    }

    /**
     * Sets the opacity2.
     * @param opacity2 The new opacity2 value.
     */
    public void setOpacity2(float opacity2) {
        this.opacity2=opacity2;
    }

    /**
     * Sets the color2 attribute.
     * @param color2 The new color2 value.
     */
    public void setColor2(Color color2) {
        this.color2=color2;
    }

    /**
     * Gets the opacity2.
     * @return The opacity2 value.
     */
    public float getOpacity2() {
        return opacity2;
    }

    private float opacity=255;
    private boolean recolor=false;
    private float opacity2=255;
    private Color color2 = Color.WHITE;
    private DocumentContext context;

    // Reads a VML true/false value, accepting both the short and the long form.
    private static boolean parseTrueFalse(String valueStr) {
        return valueStr!=null && (valueStr.equalsIgnoreCase("t") || valueStr.equalsIgnoreCase("true"));
    }

    // Maps a fill type name to its numeric code.
    private int parseType(String valueStr) {
        if (valueStr.compareToIgnoreCase("frame")==0)
            return 3;
        else if (valueStr.compareToIgnoreCase("gradient")==0)
            return 4;
        else if (valueStr.compareToIgnoreCase("gradientcenter")==0)
            return 6;
        else if (valueStr.compareToIgnoreCase("gradientradial")==0)
            return 5;
        else if (valueStr.compareToIgnoreCase("pattern")==0)
            return 2;
        else if (valueStr.compareToIgnoreCase("solid")==0)
            return 0;
        else if (valueStr.compareToIgnoreCase("tile")==0)
            return 1;
        return -1;
    }

    /**
     * Round-trips the color through hex text so it is parsed the same way as an attribute value.
     */
    public void setColor(Color color) {
        this.setColorName(ColorUtil.toHex(color));
    }

    /**
     * Null clears the color, so getColor then returns null.
     */
    public void setColorName(String color) {
        colorGiven=true;
        if (color==null){
            this.color=null;return;
        }
        this.color=VmlValues.parseColor(color,null);
    }

    private ImageSource image=null;

    public ImageSource getImage() {
        return image;
    }

    public void setImage(ImageSource image) {
        this.image = image;
    }
    private Rectangle2D.Float bounds=null;

    public void setBounds(Rectangle2D.Float bounds) {
        this.bounds = bounds;
    }

    public Rectangle2D.Float getBounds() {
        return this.bounds;
    }
}
