/*
 * Turns a shape's path properties into a path string. getPathString takes the data of property 325
 * as points and 326 as commands from the offset table and builds a ShapePath from both. formatPath
 * then walks its commands in order, writing l, c, m, x and e tokens with integer coordinates taken
 * from a running point index. The result ends in "e" whenever both properties are present;
 * otherwise the empty string is returned.
 */
package com.renririx.ooxml.filters.office2003.wordMappers;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.OffsetEntry;

public class PathConverter
	{
		public PathConverter()
		{
		}

		public static String getPathString(java.util.ArrayList offsetTable)
		{
			String pathString = "";
			byte[] points = null, commands = null;

			// A later entry with the same property id replaces an earlier one.
			for (int i = 0; i < offsetTable.size(); i++)
			{
				OffsetEntry entry = (OffsetEntry) offsetTable.get(i);

				if (entry.propertyId == 325)
				{
                    points = entry.data;
				}
				else if (entry.propertyId == 326)
				{
                    commands = entry.data;
				}
			}

			// Both arrays are required; with either missing, the empty string is returned rather
			// than "e".
			if (commands != null && points != null)
			{
				ShapePath path = new ShapePath(commands, points);
				pathString = PathConverter.formatPath(path);
			}

			return pathString;
		}

		private static String formatPath(ShapePath data)
		{
			// mark is the next unused point. moveto consumes one point, lineto one and curveto three
			// for each of its count segments (at least one), close and end none. Example output:
			// m10,20l30,40,50,60x e without the space.
			int mark = 0;
			StringBuffer result = new StringBuffer();

			for (int i = 0; i < data.commands.size(); i++)
			{
				PathCommand cmd = (PathCommand)data.commands.get(i);

				try
				{
					switch (cmd.type)
					{
						case 0: //lineto
							result.append("l");
							result.append((int) ( ((java.awt.geom.Point2D.Float)data.points.get(mark)).getX() ));
							result.append(",");
							result.append((int) ( ((java.awt.geom.Point2D.Float)data.points.get(mark)).getY() ));
							
							mark++;
							
							// Lineto writes count points but always at least one, so a count of 0
							// still consumes one point.
							for (int n = 1; n < cmd.count; n++, mark++)
							{
								java.awt.geom.Point2D.Float p = (java.awt.geom.Point2D.Float) data.points.get(mark);
								result.append("," + (int) p.getX() + "," + (int) p.getY());
							}
							
							break;
						case 1: //curveto
							result.append("c");
							result.append((int) ( ((java.awt.geom.Point2D.Float)data.points.get(mark)).getX() ));
							result.append(",");
							result.append((int) ( ((java.awt.geom.Point2D.Float)data.points.get(mark)).getY() ));
							result.append(",");
							result.append((int) ( ((java.awt.geom.Point2D.Float)data.points.get(mark + 1)).getX() ));
							result.append(",");
							result.append((int) ( ((java.awt.geom.Point2D.Float)data.points.get(mark + 1)).getY() ));
							result.append(",");
							result.append((int) ( ((java.awt.geom.Point2D.Float)data.points.get(mark + 2)).getX() ));
							result.append(",");
							result.append((int) ( ((java.awt.geom.Point2D.Float)data.points.get(mark + 2)).getY() ));
							
							mark += 3;
							
							// The loop starts at 3 because the first segment was written above, so
							// a count of 2 writes six points in total.
							for (int n = 3; n < 3 * cmd.count; n++, mark++)
							{
								java.awt.geom.Point2D.Float p = (java.awt.geom.Point2D.Float) data.points.get(mark);
								result.append("," + (int) p.getX() + "," + (int) p.getY());
							}
							
							break;
						case 2: //moveto
							result.append("m");
							result.append((int) ( ((java.awt.geom.Point2D.Float)data.points.get(mark)).getX() ));
							result.append(",");
							result.append((int) ( ((java.awt.geom.Point2D.Float) data.points.get(mark)).getY() ));
							
							mark++;
							
							break;
						case 3: //close
							result.append("x");
							break;
						case 4: //end
							result.append("e");
							break;
						// Any other type, including type 5, writes nothing and consumes no points.
						default:
							break;
					}
				}
				catch ( IndexOutOfBoundsException e)
				{
					//To account for any bad data in paths
					break;
				}
			}
			
			// An empty result becomes "e" and "m0,0l5,5" becomes "m0,0l5,5e"; a result already
			// ending in e is left as it is.
			if (result.length() == 0 || !result.toString().substring(result.toString().length() - 1).equals("e"))
			{
				result.append("e");
			}
			
			return result.toString();
		}
	}
