/*
 * Maps the sprms of a table row onto the properties of one cell. A mapper is created per cell with
 * the row's column width grid, the column index and the cell's position in the row. buildCell
 * scans the sprms, keeping range sprms that cover that position, and works out the cell width and
 * vertical alignment. It then counts how many grid columns the cell spans and turns its borders
 * into TextStyle entries. getSpan reports the span from the last buildCell call.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.BorderRecord;
import com.renririx.ooxml.filters.office2003.word.ShadingDescriptor;
import com.renririx.ooxml.filters.office2003.word.Sprm;
import com.renririx.ooxml.filters.office2003.word.TableSprmData;
import com.renririx.ooxml.flowmodel.TextStyle;
import com.renririx.ooxml.flowmodel.VerticalJustification;
import com.renririx.ooxml.wml.CellProperties;
import com.renririx.util.ByteUtils;
import com.renririx.util.datatypes.BitField;
import java.util.ArrayList;

public class TableCellMapper
{
    /**
     * Instance fields set by 0xD62F, so they persist across buildCell calls on the same mapper.
     */
    private BorderRecord borderTop,borderLeft,borderRight,borderBottom;
    /**
     * Grid widths as Short values, indexed by column; the same list is kept, not a copy.
     */
    private ArrayList cellWidths;
    /**
     * Returns 0 until buildCell has run.
     */
    public final int getSpan()
    {
        return span;
    }

    public TableCellMapper(ArrayList widthsList, int columnIndex, int cellIndex)
    {
        this.columnIndex = columnIndex;
        this.cellWidths = widthsList;
        this.position = cellIndex;
    }

    /**
     * The range sprms apply when startIndex <= position < endIndex. The indexes are signed bytes,
     * so values above 127 read as negative.
     */
    public final CellProperties buildCell(com.renririx.ooxml.filters.office2003.word.SprmList props){

        ArrayList borders = new ArrayList();
        CellProperties colProps = new CellProperties();
        int i;
        for(i=0;i<props.items.size();i++)
        {
            Sprm s = (Sprm)props.items.get(i);

            switch(s.opcode)
            {
                case 0xD608:
                    // The cell entry's indent gives the vertical alignment: 1 means centre, 3
                    // bottom, and anything else leaves it unset.
                    TableSprmData rowData = new TableSprmData(s.operand);
                    cellBoundaries = rowData.cellBoundaries;
                    if(position < rowData.cells.length)
                        cellProps = rowData.cells[position];
                    if(cellProps!=null && cellProps.indent==1)
                        colProps.setVerticalAlignment(VerticalJustification.CENTER);
                    else if(cellProps!=null && cellProps.indent==3)
                        colProps.setVerticalAlignment(VerticalJustification.BOTTOM);
                    if(cellProps!=null && cellProps.keepNext) {}
                    if(cellProps!=null && cellProps.visible) {}
                    // cell width is the distance between this cell's boundary and the next one
                    if(position+1 < rowData.cellBoundaries.length && position < rowData.cellBoundaries.length)
                        cellWidth = (short)(rowData.cellBoundaries[position+1]-rowData.cellBoundaries[position]);
                    if(cellProps!=null)
                        cellAlign = cellProps.start;
                    break;
                case 0xD609:
                    break;
                case 0xD60C:
                    // Each shading sprm indexes its entries with the position shifted by its own
                    // amount: 43 here, 21 for 0xD616 and none for 0xD612.
                    applyText(s.operand,position-43,colProps);
                    break;
                case 0xD612:
                    applyText(s.operand,position,colProps);
                    break;
                case 0xD616:
                    applyText(s.operand,position-21,colProps);
                    break;
                case 0xD62C:
                    byte startIndex =  s.operand[0];
                    byte endIndex = s.operand[1];
                    if(position>=startIndex && position < endIndex)
                    {

                    }
                    break;
                case 0xD62F:
                    startIndex =  s.operand[0];
                    endIndex = s.operand[1];
                    byte borderProperties = s.operand[2];
                    if(position>=startIndex && position < endIndex)
                    {
                        byte[] borderData = new byte[8];
                        // Bytes 3-10 form one 8-byte border, shared by every side whose bit is set
                        // in byte 2.
                        System.arraycopy(s.operand,3,borderData,0,8);
                        BorderRecord border = new BorderRecord(borderData);

                        if(ByteUtils.isFlagSet(borderProperties,1))
                            borderTop = border;
                        if(ByteUtils.isFlagSet(borderProperties,2))
                            borderLeft = border;
                        if(ByteUtils.isFlagSet(borderProperties,4))
                            borderBottom = border;
                        if(ByteUtils.isFlagSet(borderProperties,8))
                            borderRight = border;
                    }
                    break;
                case 0xD632:
                    startIndex =  s.operand[0];
                    endIndex = s.operand[1];
                    borderProperties = s.operand[3];
                    ByteUtils.readShort(s.operand,4);
                    if(position>=startIndex && position < endIndex)
                    {
                        BitField  ttpProps = new BitField(8,new byte[]{s.operand[2]});
                        if(ttpProps.isSet(0))  {}
                        if(ttpProps.isSet(1)) {}
                        if(ttpProps.isSet(2))  {}
                        if(ttpProps.isSet(3))  {}
                    }
                    break;
                case 0xD635:
                    startIndex = s.operand[0];
                    endIndex = s.operand[1];
                     if(position>=startIndex && position < endIndex)
                    {
                        // When it comes after 0xD608, this overrides the alignment and width from
                        // it; the width is read from bytes 3-4.
                        cellAlign = s.operand[2];
                        cellWidth = ByteUtils.readShort(s.operand,3);
                    }
                    break;
                case 0xF636:
                    startIndex = s.operand[0];
                    endIndex = s.operand[1];
                    if(position>=startIndex && position < endIndex)
                    {
                    }
                    break;
                default:
                    break;
            }
        }

        // Example: a grid of {1000, 1000, 1000}, columnIndex 0 and cellWidth 2500 sum to 1000,
        // 2000 and 3000, so span ends at 3 and is set as the kind. If the cell fits its column, or
        // the column is beyond the grid, span stays 1 and no kind is set.
        span = 1;
        if(cellWidths.size()>columnIndex)
        {
            if(cellWidth > ((Short)cellWidths.get(columnIndex)).shortValue())
            {
                int width = ((Short)cellWidths.get(columnIndex)).shortValue();
                for(i = columnIndex+1 ;i <cellWidths.size();i++)
                {
                    span++;
                    width = width + ((Short)cellWidths.get(i)).shortValue();
                    if(width>=cellWidth)
                        break;
                }
                colProps.setKind(span);
            }
        }
        
        // Sides get font ids 2 top, 0 left, 3 bottom and 1 right. An invalid border gets size 3
        // and no spacing or colour.
        if(borderTop!=null){
            TextStyle b = new TextStyle();
            b.setFontId(2);
            if(borderTop.invalid)
                b.setSize(3);
            else
            {
                b.setSize(ShapeUtils.mapBrushType(borderTop.colorIndex));
                b.setSpacing(((float)borderTop.borderType)/8);
                b.setFontName(ShapeUtils.toHexColor(borderTop.lineStyle));
            }
            borders.add(b);
        }
        if(borderLeft!=null){
            TextStyle b = new TextStyle();
            b.setFontId(0);
            if(borderLeft.invalid)
                b.setSize(3);
            else
            {
                b.setSize(ShapeUtils.mapBrushType(borderLeft.colorIndex));
                b.setSpacing(((float)borderLeft.borderType)/8);
                b.setFontName(ShapeUtils.toHexColor(borderLeft.lineStyle));
            }
            borders.add(b);
        }
        if(borderBottom!=null){
            TextStyle b = new TextStyle();
            b.setFontId(3);
            if(borderBottom.invalid)
                b.setSize(3);
            else
            {
                b.setSize(ShapeUtils.mapBrushType(borderBottom.colorIndex));
                b.setSpacing(((float)borderBottom.borderType)/8);
                b.setFontName(ShapeUtils.toHexColor(borderBottom.lineStyle));
            }
            borders.add(b);
        }
        if(borderRight!=null){
            TextStyle b = new TextStyle();
            b.setFontId(1);
            if(borderRight.invalid)
                b.setSize(3);
            else
            {
                b.setSize(ShapeUtils.mapBrushType(borderRight.colorIndex));
                b.setSpacing(((float)borderRight.borderType)/8);
                b.setFontName(ShapeUtils.toHexColor(borderRight.lineStyle));
            }
            borders.add(b);
        }
        colProps.setEntries(borders);
        return colProps;
    }

     private void applyText(byte[] temp2,int i,CellProperties cellProps)
    {
        // shading entries are either 2 or 10 bytes long
        int size = 2;
        // Entries are 10 bytes long when the operand length is a multiple of 10, and 2 bytes
        // otherwise.
        if(temp2.length%10==0)size = 10;
        byte[] temp = new byte[size];
        // An entry starting past the end falls back to entry 0. Example: a 20-byte operand holds
        // two entries, so index 1 copies bytes 10-19 and index 2 resets to 0. An exception from
        // the copy is swallowed.
        if((i*temp.length)>=temp2.length)i=0;try{System.arraycopy(temp2,i*temp.length,temp,0,temp.length);}catch(Exception ex){};
        ShadingDescriptor shd = new ShadingDescriptor(temp);
        // A background value of 0 leaves the cell name unset.
        if(shd.backRgb!=0)
        {
            cellProps.setName(shd.backColor.toString());
        }
    }

    /**
     * The cell's position in the row, compared against each range sprm.
     */
    private int position;
    private short[] cellBoundaries;
    /**
     * Set by 0xD608 or 0xD635, then compared with the grid widths to get the span.
     */
    private short cellWidth;
    private int cellAlign;
    /**
     * The entry for this position from the last 0xD608. It stays null when the row has fewer
     * cells, in which case the alignment is not set.
     */
    private TableCellProperties cellProps;
    private int columnIndex;
    private int span;
}
