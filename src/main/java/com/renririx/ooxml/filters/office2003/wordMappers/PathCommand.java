/*
 * Splits a path command word with ByteUtils masks into a type and either two tile values, for type
 * 5, or a count.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.util.ByteUtils;

public class PathCommand
{
  public int type;
  public int count;
  public int tileX;
  public int tileY;

	public PathCommand(long cmd)
	{
		type = ByteUtils.getMaskedValue((int)cmd, 57344);
		
		if (type == 5)
		{
			tileX = ByteUtils.getMaskedValue((int)cmd, 7936);
			tileY = ByteUtils.getMaskedValue((int)cmd, 255);
		}
		else
		{
			count = ByteUtils.getMaskedValue((int)cmd, 8191);
		}
	}
}
