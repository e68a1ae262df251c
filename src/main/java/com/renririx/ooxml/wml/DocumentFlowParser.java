/*
 * Builds the section and text-block model of a document body in one parse call. collectParagraphs
 * first flattens the body into a list of paragraph elements. Each paragraph is then scanned for
 * section properties, a caption field and its runs, which yields NamedValue blocks of one style
 * each. Paragraph ids wait in pendingParagraphs until a sectPr closes their section, and that is
 * how sectionByParagraph is filled. After the body's own section is added, each section takes
 * missing header, footer and row-count values from the one before it, and only then are header and
 * footer references resolved through document's numbering. The lists are instance state, so each
 * parse call adds to what earlier calls left.
 */
package com.renririx.ooxml.wml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import com.renririx.ooxml.flowmodel.FlowBox;
import com.renririx.util.Stopwatch;
import com.renririx.xml.XmlElement;

/**
 * Parse the document flow, compile flow model
 */
public class DocumentFlowParser
{
    /**
     * Used only in resolveReferences; the sections themselves are built with the context passed to
     * parse.
     */
    DocumentContext document;
    // Sections in document order
    private ArrayList sections;
    /**
     * The body's own section; null until parse finds the body needs one.
     */
    private FlowBox lastSection;
    /**
     * NamedValue blocks in document order, several per paragraph when its runs change style.
     */
    private ArrayList blocks;
    /**
     * Maps an Integer paragraph id to the FlowBox section that contains it.
     */
    private HashMap sectionByParagraph;
    /**
     * Ids of paragraphs read since the last sectPr; emptied each time a section takes them.
     */
    private ArrayList pendingParagraphs;
    /**
     * Paragraph elements gathered by collectParagraphs, which returns this same list.
     */
    private ArrayList paragraphs;

    /**
     * Initialize and save a reference to the document
     */
    public DocumentFlowParser(DocumentContext document)
    {
        this.sections = new ArrayList();
        lastSection = null;
        this.blocks = new ArrayList();
        this.sectionByParagraph = new HashMap();
        this.pendingParagraphs = new ArrayList();
        this.paragraphs = new ArrayList();
        this.document = document;
    }

    /**
     * Parse and compile the document flow model
     */
    public NoteLists parse(XmlElement root, DocumentContext context)
    {
        Stopwatch sw = new Stopwatch();
        sw.start();
        int contentType;
        // Declared outside the loop so the last paragraph's id is still there for the final
        // section.
        int paraId = -1;
        String template = null;

        // Walk the collected paragraphs, recording sections and styled text blocks
        ArrayList paragraphs = collectParagraphs(root);
        for (int i = 0; i < paragraphs.size(); ++i)
        {
            XmlElement para = (XmlElement) paragraphs.get(i);
            contentType = -1;
            paraId = para.getId();
            // The id is queued before sectPr is checked, so a paragraph that carries sectPr
            // belongs to the section it ends. Example: p1, then p2 with sectPr A, then p3, with
            // body sectPr B, gives p1 and p2 to A and p3 to B, and sections becomes [A, B].
            pendingParagraphs.add(new Integer(paraId));

            // Look for section properties
            XmlElement pPr = para.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pPr");
            String paraStyleName = null;
            String paraStyleId = null;
            if (pPr != null)
            {
                XmlElement pStyle = pPr.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pStyle");
                if (pStyle != null)
                {
                    paraStyleId = pStyle.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", true);
                }
                // The style id also serves as the style name; a pPr without pStyle leaves both
                // null.
                paraStyleName = paraStyleId;
                XmlElement sectPr = pPr.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sectPr");
                if (sectPr != null)
                {
                    FlowBox section = new SectionProperties(sectPr, context);
                    // The cursor marks the paragraph whose sectPr ends this section.
                    section.setCursor(paraId);

                    // Store the section and its paragraphs
                    for (int k = 0; k < pendingParagraphs.size(); ++k)
                    {
                        Object oPara = pendingParagraphs.get(k);
                        sectionByParagraph.put(oPara, section);
                    }
                    pendingParagraphs.clear();

                    sections.add(section);
                }
            }

            // Look for a table or figure caption
            XmlElement fldSimple = para.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "fldSimple");
            // Caption detection: the instr text is split on single spaces, and the first term
            // equal to table or figure, in any case, sets contentType to 1 or 2. Example: an instr
            // of SEQ Table yields 1, and with no such term contentType stays -1.
            if (fldSimple != null)
            {
                template = fldSimple.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "instr", true);
                String[] terms = template.split(" ");
                for (int k = 0; k < terms.length; ++k)
                {
                    String term = terms[k].toLowerCase();
                    if (term.equalsIgnoreCase("table"))
                    {
                        contentType = 1;
                        break;
                    }
                    if (term.equalsIgnoreCase("figure"))
                    {
                        contentType = 2;
                        break;
                    }
                }
            }

            // Runs are taken from the first r child onward through its r siblings.
            XmlElement run = para.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r");
            String text = new String();
            String styleId;
            // styleName1 is the style of the block being built; a run whose effective style
            // differs from it closes that block.
            String styleName1 = paraStyleName;
            while (run != null)
            {
                String runText;
                XmlElement runNode;
                XmlElement t = run.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "t");
                if (t != null)
                {
                    runText = t.getText(false);
                }
                else
                {
                    runText = new String();
                }
                styleId = null;
                runNode = run.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rPr");
                if (runNode != null)
                {
                    XmlElement rStyle = runNode.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "rStyle");
                    if (rStyle != null)
                    {
                        styleId = rStyle.getAttribute("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "val", true);
                    }
                }
                // Use paragraph style if no run style was given
                if (styleId == null)
                {
                    styleId = paraStyleId;
                }
                // Example: paragraph style Body with runs Hello (no rStyle), world (rStyle Strong)
                // and ! (no rStyle) emits Body:Hello and Strong:world here, and the final block
                // below becomes Body:!.
                if (styleName1 != null)
                {
                    if (styleId != null)
                    {
                        // Test against current style name
                        if (styleId.equals(styleName1))
                        {
                            text = String.valueOf(text) + runText;
                        }
                        else
                        {
                            // (simple) when the style id changes, make a new block
                            NamedValue value = new NamedValue();
                            value.setName(styleName1);
                            value.setValue(text);
                            value.setId(paraId);
                            blocks.add(value);
                            styleName1 = styleId;
                            text = runText;
                        }
                    }
                    else
                    {
                        // A run with no style of its own, in a paragraph with no style, keeps
                        // adding to the current block.
                        text = String.valueOf(text) + runText;
                    }
                }
                else
                {
                    // Until a style is known, the block takes the first style id seen, and each
                    // run's text is added to the text so far.
                    styleName1 = styleId;
                    text = String.valueOf(text) + runText;
                }
                run = run.getNextSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r");
            }

            // Last block of the paragraph, also for empty paragraphs
            NamedValue value = new NamedValue();
            value.setName(styleName1);
            value.setValue(text);
            value.setId(paraId);
            // Only this last block gets the caption index; blocks split off earlier in the
            // paragraph keep the index NamedValue starts with.
            value.setIndex(contentType);
            blocks.add(value);
        }

        // Section properties of the body itself
        XmlElement finalSectPr = root.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "sectPr");
        // Paragraphs after the last in-paragraph sectPr belong to the body's own section, which is
        // added last. A body with no section at all, or without its own sectPr but with such
        // paragraphs, has one of the default page.
        if (finalSectPr != null || sections.isEmpty() || !pendingParagraphs.isEmpty())
        {
            // Reached, for example, when p1 has sectPr A and p2 follows with no body sectPr: p2 is
            // still pending, so a default section is made for it. With p1 alone this block is
            // skipped and sections stays [A].
            lastSection = new SectionProperties(finalSectPr, context);
            // The cursor is the last paragraph's id, or -1 when the body has no paragraphs.
            lastSection.setCursor(paraId);
            if (pendingParagraphs != null)
            {
                for (int i = 0; i < pendingParagraphs.size(); ++i)
                {
                    Object oPara = pendingParagraphs.get(i);
                    sectionByParagraph.put(oPara, lastSection);
                }
                pendingParagraphs.clear();
            }
            sections.add(lastSection);
        }
        // Inheritance and resolution run after this hand-over and work through the section objects
        // in sections.
        NoteLists notes = new NoteLists();
        notes.setSections(sections);
        notes.setBlocks(blocks);
        notes.setSectionByParagraph(sectionByParagraph);
        // Inheritance must come first. A section then copies its predecessor's unresolved
        // references, and resolveReferences passes each section's values through resolveHeader or
        // resolveFooter once.
        inheritSectionProperties();
        resolveReferences();
        sw.stop();
        return notes;
    }

    // Fill in the missing values for each section
    private void inheritSectionProperties()
    {
        FlowBox prevSection, thisSection = null;
        prevSection = null;
        // Starts at the second section and copies only where a value is null. Each predecessor was
        // filled on the step before, so values carry forward along a run of sections. Example:
        // headers H, null, null become H, H, H.
        for (int i = 1; i < sections.size(); ++i)
        {
            prevSection = (FlowBox) sections.get(i - 1);
            thisSection = (FlowBox) sections.get(i);
            if (thisSection.getDefaultHeader() == null)
            {
                thisSection.setDefaultHeader(prevSection.getDefaultHeader());
            }
            if (thisSection.getDefaultFooter() == null)
            {
                thisSection.setDefaultFooter(prevSection.getDefaultFooter());
            }
            if (thisSection.getFirstHeader() == null)
            {
                thisSection.setFirstHeader(prevSection.getFirstHeader());
            }
            if (thisSection.getFirstFooter() == null)
            {
                thisSection.setFirstFooter(prevSection.getFirstFooter());
            }
            if (thisSection.getEvenHeader() == null)
            {
                thisSection.setEvenHeader(prevSection.getEvenHeader());
            }
            if (thisSection.getEvenFooter() == null)
            {
                thisSection.setEvenFooter(prevSection.getEvenFooter());
            }
            // A row count of -1 counts as unset. It becomes 3 when the predecessor's count is 2 or
            // 3, and since 3 qualifies in turn, a chain of unset sections after a 2 all get 3. Any
            // other predecessor value leaves -1.
            if (thisSection.getRowCount() == -1 && (prevSection.getRowCount() == 2 || prevSection.getRowCount() == 3))
            {
                thisSection.setRowCount(3);
            }
        }
    }

    // Replace each section's header and footer references with the resolved ones
    private void resolveReferences()
    {
        // Each of the six header and footer slots is replaced only when set; null slots stay null.
        for (int i = 0; i < sections.size(); ++i)
        {
            FlowBox section = (FlowBox) sections.get(i);
            if (section.getDefaultHeader() != null)
            {
                section.setDefaultHeader(document.getNumbering().resolveHeader(section.getDefaultHeader()));
            }
            if (section.getDefaultFooter() != null)
            {
                section.setDefaultFooter(document.getNumbering().resolveFooter(section.getDefaultFooter()));
            }
            if (section.getFirstHeader() != null)
            {
                section.setFirstHeader(document.getNumbering().resolveHeader(section.getFirstHeader()));
            }
            if (section.getFirstFooter() != null)
            {
                section.setFirstFooter(document.getNumbering().resolveFooter(section.getFirstFooter()));
            }
            if (section.getEvenHeader() != null)
            {
                section.setEvenHeader(document.getNumbering().resolveHeader(section.getEvenHeader()));
            }
            if (section.getEvenFooter() != null)
            {
                section.setEvenFooter(document.getNumbering().resolveFooter(section.getEvenFooter()));
            }
        }
    }

    // Body paragraphs, paragraphs of top-level table cells and paragraphs inside pictures
    ArrayList collectParagraphs(XmlElement root)
    {
        XmlElement paragraphs;
        // Walks the body's main-namespace children in order; only p and tbl are handled, and other
        // elements are passed over.
        paragraphs = root.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
        HashSet paragraphSet = new HashSet();
        while (paragraphs != null)
        {
            // All paragraphs and table cell paragraphs
            if (paragraphs.getLocalName().equals("p"))
            {
                this.paragraphs.add(paragraphs);
                // Textbox paragraphs are added right after their host paragraph, so they come
                // before the next body paragraph.
                addParagraphsInTextboxes(paragraphs);
                int paraId = paragraphs.getId();
                // paragraphSet holds only the ids of top-level paragraphs already passed, so a
                // cell paragraph is skipped only when an earlier such paragraph has the same id.
                paragraphSet.add(new Integer(paraId));
            }
            else if (paragraphs.getLocalName().equals("tbl"))
            {
                // Get the table rows
                XmlElement[] rows = paragraphs.getChildren("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tr");

                // Get the table cells
                for (int r = 0; r < rows.length; ++r)
                {
                    XmlElement[] cells = rows[r].getChildren("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "tc");
                    for (int c = 0; c < cells.length; ++c)
                    {
                        // Only the direct p children of each cell are taken; a table nested in a
                        // cell is not walked.
                        XmlElement[] cellParas = cells[c].getChildren("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "p");
                        for (int k = 0; k < cellParas.length; ++k)
                        {
                            int paraId = cellParas[k].getId();
                            Object oParaId = new Integer(paraId);
                            if (!paragraphSet.contains(oParaId))
                            {
                                this.paragraphs.add(cellParas[k]);
                                addParagraphsInTextboxes(cellParas[k]);
                            }
                        }
                    }
                }
            }
            paragraphs = paragraphs.getNextSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", null);
        }
        // Returns the instance field itself, so parse iterates over the same list the parser
        // keeps.
        return this.paragraphs;
    }

    // Adds the paragraphs found inside the pictures of the paragraph's runs
    private void addParagraphsInTextboxes(final XmlElement paragraph)
    {
        // For each r child, scans its pict elements from the first onward and adds every p
        // descendant at any depth, in order, with no id check.
        XmlElement run = paragraph.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r");
        while (run != null)
        {
            XmlElement pict = run.getChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pict");
            while (pict != null)
            {
                XmlElement x = pict;
                final XmlElement[] paras = x.getDescendants("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "p");
                for (int i = 0; i < paras.length; ++i)
                {
                    paragraphs.add(paras[i]);
                }
                pict = x.getNextSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "pict");
            }
            run = run.getNextSibling("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "r");
        }
    }
}
