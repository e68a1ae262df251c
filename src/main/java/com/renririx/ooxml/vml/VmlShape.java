/*
 * Builds one drawable shape from VML markup inside a WordprocessingML document. It resolves shape
 * types, adjustment values and formula guides into a parsed path on a PathShape, or into one of
 * the basic shape classes. The XmlElement-and-DocumentContext constructor uses findShapeElement to
 * pick the first VML child by a fixed priority, records its kind in shapeType, and builds the
 * shape. Groups recurse into child VmlShape instances held in children. Text from any v:textbox is
 * gathered by parseTextBox into flowItems; layoutText then positions it inside the shape through
 * getTransform, and only after that does getLaidOutItems return anything.
 */
package com.renririx.ooxml.vml;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.common.PartContext;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeTypes.WordArtShapeType;
import com.renririx.ooxml.filters.office2003.common.WordArtShape;
import com.renririx.ooxml.filters.office2003.wordMappers.ShapeTypeMapper;
import com.renririx.ooxml.fixedmodel.FixedElement;
import com.renririx.ooxml.fixedmodel.FixedTextItem;
import com.renririx.ooxml.fixedmodel.PageContent;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.BoundsPair;
import com.renririx.ooxml.flowmodel.ElementStyle;
import com.renririx.ooxml.flowmodel.ItemList;
import com.renririx.ooxml.layoutengine.ColumnLayouter;
import com.renririx.ooxml.layoutengine.PageLayout;
import com.renririx.ooxml.layoutengine.TextFitter;
import com.renririx.ooxml.wml.ContentControl;
import com.renririx.ooxml.wml.DocumentContext;
import com.renririx.ooxml.wml.Paragraph;
import com.renririx.ooxml.wml.TableBlock;
import com.renririx.xml.XmlElement;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class VmlShape {
    /**
     * The geometry and style object for this shape; each constructor branch assigns the concrete
     * class matching shapeType, and getTransform and layoutText read size, rotation, flip,
     * coordinates and textbox edges from it.
     */
    private VmlShape2 shape = null;
    // 1 rect, 2 arc, 3 curve, 4 line, 5 oval, 6 polyline, 7 roundrect, 8 shapetype, 9 shape, 10 group
    private int shapeType = -1;
    /**
     * BlockContent items appended by parseTextBox, with type 1 for a paragraph and 2 for a table;
     * layoutText lays them out and does nothing while the list is empty.
     */
    private ArrayList flowItems = new ArrayList();
     /**
      * Assigned only by the XmlElement-and-DocumentContext constructor and by setDocumentContext;
      * the other constructors receive their context as an argument and leave this null.
      */
     private DocumentContext context = null;
    /**
     * Base transform that getTransform copies before adding this shape's own translation,
     * rotation, flip and scaling; setBaseTransform replaces it by reference.
     */
    private AffineTransform transform = new AffineTransform();
    /**
     * Positioned output of the last layoutText run that produced lines; it stays null until then,
     * and getLaidOutItems returns null while it does.
     */
    private ArrayList geometry = null;
    /**
     * Child shapes of a group, filled by the group branches in document-kind order, or adopted as
     * given by the GroupShape constructor.
     */
    private ArrayList children = new ArrayList();

    /**
     * Builds a shape from an already parsed type and PathShape; source, when given, is an existing
     * basic shape object that takes over custom's size, position, stroke and fill.
     */
    public VmlShape(ShapeType type, PathShape custom, PartContext partContext, Object source) {
        if (type != null) {
            // With no source object the shape is the type itself applied to custom, and shapeType
            // becomes 8.
            if (source == null) {
                shapeType = 8;
                shape = custom;
                shape.setStroke(custom.getStroke());
                shape.setFill(custom.getFill());
                shape.setWidth(custom.getWidth());
                shape.setHeight((double) custom.getHeight());
                // The coordinate space is set to 21600 by 21600 here whatever the type declares,
                // so later coordinate scaling divides the shape's size by 21600.
                shape.setCoordSizeX(21600.0F);
                shape.setCoordSizeY(21600.0F);
                // When the type has an inset, custom lays out its textbox and the resulting four
                // edges are copied back onto the type.
                if (null != type.getInset()) {
                    shape.setInset(type.getInset());
                    shape.layoutTextbox(partContext);
                    type.setTextboxLeft(custom.getTextboxLeft());
                    type.setTextboxRight(custom.getTextboxRight());
                    type.setTextboxTop(custom.getTextboxTop());
                    type.setTextboxBottom(custom.getTextboxBottom());
                }
                applyShapeType(type, custom);
            } else {
                // A line gets zero coordinate sizes, so getTransform skips coordinate scaling for
                // it; its size is the span of its end points, so a line from (10, 5) to (40, 25)
                // is 30 wide and 20 high.
                if (source instanceof LineShape) {
                    shapeType = 4;
                    LineShape line = (LineShape) source;
                    line.setStroke(custom.getStroke());
                    line.setFill(custom.getFill());
                    shape = line;
                    shape.setCoordSizeY(0.0F);
                    shape.setCoordSizeX(0.0F);
                    shape.setWidth(Math.abs(line.getFromX() - line.getToX()));
                    shape.setHeight((double) Math.abs(line.getFromY() - line.getToY()));
                    return;
                }
                // Each of these returns at once, so applyShapeType never runs for a LineShape,
                // BasicShape or RoundRectShape source.
                if (source instanceof BasicShape) {
                    shapeType = 5;
                    BasicShape oval = (BasicShape) source;
                    oval.setWidth(custom.getWidth());
                    oval.setHeight((double) custom.getHeight());
                    oval.setLeft(custom.getLeft());
                    oval.setTop(custom.getTop());
                    shape = (VmlShape2) source;
                    shape.setStroke(custom.getStroke());
                    shape.setFill(custom.getFill());
                    return;
                }
                if (source instanceof RoundRectShape) {
                    shapeType = 7;
                    RoundRectShape roundRect = (RoundRectShape) source;
                    roundRect.setWidth(custom.getWidth());
                    roundRect.setHeight((double) custom.getHeight());
                    roundRect.setLeft(custom.getLeft());
                    roundRect.setTop(custom.getTop());
                    shape = (VmlShape2) source;
                    shape.setStroke(new VmlStroke());
                    shape.setFill(new ShapeFill());
                    shape.setFill(custom.getFill());
                    shape.setStroke(custom.getStroke());
                    return;
                }
                // A source of any other class is ignored: the shape becomes custom with the type
                // applied, exactly as in the no-source case but without the textbox handling.
                int filledDefault = 1;
                int strokedDefault = 1;
                applyShapeType(type, custom);
                shapeType = 8;
                shape = custom;
            }
        } else {
            // Without a type, custom keeps its own path and formulas, and its fill and stroke are
            // both switched on after applyShapeType.
            boolean filled = true;
            boolean stroked = true;
            applyShapeType(null, custom);
            custom.getFill().setOn(filled);
            custom.getStroke().setVisible(stroked);
            shapeType = 9;
            shape = custom;
        }
    }

    /**
     * Builds a shape from a v:shapetype element and its v:shape. The type is registered with the
     * context's VML shape table before the shape is parsed. When typeElement is null nothing is
     * built: shapeType stays -1 and shape stays null.
     */
    public VmlShape(XmlElement typeElement, XmlElement shapeElement, DocumentContext context) {
        if (typeElement != null) {
            ShapeType type = new ShapeType(typeElement, context);
            context.getVmlShapes().register(type);
            PathShape custom = new PathShape(shapeElement, context);
            applyShapeType(type, custom);
            // as for a shape that refers to a registered type, the type's filled and stroked flags
            // apply unless the shape gives its own
            if (!shapeElement.hasAttribute(null, "filled"))
                custom.getFill().setOn(type.getFill().isOn());
            if (!shapeElement.hasAttribute(null, "stroked"))
                custom.getStroke().setVisible(type.getStroke().isVisible());
            shapeType = 9;
            parseTextBox(shapeElement, context);
            shape = custom;
        }
    }

    /**
     * Builds a shape from a parsed type or none, and decides fill and stroke from whether element
     * carries the filled and stroked attributes.
     */
    public VmlShape(ShapeType type, PathShape custom, XmlElement element, DocumentContext context) {
        if (type != null) {
            int filledDefault = 1;
            int strokedDefault = 1;
            applyShapeType(type, custom);
            // The type's flag is the default and the shape's own flag wins only when its attribute
            // is present. For example, a type with fill off and a shape element without filled
            // gives an unfilled shape.
            boolean filled = type.getFill().isOn();
            if (element.hasAttribute(null, "filled")) {
                filled = custom.getFill().isOn();
            }
            custom.getFill().setOn(filled);
            boolean stroked = type.getStroke().isVisible();
            if (element.hasAttribute(null, "stroked")) {
                stroked = custom.getStroke().isVisible();
            }
            custom.getStroke().setVisible(stroked);
            shapeType = 8;
            parseTextBox(element, context);
            shape = custom;
        } else {
            boolean filled = true;
            boolean stroked = true;
            applyShapeType(null, custom);
            if (element.hasAttribute(null, "filled")) {
                filled = custom.getFill().isOn();
            }
            custom.getFill().setOn(filled);
            if (element.hasAttribute(null, "stroked")) {
                stroked = custom.getStroke().isVisible();
            }
            custom.getStroke().setVisible(stroked);
            shapeType = 9;
            parseTextBox(element, context);
            shape = custom;
        }
    }

    /**
     * Builds a shape from one VML element chosen by its local name, and stores the caller's type
     * code in shapeType unchanged; a name that matches no branch leaves shape null.
     */
    public VmlShape(XmlElement element, int type, DocumentContext context) {
        if (element.getLocalName().equals("rect")) {
            ImageShape rect = new ImageShape(element, context);
            shapeType = type;
            parseTextBox(element, context);
            Object source = null;
            shape = rect;
        } else if (element.getLocalName().equals("roundrect")) {
            RoundRectShape roundRect = new RoundRectShape(element, context);
            shapeType = type;
            parseTextBox(element, context);
            Object source = null;
            shape = roundRect;
        } else if (element.getLocalName().equals("oval")) {
            BasicShape oval = new BasicShape(element, context);
            shapeType = type;
            parseTextBox(element, context);
            Object source = null;
            shape = oval;
        } else if (element.getLocalName().equals("arc")) {
            ArcShape arc = new ArcShape(element, context);
            shapeType = type;
            parseTextBox(element, context);
            Object source = null;
            shape = arc;
        } else if (element.getLocalName().equals("curve")) {
            CurveShape curve = new CurveShape(element, context);
            shapeType = type;
            parseTextBox(element, context);
            Object source = null;
            shape = curve;
        } else if (element.getLocalName().equals("line")) {
            LineShape line = new LineShape(element, context);
            shapeType = type;
            parseTextBox(element, context);
            Object source = null;
            shape = line;
        } else if (element.getLocalName().equals("polyline")) {
            PolylineShape polyline = new PolylineShape(element, context);
            shapeType = type;
            parseTextBox(element, context);
            Object source = null;
            shape = polyline;
        } else if (element.getLocalName().equals("group")) {
            context.setInGroup(true);
            shapeType = type;
            shape = new GroupShape(element, context);
            Object source = null;
            // Child lookups pass a null namespace, unlike findShapeElement, which asks for
            // children in the VML namespace.
            XmlElement[] typeElements = element.getChildren(null, "shapetype");
            XmlElement[] shapeElements = element.getChildren(null, "shape");
            XmlElement[] rectElements = element.getChildren(null, "rect");
            XmlElement[] roundRectElements = element.getChildren(null, "roundrect");
            XmlElement[] ovalElements = element.getChildren(null, "oval");
            XmlElement[] arcElements = element.getChildren(null, "arc");
            XmlElement[] curveElements = element.getChildren(null, "curve");
            XmlElement[] lineElements = element.getChildren(null, "line");
            XmlElement[] polylineElements = element.getChildren(null, "polyline");
            XmlElement[] groupElements = element.getChildren(null, "group");
            // Shapetype children are constructed only when the group holds at least one v:shape,
            // and always before any of the shapes' type lookups. Only shapes for which findType
            // returns a type become children here.
            if (shapeElements.length > 0) {
                for (int index = 0; index < typeElements.length; index++) {
                    new ShapeType(typeElements[index], context);
                }
                context.setInGroup(true);
                String previousType = "";
                String previousId = "";
                for (int index = 0; index < shapeElements.length; index++) {
                    PathShape custom = new PathShape(shapeElements[index], context);
                    String typeRef = shapeElements[index].getAttribute(null, "type", false);
                    ShapeType shapeTypeDef = context.getVmlShapes().findType(typeRef);
                    if (shapeTypeDef != null) {
                        context.setInGroup(true);
                        children.add(new VmlShape(shapeTypeDef, custom, shapeElements[index], context));
                        // The child already collected its own textbox content; this call also
                        // appends the same blocks to the group's flowItems.
                        parseTextBox(shapeElements[index], context);
                    }
                }
            }
            if (rectElements.length > 0) {
                context.setInGroup(true);
                for (int index = 0; index < rectElements.length; index++) {
                    children.add(new VmlShape(rectElements[index], 1, context));
                    parseTextBox(rectElements[index], context);
                }
            }
            if (roundRectElements.length > 0) {
                context.setInGroup(true);
                for (int index = 0; index < roundRectElements.length; index++) {
                    children.add(new VmlShape(roundRectElements[index], 7, context));
                    parseTextBox(roundRectElements[index], context);
                }
            }
            if (ovalElements.length > 0) {
                context.setInGroup(true);
                for (int index = 0; index < ovalElements.length; index++) {
                    children.add(new VmlShape(ovalElements[index], 5, context));
                    parseTextBox(ovalElements[index], context);
                }
            }
            if (arcElements.length > 0) {
                context.setInGroup(true);
                for (int index = 0; index < arcElements.length; index++) {
                    children.add(new VmlShape(arcElements[index], 2, context));
                    parseTextBox(arcElements[index], context);
                }
            }
            if (curveElements.length > 0) {
                context.setInGroup(true);
                for (int index = 0; index < curveElements.length; index++) {
                    children.add(new VmlShape(curveElements[index], 3, context));
                    parseTextBox(curveElements[index], context);
                }
            }
            if (lineElements.length > 0) {
                context.setInGroup(true);
                for (int index = 0; index < lineElements.length; index++) {
                    children.add(new VmlShape(lineElements[index], 4, context));
                    parseTextBox(lineElements[index], context);
                }
            }
            if (polylineElements.length > 0) {
                context.setInGroup(true);
                for (int index = 0; index < polylineElements.length; index++) {
                    children.add(new VmlShape(polylineElements[index], 6, context));
                    parseTextBox(polylineElements[index], context);
                }
            }
            // Nested groups recurse with code 10 and build their own children; their textbox
            // content is not collected into this group's flowItems.
            if (groupElements.length > 0) {
                context.setInGroup(true);
                for (int index = 0; index < groupElements.length; index++) {
                    children.add(new VmlShape(groupElements[index], 10, context));
                }
            }
            Object result = null;
        }
    }

    /**
     * Wraps an existing GroupShape and takes the given list as children by reference, so later
     * changes to that list show here.
     */
    public VmlShape(GroupShape group, ArrayList children) {
        shape = group;
        shapeType = 10;
        this.children = children;
    }

    /**
     * Main entry for a drawing element. findShapeElement picks the first VML child and sets
     * shapeType, and the loop then runs the branch for that kind. Every branch sets current to
     * null, so the loop body runs at most once. Word-art watermark handling runs after the loop.
     */
    public VmlShape(XmlElement element, DocumentContext context) {
        WordArtShape wordArt = null;
        this.context = context;
        XmlElement after = null;
        int watermark = 0;
        // If no VML child is found, current is null, the loop is skipped and shape stays null.
        XmlElement current = findShapeElement(element, after);
        while (current != null) {
            // Unlike the group branch of the other constructor, a v:shape whose type cannot be
            // resolved is still added here with a null type, and nested groups' textboxes are
            // collected too.
            if (shapeType == 10) {
                context.setInGroup(false);
                shape = new GroupShape(current, context);
                Object source = null;
                XmlElement[] typeElements = current.getChildren(null, "shapetype");
                XmlElement[] shapeElements = current.getChildren(null, "shape");
                XmlElement[] rectElements = current.getChildren(null, "rect");
                XmlElement[] roundRectElements = current.getChildren(null, "roundrect");
                XmlElement[] ovalElements = current.getChildren(null, "oval");
                XmlElement[] arcElements = current.getChildren(null, "arc");
                XmlElement[] curveElements = current.getChildren(null, "curve");
                XmlElement[] lineElements = current.getChildren(null, "line");
                XmlElement[] polylineElements = current.getChildren(null, "polyline");
                XmlElement[] groupElements = current.getChildren(null, "group");
                if (shapeElements.length > 0) {
                    for (int index = 0; index < typeElements.length; index++) {
                        new ShapeType(typeElements[index], context);
                    }
                    context.setInGroup(true);
                    String previousType = "";
                    String previousId = "";
                    for (int index = 0; index < shapeElements.length; index++) {
                        PathShape custom = new PathShape(shapeElements[index], context);
                        String typeRef = shapeElements[index].getAttribute(null, "type", false);
                        ShapeType shapeTypeDef = null;
                        // A missing or empty type attribute skips the lookup, so the shape is
                        // built as untyped.
                        if (typeRef != null && !typeRef.equals("")) {
                            shapeTypeDef = context.getVmlShapes().findType(typeRef);
                        }
                        if (shapeTypeDef != null) {
                            context.setInGroup(true);
                            children.add(new VmlShape(shapeTypeDef, custom, shapeElements[index], context));
                            parseTextBox(shapeElements[index], context);
                        } else {
                            context.setInGroup(true);
                            children.add(new VmlShape(null, custom, shapeElements[index], context));
                            parseTextBox(shapeElements[index], context);
                        }
                    }
                }
                if (rectElements.length > 0) {
                    context.setInGroup(true);
                    for (int index = 0; index < rectElements.length; index++) {
                        children.add(new VmlShape(rectElements[index], 1, context));
                        parseTextBox(rectElements[index], context);
                    }
                }
                if (roundRectElements.length > 0) {
                    context.setInGroup(true);
                    for (int index = 0; index < roundRectElements.length; index++) {
                        children.add(new VmlShape(roundRectElements[index], 7, context));
                        parseTextBox(roundRectElements[index], context);
                    }
                }
                if (ovalElements.length > 0) {
                    context.setInGroup(true);
                    for (int index = 0; index < ovalElements.length; index++) {
                        children.add(new VmlShape(ovalElements[index], 5, context));
                        parseTextBox(ovalElements[index], context);
                    }
                }
                if (arcElements.length > 0) {
                    context.setInGroup(true);
                    for (int index = 0; index < arcElements.length; index++) {
                        children.add(new VmlShape(arcElements[index], 2, context));
                        parseTextBox(arcElements[index], context);
                    }
                }
                if (curveElements.length > 0) {
                    context.setInGroup(true);
                    for (int index = 0; index < curveElements.length; index++) {
                        children.add(new VmlShape(curveElements[index], 3, context));
                        parseTextBox(curveElements[index], context);
                    }
                }
                if (lineElements.length > 0) {
                    context.setInGroup(true);
                    for (int index = 0; index < lineElements.length; index++) {
                        children.add(new VmlShape(lineElements[index], 4, context));
                        parseTextBox(lineElements[index], context);
                    }
                }
                if (polylineElements.length > 0) {
                    context.setInGroup(true);
                    for (int index = 0; index < polylineElements.length; index++) {
                        children.add(new VmlShape(polylineElements[index], 6, context));
                        parseTextBox(polylineElements[index], context);
                    }
                }
                if (groupElements.length > 0) {
                    context.setInGroup(true);
                    for (int index = 0; index < groupElements.length; index++) {
                        children.add(new VmlShape(groupElements[index], 10, context));
                        parseTextBox(groupElements[index], context);
                    }
                }
                // The group path ends here; shapeType 10 matches none of the later tests, so
                // control falls through to the final reset and the loop exits.
                current = null;
            }
            // A leading v:shapetype is parsed, and the next sibling v:shape is taken as the
            // instance that uses it.
            if (shapeType == 8) {
                context.setInGroup(false);
                try {
                    ShapeType type = new ShapeType(current, context);
                    XmlElement shapeElement = current.getNextSibling(null, "shape");
                    // For a word-art type the parsed type is discarded and replaced by the preset
                    // built from WordArtShapeType, and the watermark flag is read from the sibling
                    // shape.
                    if (WordArtShape.isWordArtType(type.getSpt())) {
                        type = ShapeTypeMapper.buildShapeType(new WordArtShapeType(), context);
                        // with the preset's adjust default, which its formulas read as #0
                        type.setAdj(new WordArtShapeType().adjustDefaults);
                        wordArt = new WordArtShape(shapeElement);
                        if (wordArt.isWatermark()) {
                            watermark = 1;
                        }
                    }
                    PathShape custom = new PathShape(shapeElement, context);
                    applyShapeType(type, custom);
                    shape = custom;
                    // shapeType becomes 9 only when a sibling shape exists; otherwise it stays 8
                    // and no textbox is read.
                    if (shapeElement != null) {
                        parseTextBox(shapeElement, context);
                        shapeType = 9;
                    }
                    current = null;
                    Object source = null;
                    continue;
                } catch (Exception e) {
                    current = null;
                    continue;
                }
            }
            // A v:shape with no preceding shapetype resolves its type by reference. A reference
            // that findType cannot resolve leaves custom without applyShapeType, so its path is
            // never parsed into segments.
            if (shapeType == 9) {
                context.setInGroup(false);
                PathShape custom = new PathShape(current, context);
                String typeRef = custom.getType();
                if (typeRef != null) {
                    ShapeType type = context.getVmlShapes().findType(typeRef);
                    if (type != null) {
                        applyShapeType(type, custom);
                    }
                } else {
                    applyShapeType(null, custom);
                }
                parseTextBox(current, context);
                shape = custom;
                current = null;
                continue;
            }
            // Each basic kind maps to one shape class and reads its own textbox; the numbers
            // follow the code list on shapeType.
            if (shapeType == 1) {
                context.setInGroup(false);
                ImageShape rect = new ImageShape(current, context);
                parseTextBox(current, context);
                current = null;
                shape = rect;
                continue;
            }
            if (shapeType == 2) {
                context.setInGroup(false);
                ArcShape arc = new ArcShape(current, context);
                parseTextBox(current, context);
                current = null;
                shape = arc;
                continue;
            }
            if (shapeType == 3) {
                context.setInGroup(false);
                CurveShape curve = new CurveShape(current, context);
                parseTextBox(current, context);
                current = null;
                shape = curve;
                continue;
            }
            if (shapeType == 4) {
                context.setInGroup(false);
                LineShape line = new LineShape(current, context);
                parseTextBox(current, context);
                current = null;
                shape = line;
                continue;
            }
            if (shapeType == 5) {
                context.setInGroup(false);
                BasicShape oval = new BasicShape(current, context);
                parseTextBox(current, context);
                current = null;
                shape = oval;
                continue;
            }
            if (shapeType == 6) {
                context.setInGroup(false);
                PolylineShape polyline = new PolylineShape(current, context);
                parseTextBox(current, context);
                current = null;
                shape = polyline;
                continue;
            }
            if (shapeType == 7) {
                context.setInGroup(false);
                RoundRectShape roundRect = new RoundRectShape(current, context);
                parseTextBox(current, context);
                current = null;
                shape = roundRect;
                continue;
            }
            current = null;
        }
        // Watermark layout needs the fully built shape, so it runs after the loop, using the
        // context's owner and the flag read from the sibling shape.
        if (null != wordArt) {
            wordArt.applyWatermarkLayout(this, context.getOwner(), wordArt.isWatermark());
        }
        if (watermark != 0) {
            getShape().setKind("WaterMark");
        }
    }

    public VmlShape() {}

    /**
     * Sets the context this object holds; it is not passed on to children already built.
     */
    public void setDocumentContext(DocumentContext context) {
        this.context = context;
    }

    public void setFlowItems(ArrayList flowItems) {
        this.flowItems = flowItems;
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
    }

    public VmlShape2 getShape() {
        return shape;
    }

    public ArrayList getChildren() {
        return children;
    }

    // Collects the paragraphs and tables of a v:textbox into the flow items
    public void parseTextBox(XmlElement element, DocumentContext context) {
        if (element != null) {
            // textbox is looked up with no namespace, but txbxContent and its block children are
            // looked up in the WordprocessingML main namespace.
            XmlElement textBox = element.getChild(null, "textbox");
            if (textBox != null) {
                XmlElement content = textBox.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                        "txbxContent");
                if (content != null) {
                    // Only p, tbl and sdt children are used; any other block is skipped. Each call
                    // appends, so calling this twice for the same element adds its blocks twice.
                    for (XmlElement child = content.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                            null); child != null; child = child.getNextSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                            null)) {
                        if (child.getLocalName().equals("p")) {
                            flowItems.add(new BlockContent(1, new Paragraph(child, context, null, null)));
                        } else if (child.getLocalName().equals("tbl")) {
                            flowItems.add(new BlockContent(2, new TableBlock(child, context)));
                        } else if (child.getLocalName().equals("sdt")) {
                            XmlElement[] blocks = new ContentControl(child).getContent();
                            for (int index = 0; index < blocks.length; index++) {
                                if (blocks[index].getLocalName().equals("p")) {
                                    flowItems.add(new BlockContent(1, new Paragraph(blocks[index], context, null, null)));
                                } else if (blocks[index].getLocalName().equals("tbl")) {
                                    flowItems.add(new BlockContent(2, new TableBlock(blocks[index], context)));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Finds the first VML child element and records its kind in shapeType
    public XmlElement findShapeElement(XmlElement parent, XmlElement after) {
        // The checks run in a fixed priority order, not document order: group, shapetype, shape,
        // line, polyline, curve, rect, roundrect, oval, arc. When none is present null is returned
        // and shapeType is left unchanged.
        if (parent.getChild("urn:schemas-microsoft-com:vml", "group") != null) {
            XmlElement found = parent.getChild("urn:schemas-microsoft-com:vml", "group");
            shapeType = 10;
            return found;
        }
        if (parent.getChild("urn:schemas-microsoft-com:vml", "shapetype") != null) {
            XmlElement found = parent.getChild("urn:schemas-microsoft-com:vml", "shapetype");
            shapeType = 8;
            return found;
        }
        if (parent.getChild("urn:schemas-microsoft-com:vml", "shape") != null) {
            XmlElement found = parent.getChild("urn:schemas-microsoft-com:vml", "shape");
            shapeType = 9;
            return found;
        }
        if (parent.getChild("urn:schemas-microsoft-com:vml", "line") != null) {
            XmlElement found = parent.getChild("urn:schemas-microsoft-com:vml", "line");
            shapeType = 4;
            return found;
        }
        if (parent.getChild("urn:schemas-microsoft-com:vml", "polyline") != null) {
            XmlElement found = parent.getChild("urn:schemas-microsoft-com:vml", "polyline");
            shapeType = 6;
            return found;
        }
        if (parent.getChild("urn:schemas-microsoft-com:vml", "curve") != null) {
            XmlElement found = parent.getChild("urn:schemas-microsoft-com:vml", "curve");
            shapeType = 3;
            return found;
        }
        if (parent.getChild("urn:schemas-microsoft-com:vml", "rect") != null) {
            XmlElement found = parent.getChild("urn:schemas-microsoft-com:vml", "rect");
            shapeType = 1;
            return found;
        }
        if (parent.getChild("urn:schemas-microsoft-com:vml", "roundrect") != null) {
            XmlElement found = parent.getChild("urn:schemas-microsoft-com:vml", "roundrect");
            shapeType = 7;
            return found;
        }
        if (parent.getChild("urn:schemas-microsoft-com:vml", "oval") != null) {
            XmlElement found = parent.getChild("urn:schemas-microsoft-com:vml", "oval");
            shapeType = 5;
            return found;
        }
        if (parent.getChild("urn:schemas-microsoft-com:vml", "arc") != null) {
            XmlElement found = parent.getChild("urn:schemas-microsoft-com:vml", "arc");
            shapeType = 2;
            return found;
        }
        return null;
    }

    public int getShapeType() {
        return shapeType;
    }

    // Evaluates VML formula guides; operands may be adjustments (#n), earlier results (@n) or built-in values
    public static String[] evaluateFormulas(String[] adjustments, String[] formulas, String[] builtIns) {
        // Each result is kept as a string so that substituteFormulas can paste it into a path. A
        // formula whose operation is not recognised leaves its entry null.
        String[] results = new String[formulas.length];
        for (int index = 0; index < formulas.length; index++) {
            // Token 0 is the operation name, and tokens 1 to 3 become first, second and third.
            // Missing operands stay 0, and tokens past the third are evaluated but not used.
            String[] parts = formulas[index].trim().split(" ");
            double first = 0.0;
            double second = 0.0;
            double third = 0.0;
            for (int part = 1; part < parts.length; part++) {
                double value = 0.0;
                // An adjustment index beyond the adjustment list yields 0. For example, #2 against
                // adjustments {"5400"} evaluates to 0.
                if (parts[part].indexOf("#") != -1 & adjustments != null) {
                    int adjustIndex = Integer.parseInt(parts[part].substring(1));
                    if (adjustIndex < adjustments.length) {
                        value = Double.parseDouble(adjustments[adjustIndex]);
                    }
                } else if (parts[part].indexOf("@") != -1) {
                    // An @n operand reads an earlier result, so it must point to a formula with a
                    // lower index that has already produced a value.
                    value = Double.parseDouble(results[Integer.parseInt(parts[part].substring(1))]);
                } else if (parts[part].toLowerCase().equals("width")) {
                    value = Double.parseDouble(builtIns[0]);
                } else if (parts[part].toLowerCase().equals("height")) {
                    value = Double.parseDouble(builtIns[1]);
                } else if (parts[part].toLowerCase().equals("xcenter")) {
                    value = Double.parseDouble(builtIns[2]);
                } else if (parts[part].toLowerCase().equals("ycenter")) {
                    value = Double.parseDouble(builtIns[3]);
                } else if (parts[part].toLowerCase().equals("xlimo")) {
                    value = Double.parseDouble(builtIns[4]);
                } else if (parts[part].toLowerCase().equals("ylimo")) {
                    value = Double.parseDouble(builtIns[5]);
                } else if (parts[part].toLowerCase().equals("hasstroke")) {
                    value = Double.parseDouble(builtIns[6]);
                } else if (parts[part].toLowerCase().equals("hasfill")) {
                    value = Double.parseDouble(builtIns[7]);
                } else if (parts[part].toLowerCase().equals("pixellinewidth")) {
                    value = Double.parseDouble(builtIns[8]);
                } else if (parts[part].toLowerCase().equals("pixelwidth")) {
                    value = Double.parseDouble(builtIns[9]);
                } else if (parts[part].toLowerCase().equals("pixelheight")) {
                    value = Double.parseDouble(builtIns[10]);
                } else if (parts[part].toLowerCase().equals("emuwidth")) {
                    value = Double.parseDouble(builtIns[11]);
                } else if (parts[part].toLowerCase().equals("emuheight")) {
                    value = Double.parseDouble(builtIns[12]);
                } else if (parts[part].toLowerCase().equals("emuwidth2")) {
                    value = Double.parseDouble(builtIns[13]);
                } else if (parts[part].toLowerCase().equals("emuheight2")) {
                    value = Double.parseDouble(builtIns[14]);
                } else if (parts[part].toLowerCase().equals("linedrawn")) {
                    value = Double.parseDouble("1");
                } else {
                    value = Double.parseDouble(parts[part]);
                }
                if (part == 1) {
                    first = value;
                } else if (part == 2) {
                    second = value;
                } else if (part == 3) {
                    third = value;
                }
            }
            // val, sum, abs, min, max, if and sumangle keep a decimal string such as "5400.0". The
            // rounding operations give whole numbers such as "3". For example, "sum #0 0 10800"
            // with adjustment 5400 gives "-5400.0".
            if (parts[0].equals("val")) {
                results[index] = String.valueOf(first);
            } else if (parts[0].equals("sum")) {
                results[index] = String.valueOf(first + second - third);
            } else if (parts[0].equals("prod")) {
                // prod rounds first times second divided by third; with @0 equal to 5, "prod @0 1
                // 2" gives round(2.5), which is 3.
                results[index] = String.valueOf(Math.round(first * second / third));
            } else if (parts[0].equals("cosatan2")) {
                results[index] = String.valueOf(Math.round(first * Math.cos(Math.atan2(third, second))));
            } else if (parts[0].equals("sinatan2")) {
                results[index] = String.valueOf(Math.round(first * Math.sin(Math.atan2(third, second))));
            } else if (parts[0].equals("mod")) {
                // mod is the length of the operand vector, so "mod 3 4 0" gives 5.
                results[index] = String.valueOf(Math.round(Math.sqrt(Math.pow(first, 2.0) + Math.pow(second, 2.0) + Math.pow(third, 2.0))));
            } else if (parts[0].equals("mid")) {
                results[index] = String.valueOf(Math.round((first + second) / 2.0));
            } else if (parts[0].equals("abs")) {
                results[index] = String.valueOf(Math.abs(first));
            } else if (parts[0].equals("min")) {
                results[index] = String.valueOf(Math.min(first, second));
            } else if (parts[0].equals("max")) {
                results[index] = String.valueOf(Math.max(first, second));
            } else if (parts[0].equals("if")) {
                if (first > 0.0) {
                    results[index] = String.valueOf(second);
                } else {
                    results[index] = String.valueOf(third);
                }
            } else if (parts[0].equals("atan2")) {
                // Angles are fixed-point degrees times 65536, both in the atan2 result and in the
                // inputs of sin, cos and tan. For example, "sin 100 5898240" reads 90 degrees and
                // gives 100.
                results[index] = String.valueOf(Math.round(Math.toDegrees(Math.atan2(second, first)) * Math.pow(2.0, 16.0)));
            } else if (parts[0].equals("sin")) {
                results[index] = String.valueOf(Math.round(first * Math.sin(Math.toRadians(second / Math.pow(2.0, 16.0)))));
            } else if (parts[0].equals("cos")) {
                results[index] = String.valueOf(Math.round(first * Math.cos(Math.toRadians(second / Math.pow(2.0, 16.0)))));
            } else if (parts[0].equals("sqrt")) {
                results[index] = String.valueOf(Math.round(Math.sqrt(first)));
            } else if (parts[0].equals("sumangle")) {
                results[index] = String.valueOf(first + second * Math.pow(2.0, 16.0) - third * Math.pow(2.0, 16.0));
            } else if (parts[0].equals("ellipse")) {
                results[index] = String.valueOf(Math.round(third * Math.sqrt(1.0 - Math.pow(first / second, 2.0))));
            } else if (parts[0].equals("tan")) {
                results[index] = String.valueOf(Math.round(first * Math.tan(Math.toRadians(second / Math.pow(2.0, 16.0)))));
            }
        }
        return results;
    }

    // Replaces @n references in a path, highest index first so that @1 does not match @10
    public static String substituteFormulas(String[] values, String path) {
        // Each @n is replaced through a regular expression by a space and its value. The array
        // must hold at least one value. For path "m@0,@1 l@2,@1 e" and values
        // {"0","10800","21600"} the result is "m 0, 10800 l 21600, 10800 e".
        String prefix = "";
        int last = values.length - 1;
        String result = path.replaceAll("@" + last, " " + values[last]);
        for (int index = values.length - 2; index >= 0; index--) {
            result = result.replaceAll("@" + index, " " + values[index]);
        }
        return result;
    }

    public ArrayList getFlowItems() {
        return flowItems;
    }

    /**
     * Resolves the final path for custom. With a type, the type's coordinates, adjustments merged
     * with custom's, path and formulas are used; without one, custom's own are. Either way the
     * resolved path is stored and parsed into segments. The merged adjustments are not written
     * back onto custom.
     */
    public void applyShapeType(ShapeType type, PathShape custom) {
        String unusedText = "";
        String defaultCoordSize = "1000,1000";
        String defaultCoordOrigin = "0,0";
        String path = "";
        String extraText = "";
        String[] adjustments = null;
        String[] shapeAdjustments = null;
        String[] typeAdjustments = null;
        Object firstPending = null;
        Object secondPending = null;
        float scaleX = 0.0F;
        float scaleY = 0.0F;
        int count = 0;
        // The slots follow the name order in evaluateFormulas: width, height, xcenter, ycenter,
        // xlimo, ylimo, hasstroke, hasfill, pixellinewidth, pixelwidth, pixelheight, emuwidth,
        // emuheight, emuwidth2, emuheight2. Width and height default to 1000.
        String[] builtIns = new String[15];
        builtIns[0] = "1000";
        builtIns[1] = "1000";
        builtIns[2] = "0";
        builtIns[3] = "0";
        builtIns[4] = "0";
        builtIns[5] = "0";
        builtIns[6] = "0";
        builtIns[7] = "0";
        builtIns[8] = "1";
        builtIns[9] = "1";
        builtIns[10] = "1";
        builtIns[11] = "1";
        builtIns[12] = "1";
        builtIns[13] = "1";
        builtIns[14] = "1";
        int adjusted = 1;
        if (type != null) {
            // Textbox edges are scaled from type coordinates to custom's size; a left edge of 5400
            // with coordinate width 21600 and shape width 200 becomes 50.
            if (null != type.getInset() && !type.getInset().equals("")) {
                custom.setInset(type.getInset());
                float coordWidth = type.getCoordSizeX();
                float coordHeight = type.getCoordSizeY();
                custom.setTextboxLeft(type.getTextboxLeft() * (custom.getWidth() / coordWidth));
                custom.setTextboxTop(type.getTextboxTop() * (custom.getHeight() / coordHeight));
                custom.setTextboxRight(type.getTextboxRight() * (custom.getWidth() / coordWidth));
                custom.setTextboxBottom(type.getTextboxBottom() * (custom.getHeight() / coordHeight));
            }
            if (type.getAdj() != null) {
                String text = type.getAdj();
                // Empty adjustment slots are filled with 0. The loop repeats because one
                // replaceAll pass cannot handle overlapping pairs: ",5400,,,100" becomes
                // "0,5400,0,,100" and then "0,5400,0,0,100". Trailing empty entries are dropped by
                // split.
                if (text.charAt(0) == ',') {
                    text = text.replaceFirst(",", "0,");
                }
                for (; text.indexOf(",,") >= 0; text = text.replaceAll(",,", ",0,")) {}
                adjustments = text.split(",");
                typeAdjustments = text.split(",");
            }
            if (custom != null) {
                if (custom.getAdj() != null) {
                    String text = custom.getAdj();
                    if (text.charAt(0) == ',') {
                        text = text.replaceFirst(",", "0,");
                    }
                    for (; text.indexOf(",,") >= 0; text = text.replaceAll(",,", ",0,")) {}
                    adjustments = text.split(",");
                    shapeAdjustments = text.split(",");
                    int parsed = 1;
                }
                // A shape whose fill is on takes the type's fill flag; a shape whose fill is
                // already off stays off.
                if (custom.getFill().isOn() && type.getFill() != null) {
                    boolean filled = type.getFill().isOn();
                    custom.getFill().setOn(filled);
                }
            }
            // The two lists are merged only when both exist. If only one exists, adjustments holds
            // that one, and the shape's list wins when both are set but are not merged.
            if (custom.getAdj() != null && type.getAdj() != null && shapeAdjustments != null && typeAdjustments != null) {
                // With equal lengths greater than one, every "0" in the shape's list falls back to
                // the type's value; a single entry is used as the shape gives it, even when it is
                // 0.
                if (shapeAdjustments.length == typeAdjustments.length) {
                    if (shapeAdjustments.length == 1) {
                        adjustments = new String[shapeAdjustments.length];
                        for (int index = 0; index < shapeAdjustments.length; index++) {
                            adjustments[index] = shapeAdjustments[index];
                        }
                    } else {
                        adjustments = new String[shapeAdjustments.length];
                        for (int index = 0; index < shapeAdjustments.length; index++) {
                            adjustments[index] = shapeAdjustments[index];
                        }
                        for (int index = 0; index < shapeAdjustments.length; index++) {
                            if (shapeAdjustments[index].equals("0")) {
                                adjustments[index] = typeAdjustments[index];
                            }
                        }
                    }
                } else if (shapeAdjustments.length < typeAdjustments.length) {
                    if (shapeAdjustments.length > 0) {
                        adjustments = new String[typeAdjustments.length];
                    }
                    int index;
                    for (index = 0; index < shapeAdjustments.length; index++) {
                        adjustments[index] = shapeAdjustments[index];
                    }
                    for (; index < typeAdjustments.length; index++) {
                        adjustments[index] = typeAdjustments[index];
                    }
                } else {
                    adjustments = new String[shapeAdjustments.length];
                    for (int index = 0; index < shapeAdjustments.length; index++) {
                        adjustments[index] = shapeAdjustments[index];
                    }
                    for (int index = 0; index < shapeAdjustments.length; index++) {
                        if (shapeAdjustments[index].equals("0") && typeAdjustments.length > index) {
                            adjustments[index] = typeAdjustments[index];
                        }
                    }
                }
            }
            // Both coordinate sizes must be positive to replace the 1000 defaults and to be copied
            // onto custom.
            if (type.getCoordSizeY() > 0.0F && type.getCoordSizeX() > 0.0F) {
                float coordWidth = type.getCoordSizeX();
                float coordHeight = type.getCoordSizeY();
                builtIns[0] = "" + coordWidth;
                builtIns[1] = "" + coordHeight;
                custom.setCoordSizeX(type.getCoordSizeX());
                custom.setCoordSizeY(type.getCoordSizeY());
            }
            // The type's coordinate origin is used for the xcenter and ycenter slots only when
            // both values are positive.
            if (type.getCoordOriginX() > 0.0F && type.getCoordOriginY() > 0.0F) {
                builtIns[2] = "" + type.getCoordOriginX();
                builtIns[3] = "" + type.getCoordOriginY();
            }
            // The pixel and emu slots are derived from the width and height slots. For a width of
            // 21600, pixelwidth is about 28800, emuwidth is 274320000 and emuwidth2 is half of
            // that.
            builtIns[9] = Double.parseDouble(builtIns[0]) * 1.33333 + "";
            builtIns[10] = Double.parseDouble(builtIns[1]) * 1.33333 + "";
            builtIns[11] = Double.parseDouble(builtIns[0]) * 12700.0 + "";
            builtIns[12] = Double.parseDouble(builtIns[1]) * 12700.0 + "";
            builtIns[13] = Double.parseDouble(builtIns[0]) * 12700.0 / 2.0 + "";
            builtIns[14] = Double.parseDouble(builtIns[1]) * 12700.0 / 2.0 + "";
            // In this branch only the type's path is used; custom's own path is not read, so a
            // type without a path yields an empty path.
            if (type.getPath() != null) {
                path = type.getPath();
            }
            // The type's inset string is passed as the textbox rectangle, so @n edges resolve
            // against the same formula values as the path.
            if (type.getFormulas() != null) {
                String[] values = evaluateFormulas(adjustments, type.getFormulas(), builtIns);
                String resolved = substituteFormulas(values, path);
                applyTextBoxRect(values, type.getInset(), custom);
                custom.setPath(resolved);
                custom.setSegments(PathShape.parsePath(resolved));
                return;
            }
            custom.setPath(path);
            custom.setSegments(PathShape.parsePath(path));
            return;
        }
        // Untyped shapes use their own coordinate size, origin, adjustments and formulas, with the
        // same derivations and adjustment normalisation as the typed branch.
        if (custom != null) {
            if (custom.getCoordSizeY() > 0.0F && custom.getCoordSizeX() > 0.0F) {
                builtIns[0] = "" + custom.getCoordSizeX();
                builtIns[1] = "" + custom.getCoordSizeY();
                builtIns[9] = Double.parseDouble(builtIns[0]) * 1.33333 + "";
                builtIns[10] = Double.parseDouble(builtIns[1]) * 1.33333 + "";
                builtIns[11] = Double.parseDouble(builtIns[0]) * 12700.0 + "";
                builtIns[12] = Double.parseDouble(builtIns[1]) * 12700.0 + "";
                builtIns[13] = Double.parseDouble(builtIns[0]) * 12700.0 / 2.0 + "";
                builtIns[14] = Double.parseDouble(builtIns[1]) * 12700.0 / 2.0 + "";
            }
            if (custom.getCoordOriginX() > 0.0F && custom.getCoordOriginY() > 0.0F) {
                builtIns[2] = "" + custom.getCoordOriginX();
                builtIns[3] = "" + custom.getCoordOriginY();
            }
            if (custom.getPath() != null) {
                path = custom.getPath();
            }
            if (custom.getAdj() != null) {
                String text = custom.getAdj();
                if (text.charAt(0) == ',') {
                    text = text.replaceFirst(",", "0,");
                }
                for (; text.indexOf(",,") >= 0; text = text.replaceAll(",,", ",0,")) {}
                adjustments = text.split(",");
                text.split(",");
                int parsed = 1;
            }
            if (custom.getFormulas() != null) {
                String resolved = substituteFormulas(evaluateFormulas(adjustments, custom.getFormulas(), builtIns), path);
                custom.setPath(resolved);
                custom.setSegments(PathShape.parsePath(resolved));
                return;
            }
            custom.setPath(path);
            custom.setSegments(PathShape.parsePath(path));
            return;
        }
    }

    // Resolves @n references of a textbox rectangle and scales them from shape coordinates
    private static void applyTextBoxRect(String[] values, String textBoxRect, PathShape custom) {
        if (textBoxRect != null && !textBoxRect.equals("")) {
            // Scale factors map shape coordinates to the shape's size; custom's coordinate size
            // must already be set, which applyShapeType does before this call.
            float scaleX = custom.getWidth() / custom.getCoordSizeX();
            float scaleY = custom.getHeight() / custom.getCoordSizeY();
            // Semicolons and commas both separate entries, which are read in order as left, top,
            // right and bottom.
            String[] parts = textBoxRect.replace(';', ',').split(",");
            String joined = "";
            for (int index = 0; index < parts.length; index++) {
                // @n entries are resolved and scaled, even positions by scaleX and odd positions by
                // scaleY, and so are the literal entries of a rectangle that has @n entries. For a
                // width of 100 and a coordinate width of 21600, an @ value or such a literal of
                // 10800 becomes 50.
                if (parts[index].indexOf("@") != -1) {
                    // An entry "@3" is replaced by values[3] before it is scaled.
                    parts[index] = parts[index].substring(parts[index].indexOf("@") + 1);
                    parts[index] = values[Integer.parseInt(parts[index])];
                    if (index % 2 == 0) {
                        parts[index] = String.valueOf(Float.parseFloat(parts[index]) * scaleX);
                        joined = joined + parts[index] + ",";
                    } else {
                        parts[index] = String.valueOf(Float.parseFloat(parts[index]) * scaleY);
                        joined = joined + parts[index] + ",";
                    }
                } else if (textBoxRect.indexOf("@") != -1) {
                    parts[index] = String.valueOf(Float.parseFloat(parts[index]) * (index % 2 == 0 ? scaleX : scaleY));
                }
            }
            // Edges are written only when at least one entry was an @ reference. A rectangle with
            // fewer than four entries leaves the remaining edges as they were.
            if (!joined.equals("")) {
                joined.substring(0, joined.length() - 1);
                if (parts.length > 0) {
                    custom.setTextboxLeft(Double.parseDouble(parts[0]));
                }
                if (parts.length > 1) {
                    custom.setTextboxTop(Double.parseDouble(parts[1]));
                }
                if (parts.length > 2) {
                    custom.setTextboxRight(Double.parseDouble(parts[2]));
                }
                if (parts.length > 3) {
                    custom.setTextboxBottom(Double.parseDouble(parts[3]));
                }
            }
            return;
        }
    }

    /**
     * Built on a copy of the base transform. Because each call post-concatenates, points are first
     * shifted by the negative coordinate origin, then scaled if asked, flipped, rotated about the
     * shape centre, and finally moved to (x, y).
     */
    public AffineTransform getTransform(float x, float y, boolean scaleToCoords) {
        AffineTransform transform = new AffineTransform(this.transform);
        transform.translate(x, y);
        if (shape.getRotation() != 0.0) {
            transform.rotate(Math.toRadians(shape.getRotation()), shape.getWidth() / 2.0F, shape.getHeight() / 2.0F);
        }
        // A flip of exactly "x" mirrors across the width: with width 100, local x 0 maps to 100.
        // Exactly "y" does the same vertically, and a value containing both x and y flips both
        // axes.
        if (shape.getFlip().equals("x")) {
            transform.scale(-1.0, 1.0);
            transform.translate(-shape.getWidth(), 0.0);
        } else if (shape.getFlip().equals("y")) {
            transform.scale(1.0, -1.0);
            transform.translate(0.0, -shape.getHeight());
        } else if (shape.getFlip().indexOf("x") > -1 && shape.getFlip().indexOf("y") > -1) {
            transform.scale(-1.0, -1.0);
            transform.translate(-shape.getWidth(), -shape.getHeight());
        }
        // The coordinate scale is skipped when both coordinate sizes are 0, as for lines. With
        // width 100 and coordinate width 21600, coordinate 21600 maps to 100.
        if (scaleToCoords && (shape.getCoordSizeX() != 0.0F || shape.getCoordSizeY() != 0.0F)) {
            transform.scale(shape.getWidth() / shape.getCoordSizeX(), shape.getHeight() / shape.getCoordSizeY());
        }
        transform.translate(-shape.getCoordOriginX(), -shape.getCoordOriginY());
        return transform;
    }

    // Lays out the textbox content inside the shape and keeps the positioned result
    public void layoutText(ConversionContext conversionContext, PageContent page) {
        // Nothing is laid out without flow items or without a conversion context, and geometry
        // keeps any earlier result.
        if (this.flowItems != null && this.flowItems.size() != 0) {
            if (conversionContext == null) {
                return;
            }
            ItemList items = new ItemList();
            items.setItems(this.flowItems);
            float padLeft = 0.0F;
            float padTop = 0.0F;
            float padRight = 0.0F;
            float padBottom = 0.0F;
            float left;
            float top;
            float width;
            float height;
            // A non-empty inset string means applyShapeType or applyTextBoxRect has set textbox
            // edges, which are used directly. Otherwise the left and right insets narrow the
            // shape, the top inset offsets it, and the full height is kept.
            if (!shape.getInset().equals("")) {
                left = (float) shape.getTextboxLeft();
                top = (float) shape.getTextboxTop();
                width = (float) shape.getTextboxRight() - (float) shape.getTextboxLeft();
                height = (float) shape.getTextboxBottom() - (float) shape.getTextboxTop();
            } else {
                left = (float) shape.getInsetLeft();
                top = (float) shape.getInsetTop();
                width = shape.getWidth() - ((float) shape.getInsetLeft() + (float) shape.getInsetRight());
                height = shape.getHeight();
            }
            Rectangle2D.Float textRect = new Rectangle2D.Float(left, top, width, height);
            // The transform is built without coordinate scaling, because the text rectangle is
            // already in shape units; the bounds are the axis-aligned box around the rotated or
            // flipped rectangle.
            AffineTransform transform = getTransform((float) getShape().getLeft(), (float) getShape().getTop(), false);
            GeneralPath path = new GeneralPath(textRect);
            path.transform(transform);
            Rectangle2D.Float bounds = (Rectangle2D.Float) path.getBounds2D();
            // Auto-fit narrows the bounds to the measured text width and aligns them by the first
            // paragraph's alignment. With x 10, width 200 and text width 80, alignment 1 moves x
            // to 70 and alignment 2 moves it to 130, and the width becomes 80.
            if (shape.isAutoFit()) {
                float unusedWidth = 0.0F;
                int alignment = -1;
                float textWidth = TextFitter.measureWidth(items, conversionContext);
                for (int index = 0; index < items.getItems().size(); index++) {
                    BlockContent block = (BlockContent) items.getItems().get(index);
                    if (block.getType() == 1) {
                        ElementStyle style = ((com.renririx.ooxml.flowmodel.Paragraph) block.getContent()).getProperties();
                        if (style != null) {
                            // Later paragraphs are forced to the first paragraph's alignment, and
                            // every paragraph's indents are cleared so the text fills the narrowed
                            // bounds.
                            if (alignment == -1) {
                                alignment = style.getAlignment();
                                if (alignment == 1) {
                                    bounds.x = bounds.x + bounds.width / 2.0F - textWidth / 2.0F;
                                } else if (alignment == 2) {
                                    bounds.x = bounds.width - textWidth + bounds.x;
                                }
                                bounds.width = (float) Math.ceil(textWidth);
                            } else {
                                style.setAlignment(alignment);
                            }
                            style.setLeftIndent(0);
                            style.setRightIndent(0);
                            style.setFirstLineIndent(0);
                        }
                    }
                }
            }
            // Without a page, a stand-alone page numbered -1 is built from the text rectangle so
            // the layouter has a content area to use.
            if (page == null) {
                BoundsPair pair = new BoundsPair(textRect, textRect);
                page = new PageContent(-1, null, pair);
            }
            // The bounds are passed through TextFitter.inflate with 0.0001, and the resulting
            // lines are kept only when at least one line was produced.
            PageLayout layout = new ColumnLayouter(items,
                    TextFitter.inflate(bounds, 0.0001F), page.getContent(), 7, page.getPageNumber(), page.getContent().getEndBox().height, conversionContext)
                    .layout();
            if (layout.getLines() != null && layout.getLines().size() != 0) {
                float contentHeight = layout.getHeight();
                float contentWidth = layout.getWidth();
                float y = bounds.y;
                // Vertical anchoring moves the first line down: with bounds height 100 and content
                // height 40, center adds 30 and bottom adds 60; any other anchor keeps the top.
                if ("center".equals(shape.getVTextAnchor())) {
                    y += (bounds.height - contentHeight) / 2.0F;
                } else if ("bottom".equals(shape.getVTextAnchor())) {
                    y += bounds.height - contentHeight;
                }
                geometry = layout.layoutItems(y, bounds.x);
                return;
            }
            return;
        }
    }

    /**
     * Returns the items from the last layoutText run, optionally moved by this shape's transform
     * at origin and optionally limited to FixedTextItem entries.
     */
    public ArrayList getLaidOutItems(Point2D.Float origin, boolean textOnly) {
        if (geometry == null) {
            return null;
        }
        // With no origin and textOnly false, the stored list itself is returned rather than a
        // copy, so changes made by callers affect later calls.
        if (origin == null && !textOnly) {
            return geometry;
        }
        AffineTransform transform = null;
        if (origin != null) {
            transform = getTransform(origin.x, origin.y, false);
        }
        ArrayList list = new ArrayList();
        for (int index = 0; index < geometry.size(); index++) {
            // Each kept item is cloned before it is moved, so the stored geometry keeps its own
            // bounds.
            if (!textOnly || geometry.get(index) instanceof FixedTextItem) {
                FixedElement item = (FixedElement) ((FixedElement) geometry.get(index))
                        .clone();
                // Only the top-left corner is transformed; width and height are kept, so rotation
                // and flips move items but do not turn or mirror their boxes.
                if (transform != null) {
                    Rectangle2D.Float itemBounds = item.getBounds();
                    Point2D.Float source = new Point2D.Float(itemBounds.x, itemBounds.y);
                    Point2D.Float target = new Point2D.Float();
                    transform.transform(source, target);
                    item.setBounds(new Rectangle2D.Float(target.x, target.y, itemBounds.width, itemBounds.height));
                }
                list.add(item);
            }
        }
        return list;
    }

    /**
     * The transform is stored by reference and copied by each getTransform call, so later changes
     * to the passed object affect every later call.
     */
    public void setBaseTransform(AffineTransform transform) {
        this.transform = transform;
    }
}
