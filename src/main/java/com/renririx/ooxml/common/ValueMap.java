package com.renririx.ooxml.common;

import java.util.HashMap;

/**
 * This map keeps the list of attributes/values having the same label.
 *
 */
public class ValueMap
{
	protected int kind;
	protected String label;
	/**
	 * Raw map. ListNumbering looks up ListLevel values here by Integer level.
	 */
	protected HashMap entries = new HashMap();
	public String getLabel()
	{
		return this.label;
	}
	public HashMap getEntries()
	{
		return entries;
	}
	public void setEntries(HashMap entries)
	{
		this.entries = entries;
	}
}
