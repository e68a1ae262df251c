/*
 * Converts one drawing page of a legacy binary presentation into an ordered list of shapes and
 * tables for rendering. collectShapes is the entry point: it walks from the slide record down to
 * the shape child container, then appends in turn a background shape, selected shapes from an
 * already-built master page, tables found in nested groups, and finally the page's own shapes and
 * connectors. Each step appends to the shared shapes list, so the order of calls fixes the drawing
 * order. The finished builder can then be passed as masterPage when another page is collected,
 * which lets placeholders look up their master counterparts.
 */
package com.renririx.ooxml.ppt;

import com.renririx.ooxml.common.OoxmlException;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.AnchorRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.BlobContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ChildContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.DrawingContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.IndexedShapeContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.OffsetEntry;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PayloadContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyListContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.PropertyTable;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeRecord2;
import com.renririx.ooxml.filters.office2003.common.LineShapeType;
import com.renririx.ooxml.filters.office2003.common.WordArtShape;
import com.renririx.ooxml.filters.office2003.common.WordArtShapeType;
import com.renririx.ooxml.filters.office2003.ppt.PptShapeTypes;
import com.renririx.ooxml.filters.office2003.ppt.ShapeContainer;
import com.renririx.ooxml.filters.office2003.ppt.SlideContainer;
import com.renririx.ooxml.filters.office2003.ppt.SlideAtomContainer;
import com.renririx.ooxml.vml.GroupShape;
import com.renririx.ooxml.vml.PathShape;
import com.renririx.ooxml.vml.ShapeFill;
import com.renririx.ooxml.vml.VmlShape;
import com.renririx.ooxml.vml.VmlStroke;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * Builds a list of PptShape objects for a page.
 */
public class ShapeListBuilder {
    /**
     * Result list, filled in call order by collectShapes and its helpers and returned live by
     * getShapes; it holds PptShape entries and PptTableModel entries, so readers must not assume
     * one element type.
     */
    protected ArrayList shapes = new ArrayList();
    /**
     * Set by collectShapes before any helper runs; the helpers take the context as a parameter as
     * well.
     */
    private PresentationContext context;
    /**
     * Chooses when a shape's own text block is laid out: with 1, text is laid out for every shape
     * that has a text block; otherwise only shapes whose group id is 0 get their own text. Nothing
     * in this class sets it, so it stays 0 unless a subclass or caller in the package sets it.
     */
    protected int mode;

    /**
     * Fills the shapes list for one page. masterPage may be null, and then no master shapes are
     * copied and no placeholder lookups succeed. If the page, its ShapeContainer or its
     * ChildContainer is missing, the method returns with nothing added.
     */
    public void collectShapes(SlideContainer slidePage,
            ShapeListBuilder masterPage, PresentationContext _context) {
        // Checking for interruption lets a cancelled conversion thread stop early by throwing
        // instead of finishing a page.
        if (Thread.currentThread().isInterrupted())
            throw new OoxmlException();
        // The context is stored before the null checks, so even an empty page leaves it set.
        context = _context;

        if (slidePage == null) {
            return;
        }

        ShapeContainer sc = (ShapeContainer) slidePage
                .findChildOfClass(ShapeContainer.class);

        if (sc == null) {
            return;
        }

        ChildContainer childContainer = (ChildContainer) sc
                .findChildOfClass(ChildContainer.class);

        if (childContainer == null) {
            return;
        }

        // The background goes first so it sits underneath everything added later.
        addBackground(childContainer, context);

        // These defaults apply when the page has no SlideAtomContainer: every master shape is then
        // copied, hidden ones and visible ones alike.
        boolean visibleMaster = true;
        boolean hiddenMaster = true;
        boolean visibleSlide = true;

        SlideAtomContainer flags = null;
        if (slidePage.findChildOfClass(SlideAtomContainer.class) != null) {
            flags = (SlideAtomContainer) slidePage
                    .findChildOfClass(SlideAtomContainer.class);

            // The bits are tested on their own. For example, flags value 5 sets bit 1 and bit 4,
            // so both visible and hidden master shapes are copied; value 2 sets neither, so no
            // master shapes are copied.
            visibleMaster = (flags.flags & 1) > 0;
            boolean followMasterObjects = (flags.flags & 2) > 0;
            hiddenMaster = (flags.flags & 4) > 0;

        }

        // Only top-level master shapes (group id 0) are copied, and the same objects are added,
        // not copies, so changing one here also changes it on the master. Hidden ones are all
        // added before visible ones, whatever their order on the master.
        if (masterPage != null) {
            if (hiddenMaster == true) {
                for (int i = 0; i < masterPage.getShapes().size(); i++) {
                    PptShape ppt = (PptShape) masterPage.getShapes().get(i);
                    if (ppt.getGroupId() == 0) {
                        if (ppt.isHidden()) {
                            shapes.add(ppt);
                        }
                    }
                }
            }

            if (visibleMaster == true) {
                for (int i = 0; i < masterPage.getShapes().size(); i++) {
                    PptShape ppt = (PptShape) masterPage.getShapes().get(i);
                    if (ppt.getGroupId() == 0) {
                        if (!ppt.isHidden()) {
                            shapes.add(ppt);
                        }
                    }
                }
            }

        }
        // Tables come before the page's ordinary shapes, so ordinary shapes are drawn over them.
        addGroupedShapes(childContainer, context);

        if (visibleSlide) {
            addChildShapes(masterPage, childContainer, context);
        }
    }

    /**
     * Builds a full-page background from the container's own property table. The background is
     * given z-order 1 and bounds from the origin to the context scale, and it is marked hidden.
     * That matters when this builder later serves as a master, because collectShapes then copies
     * it only when the hidden-master flag allows.
     */
    private void addBackground(ChildContainer childContainer,
            PresentationContext context) {
        PropertyListContainer propertyList = (PropertyListContainer) childContainer
                .findChildOfClass(PropertyListContainer.class);
        if (propertyList == null) {
            return;
        }

        PropertyTable pt = (PropertyTable) propertyList
                .findChildOfClass(PropertyTable.class);
        if (pt != null) {
            ShapeProperties shapeSettings = new ShapeProperties(pt, context);
            // A text frame type of -1 or 7 means no background shape is made for this page.
            if ((shapeSettings.getTextFrame().getType() == -1)
                    || (shapeSettings.getTextFrame().getType() == 7)) {
                return;
            }

            PptShape bkg = new PptShape();
            bkg.setZOrder(1);

            bkg.setBounds(new Rectangle2D.Float(0.0f, 0.0f, context
                    .getScaleX(), context.getScaleY()));

            bkg.getProperties().mergeFrom(shapeSettings, true);
            bkg.hidden = true;

            // Fixed arguments are passed here: no flips, top anchoring and no wrap.
            bkg.setTextLayout(ShapeFactory.createShape(bkg.getZOrder(), bkg
                    .getBounds(), bkg.getProperties(), false, false, true,
                    "top", false, context));

            shapes.add(bkg);
        }
    }

    /**
     * Converts each child of the first IndexedShapeContainer into output. Nested
     * IndexedShapeContainers become group shapes, and tables among them are left to
     * addGroupedShapes. Every other child is cast to PropertyListContainer, so a child of any
     * other type would make the cast throw. Children without a ShapeRecord are skipped.
     */
    private void addChildShapes(ShapeListBuilder masterPage,
            ChildContainer childContainer, PresentationContext context) {
        DrawingContainer isc = (IndexedShapeContainer) childContainer
                .findChildOfClass(IndexedShapeContainer.class);
        if (isc == null) {
            return;
        }

        for (int childNum = 0; childNum < isc.children.size(); childNum++) {
            // The interruption check is repeated for every child so large pages can be cancelled
            // mid-way.
            if (Thread.currentThread().isInterrupted())
                throw new OoxmlException();

            if (isc.children.get(childNum) instanceof IndexedShapeContainer) {
                boolean isTable = PptTableModel
                        .isTable((IndexedShapeContainer) isc.children
                                .get(childNum));
                if (isTable) {

                } else {
                    // A non-table group is converted whole. Its outer shape must be a GroupShape,
                    // because the cast relies on that, and the group's left, top, width and height
                    // become the container bounds.
                    VmlShape vml = ShapeConverter.convert(
                            (IndexedShapeContainer) isc.children.get(childNum),
                            context);

                    PptShape container = new PptShape();
                    container.setTextLayout(vml);
                    GroupShape gshape = (GroupShape) vml.getShape();
                    container.setBounds(new Rectangle2D.Float(
                            (float) gshape.getLeft(), (float) gshape.getTop(),
                            gshape.getWidth(), gshape.getHeight()));
                    if (container != null) {
                        // A group is kept only when its paragraphs are set; otherwise it is
                        // dropped.
                        if (container.getParagraphs() != null) {
                            shapes.add(container);
                        }
                    }
                }
            } else {
                PropertyListContainer propertyList = (PropertyListContainer) isc.children
                        .get(childNum);
                if (propertyList == null) {
                    continue;
                }
                // Whether the shape is WordArt is worked out before any conversion, so the WordArt
                // layout can replace the paragraphs at the end.
                boolean isWA = WordArtShape.isWordArt(propertyList);
                ShapeRecord shapeRecord = (ShapeRecord) propertyList
                        .findChildOfClass(ShapeRecord.class);
                if (shapeRecord == null) {
                    continue;
                } else if ((shapeRecord.shapeType == null)
                        && (((ShapeRecord2) shapeRecord).typeCode != 0)
                        && propertyList.findChildOfClass(PropertyTable.class) != null
                        && !((PropertyTable) propertyList
                                .findChildOfClass(PropertyTable.class)).entriesById
                                .containsKey(new Integer(326))) {
                    addConnectorShapes(
                            shapeRecord,
                            (PropertyTable) propertyList
                                    .findChildOfClass(PropertyTable.class),
                            shapes, context);
                } else if (shapeRecord.shapeType == null) {

                    context.logMessage("free drawind or curve");
                } else {

                    // For a regular typed shape, placeholder data, then the shape's own
                    // properties, then geometry and text are applied in that order. Each later
                    // step can build on the earlier ones.
                    PptShape pptShape = new PptShape();

                    PayloadContainer payload = (PayloadContainer) propertyList
                            .findChildOfClass(PayloadContainer.class);

                    if (payload != null) {
                        ParagraphSettings paraSettings = new ParagraphSettings(
                                payload, context);

                        // The shape, group and parent ids are taken from the payload's level,
                        // alignment and indent values as read. The group id then acts as the
                        // placeholder type used for the master lookup.
                        pptShape.setShapeId(paraSettings.getLevel());
                        pptShape.setGroupId(paraSettings.getAlignment());
                        pptShape.setParentId(paraSettings.getIndent());

                        PptShape placeHolder = findShapeByType(pptShape
                                .getGroupId(), masterPage, false);

                        if (placeHolder != null) {
                            // The master placeholder's paragraphs and properties are applied
                            // first, so the shape's own property table, merged next, comes after
                            // them.
                            pptShape.setParagraphs(placeHolder.getParagraphs());
                            pptShape.getProperties().mergeFrom(
                                    placeHolder.getProperties(), true);
                        }
                    }

                    PropertyTable pt = (PropertyTable) propertyList
                            .findChildOfClass(PropertyTable.class);
                    if (pt != null) {
                        ShapeProperties shapeSettings = new ShapeProperties(pt,
                                context);

                        pptShape.getProperties().mergeFrom(shapeSettings, true);

                    }

                    AnchorRecord ar = (AnchorRecord) propertyList
                            .findChildOfClass(AnchorRecord.class);
                    if (ar != null) {

                        // Anchor coordinates are scaled by 72/576, that is divided by 8. For
                        // example, left 1152 and right 5760 give left 144 and width 576.
                        float left = ar.getLeft() * 72 / 576;
                        float top = ar.getTop() * 72 / 576;
                        float width = (ar.getRight() - ar
                                .getLeft()) * 72 / 576;
                        float height = (ar.getBottom() - ar
                                .getTop()) * 72 / 576;

                        pptShape
                                .setBounds(new Rectangle2D.Float(left, top,
                                        width, height));
                    }

                    // The z-order is the shape's type id, and it is passed to ShapeFactory below.
                    pptShape.setZOrder(shapeRecord.shapeType.typeId);

                    String anchorName = "top";
                    // Anchor codes 0 to 5 map in pairs to top, center and bottom; any other value
                    // keeps the default top.
                    switch (pptShape.getProperties().getAnchor()) {
                    case 0:
                    case 3:
                        anchorName = "top";
                        break;

                    case 1:
                    case 4:
                        anchorName = "center";
                        break;

                    case 2:
                    case 5:
                        anchorName = "bottom";
                        break;
                    }

                    boolean wrap = false;
                    // Only wrap type 0 turns wrapping on; every other value leaves it off.
                    if (pptShape.getProperties().getWrapType() == 0) {
                        wrap = true;
                    }
                    pptShape.setTextLayout(ShapeFactory.createShape(pptShape
                            .getZOrder(), pptShape.getBounds(), pptShape
                            .getProperties(), shapeRecord.flipHorizontal,
                            shapeRecord.flipVertical, true, anchorName, wrap, context));

                    BlobContainer blob = (BlobContainer) propertyList
                            .findChildOfClass(BlobContainer.class);

                    if ((blob != null)) {
                        // Outside mode 1, text is laid out only for shapes with group id 0.
                        // Placeholders therefore keep the paragraphs copied from the master. An
                        // empty or null layout never overwrites paragraphs already set.
                        if (mode == 1) {
                            TextShape document = new TextShape(blob,
                                    context);
                            ArrayList bodyItems = document.buildLayout();
                            if (bodyItems != null && bodyItems.size() > 0) {
                                pptShape.setParagraphs(bodyItems);
                            }

                        } else if (pptShape.getGroupId() == 0) {
                            TextShape document = new TextShape(blob,
                                    context);
                            ArrayList bodyItems = document.buildLayout();
                            if (bodyItems != null && bodyItems.size() > 0) {
                                pptShape.setParagraphs(bodyItems);
                            }
                        }
                    }

                    if (isWA) {
                        WordArtShape waShape = new WordArtShape(propertyList);
                        // WordArt is laid out from the text layout built above, and a non-empty
                        // result replaces any paragraphs set earlier.
                        ArrayList list = waShape.layoutShape(pptShape
                                .getTextLayout(), context.getOwner());

                        if (list != null && list.size() > 0) {
                            pptShape.setParagraphs(list);
                        }
                    }

                    // A shape is added only if it ended up with paragraphs, from its master
                    // placeholder, its own text or WordArt. A shape with none of these is dropped.
                    if (pptShape.getParagraphs() != null) {
                        shapes.add(pptShape);
                    }
                }
            }
        }
    }

    /**
     * Builds a path shape for the two supported connector kinds, chosen by looking up the record's
     * raw type code. The shapes parameter is the same list as the field when called from
     * addChildShapes. The anchor is read from the PropertyListContainer that holds the record, and
     * if it has none, nothing is added.
     */
    private void addConnectorShapes(ShapeRecord shapeRecord, PropertyTable pt,
            ArrayList shapes, PresentationContext context) {
        String connectorType;
        if (shapeRecord != null) {
            connectorType = PptShapeTypes
                    .nameOf((int) ((ShapeRecord2) shapeRecord).typeCode);
            if (connectorType.equals("curvedConnector3")) {
                // Both connector kinds share this setup: empty fill and stroke and adj 10800. They
                // differ only in the shape-type object used, WordArtShapeType here and
                // LineShapeType below.
                PathShape vml = new PathShape();
                vml.setFill(new ShapeFill());
                vml.setStroke(new VmlStroke());

                WordArtShapeType shapeType = new WordArtShapeType();
                vml.setAdj("10800");
                PropertyListContainer pl1 = (PropertyListContainer) shapeRecord
                        .findParentOfClass(PropertyListContainer.class);
                AnchorRecord ar = (AnchorRecord) pl1
                        .findChildOfClass(AnchorRecord.class);
                if (ar == null) {
                    return;
                }

                // Width and height use the same divide-by-8 scaling as the bounds below. For
                // example, left 576 and right 2880 give 360 minus 72, which is 288.
                vml.setWidth(ar.getRight() * 72 / 576
                        - ar.getLeft() * 72 / 576);
                vml.setHeight(ar.getBottom() * 72 / 576
                        - ar.getTop() * 72 / 576);

                VmlShape vmlShapes = new VmlShape(shapeType, vml, null, context);

                PptShape container = new PptShape();

                container.setBounds(new Rectangle2D.Float(
                        ar.getLeft() * 72 / 576, ar.getTop()
                                * 72 / 576, ar.getRight() * 72 / 576
                                - ar.getLeft() * 72 / 576, ar
                                .getBottom()
                                * 72
                                / 576
                                - ar.getTop() * 72 / 576));

                ShapeProperties shapeSettings = new ShapeProperties(pt, context);

                // The stroke is taken from the property table's getFill result. A weight of -1
                // then falls back to 0.75.
                vmlShapes.getShape().setStroke(shapeSettings.getFill());

                if (vmlShapes.getShape().getStroke().getWeight() == -1)
                    vmlShapes.getShape().getStroke().setWeight(0.75f);
                container.setTextLayout(vmlShapes);
                shapes.add(container);

            }

            if (connectorType.equals("bentConnector3")) {
                PathShape vml = new PathShape();
                vml.setFill(new ShapeFill());
                vml.setStroke(new VmlStroke());

                LineShapeType shapeType = new LineShapeType();
                vml.setAdj("10800");
                PropertyListContainer pl1 = (PropertyListContainer) shapeRecord
                        .findParentOfClass(PropertyListContainer.class);
                AnchorRecord ar = (AnchorRecord) pl1
                        .findChildOfClass(AnchorRecord.class);
                if (ar == null) {
                    return;
                }

                vml.setWidth(ar.getRight() * 72 / 576
                        - ar.getLeft() * 72 / 576);
                vml.setHeight(ar.getBottom() * 72 / 576
                        - ar.getTop() * 72 / 576);

                VmlShape vmlShapes = new VmlShape(shapeType, vml, null, context);

                PptShape container = new PptShape();

                container.setBounds(new Rectangle2D.Float(
                        ar.getLeft() * 72 / 576, ar.getTop()
                                * 72 / 576, ar.getRight() * 72 / 576
                                - ar.getLeft() * 72 / 576, ar
                                .getBottom()
                                * 72
                                / 576
                                - ar.getTop() * 72 / 576));

                // The property table is read the same way as for the curved connector, so the two
                // branches set their stroke the same way.
                ShapeProperties shapeSettings = new ShapeProperties(pt, context);

                vmlShapes.getShape().setStroke(shapeSettings.getFill());

                if (vmlShapes.getShape().getStroke().getWeight() == -1)
                    vmlShapes.getShape().getStroke().setWeight(0.75f);
                container.setTextLayout(vmlShapes);
                shapes.add(container);

            }

            if (connectorType.length() > 0) {

                if (connectorType.equals("roundRect")
                        & pt.entriesById.containsKey(new Integer(327))) {
                    System.out
                            .println(Math
                                    .floor(((OffsetEntry) pt.entriesById
                                            .get(new Integer(327))).value
                                            * 4.63));
                } else if (connectorType.equals("wedgeRectCallout")
                        & pt.entriesById.containsKey(new Integer(327))) {
                    double fmla = ((int) ((OffsetEntry) pt.entriesById
                            .get(new Integer(327))).value / 21600.00) * 100;
                    int fmlaval;
                    if (fmla >= 50) {

                        fmlaval = ((int) (fmla - 50)) * 1000;
                    } else {
                        fmlaval = ((int) (50 - fmla)) * -1000;
                    }

                    System.out.println("fmlaval " + fmlaval);

                    if (pt.entriesById.containsKey(new Integer(328))) {
                        double fmla1 = ((int) ((OffsetEntry) pt.entriesById
                                .get(new Integer(328))).value / 21600.00) * 100;
                        int fmlaval1;
                        if (fmla1 >= 50) {

                            fmlaval1 = ((int) (fmla1 - 50)) * 1000;
                        } else {
                            fmlaval1 = ((int) (50 - fmla1)) * -1000;
                        }

                        System.out.println("fmlaval " + fmlaval1);
                    }
                }
            }
        }
    }

    /**
     * Scans two levels deep: each IndexedShapeContainer directly under the ChildContainer, then
     * each IndexedShapeContainer inside it. Only those that PptTableModel recognises as tables are
     * added, and only when a table was actually built. findChildrenOfClass is called again on
     * every loop test and on every access.
     */
    private void addGroupedShapes(ChildContainer childContainer,
            PresentationContext context) {
        for (int i = 0; i < childContainer
                .findChildrenOfClass(IndexedShapeContainer.class).size(); i++) {
            IndexedShapeContainer isc = (IndexedShapeContainer) childContainer
                    .findChildrenOfClass(IndexedShapeContainer.class).get(i);

            for (int j = 0; j < isc
                    .findChildrenOfClass(IndexedShapeContainer.class).size(); j++) {
                IndexedShapeContainer child = (IndexedShapeContainer) isc
                        .findChildrenOfClass(IndexedShapeContainer.class).get(
                                j);

                boolean isTable = PptTableModel.isTable(child);

                if (isTable) {

                    PptTableModel table = new PptTableModel(child, context);

                    if (table.getTable() != null) {
                        shapes.add(table);
                    }
                }
            }
        }
    }

    /**
     * Returns the first master shape whose group id equals type. Null is returned for a null
     * master or type 0. When there is no exact match and this is not already a fallback lookup, a
     * fixed list of alternative types is tried: 13 tries 1 then 3, 15 tries 3 then 1, 16 tries 4,
     * 14 tries 2, 3 tries 1, and 4 tries 2.
     */
    private PptShape findShapeByType(int type, ShapeListBuilder masterPage,
            boolean recursive) {
        if (masterPage == null) {
            return null;
        }

        if (type == 0) {
            return null;
        }

        for (int i = 0; i < masterPage.getShapes().size(); i++) {
            PptShape ppt = (PptShape) masterPage.getShapes().get(i);
            if (ppt.getGroupId() == type) {
                return ppt;
            }
        }

        // Fallback calls pass recursive=true, so each fallback is a single exact search and chains
        // such as 13 to 3 to 1 never happen.
        if (recursive) {
            return null;
        }

        // No exact match on the master: fall back to related placeholder types.
        if (type == 13) {
            PptShape ppt = findShapeByType(1, masterPage, true);
            if (ppt != null) {
                return ppt;
            }

            ppt = findShapeByType(3, masterPage, true);
            if (ppt != null) {
                return ppt;
            }

            return null;
        }

        if (type == 15) {
            PptShape ppt = findShapeByType(3, masterPage, true);
            if (ppt != null) {
                return ppt;
            }

            ppt = findShapeByType(1, masterPage, true);
            if (ppt != null) {
                return ppt;
            }

            return null;
        }

        if (type == 16) {
            PptShape ppt = findShapeByType(4, masterPage, true);
            if (ppt != null) {
                return ppt;
            }

            return null;
        }

        if (type == 14) {
            PptShape ppt = findShapeByType(2, masterPage, true);
            if (ppt != null) {
                return ppt;
            }

            return null;
        }

        if (type == 3) {
            PptShape ppt = findShapeByType(1, masterPage, true);
            if (ppt != null) {
                return ppt;
            }

            return null;
        }

        if (type == 4) {
            PptShape ppt = findShapeByType(2, masterPage, true);
            if (ppt != null) {
                return ppt;
            }

            return null;
        }

        return null;
    }

    /**
     * Returns the internal list itself, so a later page that uses this builder as its master reads
     * the same objects.
     */
    public ArrayList getShapes() {
        return shapes;
    }
}
