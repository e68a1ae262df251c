/*
 * Collects a revision's modifiers from a ToggleFlagRecord and classifies them in kind. Author,
 * start, end and flags are read from the operands, and date is set to the current time when 26629
 * or 51849 appears. Each modifier is added to sprms until a 2049 or 51849 modifier turns keeping
 * off for the rest of the list, including itself.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.word.Sprm;
import com.renririx.ooxml.filters.office2003.word.SprmContainer;
import com.renririx.ooxml.filters.office2003.word.ToggleFlagRecord;
import com.renririx.util.ByteUtils;

public class RevisionInfo {
	public int kind;
	public int author;
	public java.util.Date date;
	public int start;
	public int end;
	public int flags;
	public java.util.ArrayList sprms = new java.util.ArrayList();

   public RevisionInfo()
   {
   }   
   
   public RevisionInfo( ToggleFlagRecord sprmInfo)
	{
		boolean keep = true;

		for (int i = 0; i < ((SprmContainer) sprmInfo).sprms.size(); i++)
		{
			Sprm sprm = (Sprm) ((SprmContainer) sprmInfo).sprms.get(i);
			
			switch (sprm.opcode)
			{
				case 2048:
					kind = 2;
					break; 				
				case 2049:
					keep = false;
					break;
				case 18436:
					author = ByteUtils.readShort(sprm.operand,0);
					break; 
					
				case 26629:
					date = new java.util.Date();
					break; 					 					
				case 26645:
					start = ByteUtils.readInt(sprm.operand,0);
					break; 
				case 26646:
					end = ByteUtils.readInt(sprm.operand,0);
					break; 
				case 26647:
					flags = ByteUtils.readInt(sprm.operand,0);
					break; 
                case 51849:
                    keep = false;
                    author = ByteUtils.readShort(sprm.operand,1);
                
                    byte[] dateArr = new byte[4];
                    System.arraycopy(sprm.operand, 3, dateArr, 0, 4);
                    date = new java.util.Date();
                    break;   
			}
				
			if (keep) sprms.add(sprm);			
		}
		
		// kind stays 2 once a 2048 modifier was seen. Otherwise it is 0 if keeping never stopped,
		// 3 if modifiers were kept before it stopped, and 1 if none were; for example, [A, 2049,
		// B] keeps only A and gives 3.
		if (kind != 2)
		{
			if (keep)
			{
				kind = 0;
			}
			else
			{
				if (sprms.size() > 0)
				{
					kind = 3;
				}
				else
				{
					kind = 1;
					sprms.clear();
				}
			}
		}		
	}

}
