/*
 * Converts a list of table-level sprms into TableProperties. buildParagraph first makes one pass
 * over the sprms, collecting anchors, distances, width, borders, cell margins and alignment into
 * local variables; a later sprm of the same kind overrides an earlier one. A second phase turns
 * the collected values into property calls, dividing distances by 20. It emits one TextStyle per
 * border, in the order top, left, bottom, right, inside horizontal, inside vertical.
 * tableAlignment maps a justification byte to the layout's alignment code.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.BorderRecord;
import com.renririx.ooxml.filters.office2003.word.ShadingDescriptor;
import com.renririx.ooxml.filters.office2003.word.Sprm;
import com.renririx.ooxml.filters.office2003.word.SprmList;
import com.renririx.ooxml.filters.office2003.word.TableSprmData;
import com.renririx.ooxml.flowmodel.TextStyle;
import com.renririx.ooxml.wml.TableProperties;
import com.renririx.util.ByteUtils;
import java.util.ArrayList;

public class ParagraphPropertiesMapper
{
    public static final TableProperties buildParagraph(SprmList paraProps)
    {
        TableProperties pProps = new TableProperties();
        // flag starts at 5, the left code, so a table without a 0x5400 sprm is left aligned.
        int i,flag = 5;
        ArrayList borders = new ArrayList();
        // The margins start at -1 so that a margin no sprm sets is skipped at the end, while an
        // explicit 0 is still applied.
        short bottomDistance = 0,leftDistance = 0,tableWidth = 0,indentLeft = 0,topMargin =-1,bottomMargin=-1,rightMargin=-1,leftMargin=-1;
        int horizontalAnchor = 0,verticalAnchor = 0;
        boolean isFloating = false;
        // Set to 1 by 0x560B or 0x5664. It switches the wrap mode and, when there is no 0x548A
        // alignment, swaps the left and right codes.
        int noVerticalBand =0;
        // -1 means no 0x548A sprm was seen; once set, this value takes precedence over flag.
        int textAlign = -1;
        BorderRecord leftBorder = null,rightBorder = null,topBorder = null,bottomBorder = null,insideHorBorder = null,insideVertBorder = null;
        for(i=0;i<paraProps.items.size();i++)
        {
            Sprm s = (Sprm)paraProps.items.get(i);
            switch(s.opcode)
            {
                case 0x3465:
                    boolean noOverlap = ByteUtils.toBoolean(s.operand[0]);
                    String overlap = noOverlap?"never":"overlap";
                    break;
                case 0x360D:
                    byte flag2= s.operand[0];
                    
                    // bits 4-5 hold the horizontal, bits 6-7 the vertical anchor
                    int hAlign = (flag2&48)>>4;
                    // The masks make the shift work for negative bytes too. Example: operand 0x60
                    // gives an hAlign of 2 and a vAlign of 1.
                    int vAlign = (flag2&192)>>6;
                    horizontalAnchor = ShapeUtils.mapBrushType((byte) hAlign);
                    verticalAnchor = ShapeUtils.mapVAlign(vAlign);
                    
                    // Distances and anchors are applied after the loop only when this flag is set.
                    isFloating = true;
                    break;
                case 0x3615:
                    if(s.operand[0]==1){}
                    break;
                case 0x5400:
                    flag = tableAlignment(s.operand[0]);
                    break;
                case 0x548A:
                    textAlign = tableAlignment(s.operand[0]);
                    break;
                case 0x560B:
                case 0x5664:
                    noVerticalBand = 1;
                break;        
                case 0x940E:
                    // Stored raw here and divided by 20 after the loop, and only when the table is
                    // floating.
                    leftDistance = ByteUtils.readShort(s.operand,0);
                    break;
                case 0x940F:
                    bottomDistance = ByteUtils.readShort(s.operand,0);
                    break;
                case 0x9602:
                    // 0xD608 adds indentLeft to the width, so the indent counts only if this sprm
                    // comes before it.
                    indentLeft = ByteUtils.readShort(s.operand,0);
                    break;
                case 0xD605:
                    // The operand must hold six 4-byte records (24 bytes), or arraycopy throws.
                    byte[] buf = new byte[4];
                    System.arraycopy(s.operand,0,buf,0,4);
                     topBorder = new BorderRecord(buf);
                    System.arraycopy(s.operand,4,buf,0,4);
                    leftBorder = new BorderRecord(buf);
                    System.arraycopy(s.operand,8,buf,0,4);
                    bottomBorder = new BorderRecord(buf);
                    System.arraycopy(s.operand,12,buf,0,4);
                    rightBorder = new BorderRecord(buf);
                    System.arraycopy(s.operand,16,buf,0,4);
                    insideHorBorder = new BorderRecord(buf);
                    System.arraycopy(s.operand,20,buf,0,4);
                    insideVertBorder  = new BorderRecord(buf);
                    break;
                case 0xD608:
                    new TableSprmData(s.operand);
                    pProps.setColumnCount(s.operand[0]);
                    // The width is read as a short from byte 1 and the indent is added, truncated
                    // to a short. Example: a width of 5000 with an indent of 200 gives 5200.
                    tableWidth = (short)(ByteUtils.readShort(s.operand,1)+indentLeft);
                    break;
                case 0xD613:
                    // Same side order as 0xD605 but with 8-byte records, so 48 bytes are needed.
                    // Whichever of the two sprms comes later decides the borders.
                    buf = new byte[8];
                    System.arraycopy(s.operand,0,buf,0,8);
                    topBorder = new BorderRecord(buf);
                    System.arraycopy(s.operand,8,buf,0,8);
                    leftBorder = new BorderRecord(buf);
                    System.arraycopy(s.operand,16,buf,0,8);
                    bottomBorder = new BorderRecord(buf);
                    System.arraycopy(s.operand,24,buf,0,8);
                    rightBorder = new BorderRecord(buf);
                    System.arraycopy(s.operand,32,buf,0,8);
                    insideHorBorder = new BorderRecord(buf);
                    System.arraycopy(s.operand,40,buf,0,8);
                    insideVertBorder  = new BorderRecord(buf);
                break;
                 case 0xD632:
                 case 0xD634:
                 case 0xD638:
                     // Byte 2 is a side mask (1 top, 2 left, 4 bottom, 8 right), and the short at
                     // bytes 4-5 goes to every side whose bit is set. Example: a mask of 5 with
                     // the value 108 sets top and bottom to 108, and each becomes 5 after the
                     // division by 20.
                     byte flags = s.operand[2];
                     short value = ByteUtils.readShort(s.operand,4);
                     if(ByteUtils.isFlagSet(flags,1))
                         topMargin =value;
                     if(ByteUtils.isFlagSet(flags,2))
                         leftMargin = value;
                     if(ByteUtils.isFlagSet(flags,4))
                         bottomMargin = value;
                     if(ByteUtils.isFlagSet(flags,8))
                         rightMargin = value;
                    break;
                case 0xD660:
                    new ShadingDescriptor(s.operand);
                    break;
                case 0xF614:
                    byte widthType = s.operand[0];
                    // The short from byte 1 is divided by 20 here, so it is not touched again
                    // after the loop.
                    pProps.setHorizontalPosition(ByteUtils.readShort(s.operand,1) / 20);
                    break;
                case 0xF661:
                    // Replaces any width from 0xD608 if it comes later, and the reverse also
                    // holds.
                    tableWidth = ByteUtils.readShort(s.operand,1);
                    break;
                default:
                    break;
            }
        }
        
        // A non-zero width is stored as the vertical position with relation 2.
        if(tableWidth!=0)
        {
            pProps.setVerticalPosition(tableWidth);
            pProps.setVerticalRelation(2);
        }
        
        
        // Each present border becomes a TextStyle. Its font id marks the side (2 top, 0 left, 3
        // bottom, 1 right, 5 inside horizontal, 6 inside vertical) and its spacing is
        // borderType/8. Its size is 3 for an invalid record and is otherwise taken from
        // colorIndex, and its font name is the hex colour of lineStyle.
        if(topBorder!=null){
            TextStyle b = new TextStyle();
            b.setFontId(2);
            b.setSpacing(((float)topBorder.borderType)/8);
            if(topBorder.invalid)
                b.setSize(3);
            else
                b.setSize(ShapeUtils.mapBrushType(topBorder.colorIndex));
            b.setFontName(ShapeUtils.toHexColor(topBorder.lineStyle));
            borders.add(b);
        }
        if(leftBorder!=null){
            TextStyle b = new TextStyle();
            b.setFontId(0);
            b.setSpacing(((float)leftBorder.borderType)/8);
            if(leftBorder.invalid)
                b.setSize(3);
            else
                b.setSize(ShapeUtils.mapBrushType(leftBorder.colorIndex));
            b.setFontName(ShapeUtils.toHexColor(leftBorder.lineStyle));
            borders.add(b);
        }
        if(bottomBorder!=null){
            TextStyle b = new TextStyle();
            b.setFontId(3);
            b.setSpacing(((float)bottomBorder.borderType)/8);
            if(bottomBorder.invalid)
                b.setSize(3);
            else
                b.setSize(ShapeUtils.mapBrushType(bottomBorder.colorIndex));
            b.setFontName(ShapeUtils.toHexColor(bottomBorder.lineStyle));
            borders.add(b);
        }
        if(rightBorder!=null){
            TextStyle b = new TextStyle();
            b.setFontId(1);
            b.setSpacing(((float)rightBorder.borderType)/8);
            if(rightBorder.invalid)
                b.setSize(3);
            else
                b.setSize(ShapeUtils.mapBrushType(rightBorder.colorIndex));
            b.setFontName(ShapeUtils.toHexColor(rightBorder.lineStyle));
            borders.add(b);
        }
        if(insideHorBorder!=null){
            TextStyle b = new TextStyle();
            b.setFontId(5);
            b.setSpacing(((float)insideHorBorder.borderType)/8);
            if(insideHorBorder.invalid)
                b.setSize(3);
            else
                b.setSize(ShapeUtils.mapBrushType(insideHorBorder.colorIndex));
            b.setFontName(ShapeUtils.toHexColor(insideHorBorder.lineStyle));
            borders.add(b);
        }
        if(insideVertBorder!=null){
            TextStyle b = new TextStyle();
            b.setFontId(6);
            b.setSpacing(((float)insideVertBorder.borderType)/8);
            if(insideVertBorder.invalid)
                b.setSize(3);
            else
                b.setSize(ShapeUtils.mapBrushType(insideVertBorder.colorIndex));
            b.setFontName(ShapeUtils.toHexColor(insideVertBorder.lineStyle));
            borders.add(b);
        }
        
        pProps.setPoints(borders);
        // The division by 20 runs after the width has been stored, so a width of 5200 ends up as a
        // vertical position of 260.
        pProps.setVerticalPosition(pProps.getVerticalPosition()/20);
        if(noVerticalBand== 1){
            pProps.setWrapMode(1);
        }
        
        if(isFloating)
        {
            pProps.setEnabled(true);
            // Example: a leftDistance of -40 gives a depth of -2 and, by the check below, a
            // padding of 2.
            pProps.setDepth(leftDistance/20);
            pProps.setSpacing(bottomDistance/20);
            pProps.setFitMode(horizontalAnchor);
            pProps.setAnchorMode(verticalAnchor);
            if(leftDistance<0)
                pProps.setPadding(2);
        }
        
        
        if(topMargin>-1)pProps.setCellMarginTop(topMargin/20);
        if(bottomMargin>-1)pProps.setCellMarginBottom(bottomMargin/20);
        if(leftMargin>-1)pProps.setCellMarginLeft(leftMargin/20);
        if(rightMargin>-1)pProps.setCellMarginRight(rightMargin/20);
        
        // The alignment is chosen in this order: the 0x548A value, then flag from 0x5400 (or the
        // default 5), with 5 and 9 swapped when noVerticalBand is set. The centre code 2 is never
        // swapped.
        if(textAlign!=-1)
            pProps.setIndex(textAlign);
        else
        {
            if(noVerticalBand == 0)pProps.setIndex(flag);
            else
                // right-to-left tables swap the alignment
                switch(flag){
                    case 5:pProps.setIndex(9);break;
                    case 9:pProps.setIndex(5);break;
                    default:pProps.setIndex(flag);
                }
        }
        
        // Runs last, so an anchor mode of 2 or 9 overrides the padding set from a negative left
        // distance.
        switch(pProps.getAnchorMode())
        {
            case 2:pProps.setPadding(3); 
                break;
            case 9:pProps.setPadding(2);
                break;
        }
        return pProps;
    }

    /**
     * The alignment of a table as the layout takes it (5 left, 2 centre, 9 right) for a
     * justification of the file (0 left, 1 centre, 2 right); a table is left-aligned by default.
     */
    private static int tableAlignment(int justification)
    {
        // Any value other than 1 or 2, including out-of-range bytes, falls back to 5.
        return justification == 1 ? 2 : justification == 2 ? 9 : 5;
    }
}
