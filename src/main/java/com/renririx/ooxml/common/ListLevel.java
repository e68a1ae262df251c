package com.renririx.ooxml.common;

import com.renririx.ooxml.flowmodel.ElementStyle;
import com.renririx.ooxml.flowmodel.ElementStyle2;
import com.renririx.ooxml.wml.ParagraphProperties;
import com.renririx.ooxml.wml.RunProperties;

/**
 * ListLevel contains the information related to a specific list level.
 *
 */
public class ListLevel
{
	/**
	 * mergeFrom treats -1 in start, format, increment and restart as unset. Increment and restart
	 * in this object also count as unset while they equal 1.
	 */
	protected int start = 0;
	protected String pattern;
	protected int format;
	protected int increment=1;
	protected int restart=1;
	protected int level = 0;

	// formatting info
	protected ElementStyle levelProps = new ParagraphProperties();
	protected ElementStyle2 fontProps = new RunProperties();


	public String formatValue(int value)
	{
		return NumberFormatter.format(value, format);
	}
	/**
	 * @return Returns the start.
	 */
	public int getStart()
	{
		return start;
	}
	/**
	 * @param start The start to set.
	 */
	public void setStart(int start)
	{
		this.start = start;
	}
	/**
	 * @return number at which level restarts numbering
	 */
	public int getRestart()
	{
		return this.restart;
	}
	/**
	 * @param restart level restarts numbering at number
	 */
	public void setRestart(int restart)
	{
		this.restart=restart;
	}
	/**
	 * @return Returns the pattern.
	 */
	public String getPattern()
	{
		return pattern;
	}
	/**
	 * Returns paragraph properties
	 * @return paragraph properties
	 */
	public ElementStyle getLevelProps()
	{
		return levelProps;
	}
	
	/**
	 * Returns set of run properties
	 * @return run properties
	 */
	public ElementStyle2 getFontProps()
	{
		return fontProps;
	}

	/**
	 * @param pattern The pattern to set. Number is resolved by examining pattern
	 */
	public void setPattern(String pattern)
	{
		this.pattern = pattern;
	}
	/**
	 * @return Returns the format.
	 */
	public int getFormat()
	{
		return format;
	}
	
	public void setFormat(int v)
	{
		format=v;
	}
	
	public int getIncrement()
	{
		return this.increment;
	}
	
	/**
	 * Levels match when start, format, font size mode, pattern and font name agree. A null pattern
	 * or font name matches only null.
	 */
	public boolean isSameLevel(ListLevel level)
	{
		if(level == null)
			return false;

		if(start != level.getStart())
			return false;
		if(format != level.getFormat())
			return false;
		if( fontProps.getSizeMode() != level.getFontProps().getSizeMode())
			return false;
		if( (pattern == null && level.getPattern() != null)
		  ||(pattern != null && level.getPattern() == null))
				return false;
		if(null!=pattern)
			if (!pattern.equals(level.getPattern()))
				return false;
		if( (null==fontProps.getName()&&null==level.getFontProps().getName())
		 || (null!=fontProps.getName()&&fontProps.getName().equals(level.getFontProps().getName())))
			return true;
		
		return false;
	}
	
	/**
	 * With overWrite false, a value is copied only where this level still holds its unset marker,
	 * so existing settings win. The pattern is copied into a new String.
	 */
	public void mergeFrom(ListLevel level,boolean overWrite)
	{
		if (level==null)
			return;
		if(level.start != -1 && (overWrite || this.start == -1))
			this.start = level.start;
		if(level.pattern != null && (overWrite || this.pattern == null))
			this.pattern = new String(level.pattern);
		if(level.format != -1 && (overWrite || this.format == -1))
			this.format = level.format;
		if(level.increment != -1 && (overWrite || this.increment == 1))
			this.increment = level.increment;
		if(level.restart != -1 && (overWrite || this.restart == 1))
			this.restart = level.restart;
		// merge formatting
		levelProps.mergeFrom(level.getLevelProps(),overWrite);
		fontProps.mergeFrom(level.getFontProps(),overWrite);
	}

	/** The list level this level belongs to. */
	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}
}
