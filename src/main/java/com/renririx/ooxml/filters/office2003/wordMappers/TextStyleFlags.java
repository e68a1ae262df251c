/*
 * Reads four boolean flags and a 32-bit value from a style's sprms in one pass, with a later sprm
 * overriding an earlier one for the same field.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.ComplexDocumentPart;
import com.renririx.ooxml.filters.office2003.word.Sprm;
import com.renririx.ooxml.filters.office2003.word.SprmContainer;
import com.renririx.util.ByteUtils;

public class TextStyleFlags
{
    public boolean hasFirst,hasSecond,hasThird,hasFourth;
    public long value;
    
    /**
     * The style must be a SprmContainer, or the cast throws. A non-zero value from 0x6649 or
     * 0x066A sets hasFirst to true, but a later 0x2416 with a false operand clears it again. value
     * keeps whichever of those two sprms comes last.
     */
    public TextStyleFlags(ComplexDocumentPart style)
    {
        int i;
        for(i=0;i<((SprmContainer)style).sprms.size();i++)
        {
            Sprm charPr =  ((Sprm)((SprmContainer)style).sprms.get(i));
            if(charPr.opcode==0x2416)
                hasFirst=ByteUtils.toBoolean(charPr.operand[0]);
            if(charPr.opcode==0x2417)
                hasSecond=ByteUtils.toBoolean(charPr.operand[0]);
            
            if(charPr.opcode==0x244B)
                hasFourth=ByteUtils.toBoolean(charPr.operand[0]);
            if(charPr.opcode==0x244C)
                hasThird=ByteUtils.toBoolean(charPr.operand[0]);
            
            if(charPr.opcode==0x6649)
            {
                value = ByteUtils.getUInt(charPr.operand,0);
                if(value>0)hasFirst=true;
            }
            if(charPr.opcode==0x066A)
            {
                value = ByteUtils.getUInt(charPr.operand,0);
               if(value>0)hasFirst=true;
            }
            
        }
    }
}
