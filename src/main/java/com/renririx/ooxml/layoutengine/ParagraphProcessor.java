/*
 * Lays out one flow paragraph in two phases that share state. The constructor walks every line and
 * item of the paragraph and rewrites them in place. It records breaks and resolves field items
 * into SpecialText or plain text. VML, DrawingML, checkbox and frame items become PositionedItem
 * placeholders, and floating ones also become LayoutItems with wrap rectangles. It then pads the
 * lines, expands a drop cap and builds border spans. buildResult must come afterwards: it adds the
 * caller's obstacles and runs ParagraphLayout with computed tab stops. It then adds
 * table-of-contents page-number entries and packs segments, floats and borders into a
 * ColumnLayout.
 */
package com.renririx.ooxml.layoutengine;

import com.renririx.ooxml.flowmodel.SizedValue;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * One instance handles one placement of one paragraph. Because the constructor replaces item
 * values and inserts lines in the paragraph itself, a paragraph laid out again arrives with
 * PositionedItem values where raw shapes were, and the item handlers accept both forms.
 */
public class ParagraphProcessor {
    /**
     * The paragraph being laid out, also the one the constructor mutates.
     */
    private com.renririx.ooxml.flowmodel.Paragraph flowSource;
    private com.renririx.ooxml.common.ConversionContext context = null;
    private int pageIndex;
    /**
     * Vertical anchor shared by both phases: floats and frames are positioned from it, and
     * ParagraphLayout starts its first line at it after buildResult adds any top border height.
     */
    float currentY;
    /**
     * LayoutItems for every float and frame found, whether or not they take part in wrapping,
     * handed out through ColumnLayout.setLines.
     */
    private ArrayList floatingObjects = new ArrayList();
    /**
     * Set as soon as any item of type 3 is seen and reported through setOverflowing.
     */
    private boolean hasBreak = false;
    private boolean tocEntryAdded = false;
    /**
     * Inset rectangles of layer-0 floats and frames; ParagraphLayout flows text around them and
     * they are returned through setFloats.
     */
    private ArrayList wrapRects = new ArrayList();
    /**
     * The caller's rectangle list; merged into the layout obstacles unless layoutMode is 2 or 3.
     */
    private ArrayList extraEntries = new ArrayList();
    /**
     * Obstacle list passed to ParagraphLayout; filled only in buildResult, so it stays empty in
     * modes 2 and 3.
     */
    private ArrayList pendingEntries = new ArrayList();
    /**
     * Outer rectangles matching wrapRects, returned through setOtherItems.
     */
    private ArrayList wrapBounds = new ArrayList();
    private com.renririx.ooxml.flowmodel.BoundsPair pageSetup;
    private Rectangle2D.Float pageBounds;
    private Rectangle2D.Float availableRect;
    /**
     * Mode 5 is the value processFrame passes for frame content and it turns borders off; 7 and 8
     * base tab stops on the active rectangle; 2 and 3 skip obstacle merging; 1 leaves
     * non-zero-layer floats unpositioned.
     */
    private int layoutMode = 1;
    /**
     * Set once a frame item is seen; it turns off paragraph borders and flattens the last laid-out
     * box.
     */
    private boolean frameProcessed = false;
    /**
     * The four border spans stay null when the constructor does not reach drawBorders or the side
     * has no border.
     */
    private TextSpan topBorder = null;
    private TextSpan bottomBorder = null;
    private TextSpan leftBorder = null;
    private TextSpan rightBorder = null;
    /**
     * Line width plus gap of the right border, taken off the available width in buildResult.
     */
    private float rightBorderWidth;
    /**
     * Upper limit for the height of inline VML and DrawingML objects.
     */
    private float maxObjectHeight;

    /**
     * Order matters: items are converted first, because wrapInParagraphs tells floats from text by
     * the PositionedItem and LayoutItem values the conversions leave behind.
     */
    public ParagraphProcessor(com.renririx.ooxml.flowmodel.Paragraph paragraph, Rectangle2D.Float startRect, com.renririx.ooxml.flowmodel.BoundsPair endBox, int layMode, ArrayList rectList, int pageIndex, float maxHeight, com.renririx.ooxml.common.ConversionContext context) {
        // With any of these null the constructor returns before setting any field, context
        // included.
        if (endBox == null || paragraph == null || context == null) {
            return;
        }
        this.pageSetup = endBox;
        this.pageBounds = endBox.getEndBox();
        this.pageIndex = pageIndex;
        this.layoutMode = layMode;
        this.extraEntries = rectList;
        this.flowSource = paragraph;
        this.context = context;
        this.currentY = startRect.y;
        // The caller's rectangle itself is kept, not a copy, so narrowing its width for a right
        // border in buildResult is visible to the caller.
        this.availableRect = startRect;
        this.maxObjectHeight = maxHeight;
        ArrayList lines = paragraph.getLines();
        // A paragraph whose line list is null skips conversion, padding, drop cap and borders
        // entirely.
        if (lines == null) {
            return;
        }
        for (int i = 0; i < lines.size(); i++) {
            com.renririx.ooxml.flowmodel.Line line = (com.renririx.ooxml.flowmodel.Line) lines.get(i);
            ArrayList items = line.getItems();
            com.renririx.ooxml.flowmodel.ElementStyle2 lineStyle = line.getFormat();
            // Fills missing font names from the running flow context and makes this line's format
            // the new context, so each line inherits from the one before.
            applyDefaultStyle(lineStyle);
            for (int j = 0; j < items.size(); j++) {
                com.renririx.ooxml.flowmodel.ContentItem item = (com.renririx.ooxml.flowmodel.ContentItem) items.get(j);
                // Dispatch on item type; types not listed here, such as plain text 1, pass through
                // unchanged.
                if (item.getType() == 3) {
                    this.hasBreak = true;
                } else if (item.getType() == 6) {
                    // Types 6 and 8 share one handler, which tells them apart by type again.
                    processVmlEntry(item, j);
                } else if (item.getType() == 7) {
                    processDmlEntry(item, j);
                } else if (item.getType() == 8) {
                    processVmlEntry(item, j);
                } else if (item.getType() == 9) {
                    processFrame(item, j);
                } else if (item.getType() == 11) {
                    // Type 11 holds a field name; its text is computed from the styles store for
                    // this page.
                    if (item.getValue() instanceof String) {
                        String word = (String) item.getValue();
                        Object textRun = null;
                        if (word != null) {
                            // The result depends on the paragraph's section properties and the page index. It is
                            // stored back under the same name, and the item keeps both the name
                            // and the resulting text.
                            String fieldchar = context.getStyles().evaluate(word, flowSource.getProperties().getSectionProperties(), pageIndex);
                            context.getStyles().put(word, fieldchar);
                            item.setValue(new com.renririx.ooxml.flowmodel.SpecialText(word, fieldchar));
                        }
                    }
                } else if (item.getType() == 12) {
                    if (item.getValue() instanceof String) {
                        String name = (String) item.getValue();
                        Object textRun2 = null;
                        if (name != null) {
                            // Type 12 is the numbering-store counterpart of type 11; two puts
                            // follow under the same name, the section properties first and the
                            // evaluated text second.
                            String fieldchar2 = context.getNumbering().evaluate(name, flowSource.getProperties().getSectionProperties(), pageIndex);
                            context.getNumbering().put(name, flowSource.getProperties().getSectionProperties());
                            context.getNumbering().put(name, fieldchar2);
                            item.setValue(new com.renririx.ooxml.flowmodel.SpecialText(name, fieldchar2));
                        }
                    }
                } else if (item.getType() == 13 && item.getValue() instanceof String) {
                    String word2 = (String) item.getValue();
                    if (word2 != null) {
                        // Type 13 only reads back from the styles store that type 11 items write
                        // into, without evaluating again.
                        String fieldchar3 = context.getStyles().lookup(word2);
                        item.setValue(new com.renririx.ooxml.flowmodel.SpecialText(word2, fieldchar3));
                    }
                } else if (item.getType() == 14 && item.getValue() instanceof String) {
                    String word3 = (String) item.getValue();
                    if (word3 != null) {
                        // Type 14 reads the numbering store in the same way.
                        String fieldchar4 = context.getNumbering().lookup(word3);
                        item.setValue(new com.renririx.ooxml.flowmodel.SpecialText(word3, fieldchar4));
                    }
                } else if (item.getType() == 15) {
                    replaceDocPropertyFields(item);
                } else if (item.getType() == 16) {
                    processCheckBox(item);
                } else if (item.getType() == 17) {
                    // Type 17 becomes plain text, and the fill colour (RGB 192, 192, 192) is set
                    // on the line's format, so it applies to the whole line rather than to this
                    // item alone.
                    String word4 = (String) item.getValue();
                    item.setType(1);
                    item.setValue(word4);
                    lineStyle.setFillColor(new Color(192, 192, 192));
                }
            }
        }
        // Runs only after every item is converted, so floats are recognised by their LayoutItem
        // placeholders.
        wrapInParagraphs();
        // Comes after padding, so the drop-cap line it inserts at index 0 is not scanned by the
        // padding loops.
        processDropCap();
        // Borders are measured against the starting rectangle, not the laid-out text; the bottom
        // line is moved below the text later in buildResult.
        if (!this.frameProcessed && layMode != 5) {
            drawBorders(paragraph.getProperties().getBorders(), startRect);
        }
    }

    /**
     * Changes currentY and availableRect.width in place, so each call shifts them again; it
     * expects the constructor to have run to the end with non-null arguments.
     */
    public ColumnLayout buildResult() {
        if (!(this.layoutMode == 2 || this.layoutMode == 3)) {
            this.pendingEntries.addAll(this.wrapRects);
            if (this.extraEntries != null) {
                this.pendingEntries.addAll(this.extraEntries);
            }
        }
        // Only in debug mode is a negative available width reported as an error; otherwise layout
        // proceeds with it.
        if (this.context.isDebugMode() && this.availableRect.getWidth() < 0.0) {
            throw new com.renririx.ooxml.common.OoxmlRuntimeException("Available rectangle width is minus");
        }
        // The & joins only the first two tests; the && chain after it still stops before isLast()
        // when topBorder is null.
        if ((this.topBorder != null) & (!this.frameProcessed) && this.layoutMode != 5 && this.topBorder.isLast()) {
            this.currentY += this.topBorder.getHeight();
        }
        // Narrows the caller's rectangle by the right border's width plus gap so text stays clear
        // of that line.
        if ((this.rightBorder != null) & (!this.frameProcessed) && this.layoutMode != 5) {
            this.availableRect.width -= this.rightBorderWidth;
        }
        // ParagraphLayout gets the left edge, the top, the width, the bottom limit from
        // availableRect.getMaxY(), the obstacles and the tab stops, and returns one LayoutBox per
        // laid-out line.
        ArrayList boxes = new com.renririx.ooxml.layoutengine.text.ParagraphLayout(this.flowSource, this.availableRect.x, this.currentY, this.availableRect.width, this.availableRect.getMaxY(), this.pendingEntries, computeTabStops(this.availableRect, this.pageBounds), this.context).layoutAll();
        // A hidden paragraph with an order id other than -1 is treated as a table-of-contents
        // entry and gets a page-number entry on its last box.
        if (this.flowSource.getProperties().isHidden() & (this.flowSource.getProperties().getOrderId() != -1)) {
            this.context.getCache().log(1, "TOC entry");
            this.context.getCache().log(1, "TOC entry text=" + this.flowSource.getText());
            this.tocEntryAdded = true;
            ArrayList lines = this.flowSource.getLines();
            // The last line's format styles the page-number run and the entry.
            com.renririx.ooxml.flowmodel.ElementStyle2 tocStyle = ((com.renririx.ooxml.flowmodel.Line) lines.get(lines.size() - 1)).getFormat();
            if (boxes.size() > 0) {
                LayoutBox lastBox = (LayoutBox) boxes.get(boxes.size() - 1);
                float textWidth = lastBox.getTotalWidth();
                // This run is built to measure the page number's width; its field index ties it to
                // the paragraph's order id.
                com.renririx.ooxml.fixedmodel.TextRun pageNumRun = new com.renririx.ooxml.fixedmodel.TextRun(" TocPageNum", 0.0f, lastBox.getMinY(), tocStyle);
                pageNumRun.setFieldIndex(this.flowSource.getProperties().getOrderId());
                float pageNumWidth = pageNumRun.getBounds().width;
                float bodyWidth = this.pageSetup.getEndBox().width;
                com.renririx.ooxml.fixedmodel.TextRun2 firstRun = (com.renririx.ooxml.fixedmodel.TextRun2) lastBox.getChildren().get(0);
                float minX = this.pageSetup.getEndBox().x;
                float maxX = (float) this.pageSetup.getEndBox().getMaxX();
                if (pageNumWidth > 0.0f) {
                    // Fits on the same box when the body width left over exceeds the number's
                    // width: body 400, text 300, number 30 leaves 100 > 30, so the first run is
                    // swapped for an entry; otherwise a new box is appended below.
                    if (bodyWidth - textWidth > pageNumWidth) {
                        // Here and below the box's getMinX() supplies the rectangle's y and
                        // getWidth() its height, and the rectangle runs from the first run's x to
                        // the body's right edge.
                        Rectangle2D.Float tocRect = new Rectangle2D.Float(firstRun.getBounds().x, (float) lastBox.getMinX(), maxX - firstRun.getBounds().x, lastBox.getWidth());
                        com.renririx.ooxml.fixedmodel.TocEntry tocEntry = new com.renririx.ooxml.fixedmodel.TocEntry(tocRect, firstRun, lastBox.getMinY(), tocStyle, this.flowSource.getProperties().getOrderId());
                        // The first child is removed and the entry appended at the end, so any
                        // other children now come before the entry.
                        lastBox.getChildren().remove(0);
                        lastBox.getChildren().add(tocEntry);
                    } else {
                        // The new box is placed from the last one: with minX 100 and width 14 it
                        // gets minX 114 and width 28, and its entry rectangle spans the whole body
                        // width with no run inside.
                        LayoutBox nextBox = new LayoutBox();
                        nextBox.setMinY(lastBox.getMinY() + lastBox.getWidth());
                        nextBox.setMinX((float) (lastBox.getMinX() + lastBox.getWidth()));
                        nextBox.setHeight(lastBox.getHeight() + lastBox.getWidth());
                        nextBox.setWidth(lastBox.getWidth() + lastBox.getWidth());
                        Rectangle2D.Float tocRect2 = new Rectangle2D.Float(minX, (float) nextBox.getMinX(), maxX - minX, nextBox.getWidth());
                        com.renririx.ooxml.fixedmodel.TocEntry tocEntry2 = new com.renririx.ooxml.fixedmodel.TocEntry(tocRect2, null, nextBox.getMinY(), tocStyle, this.flowSource.getProperties().getOrderId());
                        nextBox.getChildren().add(tocEntry2);
                        boxes.add(nextBox);
                    }
                }
            }
        }
        // A paragraph holding a frame has its last box flattened to zero width and height; this
        // expects at least one box.
        if (this.frameProcessed) {
            LayoutBox lastBox2 = (LayoutBox) boxes.get(boxes.size() - 1);
            lastBox2.setWidth(0.0f);
            lastBox2.setHeight(0.0f);
        }
        for (int i2 = 0; i2 < boxes.size(); i2++) {
            LayoutBox box = (LayoutBox) boxes.get(i2);
            // Every box takes the paragraph's fill id as column index and, when set, its parsed
            // shading colour.
            box.setColumnIndex(this.flowSource.getProperties().getFillId());
            if (this.flowSource.getProperties().getShadingColor() != null) {
                box.setColor(com.renririx.ooxml.color.ColorUtil.parseColor(this.flowSource.getProperties().getShadingColor()));
            }
        }
        ColumnLayout layout = new ColumnLayout();
        // Floating objects go out through setLines, wrap rectangles through setFloats and outer
        // rectangles through setOtherItems.
        layout.setLines(this.floatingObjects);
        layout.setFloats(this.wrapRects);
        layout.setOtherItems(this.wrapBounds);
        layout.setSegments(boxes);
        // The TOC flag becomes keep-together and a break item becomes overflowing.
        layout.setKeepTogether(this.tocEntryAdded);
        layout.setOverflowing(this.hasBreak);
        layout.setColumnIndex(this.flowSource.getProperties().getFillId());
        layout.setHeader(this.topBorder);
        // Moves the bottom line below the last box: with getMinX() 200, height 14 and a span of
        // line width 1 plus gap 2, y becomes 200 + 14 + 3 = 217 for start, end and bounds alike.
        if (this.bottomBorder != null) {
            com.renririx.ooxml.fixedmodel.basicshapes.LineShape ls = (com.renririx.ooxml.fixedmodel.basicshapes.LineShape) this.bottomBorder.getGlyph();
            LayoutBox lastLayoutBox = (LayoutBox) boxes.get(boxes.size() - 1);
            float actualY = (float) lastLayoutBox.getMinX() + lastLayoutBox.getHeight() + this.bottomBorder.getHeight();
            ls.setStartY(actualY);
            ls.setEndY(actualY);
            ls.getBounds().y = actualY;
        }
        layout.setFooter(this.bottomBorder);
        layout.setLeftSide(this.leftBorder);
        layout.setRightSide(this.rightBorder);
        return layout;
    }

    /**
     * Nothing changes, and the context does not advance, when the line has no format or no context
     * exists yet.
     */
    private void applyDefaultStyle(com.renririx.ooxml.flowmodel.ElementStyle2 target) {
        if (target == null) {
            return;
        }
        com.renririx.ooxml.flowmodel.ElementStyle2 baseStyle = this.context.getFlowContext();
        if (baseStyle == null) {
            return;
        }
        if (target.getName() == null) {
            target.setName(baseStyle.getName());
        }
        if (target.getLabel() == null) {
            target.setLabel(baseStyle.getLabel());
        }
        if (target.getHint() == null) {
            target.setHint(baseStyle.getHint());
        }
        if (target.getTooltip() == null) {
            target.setTooltip(baseStyle.getTooltip());
        }
        // The line's own format object becomes the context, so later lines copy from it, including
        // values it just inherited.
        this.context.setFlowContext(target);
    }

    /**
     * Type 6 holds a VmlShape or the PositionedItem an earlier pass left, whose item is the shape
     * or a LayoutItem holding it; type 8 holds a VmlShapeBinding or such a PositionedItem.
     */
    private void processVmlEntry(com.renririx.ooxml.flowmodel.ContentItem vmlContent, int index) {
        com.renririx.ooxml.vml.VmlShape vmlShape = null;
        if (vmlContent.getType() == 6) {
            if (vmlContent.getValue() instanceof com.renririx.ooxml.vml.VmlShape) {
                vmlShape = (com.renririx.ooxml.vml.VmlShape) vmlContent.getValue();
            } else {
                com.renririx.ooxml.flowmodel.PositionedItem positioned = (com.renririx.ooxml.flowmodel.PositionedItem) vmlContent.getValue();
                if (positioned.getItem() instanceof com.renririx.ooxml.vml.VmlShape) {
                    vmlShape = (com.renririx.ooxml.vml.VmlShape) positioned.getItem();
                }
                if (positioned.getItem() instanceof LayoutItem) {
                    vmlShape = (com.renririx.ooxml.vml.VmlShape) ((LayoutItem) positioned.getItem()).getContent();
                }
            }
        } else if (vmlContent.getType() == 8) {
            this.context.getCache().log(1, "pragraph processor:Embedded object entry");
            if (vmlContent.getValue() instanceof com.renririx.ooxml.wml.VmlShapeBinding) {
                vmlShape = ((com.renririx.ooxml.wml.VmlShapeBinding) vmlContent.getValue()).getShape();
            } else {
                // An earlier pass left the binding's shape, or a LayoutItem holding it.
                Object placed = ((com.renririx.ooxml.flowmodel.PositionedItem) vmlContent.getValue()).getItem();
                vmlShape = (com.renririx.ooxml.vml.VmlShape) (placed instanceof LayoutItem ? ((LayoutItem) placed).getContent() : placed);
            }
        }
        // Items whose value resolves to no shape, or whose shape has no data, are left unchanged.
        if (vmlShape != null) {
            com.renririx.ooxml.vml.VmlShape2 shapeData = vmlShape.getShape();
            if (shapeData != null) {
                String positionStyle = shapeData.getPosition();
                int wrapType = shapeData.getWrapType();
                float zOrder = shapeData.getZIndex();
                // A static shape becomes an inline object; its height is capped at
                // maxObjectHeight, so 900 with a cap of 700 becomes 700 while the width is kept.
                if (positionStyle.equals("static")) {
                    float height = shapeData.getHeight();
                    if (((double) height) > ((double) this.maxObjectHeight) * 1.0d) {
                        height = this.maxObjectHeight * 1.0f;
                    }
                    Rectangle2D.Float boundsArea = new Rectangle2D.Float(0.0f, 0.0f, shapeData.getWidth(), height);
                    // Placed at the origin with kind 1; the text layout decides its actual
                    // position.
                    vmlContent.setValue(new com.renririx.ooxml.flowmodel.PositionedItem(vmlShape, boundsArea, 1));
                    this.context.getCache().log(1, "inline VML object sent to text processor :x=" + boundsArea.x + " y=" + boundsArea.y + " width=" + boundsArea.width + " height=" + boundsArea.height);
                } else if (positionStyle.equals("absolute")) {
                    if (wrapType == 1 && zOrder < 0.0f) {
                        this.context.getCache().log(1, "pragraph processor:behind of text VML entry");
                        addFloatingObject(vmlContent, vmlShape, shapeData, -1, 1);
                    } else if (wrapType == 1 && zOrder > 0.0f) {
                        this.context.getCache().log(1, "pragraph processor:in front of text VML entry");
                        addFloatingObject(vmlContent, vmlShape, shapeData, 1, 1);
                    } else {
                        this.context.getCache().log(1, "pragraph processor:floating VML entry");
                        addFloatingObject(vmlContent, vmlShape, shapeData, 0, 1);
                    }
                }
            }
        }
    }

    /**
     * Starts from an empty DrawingElement, so a PositionedItem holding neither a drawing nor a
     * LayoutItem is processed with that empty element.
     */
    private void processDmlEntry(com.renririx.ooxml.flowmodel.ContentItem dmlContent, int index) {
        com.renririx.ooxml.dml.DrawingElement drawingEntry = new com.renririx.ooxml.dml.DrawingElement();
        if (dmlContent.getValue() instanceof com.renririx.ooxml.dml.DrawingElement) {
            drawingEntry = (com.renririx.ooxml.dml.DrawingElement) dmlContent.getValue();
        } else {
            com.renririx.ooxml.flowmodel.PositionedItem positioned = (com.renririx.ooxml.flowmodel.PositionedItem) dmlContent.getValue();
            if (positioned.getItem() instanceof com.renririx.ooxml.dml.DrawingElement) {
                drawingEntry = (com.renririx.ooxml.dml.DrawingElement) positioned.getItem();
            }
            if (positioned.getItem() instanceof LayoutItem) {
                drawingEntry = (com.renririx.ooxml.dml.DrawingElement) ((LayoutItem) positioned.getItem()).getContent();
            }
        }
        if (drawingEntry != null) {
            com.renririx.ooxml.dml.DrawingInfo shapeData = drawingEntry.getDrawing();
            if (shapeData != null) {
                // Inline when the drawing's type is 1 or its position mode is -1; the height is
                // capped as for VML.
                if (drawingEntry.getType() == 1 || shapeData.getSimplePosMode() == -1) {
                    float height2 = shapeData.getExtentHeight();
                    if (((double) height2) > ((double) this.maxObjectHeight) * 1.0d) {
                        height2 = this.maxObjectHeight * 1.0f;
                    }
                    Rectangle2D.Float rect = new Rectangle2D.Float(0.0f, 0.0f, shapeData.getExtentWidth(), height2);
                    dmlContent.setValue(new com.renririx.ooxml.flowmodel.PositionedItem(drawingEntry, rect, 1));
                    this.context.getCache().log(1, "inline DML object sent to text processor :x=" + rect.x + " y=" + rect.y + " width=" + rect.width + " height=" + rect.height);
                } else if (shapeData.getSimplePosMode() == 0) {
                    if (shapeData.getWrapType() == 1 && shapeData.getBehindDoc() == 1) {
                        this.context.getCache().log(1, "pragraph processor:behind of text DML entry");
                        addFloatingObject(dmlContent, drawingEntry, shapeData, -1, 2);
                    } else if (shapeData.getWrapType() == 1 && shapeData.getBehindDoc() != 1) {
                        if (shapeData.getBehindDoc() != 1) {
                            this.context.getCache().log(1, "pragraph processor:in front of text DML entry");
                            addFloatingObject(dmlContent, drawingEntry, shapeData, 1, 2);
                        } else {
                            this.context.getCache().log(1, "pragraph processor:floating DML entry");
                            addFloatingObject(dmlContent, drawingEntry, shapeData, 0, 2);
                        }
                    } else if (shapeData.getWrapType() == 0) {
                        if (shapeData.getBehindDoc() == 1) {
                            this.context.getCache().log(1, "pragraph processor: in front of text DML entry");
                            addFloatingObject(dmlContent, drawingEntry, shapeData, 1, 2);
                        } else {
                            this.context.getCache().log(1, "pragraph processor:floating DML entry");
                            addFloatingObject(dmlContent, drawingEntry, shapeData, 0, 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a LayoutItem with its FrameLayout, positions it against currentY, records wrap
     * rectangles for layer 0 only, and leaves an empty placeholder in the item.
     */
    private void addFloatingObject(com.renririx.ooxml.flowmodel.ContentItem dmlContent, Object objectData, Object shapeMetadata, int zLayer, int type) {
        if (dmlContent == null || objectData == null || shapeMetadata == null) {
            return;
        }
        LayoutItem layoutItem = new LayoutItem(objectData, zLayer, type);
        FrameLayout frameLayout = new FrameLayout(shapeMetadata, type, zLayer, this.layoutMode);
        layoutItem.setLayout(frameLayout);
        // Layer 0 floats take part in wrapping: the inset rectangle joins wrapRects and the
        // computed one joins wrapBounds.
        if (zLayer == 0) {
            PlacedBox placedBox = new PlacedBox(this.pageSetup, this.pageIndex, this.currentY, this.currentY, 0.0f);
            PositionCalculator calculator = new PositionCalculator(placedBox, frameLayout);
            Rectangle2D.Float finalRect = calculator.calculatePosition();
            Rectangle2D.Float wrapRect = calculator.applyInsets(finalRect);
            layoutItem.setBounds(finalRect);
            this.wrapRects.add(wrapRect);
            this.wrapBounds.add(finalRect);
            // Wrap mode 8 with a negative page number marks the source item as preserved.
            if (layoutItem.getLayout().getWrapMode() == 8 && layoutItem.getLayout().getPageNumber() < 0.0f) {
                dmlContent.setPreserved(true);
            }
        } else if ((zLayer != 0) & (this.layoutMode != 1)) {
            this.context.getCache().log(1, "floating object added to floating rectangles array list");
            PlacedBox placedBox2 = new PlacedBox(this.pageSetup, this.pageIndex, this.currentY, this.currentY, 0.0f);
            PositionCalculator calculator2 = new PositionCalculator(placedBox2, frameLayout);
            Rectangle2D.Float finalRect2 = calculator2.calculatePosition();
            calculator2.applyInsets(finalRect2);
            layoutItem.setBounds(finalRect2);
        }
        // Wrap mode 2 objects are marked as already laid out.
        if (layoutItem.getLayout().getWrapMode() == 2) {
            layoutItem.setLaidOut(true);
        }
        this.floatingObjects.add(layoutItem);
        // The empty rectangle with kind 2 gives the float no size in the text flow; its LayoutItem
        // is also what wrapInParagraphs checks for.
        dmlContent.setValue(new com.renririx.ooxml.flowmodel.PositionedItem(layoutItem, new Rectangle2D.Float(), 2));
    }

    /**
     * Returns stops in this order: outer start, indented start, accepted explicit stops, default
     * stops every 36 after the last of those, indented end, outer end.
     */
    private ArrayList computeTabStops(Rectangle2D.Float activeRect, Rectangle2D.Float pageRect) {
        int defaultTabSpacing;
        com.renririx.ooxml.flowmodel.ElementStyle style = this.flowSource.getProperties();
        ArrayList stops = new ArrayList();
        float startX = 0.0f;
        float endMargin = 0.0f;
        float effectiveBoundsStart = 0.0f;
        float effectiveBoundsEnd = 0.0f;
        // Both branches use 36 as spacing; modes 7 and 8 measure from the active rectangle, others
        // from the page rectangle.
        if (this.layoutMode == 8 || this.layoutMode == 7) {
            defaultTabSpacing = 36;
            effectiveBoundsStart = activeRect.x;
            effectiveBoundsEnd = (float) activeRect.getMaxX();
        } else {
            defaultTabSpacing = 36;
            effectiveBoundsStart = pageRect.x;
            effectiveBoundsEnd = (float) pageRect.getMaxX();
        }
        // An indent of -1 means not set and counts as 0.
        if (style != null && style.getLeftIndent() != -1) {
            startX = (float) style.getLeftIndent();
        }
        float boundsStart = effectiveBoundsStart + startX;
        if (style != null && style.getRightIndent() != -1) {
            endMargin = (float) style.getRightIndent();
        }
        float boundsEnd = effectiveBoundsEnd - endMargin;
        float previousStop = boundsStart;
        stops.add(new SizedValue(effectiveBoundsStart, "left", null));
        stops.add(new SizedValue(previousStop, "left", null));
        if (style != null && style.getTabStops() != null) {
            for (int t = 0; t < style.getTabStops().size(); t++) {
                // Explicit stops are relative to the outer start; "clear" stops and any not
                // strictly after the indented start or beyond the indented end are dropped.
                float tabPosition = ((SizedValue) style.getTabStops().get(t)).getSize() + effectiveBoundsStart;
                String align = ((SizedValue) style.getTabStops().get(t)).getKey();
                if (align != null && !align.equalsIgnoreCase("clear") && boundsStart < tabPosition && tabPosition <= boundsEnd) {
                    // previousStop holds the last accepted explicit stop, not the largest, so
                    // unsorted stops affect where defaults begin.
                    previousStop = tabPosition;
                    stops.add(new SizedValue(previousStop, align, null));
                }
            }
        }
        // Example: page x 72 to 540, left indent 18, one stop at 100 gives start 90 and a stop at
        // 172; defaults 90, 126 and 162 are skipped, then 198 up to 522 are added, then 540 twice.
        int s = 0;
        while (true) {
            float pos = boundsStart + s * defaultTabSpacing;
            // Stops are also capped at 65535 so a huge bound cannot make the loop run on.
            if (boundsEnd < pos || 65535.0f < pos) {
                break;
            }
            if (previousStop < pos) {
                previousStop = pos;
                stops.add(new SizedValue(previousStop, "left", null));
            }
            s++;
        }
        stops.add(new SizedValue(boundsEnd, "left", null));
        stops.add(new SizedValue(effectiveBoundsEnd, "left", null));
        return stops;
    }

    /**
     * Ensures the paragraph always has text to lay out: an empty paragraph gets one line holding a
     * single space, and a paragraph of floats only gets such a line appended.
     */
    private void wrapInParagraphs() {
        ArrayList lines = this.flowSource.getLines();
        com.renririx.ooxml.flowmodel.Line newLine = new com.renririx.ooxml.flowmodel.Line();
        // This one item instance is reused for both the blank line and every space inserted below,
        // so all of them share one object.
        com.renririx.ooxml.flowmodel.ContentItem nilString = new com.renririx.ooxml.flowmodel.ContentItem(1, " ");
        newLine.getItems().add(nilString);
        if (this.context.getFlowContext() == null) {
            this.context.setFlowContext(new com.renririx.ooxml.flowmodel.ElementStyle2());
        }
        com.renririx.ooxml.flowmodel.ElementStyle2 relate = new com.renririx.ooxml.flowmodel.ElementStyle2();
        // The blank line's format is the flow context overlaid by the paragraph's own format.
        relate.mergeFrom(this.context.getFlowContext(), true);
        if (this.flowSource.getProperties().getFormat() != null) {
            relate.mergeFrom(this.flowSource.getProperties().getFormat(), true);
        }
        newLine.setFormat(relate);
        if (lines == null || lines.size() == 0) {
            ArrayList newParagraphLines = new ArrayList();
            newParagraphLines.add(newLine);
            this.flowSource.setLines(newParagraphLines);
            return;
        }
        // A single line starting with an empty text item just gets a space and the method returns
        // before the later passes.
        if (lines.size() == 1) {
            ArrayList lineItems = ((com.renririx.ooxml.flowmodel.Line) lines.get(0)).getItems();
            if (lineItems.size() > 0) {
                com.renririx.ooxml.flowmodel.ContentItem item = (com.renririx.ooxml.flowmodel.ContentItem) lineItems.get(0);
                if (item.getType() == 1 && item.getValue() != null && item.getValue().toString().equals("")) {
                    item.setValue(" ");
                    return;
                }
            }
        }
        boolean bOnlyFloats = true;
        for (int i = 0; i < lines.size(); i++) {
            com.renririx.ooxml.flowmodel.Line line = (com.renririx.ooxml.flowmodel.Line) lines.get(i);
            ArrayList lineItems2 = line.getItems();
            ArrayList extraLineItems = new ArrayList();
            for (int j = 0; j < lineItems2.size(); j++) {
                com.renririx.ooxml.flowmodel.ContentItem item2 = (com.renririx.ooxml.flowmodel.ContentItem) lineItems2.get(j);
                // Types 6 and 7 count as floats only once converted to a PositionedItem holding a
                // LayoutItem; inline objects, type 5 aside, and any other type count as content.
                if (item2.getType() != 6 && item2.getType() != 7) {
                    if (item2.getType() != 5) {
                        bOnlyFloats = false;
                    }
                } else if (!(item2.getValue() instanceof com.renririx.ooxml.flowmodel.PositionedItem) || !(((com.renririx.ooxml.flowmodel.PositionedItem) item2.getValue()).getItem() instanceof LayoutItem)) {
                    bOnlyFloats = false;
                }
                extraLineItems.add(item2);
            }
            // Each line gets a new list holding the same items in the same order.
            line.setItems(extraLineItems);
        }
        if (bOnlyFloats) {
            newLine.setEndOfParagraph(true);
            this.flowSource.addLine(newLine);
        }
        // wasTab carries across lines: a space is inserted before an item of type 2, 5 or 10 at
        // the very start or right after another such item, so [2, 2, text] becomes [space, 2,
        // space, 2, text].
        boolean wasTab = true;
        for (int i2 = 0; i2 < lines.size(); i2++) {
            com.renririx.ooxml.flowmodel.Line line2 = (com.renririx.ooxml.flowmodel.Line) lines.get(i2);
            ArrayList lineItems3 = line2.getItems();
            ArrayList extraLineItems2 = new ArrayList();
            for (int j2 = 0; j2 < lineItems3.size(); j2++) {
                com.renririx.ooxml.flowmodel.ContentItem item3 = (com.renririx.ooxml.flowmodel.ContentItem) lineItems3.get(j2);
                if (item3.getType() == 2 || item3.getType() == 5 || item3.getType() == 10) {
                    if (wasTab) {
                        extraLineItems2.add(nilString);
                    }
                    wasTab = true;
                } else {
                    wasTab = false;
                }
                extraLineItems2.add(item3);
            }
            // The blank line's format keeps merging every line's format and then the paragraph
            // format again, whether or not the line was appended.
            newLine.getFormat().mergeFrom(line2.getFormat(), true);
            if (this.flowSource.getProperties().getFormat() != null) {
                newLine.getFormat().mergeFrom(this.flowSource.getProperties().getFormat(), true);
            }
            line2.setItems(extraLineItems2);
        }
        com.renririx.ooxml.flowmodel.Line lastLine = (com.renririx.ooxml.flowmodel.Line) lines.get(lines.size() - 1);
    }

    /** A document property the field shows; one the document does not have shows as empty text. */
    private String docProperty(String key) {
        // No property store behaves like a missing key.
        Object value = this.context.getStringProperties() == null ? null : this.context.getStringProperties().get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * The field text is split on spaces and each word is matched, ignoring case, against seven
     * property names.
     */
    private void replaceDocPropertyFields(com.renririx.ooxml.flowmodel.ContentItem item) {
        String[] docparts = ((String) item.getValue()).split(" ");
        if (docparts.length > 0) {
            String fieldchar = "";
            // Later matches overwrite earlier ones, so "TITLE AUTHOR" shows the author; if no word
            // matches, the item keeps type 15 and its text.
            for (int i = 0; i < docparts.length; i++) {
                String docpart = docparts[i].toLowerCase();
                if (docpart.equalsIgnoreCase("title")) {
                    String fieldchar2 = "TITLE";
                    fieldchar = docProperty("title");
                    item.setType(1);
                    item.setValue(fieldchar);
                }
                if (docpart.equalsIgnoreCase("subject")) {
                    String fieldchar3 = "SUBJECT";
                    fieldchar = docProperty("subject");
                    item.setType(1);
                    item.setValue(fieldchar);
                }
                if (docpart.equalsIgnoreCase("createdate")) {
                    String fieldchar4 = "CREATE_DATE";
                    fieldchar = docProperty("createdate");
                    item.setType(1);
                    item.setValue(fieldchar);
                }
                if (docpart.equalsIgnoreCase("company")) {
                    String fieldchar5 = "COMPANY";
                    fieldchar = docProperty("company");
                    item.setType(1);
                    item.setValue(fieldchar);
                }
                if (docpart.equalsIgnoreCase("savedate")) {
                    String fieldchar6 = "SAVE_DATE";
                    fieldchar = docProperty("savedate");
                    item.setType(1);
                    item.setValue(fieldchar);
                }
                if (docpart.equalsIgnoreCase("author")) {
                    String fieldchar7 = "AUTHOR";
                    fieldchar = docProperty("author");
                    item.setType(1);
                    item.setValue(fieldchar);
                }
                if (docpart.equalsIgnoreCase("keywords")) {
                    String fieldchar8 = "KEYWORDS";
                    fieldchar = docProperty("keywords");
                    item.setType(1);
                    item.setValue(fieldchar);
                }
            }
        }
    }

    /**
     * The paragraph's annotation carries drop-cap text and style; it is consumed here and cleared
     * at the end, so a second pass finds nothing to do.
     */
    private void processDropCap() {
        com.renririx.ooxml.flowmodel.Annotation dmap;
        if (this.flowSource == null || (dmap = this.flowSource.getExtra()) == null) {
            return;
        }
        String ch = dmap.getText();
        // Only a single character in a symbol or wingdings font is remapped; 'A' (65) has none of
        // the 0xF000 bits, so it becomes 61505.
        if (ch.length() == 1) {
            String fontName = dmap.getStyle().getName().toLowerCase();
            int code = dmap.getText().charAt(0);
            if (fontName.startsWith("symbol") || fontName.startsWith("wingdings")) {
                // symbol fonts map their glyphs into the 0xF000 private use range
                if ((61440 & code) == 0) {
                    code += 61440;
                }
                // One wingdings code point is swapped for another.
                if (fontName.startsWith("wingdings") && code == 61581) {
                    code = 61608;
                }
                char[] crt = new char[1];
                crt[0] = (char) code;
                ch = new String(crt);
                // The lowercased font name is copied into the style's hint, label and tooltip, and
                // the paragraph's opacity is set from the style's size mode.
                dmap.getStyle().setHint(fontName);
                dmap.getStyle().setLabel(fontName);
                dmap.getStyle().setTooltip(fontName);
                this.flowSource.getProperties().setWrapped(true);
                this.flowSource.getProperties().setOpacity((float) dmap.getStyle().getSizeMode());
            }
        }
        // Drop types 1 and 2 insert the character as its own first line in the annotation's style,
        // optionally followed by a type 5 item.
        if (dmap.getDropType() == 1 || dmap.getDropType() == 2) {
            com.renririx.ooxml.flowmodel.Line newLine = new com.renririx.ooxml.flowmodel.Line();
            newLine.addItem(new com.renririx.ooxml.flowmodel.ContentItem(1, ch));
            newLine.setFormat(dmap.getStyle());
            this.flowSource.insertLine(0, newLine);
            if (dmap.isFollowedByBreak()) {
                newLine.addItem(new com.renririx.ooxml.flowmodel.ContentItem(5, null));
            }
            int dropCapBottomMargin = dmap.getMargin();
            // Line spacing rule -1 and the annotation's margin are stored on the paragraph for the
            // drop cap.
            this.flowSource.getProperties().setLineSpacingRule(-1);
            this.flowSource.getProperties().setDropCapMargin(dropCapBottomMargin);
        }
        int fillID = this.flowSource.getProperties().getFillId();
        if (this.flowSource.getProperties().getFrame() != null) {
            // A framed paragraph records the annotation's original text under its fill id, before
            // any remapping.
            this.context.putExtraAttribute(new Integer(fillID), this.flowSource.getExtra().getText());
        }
        this.flowSource.setExtra((com.renririx.ooxml.flowmodel.Annotation) null);
    }

    /**
     * Lays the frame's section out twice when its width follows the content, sizes it by the
     * relation codes, positions it at currentY and registers it as a layer-0 float.
     */
    private void processFrame(com.renririx.ooxml.flowmodel.ContentItem flowContent, int index) {
        this.frameProcessed = true;
        // The value is the frame itself or the PositionedItem an earlier pass left, whose
        // LayoutItem holds the frame.
        com.renririx.ooxml.flowmodel.FlowFrame frame;
        if (flowContent.getValue() instanceof com.renririx.ooxml.flowmodel.FlowFrame) {
            frame = (com.renririx.ooxml.flowmodel.FlowFrame) flowContent.getValue();
        } else {
            frame = (com.renririx.ooxml.flowmodel.FlowFrame) ((LayoutItem) ((com.renririx.ooxml.flowmodel.PositionedItem) flowContent.getValue()).getItem()).getContent();
        }
        Rectangle2D.Float frameRect = new Rectangle2D.Float();
        // The frame's own properties are read before the paragraph's frame properties replace
        // them, so the rectangle comes from the frame's values.
        com.renririx.ooxml.flowmodel.FrameProperties fp = frame.getFrameProperties();
        frame.setFrameProperties(this.flowSource.getProperties().getFrame());
        frameRect.x = fp.getX();
        frameRect.y = fp.getY();
        frameRect.width = fp.getWidth();
        frameRect.height = fp.getHeight();
        float originalHeight = fp.getHeight();
        int hRel = fp.getHorizontalRelation();
        int vRel = fp.getVerticalRelation();
        // A first pass with height 1000 lets the content report its natural height.
        frameRect.height = 1000.0f;
        // Unless the relation is 1, the width for this pass is the body width.
        if (vRel != 1) {
            frameRect.width = this.pageSetup.getEndBox().width;
        }
        ColumnLayouter flowRenderer = new ColumnLayouter(frame.getSection(), frameRect, this.pageSetup, 5, this.pageIndex, this.pageSetup.getEndBox().height, this.context);
        PageLayout pl = flowRenderer.layout();
        frame.setLayout(pl);
        float contentHeight = pl.getHeight();
        float contentWidth = pl.getWidth();
        float newWidth = 0.0f;
        float newHeight2 = 0.0f;
        // hRel 1 keeps the original height, 2 takes the content height and 3 the larger of both:
        // original 50 and content 80 give 80. Other codes give 0.
        if (hRel == 1) {
            newHeight2 = originalHeight;
        } else if (hRel == 2) {
            newHeight2 = contentHeight;
        } else if (hRel == 3) {
            if (contentHeight > originalHeight) {
                newHeight2 = contentHeight;
            } else {
                newHeight2 = originalHeight;
            }
        }
        frameRect.height = newHeight2;
        fp.setHeight(newHeight2);
        if (vRel == 1) {
            newWidth = frameRect.width;
        } else if (vRel == 2) {
            newWidth = contentWidth;
        }
        // Relation 2 sizes the frame to its content: the rectangle gets 5 extra and the section is
        // laid out again at that width.
        if (vRel == 2) {
            frameRect.width = newWidth + 5.0f;
            fp.setWidth(newWidth);
            pl = new ColumnLayouter(frame.getSection(), frameRect, this.pageSetup, 5, this.pageIndex, this.pageSetup.getEndBox().height, this.context).layout();
            frame.setLayout(pl);
        }
        // Frames are always layer 0 with kind 3, so they always add wrap rectangles.
        LayoutItem layoutItem = new LayoutItem(frame, 0, 3);
        FrameLayout finalFrameLayout = new FrameLayout(fp, 3, 0, this.layoutMode);
        finalFrameLayout.setBounds(frameRect);
        layoutItem.setLayout(finalFrameLayout);
        if (layoutItem.getLayout().getWrapMode() == 2) {
            layoutItem.setLaidOut(true);
        }
        PlacedBox placedBox = new PlacedBox(this.pageSetup, this.pageIndex, this.currentY, this.currentY, 0.0f);
        PositionCalculator calculator = new PositionCalculator(placedBox, finalFrameLayout);
        Rectangle2D.Float calculatedRectangle = calculator.calculatePosition();
        frame.setInnerBounds(calculatedRectangle);
        Rectangle2D.Float wrapRect;
        Rectangle2D.Float wrapBoundsRect;
        // When the paragraph itself has frame properties, its borders widen the outer bounds;
        // otherwise the outer bounds copy the computed rectangle.
        if (this.flowSource.getProperties().getFrame() != null) {
            Rectangle2D.Float finalRectangle = expandForBorders(this.flowSource.getProperties().getBorders(), calculatedRectangle);
            frame.setOuterBounds(finalRectangle);
            layoutItem.setBounds(finalRectangle);
            wrapRect = calculator.applyInsets(finalRectangle);
            wrapBoundsRect = calculator.applyOuterInsets(finalRectangle);
        } else {
            Rectangle2D.Float finalRectangle = new Rectangle2D.Float(calculatedRectangle.x, calculatedRectangle.y, calculatedRectangle.width, calculatedRectangle.height);
            frame.setOuterBounds(finalRectangle);
            layoutItem.setBounds(finalRectangle);
            wrapRect = calculator.applyInsets(finalRectangle);
            wrapBoundsRect = calculator.applyOuterInsets(finalRectangle);
        }
        this.context.getCache().log(1, "processFrame:Frame Wrap rect at :x=" + wrapRect.x + " y=" + wrapRect.y + " width=" + wrapRect.width + " height=" + wrapRect.height);
        this.wrapRects.add(wrapRect);
        this.wrapBounds.add(wrapBoundsRect);
        // Wrap mode 8 with a negative page number marks the item as preserved, as for floats.
        if (layoutItem.getLayout().getWrapMode() == 8 && layoutItem.getLayout().getPageNumber() < 0.0f) {
            flowContent.setPreserved(true);
        }
        this.floatingObjects.add(layoutItem);
        flowContent.setValue(new com.renririx.ooxml.flowmodel.PositionedItem(layoutItem, new Rectangle2D.Float(), 2));
    }

    /**
     * Grows a rectangle by each border whose code matches its side; top and left also move the
     * origin, bottom and right only grow.
     */
    private Rectangle2D.Float expandForBorders(com.renririx.ooxml.flowmodel.BorderSet borders, Rectangle2D baseRect) {
        if (borders == null) {
            return new Rectangle2D.Float((float) baseRect.getX(), (float) baseRect.getY(), (float) baseRect.getWidth(), (float) baseRect.getHeight());
        }
        float x = (float) baseRect.getX();
        float y = (float) baseRect.getY();
        float width = (float) baseRect.getWidth();
        float height = (float) baseRect.getHeight();
        com.renririx.ooxml.flowmodel.TextStyle topBorder = borders.getTop();
        if (topBorder != null) {
            int type = topBorder.getFontId();
            float valueMatrix = topBorder.getColor();
            // Top code 2 counts only when the set's isVisible flag holds, bottom code 3 only when
            // isEnabled holds: a top value 4 turns (100, 200, 300, 50) into (100, 196, 300, 54).
            if (type == 2 && borders.isVisible()) {
                y -= valueMatrix;
                height += valueMatrix;
            }
        }
        com.renririx.ooxml.flowmodel.TextStyle bottomBorder = borders.getBottom();
        if (bottomBorder != null) {
            int type2 = bottomBorder.getFontId();
            float valueMatrix2 = bottomBorder.getColor();
            if (type2 == 3 && borders.isEnabled()) {
                height += valueMatrix2;
            }
        }
        com.renririx.ooxml.flowmodel.TextStyle leftBorder = borders.getLeft();
        if (leftBorder != null) {
            int type3 = leftBorder.getFontId();
            float valueMatrix3 = leftBorder.getColor();
            if (type3 == 0) {
                x -= valueMatrix3;
                width += valueMatrix3;
            }
        }
        com.renririx.ooxml.flowmodel.TextStyle rightBorder = borders.getRight();
        if (rightBorder != null) {
            int type4 = rightBorder.getFontId();
            float valueMatrix4 = rightBorder.getColor();
            if (type4 == 1) {
                width += valueMatrix4;
            }
        }
        Rectangle2D.Float expandedRectangle = new Rectangle2D.Float(x, y, width, height);
        return expandedRectangle;
    }

    /**
     * Each side fills its own border field; a null side leaves that field null.
     */
    private void drawBorders(com.renririx.ooxml.flowmodel.BorderSet borders, Rectangle2D boundRectangle) {
        if (borders == null || boundRectangle == null) {
            return;
        }
        drawBorderLine(borders.getTop(), 1, borders.isVisible(), boundRectangle);
        drawBorderLine(borders.getBottom(), 2, borders.isEnabled(), boundRectangle);
        // Left and right borders are always marked applied; top and bottom use the set's own
        // flags.
        drawBorderLine(borders.getRight(), 4, true, boundRectangle);
        drawBorderLine(borders.getLeft(), 3, true, boundRectangle);
    }

    /**
     * The value is a Shading or a PositionedItem holding one; it becomes an inline square whose
     * side is getIndex().
     */
    private void processCheckBox(com.renririx.ooxml.flowmodel.ContentItem dmlContent) {
        com.renririx.ooxml.flowmodel.Shading shapeData;
        Object objectData = null;
        if (dmlContent.getType() == 16) {
            if (dmlContent.getValue() instanceof com.renririx.ooxml.flowmodel.Shading) {
                shapeData = (com.renririx.ooxml.flowmodel.Shading) dmlContent.getValue();
            } else {
                shapeData = (com.renririx.ooxml.flowmodel.Shading) ((com.renririx.ooxml.flowmodel.PositionedItem) dmlContent.getValue()).getItem();
            }
            Rectangle2D.Float rect = new Rectangle2D.Float(0.0f, 0.0f, shapeData.getIndex(), shapeData.getIndex());
            dmlContent.setValue(new com.renririx.ooxml.flowmodel.PositionedItem(shapeData, rect, 1));
            this.context.getCache().log(1, "inline check Box :x=" + rect.x + " y=" + rect.y + " width=" + rect.width + " height=" + rect.height);
        }
    }

    /**
     * The border's getSpacing() is the line width, getSize() the line style and getColor() the
     * gap; an unparsed colour falls back to black.
     */
    public void drawBorderLine(com.renririx.ooxml.flowmodel.TextStyle border, int side, boolean applied, Rectangle2D bounds) {
        if (border == null || bounds == null) {
            return;
        }
        float x = (float) bounds.getX();
        float y = (float) bounds.getY();
        float width = (float) bounds.getWidth();
        float height = (float) bounds.getHeight();
        Color color = Color.BLACK;
        if (border.getFontName() != null) {
            color = com.renririx.ooxml.color.ColorUtil.parseColor(border.getFontName());
        }
        float lineWidth = border.getSpacing();
        int lineStyle = border.getSize();
        float spacing = border.getColor();
        Point2D.Float start = new Point2D.Float();
        Point2D.Float end = new Point2D.Float();
        // Top and bottom both start at the rectangle's top, half a line width down; buildResult
        // later moves the bottom line below the text. Width 2 and gap 4 put the line at y + 1 with
        // span height 6.
        if (side == 1) {
            start.setLocation(x, y + 0.5 * lineWidth);
            end.setLocation(x + width, y + 0.5 * lineWidth);
            float spanHeight = lineWidth + spacing;
            float spanWidth = width;
            com.renririx.ooxml.fixedmodel.basicshapes.LineShape line = new com.renririx.ooxml.fixedmodel.basicshapes.LineShape(null,
                    color, start, end, lineWidth, lineStyle);
            line.setLineType(1);
            this.topBorder = new TextSpan(line, side, spanWidth, spanHeight, applied);
        } else if (side == 2) {
            start.setLocation(x, y + 0.5 * lineWidth);
            end.setLocation(x + width, y + 0.5 * lineWidth);
            float spanHeight = lineWidth + spacing;
            float spanWidth = width;
            com.renririx.ooxml.fixedmodel.basicshapes.LineShape line = new com.renririx.ooxml.fixedmodel.basicshapes.LineShape(null,
                    color, start, end, lineWidth, lineStyle);
            line.setLineType(1);
            this.bottomBorder = new TextSpan(line, side, spanWidth, spanHeight, applied);
        } else if (side == 3) {
            // The left line sits gap plus line width left of the rectangle's x.
            float lineX = x - spacing;
            start.setLocation(lineX - lineWidth, y);
            end.setLocation(lineX - lineWidth, y + height);
            float spanHeight = height;
            float spanWidth = lineWidth + spacing;
            com.renririx.ooxml.fixedmodel.basicshapes.LineShape line = new com.renririx.ooxml.fixedmodel.basicshapes.LineShape(null,
                    color, start, end, lineWidth, lineStyle);
            line.setLineType(1);
            this.leftBorder = new TextSpan(line, side, spanWidth, spanHeight, applied);
        } else if (side == 4) {
            // The right line sits past the rectangle's right edge by the gap plus half the line
            // width, and its span width is kept for narrowing the text area.
            float offset = width + spacing;
            start.setLocation(x + 0.5 * lineWidth + offset, y);
            end.setLocation(x + 0.5 * lineWidth + offset, y + height);
            float spanHeight = height;
            float spanWidth = lineWidth + spacing;
            com.renririx.ooxml.fixedmodel.basicshapes.LineShape line = new com.renririx.ooxml.fixedmodel.basicshapes.LineShape(null,
                    color, start, end, lineWidth, lineStyle);
            line.setLineType(1);
            this.rightBorder = new TextSpan(line, side, spanWidth, spanHeight, applied);
            this.rightBorderWidth = spanWidth;
        }
    }
}
