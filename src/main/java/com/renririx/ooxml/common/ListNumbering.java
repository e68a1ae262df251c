package com.renririx.ooxml.common;

import com.renririx.ooxml.flowmodel.Annotation;
import com.renririx.ooxml.flowmodel.ElementStyle;
import com.renririx.ooxml.flowmodel.ElementStyle2;

/**
 * ListNumbering contains all information related to a Multi-level list.
 * The list levels are kept in a map keyed by an integer.
 *
 */
public class ListNumbering implements Cloneable
{
	/**
	 * string to append to the beginning of the list
	 */
	protected String prefix = null;
	
	/**
	 * string to append to the end of text list number text
	 */
	protected String suffix = null;
	
	/**
	 * This map contains all list number information by level
	 */
	protected ValueMap levels = null;
	
	/**
	 * current counter of each level
	 */
	protected int[] counters = new int[10];
	
	public ElementStyle getLevelProps(int level)
	{
		if (levels==null)
			return null;
		ListLevel lvl = ((ListLevel)levels.getEntries().get(new Integer(level)));
		if (lvl==null)
			return null;
		else 
			return lvl.getLevelProps();
	}
	
	public ElementStyle2 getLevelFont(int level)
	{
		if (levels==null)
			return null;
		ListLevel lvl = ((ListLevel)levels.getEntries().get(new Integer(level)));
		if (lvl==null)
			return null;
		else
			return lvl.getFontProps();
	}

	/**
	 * Determine the current level/value
	 * @param level list level
	 * @param advance Indicates whether the counter of the level is incremented
	 * @return level text with its font, alignment and increment, or null if the level is unknown
	 */
	public Annotation buildLevelInfo(int level, boolean advance)
	{
		// Returns null when no levels are set or the level has no entry. Alignment stays -1 when
		// the level has no paragraph properties.
		if (levels==null)
			return null;
		ListLevel lvl = ((ListLevel)levels.getEntries().get(new Integer(level)));
		if (lvl==null)
			return null;
		String text = formatLevelText(level,advance);
		ElementStyle2 ps = new ElementStyle2();
		ps.mergeFrom(lvl.getFontProps(), true);
		int alignment = -1; 
		ElementStyle p = lvl.getLevelProps();
		if (p!=null)
			alignment = p.getAlignment();
		int leftSkip = lvl.getIncrement();
		return new Annotation(text,ps,alignment,leftSkip); 
	}

	/**
	 * Format level according to the number type in a list level
	 * %1 and %2 are formatted as defined.
	 * @param level list level
	 * @param advance Indicates whether the counter of the level is incremented
	 * @return formatted level text
	 */
	private String formatLevelText(int level, boolean advance)
	{
		if(levels==null)
			return null;
		ListLevel lvl = ((ListLevel)levels.getEntries().get(new Integer(level)));
		if (lvl==null)
			return null;
		// counters is indexed directly, so level must be 0..9 or the array access throws.
		if (advance)
			counters[level]++;
		String fmt = lvl.getPattern();
		
		// A level with no pattern is shown as a single dash.
		if (fmt==null)
		{
			return "-";
		}
		String rep;
		String ret="";
		for (int p=0; p<fmt.length(); p++)
		{
			String mid = fmt.substring(p,p+1); 
			if (mid.equals("%"))
			{
				// single digit level reference
				if (p<fmt.length()-1)
				{
					// Only one digit after % is read, so references reach levels 1..9, stored as
					// 0..8. A non-digit throws NumberFormatException and a trailing % is dropped.
					// Example: "%1.%2." with counters 3 and 2, restart 1 and decimal format gives
					// "3.2.".
					int num = Integer.parseInt(fmt.substring(p+1,p+2));
					ListLevel child_lvl = ((ListLevel)levels.getEntries().get(new Integer(num-1)));
					if (child_lvl!=null)
					{
						// The counter is shifted by restart - 1, so counter 2 with restart 5 gives
						// 6.
						int value = counters[num-1]+child_lvl.getRestart()-1;
						mid = child_lvl.formatValue(value);
						ret += String.valueOf(mid);
					}
					p++;
				}
			}
			else
				ret+=String.valueOf(mid);
		}
		
		// reset the deeper levels
		if (advance)
			for (int i=level+1; i<10; i++) counters[i]=0;
		return ret.toString();
	}

	
	/**
	 * @return Returns the prefix.
	 */
	public String getPrefix()
	{
		return prefix;
	}
	
	/**
	 * @param suffix string to append to the end of text list number text
	 */
	public void setSuffix(String suffix)
	{
		this.suffix = suffix;
	}


	/**
	 * @return Returns the suffix.
	 */
	public String getSuffix()
	{
		return suffix;
	}
	
	/**
	 * @param levels what hash of ListLevels
	 */
	public void setLevels(ValueMap levels)
	{
		this.levels = levels;
	}
	
	/**
	 * @return list levels table
	 */
	public ValueMap getLevels()
	{
		return this.levels;
	}
	
	/**
	 * By default ListNumbering is cloneable
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Shallow copy: the clone shares the counters array and the levels map with the original.
		return super.clone();
	}
}
