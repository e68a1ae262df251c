package com.renririx.ooxml.filters.office2003.wordMappers;

/********************************************************************************
 * IntIndexTable
 * 
 * Holds an array of int values. The array has to be allocated before use.
 * 
 *******************************************************************************/
public class IntIndexTable
{

	private int[] values = null;

	private int count = 0;

	/**
	 * size.
	 * 
	 * @return int
	 */
	public int size()
	{
		return count;
	}

	/**
	 * Allocate.
	 * 
	 * @param n the n
	 */
	public void allocate(int n)
	{
		values = new int[n];
	}

	/**
	 * Put if absent.
	 * 
	 * @param key the key
	 * @param value the value
	 */
	public void putIfAbsent(int key, int value)
	{
		try
		{
			if (values[key] == 0)
			{
				values[key] = value; // only set if there is no existing value
				count++;
			}
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Gets the value stored for a key.
	 * 
	 * @param key the key
	 * @return int
	 */
	public int get(int key)
	{
		return values[key];
	}

	/**
	 * Release.
	 */
	public void release()
	{

		values = null;

	}
}
