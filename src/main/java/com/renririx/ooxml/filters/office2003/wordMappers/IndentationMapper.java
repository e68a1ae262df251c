/*
 * Builds RowProperties from a list of sprms by switching on each sprm's opcode; of the handled
 * opcodes, only 0x9407 writes anything into the result, setting its height.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.Sprm;
import com.renririx.ooxml.filters.office2003.word.SprmList;
import com.renririx.ooxml.filters.office2003.word.TableSprmData;
import com.renririx.ooxml.wml.RowProperties;
import com.renririx.util.ByteUtils;

public class IndentationMapper
{
    /**
     * An empty list returns a fresh RowProperties. If several 0x9407 sprms are present, the last
     * one decides the height.
     */
    public static final RowProperties buildIndent(SprmList props)
    {
        RowProperties rProps = new RowProperties();
        short value;
        
        for(int i=0;i<props.items.size();i++)
        {
            Sprm s = (Sprm)props.items.get(i);
            switch(s.opcode)
            {
                case 0x3404:
                    boolean bo = ByteUtils.toBoolean(s.operand[0]);
                    if(bo){
                    }
                    break;    
                case 0x9407:    
                    // The signed operand is divided by 20 with truncation toward zero, and the
                    // height is stored without its sign. Example: -300 gives -15, stored as 15,
                    // while 0 stores 0 through the else branch.
                    value = (short)(ByteUtils.readShort(s.operand,0)/20);
                    if(value >0)
                    {
                        rProps.setHeight(value);
                    }
                    else{
                        rProps.setHeight(Math.abs(value));
                    }
                    break;
                case 0xD608:
                    new TableSprmData(s.operand);
                    break;
                case 0xF617:    
                    bo = ByteUtils.readShort(s.operand,1)!=0;
                    if(bo!=false){
                    }
                break;
                default:
                    break;
            }
        }
        return rProps;
    }

   
}
