/*
 * Parses the two path property arrays into PathCommand objects and coordinate points. Both arrays
 * begin with a six-byte header of three unsigned shorts. After it, commands follow as unsigned
 * shorts, and points as records of pointSize bytes with x at the start and y halfway in.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.util.ByteUtils;

/**
 * The commands and points of a shape path.
 **/
public class ShapePath
{
  public long pointSize;
  public java.util.ArrayList commands, points;

	public ShapePath(byte[] commandBytes, byte[] dataBytes)
	{
		commands = new java.util.ArrayList();
		
		if (commandBytes.length > 0)
		{
			long commandCount = ByteUtils.readUnsignedShort(commandBytes,0);
			long commandPointCount = ByteUtils.readUnsignedShort(commandBytes,2);
			long info = ByteUtils.readUnsignedShort(commandBytes,4);

			// The array length, not the header's command count, bounds the loop.
			for (int i = 6; i < commandBytes.length; i += 2)
			{
				long cmd = ByteUtils.readUnsignedShort(commandBytes,i);
				commands.add(new PathCommand(cmd));						
			}
		}
    


		points = new java.util.ArrayList();
	    
		long pointCount = ByteUtils.readUnsignedShort(dataBytes,0);
		long maxPoints = ByteUtils.readUnsignedShort(dataBytes,2);
		pointSize = ByteUtils.readUnsignedShort(dataBytes, 4);
		// a point size of 65520 is treated as 4
		if (pointSize == 65520) pointSize = 4;
    	
		// With point size 4, the first point reads x at byte 6 and y at byte 8; a point size of 0
		// reads no points.
		for (int i = 6; pointSize > 0 && i < dataBytes.length; i += pointSize)
		{
			points.add(new java.awt.geom.Point2D.Float(ByteUtils.readShort(dataBytes, i), ByteUtils.readShort(dataBytes, (int)(i + (pointSize/2)))));
		}						
	}
}
