/*
 * Turns a character-property record into a one-character text run for a list marker. fromListSprm
 * looks for the first 0x6A09 sprm and takes a font name from the reader's listBlockTable by the
 * operand's leading index. It builds the symbol code from operand bytes 3 and 2, and createMarker
 * wraps that symbol and font name in a TextRun.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.ShortTextRecord;
import com.renririx.ooxml.filters.office2003.word.Sprm;
import com.renririx.ooxml.filters.office2003.word.SprmContainer;
import com.renririx.ooxml.filters.office2003.word.ToggleFlagRecord;
import com.renririx.ooxml.filters.office2003.word.WordDocumentReader;
import com.renririx.ooxml.flowmodel.ContentItem;
import com.renririx.ooxml.wml.RunProperties;
import com.renririx.ooxml.wml.TextRun;
import com.renririx.util.ByteUtils;

public class ListMarkerMapper
{
    /**
     * The record must be a SprmContainer that carries a 0x6A09 sprm with at least four operand
     * bytes. Otherwise fontSymbol stays null and the parseInt call below throws. An index outside
     * listBlockTable leaves the font name null.
     */
    public static TextRun fromListSprm(ToggleFlagRecord charProps, WordDocumentReader reader)
    {

        String fontName = null;
        String fontSymbol = null;
        for(int i = 0;i<((SprmContainer)charProps).sprms.size();i++)
        {
            Sprm charPr =  ((Sprm)((SprmContainer)charProps).sprms.get(i));
            if(charPr.opcode!=0x6A09) continue;
            // operand: font index (2 bytes) followed by the symbol code
            short listStyleIndex = ByteUtils.readShort(charPr.operand,0);
            if(listStyleIndex >= 0 && listStyleIndex < reader.listBlockTable.entries.size())
                fontName = ((ShortTextRecord)reader.listBlockTable.entries.get(listStyleIndex)).firstString;
            try
            {
                // The two bytes are given high byte first, so the hex text reads as the 16-bit
                // code that parseInt with radix 16 turns back into the character.
                fontSymbol = ByteUtils.toHexString(new byte[] {charPr.operand[3], charPr.operand[2]});
            }
            catch(Exception ex)
            {
                
            }
            break;
        } 
        
        // A size of -1 tells createMarker to leave the size fields unset.
        return createMarker(fontName,(char)Integer.parseInt(fontSymbol,16),-1);
    }
     
    /**
     * The same font name is written to four run properties. Any size other than -1 sets both the
     * size mode and the row span.
     */
    public static TextRun createMarker(String fontName,char symbol,int size)
    {
        TextRun r = new TextRun();
        RunProperties rProps = new RunProperties();
        r.setFormat(rProps);
        
        
        r.getItems().add(new ContentItem(1,String.valueOf(symbol)));
        rProps.setName(fontName);
        rProps.setLabel(fontName);
        rProps.setHint(fontName);
        rProps.setTooltip(fontName);
    
        if(size!=-1)
        {
            rProps.setSizeMode(size);
            rProps.setRowSpan(size);
        }
        return r;
    }
}
