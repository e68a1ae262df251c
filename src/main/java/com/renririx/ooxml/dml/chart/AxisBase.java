/*
 * Holds an axis's position and gridline flags, which parseAxis reads from a chart axis element.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.xml.XmlElement;

public class AxisBase 
{	
	protected String axisPosition;
	protected boolean hasMajorGridlines;
	protected boolean hasMinorGridlines;
	
	public boolean isMajorGridlines() {
		return hasMajorGridlines;
	}

	public boolean isMinorGridlines() {
		return hasMinorGridlines;
	}
	
	public String getAxisPosition() {
		return axisPosition;
	}
	
	protected void parseAxis( XmlElement node )
	{
		// Expects an axPos child with a val attribute; its lower-cased value is mapped through
		// LegendPositionParser.
		axisPosition = LegendPositionParser.parse( node.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "axPos").getAttribute(null, "val", true).toString().toLowerCase() );
		XmlElement grid = node.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "majorGridlines");
		
		// Flags are only ever set, never cleared, so they reflect whether the gridline elements
		// are present.
		if ( grid != null )
			hasMajorGridlines = true;
		
		grid = node.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "minorGridlines");
		
		if ( grid != null )
			hasMinorGridlines = true;
	}
}
