/*
 * Turns the body element of a WordprocessingML document into a flat list of output blocks in the
 * inherited items list. processBody feeds each top-level child to processElement, which builds
 * paragraphs and tables, unwraps sdt content and passes the results to addBlock. addBlock keeps
 * two one-slot buffers: currentBlock, the head of an open frame that later paragraphs are linked
 * to through the PageLayouter, and pendingBlock, a paragraph held back so the next one can compare
 * borders with it. Buffers are flushed through emitCurrentBlock and splitTocBlock; the latter also
 * splits paragraphs at items of type 3 and expands TOC fields. processBody flushes both buffers at
 * the end, so items is complete only after it returns.
 */
package com.renririx.ooxml.wml;

import com.renririx.ooxml.common.OoxmlException;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.BorderSet;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.flowmodel.ElementStyle;
import com.renririx.ooxml.flowmodel.ElementStyle2;
import com.renririx.ooxml.flowmodel.FlowBox;
import com.renririx.ooxml.flowmodel.FlowFrame;
import com.renririx.ooxml.flowmodel.FrameProperties;
import com.renririx.ooxml.flowmodel.ItemList;
import com.renririx.ooxml.flowmodel.Line;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.TableLayout;
import com.renririx.ooxml.layoutengine.PageLayouter;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;

public class DocumentBodyBuilder extends ItemList {

    protected DocumentContext context;
    XmlElement rootNode;
    ParagraphProperties defaultParagraphProps;
    RunProperties defaultBorders;
    protected PageLayouter layoutEngine;
    protected NoteLists tocContext;

    /**
     * Head paragraph block of the frame being built, or null when no frame is open. currentContent
     * and currentStyle describe that head.
     */
    protected BlockContent currentBlock = null;
    protected com.renririx.ooxml.flowmodel.Paragraph currentContent = null;
    protected FrameProperties currentStyle = new com.renririx.ooxml.wml.FrameProperties();
    /**
     * Paragraph block held back until the next paragraph or table arrives. pendingState holds the
     * borders read from it for the comparison in addBlock.
     */
    protected BlockContent pendingBlock = null;
    protected com.renririx.ooxml.flowmodel.Paragraph pendingContent = null;
    protected BorderSet pendingState = new BorderSet();
    /**
     * Written by hasTocField and read when splitTocBlock builds entries, so the last instruction
     * and the level persist across paragraphs.
     */
    String tocInstruction;
    int tocLevel = 0;

    /**
     * Keyed by an Integer of a paragraph's fill id, with FlowBox values. applyParagraphStyle reads
     * it; nothing in this class adds entries.
     */
    protected HashMap stylesById = new HashMap();

    public BlockContent getCurrentBlock() {
        return currentBlock;
    }

    public BlockContent getPendingBlock() {
        return pendingBlock;
    }

    public DocumentBodyBuilder(XmlElement rootelement, DocumentContext context, ParagraphProperties defaultParagraphProps, RunProperties defaultBorders) {
        rootNode = rootelement;
        this.context = context;
        this.defaultParagraphProps = defaultParagraphProps;
        this.defaultBorders = defaultBorders;
        // The answers of hasLinkTarget, isNewMember and hasItems choose the branch taken in
        // addBlock, and linkSuccessor records chained paragraphs.
        layoutEngine = new PageLayouter(context.getOwner());
    }

    /**
     * This constructor leaves rootNode and the default properties unset. processBody reads
     * rootNode, so it needs the four-argument constructor.
     */
    public DocumentBodyBuilder(DocumentContext context) {
        this.context = context;
        layoutEngine = new PageLayouter(context.getOwner());
    }

    /**
     * Processes all the blocks in the document.
     */

    public void processBody() {
        XmlElement child = rootNode.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
        while (child != null) {

            // Checked before each child, so interrupting the thread stops the conversion. items
            // then holds only blocks already output, not the buffered ones.
            if (Thread.currentThread().isInterrupted()) {
                throw new OoxmlException();
            }
            processElement(child, context, defaultParagraphProps, defaultBorders);
            child = child.getNextSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
        }
        // A frame or held paragraph still buffered from the last children is output here, frame
        // first; without these calls the final paragraphs would never reach items.
        emitCurrentBlock(currentBlock);
        splitTocBlock(pendingBlock);
        pendingBlock = null;
    }

    /**
     * Set the context for this document body
     */

    public void setContext(DocumentContext ctx) {
        this.context = ctx;
    }

    /**
     * Creates and processes a block element of the xml
     */

    private void processElement(XmlElement element, DocumentContext ctx, ParagraphProperties dparpr, RunProperties borderprops) {

        TextRun aRun = new TextRun();

        FieldTracker fc = ctx.getFieldTracker();

        fc.isInField();

        if (element.getLocalName().equals("p")) {

            com.renririx.ooxml.wml.Paragraph astc = new com.renririx.ooxml.wml.Paragraph(element, ctx, dparpr, borderprops);

            // An empty paragraph without a numbering id gets one run with a single space item, so
            // it still carries content.
            if (astc.getLines().size() == 0 && astc.getProperties().getNumberingId() == null) {
                aRun.addItem(new ContentItem(1, " "));
                astc.addRun(aRun);
            }

            ParagraphProperties props = (ParagraphProperties) astc.getProperties();

            for (int i = 0; i < astc.getLines().size(); i++) {

                Line line = (Line) astc.getLines().get(i);

                // Only lines with no format of their own are filled. The sources are merged in
                // this order: the paragraph's run format, its named style's run properties, the
                // document defaults, then the run defaults.
                if (line.getFormat().isEmpty()) {

                    /** check the paragraph's own run format **/
                    RunProperties props1 = (RunProperties) astc.getProperties().getFormat();
                    if (props1 != null) {
                        line.getFormat().mergeFrom(props1, false);
                    }
                    /** check for paragraph style  **/
                    if (props.getLabel() != null && ctx.getMainDocumentPart().getStyle(props.getLabel()) != null) {
                        RunProperties props2 = ctx.getMainDocumentPart().getStyle(props.getLabel()).getRunProperties();
                        if (props2 != null) {
                            line.getFormat().mergeFrom(props2, false);
                        }
                    }
                    /** check for document default format **/
                    RunProperties props3 = ctx.getMainDocumentPart().getDocumentDefaults().getRunProperties();
                    if (props3 != null) {
                        line.getFormat().mergeFrom(props3, false);
                    }
                    /** check the system default format and apply **/
                    RunProperties props4 = ctx.getMainDocumentPart().getRunDefaults();
                    if (props4 != null) {
                        line.getFormat().mergeFrom(props4, false);
                    }
                }
            }

            // A paragraph is not added while the tracker still reports an open field after
            // building it. Tables and sdt content are not checked this way.
            if (!fc.isInField()) {
                addBlock(new BlockContent(1, astc));
            }
            aRun.getFormat().setIndent(0);
        }
        if (element.getLocalName().equals("tbl")) {
            TableBlock tbl = new TableBlock(element, ctx);
            addBlock(new BlockContent(2, tbl));
        } else if (element.getLocalName().equals("sdt")) {
            ContentControl ctrl = new ContentControl(element);
            XmlElement[] eles = ctrl.getContent();
            // sdt content is flattened: each inner element is processed recursively with the same
            // context and defaults, so nested paragraphs enter the same buffers as top-level ones.
            for (int i = 0; i < eles.length; i++) {
                processElement(eles[i], ctx, dparpr, borderprops);
            }
        }
    }

    /**
     * Adds a block to the body
     */

    public void addBlock(BlockContent block) {

        if (block.getType() == 1) {

            Paragraph atrccontent = (Paragraph) block.getContent();
            if(atrccontent.getProperties().getFillId() == -1){

            }
            // Done before any branching, so every paragraph gets the lookup whichever buffer it
            // ends up in.
            applyParagraphStyle(atrccontent);

            if (currentBlock == null) {
                currentContent = null;
                currentStyle = new com.renririx.ooxml.wml.FrameProperties();
            }

            if (pendingBlock == null) {
                pendingContent = null;
                pendingState = new BorderSet();
            }

            if (layoutEngine.hasLinkTarget(atrccontent)) {

                if (pendingBlock != null) {

                    // When the new paragraph's borders match those of the held one, the new border
                    // set is made invisible and the held state is disabled, before the held
                    // paragraph is output.
                    BorderSet props = atrccontent.getProperties().getBorders();
                    if (props.matches(pendingState)) {
                        props.setVisible(false);
                        pendingState.setEnabled(false);
                    }

                    splitTocBlock(pendingBlock);
                    pendingBlock = null;
                }

                // A paragraph that starts a new frame first closes any open frame, then links to
                // itself as the new head. Otherwise it is linked after the current head, and no
                // block is added for it here.
                if (layoutEngine.isNewMember(atrccontent, currentStyle)) {

                    if (currentBlock != null) {
                        emitCurrentBlock(currentBlock);
                    }

                    layoutEngine.linkSuccessor(atrccontent, atrccontent);
                    currentBlock = block;
                    currentContent = (Paragraph) currentBlock.getContent();
                    currentStyle = currentContent.getProperties().getFrame();
                } else {
                    layoutEngine.linkSuccessor(currentContent, atrccontent);
                }
            } else {

                // A paragraph outside any frame closes the open frame first, so the frame block
                // keeps its place ahead of later paragraphs.
                if (currentBlock != null) {
                    emitCurrentBlock(currentBlock);
                }

                // Paragraphs for which hasItems is true are held back one step. Others push out
                // any held paragraph and are output at once, with no border comparison.
                if (layoutEngine.hasItems(atrccontent)) {

                    if (pendingBlock != null) {

                        BorderSet props = atrccontent.getProperties().getBorders();
                        if (props.matches(pendingState)) {
                            props.setVisible(false);
                            pendingState.setEnabled(false);
                        }

                        splitTocBlock(pendingBlock);
                        pendingBlock = null;
                    }

                    pendingBlock = block;
                    pendingContent = atrccontent;
                    pendingState = atrccontent.getProperties().getBorders();
                } else {

                    if (pendingBlock != null) {
                        splitTocBlock(pendingBlock);
                    }

                    pendingBlock = null;
                    splitTocBlock(block);
                }
            }
        } else if (block.getType() == 2) {
            TableLayout table = (TableLayout) block.getContent();

            // Only the table's first paragraph gets the style lookup. An open frame and a held
            // paragraph are output before the table that follows them.
            Paragraph paragraph = table.findFirstNode();
            if (paragraph != null) {
                applyParagraphStyle(paragraph);
            }
            emitCurrentBlock(currentBlock);
            splitTocBlock(pendingBlock);
            pendingBlock = null;
            // Tables go straight to appendBlock, so type 3 items and TOC fields inside table cells
            // are not handled by splitTocBlock.
            appendBlock(block);
        }
    }


    private void applyParagraphStyle(Paragraph atrccontent) {
        // A fill id with no entry in stylesById leaves the paragraph unchanged.
        FlowBox sectionProperties = (FlowBox) stylesById.get(new Integer(atrccontent.getProperties().getFillId()));
        if (sectionProperties != null) {
            atrccontent.getProperties().setSectionProperties(sectionProperties);

        }
    }


    /**
     * Adds a block to the output body
     */

    protected void appendBlock(BlockContent block) {
        if (block == null) {
            return;
        }
        super.items.add(block);
    }

    /**
     * Adds a text frame with the paragraph properties
     */

    public void emitCurrentBlock(BlockContent block) {
        if (block == null) {
            return;
        }

        Paragraph par1 = (Paragraph) block.getContent();
        // The frame takes the head paragraph's section and frame properties. It is wrapped as a
        // type 9 item in a one-line paragraph that reuses the head's properties, so items gets one
        // block per frame instead of the head's own lines.
        FlowFrame frame = new FlowFrame(par1.getProperties().getSection(), par1.getProperties().getFrame());

        ContentItem item = new ContentItem(9, frame);
        Line line = new Line();

        ElementStyle2 style = new ElementStyle2();
        style.setOrder(1);

        line.setFormat(style);
        line.addItem(item);

        Paragraph astc = new Paragraph();

        astc.setProperties(par1.getProperties());
        astc.addLine(line);

        BlockContent aBlCon = new BlockContent(1, astc);
        super.items.add(aBlCon);
        // Only currentBlock is cleared here; currentContent and currentStyle are reset by addBlock
        // when the next paragraph arrives with no frame open.
        currentBlock = null;
    }

    /**
     * Splits the paragraph at page breaks into separate blocks and expands TOC fields
     */

    public void splitTocBlock(BlockContent block) {

        if (block == null) {
            return;
        }

        Paragraph par1 = (Paragraph) block.getContent();
        ArrayList lines = par1.getLines();

        // A paragraph whose lines are null produces no output at all.
        if (lines != null) {

            Paragraph newPar = new Paragraph();


            newPar.setProperties(par1.getProperties());
            newPar.setExtra(par1.getExtra());

            for (int i = 0; i < lines.size(); i++) {

                Line line = (Line) lines.get(i);
                // TOC entries are appended straight to items. They therefore land before the piece
                // that holds this line and any earlier lines not yet split off. The TOC line
                // itself is reduced to a single space item.
                if (hasTocField(line)) {
                    ArrayList blocks = buildTocEntries(tocInstruction, context, tocLevel);
                    if (blocks.size() > 0) {
                        for (int j = 0; j < blocks.size(); j++) {
                            appendBlock((BlockContent) blocks.get(j));
                        }
                    }
                    line.setItems(new ArrayList());
                    line.addItem(new ContentItem(1, " "));
                }

                Line newLine = new Line();
                newLine.setFormat(line.getFormat());

                ArrayList items = line.getItems();
                for (int j = 0; j < items.size(); j++) {
                    ContentItem item = (ContentItem) items.get(j);
                    newLine.addItem(item);
                    // An item of type 3 ends the current piece just after itself. Items A, 3, B
                    // give one paragraph holding A and the type 3 item, then one holding B. Items
                    // A, 3 give that first paragraph and then an empty one.
                    if (item.getType() == 3) {
                        newPar.addLine(newLine);
                        appendBlock(new BlockContent(1, newPar));
                        // Pieces started after a split get the paragraph properties but not extra;
                        // only the first piece carries extra.
                        newPar = new Paragraph();
                        newLine = new Line();
                        newLine.setFormat(line.getFormat());
                        newPar.setProperties(par1.getProperties());
                    }
                }
                if (newLine.getItems().size() > 0) {
                    newPar.addLine(newLine);
                }
            }

            // The last piece is always appended, even when it has no lines.
            appendBlock(new BlockContent(1, newPar));
        }
    }

    /**
     * Returns true if the line has a TOC field as a member
     */

    protected boolean hasTocField(Line line) {
        ArrayList items = line.getItems();
        for (int i = 0; i < items.size(); i++) {
            ContentItem item = (ContentItem) items.get(i);
            // Every type 15 item overwrites tocInstruction, even one without TOC, so the stored
            // text is the last such item scanned up to the match.
            if (item.getType() == 15) {
                tocInstruction = (String) item.getValue();
                if (tocInstruction != null && tocInstruction.indexOf("TOC") > -1) {
                    // tocLevel only ever moves to 2 and is never reset. After a visible TOC line
                    // is seen, later TOC fields use level 2 as well; before that it stays 0.
                    if (line.getFormat().isVisible()) {
                        tocLevel = 2;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * build TOC entries
     */

    protected ArrayList buildTocEntries(String instruction, DocumentContext ctx, int level) {

        if (ctx == null || instruction == null || instruction.length() == 0) {
            return new ArrayList();
        }

        // Everything after the first TOC is kept, switches included: for TOC \o \h, TocField
        // receives " \o \h".
        String realInstruction = instruction.substring(instruction.indexOf("TOC") + 3);

        TocField toc = new TocField(realInstruction, ctx, level, tocContext);
        ArrayList toclines = new ArrayList();
        // The level and the tocContext field are passed through to TocField, and its result list
        // is returned as is.
        return toc.getResults();
    }
}
