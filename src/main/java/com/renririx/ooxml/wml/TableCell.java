/*
 * Builds one table cell from a tc element. Its paragraphs and nested tables become blocks in the
 * inherited items list, and its properties come from the given defaults overlaid with its own
 * tcPr. processChild pads empty paragraphs and fills missing run formats much as the body builder
 * does. It skips blocks built while a field stays open. Nested tables are built through
 * TableBlock.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.CellItem;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.flowmodel.Line;
import com.renririx.xml.XmlElement;

public class TableCell extends CellItem {

    private DocumentContext context;

    public TableCell() {
        super();
    }

    public TableCell(XmlElement rootelement, DocumentContext ctx, CellProperties dsprops, ParagraphProperties pprops, RunProperties rprops) {
        super();
        if (rootelement == null) {
            // With a null element the cell has no content, and cell is left as the superclass set
            // it.
            return;
        }

        processChildren(rootelement, ctx, pprops, rprops);

        // A fresh CellProperties is filled from the defaults first. applyProperty assigns fields
        // directly, so any value given in tcPr then replaces the default.
        cell = new CellProperties();

        (((CellProperties) cell)).mergeFrom(dsprops, true);
        XmlElement content = rootelement.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tcPr");
        if (content != null) {
            (((CellProperties) cell)).applyProperties(content, ctx);
        }
    }

    /**
     * Retrieves the blocks contained in the cell and adds them to the cell
     */

    public void processChildren(XmlElement element, DocumentContext ctx, ParagraphProperties pprops, RunProperties borderprops) {

        XmlElement child = element.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
        this.context = ctx;
        while (child != null) {
            processChild(child, ctx, pprops, borderprops);
            child = child.getNextSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
        }
    }


    /**
     * Creates a new block content element based upon the xml element
     */

    private void processChild(XmlElement element, DocumentContext ctx, ParagraphProperties pprops, RunProperties borderprops) {

        FieldTracker fc = ctx.getFieldTracker();
        // The field state is read before the child is built and again afterwards; the two readings
        // together decide whether the block is kept.
        boolean infield = fc.isInField();

        if (element.getLocalName().equals("p")) {
            Paragraph ptc = new Paragraph(element, ctx, pprops, borderprops);
            // Unlike the body builder, every empty paragraph here gets a space run, whether or not
            // it is numbered.
            if (ptc.getLines().size() == 0) {
                TextRun aRun = new TextRun();
                aRun.addItem(new ContentItem(1, " "));
                ptc.addRun(aRun);
            }

            ParagraphProperties props = (ParagraphProperties) ptc.getProperties();

            for (int i = 0; i < ptc.getLines().size(); i++) {
                Line line = (Line) ptc.getLines().get(i);
                // Lines without a format are filled in this order: the paragraph's run format, its
                // named style, the default style's run properties, then the run defaults.
                if (line.getFormat().isEmpty()) {
                    if (ptc.getProperties().getFormat() != null) {
                        line.getFormat().mergeFrom(ptc.getProperties().getFormat(), false);
                    }
                    if (props.getLabel() != null && ctx.getMainDocumentPart().getStyle(props.getLabel()) != null) {
                        RunProperties props2 = ctx.getMainDocumentPart().getStyle(props.getLabel()).getRunProperties();
                        if (props2 != null) {
                            line.getFormat().mergeFrom(props2, false);
                        }
                    }
                    if (ctx.getMainDocumentPart().getDefaultStyle().getRunProperties() != null) {
                        line.getFormat().mergeFrom(ctx.getMainDocumentPart().getDefaultStyle().getRunProperties(), false);
                    }
                    if (ctx.getMainDocumentPart().getDefaultStyle().getRunProperties() != null) {
                        line.getFormat().mergeFrom(ctx.getMainDocumentPart().getDefaultStyle().getRunProperties(), false);
                    }
                    if (ctx.getMainDocumentPart().getRunDefaults() != null) {
                        line.getFormat().mergeFrom(ctx.getMainDocumentPart().getRunDefaults(), false);
                    }
                }
            }
            // The block is dropped only when a field was open both before and after the paragraph
            // was built. A field that opens or closes within it keeps the block.
            if (!(infield) || (!fc.isInField())) {
                items.add(new BlockContent(1, ptc));
            }

            // The extra's style takes the first line's format, read through a cast to TextRun.
            // This happens even for a paragraph dropped above.
            if (ptc.getExtra() != null) {
                TextRun run = (TextRun)ptc.getLines().get(0);
                ptc.getExtra().getStyle().mergeFrom(run.getFormat(), false);
            }
        } else if (element.getLocalName().equals("tbl")) {
            TableBlock secondtable = new TableBlock(element, ctx);
            // Nested tables follow the same keep-or-drop rule based on the field state before and
            // after building.
            if ((!(infield)) || (!fc.isInField())) {
                items.add(new BlockContent(2, secondtable));
            }
        }
    }
}
