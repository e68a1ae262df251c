/*
 * Base for fills: keeps a type index fixed at construction and an enabled flag that starts true,
 * and clone copies both fields through Object.clone.
 */
package com.renririx.ooxml.dml;

/**
 * Class for keeping info about fill
 * Cloneable
 */
public class FillBase implements Cloneable  {
	
	private int typeIndex;
	private boolean enabled = true;
	
	public FillBase(int t)
	{
		typeIndex = t;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setEnabled(boolean value)
	{
		enabled = value;
	}
	
	public int getTypeIndex()
	{
		return typeIndex;
	}
	
	@Override
	public Object clone()
	{
		FillBase res = null;
		
		try
		{
			// The class implements Cloneable, so this call does not throw for it or its
			// subclasses.
			res = (FillBase)super.clone();
		}
		catch(CloneNotSupportedException cloneException)
		{
			// Not clonable?
		}
		
		return res;
	}
}
