/*
 * Holds one chart data point, filled once at construction from the idx attribute and the text of
 * the v child.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.xml.XmlElement;

public class DataPoint
{
	private int index;
	private double value;
	
	public int getIndex() {
		return index;
	}

	public double getValue() {
		return value;
	}
	
	public DataPoint( XmlElement node )
	{
		parse( node );
	}
	
	private void parse( XmlElement node )
	{
		// Needs an idx attribute and a v child; "3.5" parses to 3.5.
		index = Integer.valueOf( node.getAttribute( null, "idx", true ));
		// Non-numeric idx or v text makes valueOf throw NumberFormatException, so construction
		// fails instead of leaving zero defaults.
		value = Double.valueOf( node.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "v").getText( true ));
	}
}
