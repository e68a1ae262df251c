/*
 * Builds a ParagraphProperties from the property modifiers attached to a Word paragraph record.
 * createParagraph first walks the modifiers and holds each recognized value in a local, using -1
 * or null for unset. It then writes the set values onto the result and lets the named WML style,
 * the list level and the frame add their properties. Left and right indents are resolved last.
 * setTabs turns the collected border entries into a BorderSet and drops entries whose getFontId
 * repeats. Indent, spacing and tab positions arrive in twips and are divided by 20 as integers.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.BorderRecord;
import com.renririx.ooxml.filters.office2003.word.ComplexDocumentPart;
import com.renririx.ooxml.filters.office2003.word.LineSpacingDescriptor;
import com.renririx.ooxml.filters.office2003.word.ShadingDescriptor;
import com.renririx.ooxml.filters.office2003.word.Sprm;
import com.renririx.ooxml.filters.office2003.word.SprmContainer;
import com.renririx.ooxml.filters.office2003.word.StyleDefinition;
import com.renririx.ooxml.filters.office2003.word.TabDescriptor;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.filters.office2003.word.WordValueConverter;
import com.renririx.ooxml.flowmodel.BorderSet;
import com.renririx.ooxml.flowmodel.SizedValue;
import com.renririx.ooxml.flowmodel.TextStyle;
import com.renririx.ooxml.wml.ParagraphProperties;
import com.renririx.util.ByteUtils;

public class ParagraphMapper2 {
    public static ParagraphProperties createParagraph(WordDocumentReader book, ComplexDocumentPart doc) {
        ParagraphProperties pp = new ParagraphProperties();
        // doc must also be a SprmContainer; any other ComplexDocumentPart fails here with a
        // ClassCastException.
        SprmContainer pap = (SprmContainer) doc;
        // Most locals below use -1 or null to mean that no modifier set them. The indent and
        // spacing checks skip a value of -1, so an operand of exactly -1 there is handled as
        // absent.
        int jc = -1;
        Sprm sprm;
        int i;
        short
                leftInd = -1,
                left80 = -1,
                rightInd = -1,
                indent = -1;
        int dxaIndent = -1;
        String indentType = null;
        int lineRule = -1;
        int lineSpacingCnt = -1;
        short before = -1;
        short after = -1;
        byte commentProp = -1;
        byte keepFollow = -1;
        int keepLines = -1;
        int pbBefore = -1;
        byte widowControl = -1;
        byte nestingLevel = -1;
        String listOverride = null;
        java.util.ArrayList tabStops = new java.util.ArrayList();
        java.util.ArrayList columnWidths = new java.util.ArrayList();

        // The style name is looked up by doc.typeCode in the reader's style table. It labels the
        // paragraph and later selects the WML style to inherit from.
        String pStyleName = DocumentBodyMapper.getStyleName((StyleDefinition) book.listTableReader.styles.get(doc.typeCode));
        // Modifiers are applied in list order, so a later one with the same opcode overwrites an
        // earlier value. Border entries accumulate in tabStops and tab entries accumulate in
        // columnWidths; the paragraph gets the tabs as its tab stops.
        for (i = 0; i < pap.sprms.size(); i++) {
            sprm = (Sprm) pap.sprms.get(i);
            switch (sprm.opcode) {
                case 9313:
                case 9219: { // justification: 0, 1, 2, anything else maps to 3
                    switch (sprm.operand[0]) {
                        case 0:
                            jc = 0;
                            break;
                        case 1:
                            jc = 1;
                            break;
                        case 2:
                            jc = 2;
                            break;
                        default:
                            jc = 3;
                    }
                }
                break;
                case 9221: {
                    keepLines = sprm.operand[0];
                }
                break;
                case 9222: { // keep with the next paragraph
                    keepFollow = sprm.operand[0];
                }
                break;
                case 9223: { // page break before
                    pbBefore = sprm.operand[0];
                }
                break;
                // 9281 writes the same keepFollow as 9222, so whichever comes later in the list
                // wins.
                case 9281: {
                    keepFollow = sprm.operand[0];
                }
                break;
                case 9325: {
                    widowControl = sprm.operand[0];
                }
                break;
                // commentProp is stored as the level number after the loop.
                case 9738:
                    commentProp = sprm.operand[0];
                    break;
                case 50765:
                case 17453: { // shading
                    // The shading operand is decoded by ShadingDescriptor and kept only as a hex
                    // colour string; a later shading modifier replaces it.
                    ShadingDescriptor shadingDescriptor = new ShadingDescriptor(sprm.operand);
                    pp.setShadingColor(WordValueConverter.colorToHex(shadingDescriptor.toColor()));
                }
                break;
                case 25618: { // line spacing
                    LineSpacingDescriptor lspd = new LineSpacingDescriptor(sprm.operand);
                    // The sign of lineSpacing picks the rule and only its magnitude is kept. For
                    // example, -360 without the multiple flag gives rule 1 and count 360, +360
                    // gives rule 2, and any multiple value or zero gives rule 0.
                    lineSpacingCnt = Math.abs(lspd.lineSpacing);
                    if (!lspd.multipleSpacing && lspd.lineSpacing < 0) {
                        lineRule = 1;
                    } else if (!lspd.multipleSpacing && lspd.lineSpacing > 0) {
                        lineRule = 2;
                    } else {
                        lineRule = 0;
                    }
                }
                break;
                case 25636:
                case 50766:
                {
                    // Each border entry is a fresh TextStyle filled by LineStyleMapper. The second
                    // argument (2 here, then 0, 3 and 1 below) uses the same numbers that setTabs
                    // switches on through getFontId.
                    TextStyle border = new TextStyle();
                    BorderRecord record = new BorderRecord(sprm.operand);
                    LineStyleMapper.applyLine(record, 2, border);
                    tabStops.add(border);
                }
                break;
                case 25637:
                case 50767:
                {
                    TextStyle border = new TextStyle();
                    BorderRecord record = new BorderRecord(sprm.operand);
                    LineStyleMapper.applyLine(record, 0, border);
                    tabStops.add(border);
                }
                break;
                case 25638:
                case 50768:
                {
                    TextStyle border = new TextStyle();
                    BorderRecord record = new BorderRecord(sprm.operand);
                    LineStyleMapper.applyLine(record, 3, border);
                    tabStops.add(border);
                }
                break;
                case 25639:
                case 50769: {
                    TextStyle border = new TextStyle();
                    BorderRecord record = new BorderRecord(sprm.operand);
                    LineStyleMapper.applyLine(record, 1, border);
                    tabStops.add(border);
                }
                break;
                case 25640:
                case 50770: {
                    TextStyle border = new TextStyle();
                    BorderRecord record = new BorderRecord(sprm.operand);
                    LineStyleMapper.applyLine(record, 4, border);
                }
                break;
                // The indent shorts stay in twips until the end of the method, where they are
                // divided by 20.
                case 33806: {
                    rightInd = ByteUtils.readShort(sprm.operand, 0);
                }
                break;
                case 33807: {
                    leftInd = ByteUtils.readShort(sprm.operand, 0);
                }
                break;
                case 33809:
                case 33888: { // a negative value is a hanging indent
                    // A negative value is stored as its magnitude with the hanging type. For
                    // example, -360 sets a hanging indent of 360 here, and it is set again after
                    // the loop as 360 / 20 = 18.
                    dxaIndent = ByteUtils.readShort(sprm.operand, 0);
                    if (dxaIndent >= 0) {
                        indentType = "firstLine";
                        pp.setFirstLineIndent((dxaIndent));
                    } else {
                        indentType = "hanging";
                        dxaIndent = -1 * dxaIndent;
                        pp.setHangingIndent((dxaIndent));
                    }
                }
                break;
                case 50701:
                case 50709: { // tab stops: cleared positions first, then added positions with their descriptors
                    int index = 0;
                    // The first byte counts cleared positions. It is a signed byte, so a count
                    // above 127 reads as negative and adds nothing. Each cleared position becomes
                    // a SizedValue in twips / 20 with a null alignment and "clear"; 50709 steps 4
                    // bytes per entry and 50701 steps 2.
                    int count1 = sprm.operand[index++];
                    for (int itab = 0; itab < count1 && index + 1 < sprm.operand.length; itab++) {
                        columnWidths.add(new SizedValue(
                                ByteUtils.readShort(sprm.operand, index) / 20,
                                null, "clear"));
                        index += sprm.opcode == 50709 ? 4 : 2;
                    }
                    // This break leaves only the switch, not the for loop, so an operand that ends
                    // after the cleared list adds no tabs but later modifiers are still read.
                    if (index >= sprm.operand.length) {
                        break;
                    }
                    // Added tabs are stored as count2 two-byte positions followed by count2
                    // one-byte descriptors. With count2 = 2 and index = 6, positions sit at 6 and
                    // 8 and descriptors at 10 and 11. The loop stops once a descriptor byte would
                    // lie past the operand, and a position of 720 twips gives a width of 36.
                    int count2 = sprm.operand[index++];
                    for (int itab = 0; itab < count2 && index + count2 * 2 + itab < sprm.operand.length; itab++) {
                        TabDescriptor ast = new TabDescriptor(sprm.operand[index + count2 * 2 + itab]);
                        String alignment = WordValueConverter.alignmentName((int) ast.alignment);
                        String underline = WordValueConverter.underlineName(ast.underline);
                        int width = ByteUtils.readShort(sprm.operand, index + itab * 2) / 20;
                        columnWidths.add(new SizedValue(width, alignment, underline));
                    }
                }
                break;
                case 33885: {
                    indent = ByteUtils.readShort(sprm.operand, 0);
                }
                break;
                case 33886: {
                    left80 = ByteUtils.readShort(sprm.operand, 0);
                }
                break;
                case 42003: {
                    before = ByteUtils.readShort(sprm.operand, 0);
                }
                break;
                case 42004: {
                    after = ByteUtils.readShort(sprm.operand, 0);
                }
                break;
                case 17931: {
                    // The list id is the unsigned short written as decimal text. Any 17931
                    // modifier, even one giving "0", also makes setListFlag(1) run below.
                    listOverride = String.valueOf(ByteUtils.readUnsignedShort(sprm.operand, 0));
                }
                break;
                default:
                    break;
            }
        }


        // Borders are built when at least one entry was collected.
        if (tabStops.size() > 0) {
            setTabs(pp, tabStops);
        }
        pp.setLabel(pStyleName);
        pp.setTabStops(columnWidths);

        if (jc != -1) {
            pp.setJustification(jc);
        }
        // indentType is only ever assigned these two literals, so the == comparisons match. The
        // indent set inside the loop is set again here as twips / 20, so 720 gives 36.
        if (indentType != null && dxaIndent != -1) {
            if (indentType == "firstLine") {
                pp.setFirstLineIndent(dxaIndent / 20);
            }
            if (indentType == "hanging") {
                pp.setHangingIndent(dxaIndent / 20);
            }
        }
        if(lineRule != -1){
            pp.setLineSpacingRule(lineRule);
            if(lineRule == 0 ){
                // Multiple spacing is in 240ths of a line, so 360 gives 1.5. Exact spacing is in
                // twips, divided as integers, so 361 gives 18.
                pp.setLineSpacingFactor(lineSpacingCnt / 240f);
                pp.setLineSpacingPoints(-1f);
            }else{
                pp.setLineSpacingFactor(-1f);
                pp.setLineSpacingPoints((float)(lineSpacingCnt / 20));
            }
        }

        // Both spacing values are divided as integers before the float cast, so 250 twips gives
        // 12.0, not 12.5; before is passed to setLineSpacing.
        if (before != -1) {
            pp.setLineSpacing((float) (before / 20));
        }

        if (after != -1) {
            pp.setSpaceAfter((float) (after / 20));
        }

        if (nestingLevel != -1) {
            pp.setLevelNumber(nestingLevel);
        }
        // The level number ends as commentProp, which is -1 when no 9738 modifier appeared. It has
        // to be set before the list merge below, which reads getLevelNumber.
        pp.setLevelNumber(commentProp);

        pp.setNumberingId(listOverride);
        pp.setColumnWidths(tabStops);

        // These four are passed whether or not a modifier set them, so the setters receive -1 (or
        // the byte -1) when none did.
        pp.setKeepNext(keepFollow);
        pp.setKeepLines(keepLines);
        pp.setPageBreakBefore(pbBefore);
        pp.setWidowControl(widowControl);

        // Style properties are inherited only when a style name and a WML root both exist and the
        // named style has paragraph properties.
        if (pStyleName != null && book.getWmlRoot() != null) {
            com.renririx.ooxml.wml.StyleDefinition wmlDefinition = book.getWmlRoot().getStyle(pStyleName);
            ParagraphProperties wmlStyle = wmlDefinition == null ? null : wmlDefinition.getParagraphProperties();
            if (wmlStyle != null) {
                pp.inheritFrom(wmlStyle, false);
            }
        }
        // the properties of the list level
        if(pp.getNumberingId() != null && pp.getNumberingId().length() > 0){
            pp.mergeFrom(book.getWmlReader().getListNumber(pp.getNumberingId(), pp.getLevelNumber()), false);
        }
        com.renririx.ooxml.wml.FrameProperties frame = FrameMapper.buildFrameProperties(book, doc);
        if (frame != null) {
            pp.setFrame(frame);
        }

        if (listOverride != null) {
            pp.setListFlag(1);
        }
        pp.setDocument(book.getWmlDoc());
        //Do indenting now
        int twipsSet;
        // The left indent prefers left80. Otherwise it uses leftInd, or rightInd when
        // isRightToLeft() is true. The right indent below mirrors this with indent. Twips / 20:
        // 1440 gives 72.
        if (left80 != -1) {
            twipsSet = left80;
        } else if (!pp.isRightToLeft()) {
            twipsSet = leftInd;
        } else {
            twipsSet = rightInd;
        }
        // twipsSet is -1 whenever the chosen source was never set, and the other source is not
        // tried in that case; for example, no left80 and no leftInd leaves the left indent
        // untouched even when rightInd is set.
        if (twipsSet != -1) {
            pp.setLeftIndent(twipsSet / 20);
        }
        //Right Indent
        if (indent != -1) {
            twipsSet = indent;
        } else if (!pp.isRightToLeft()) {
            twipsSet = rightInd;
        } else {
            twipsSet = leftInd;
        }
        if (twipsSet != -1) {
            pp.setRightIndent(twipsSet / 20);
        }
        return pp;
    }


    /**
     * Keeps only the last entry for each getFontId and gives it a BorderSet side. Codes 3, 1, 2
     * and 0 go to left, right, top and bottom, any other code is dropped, and the set is passed to
     * setBorders.
     */
    private static void setTabs(com.renririx.ooxml.flowmodel.ElementStyle pp, java.util.ArrayList tabStops) {
        java.util.Hashtable keys = new java.util.Hashtable();
        int i;
        // check for duplicate elements.
        for(i=tabStops.size()-1;i>-1;i--){
            com.renririx.ooxml.flowmodel.TextStyle ts = (com.renririx.ooxml.flowmodel.TextStyle)tabStops.get(i);
            if(keys.containsKey(""+ts.getFontId())) tabStops.remove(i);
            else keys.put(""+ts.getFontId(),ts);
        }
        // collect the entries into a border set
        BorderSet bs = new BorderSet();
        for(i=0;i<tabStops.size();i++){
            com.renririx.ooxml.flowmodel.TextStyle ts = (com.renririx.ooxml.flowmodel.TextStyle)tabStops.get(i);
            switch(ts.getFontId()){
                case 3:
                    bs.setLeft(ts);
                    break;
                case 1:
                    bs.setRight(ts);
                    break;
                case 2:
                    bs.setTop(ts);
                    break;
                case 0:
                    bs.setBottom(ts);
                    break;
                default:
                    break;
            }
        }
        pp.setBorders(bs);
    }
}
