/*
 * Reads a bar chart's direction and grouping from its chart element, then hands the rest to the
 * shared chart parser.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.PartContext;
import com.renririx.xml.XmlElement;

public class BarChartPart extends Chart
{
	public String getGrouping() {
		return grouping;
	}

	public String getBarDirection() {
		return barDirection;
	}

	private String grouping;
	private String barDirection; 
	
	public BarChartPart(XmlElement node, XmlElement chartroot, PartContext part)
	{
		super(part);
		// Dispatches to the most derived parseChart, so a subclass override runs here instead of
		// this one.
		this.parseChart( node, chartroot );
	}

	@Override
	protected void parseChart(XmlElement n, XmlElement chartroot) {
		XmlElement node = n; 
		
		XmlElement bdnode = node.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "barDir");
		
		if ( bdnode != null )
		{
			// An absent barDir or grouping leaves its field null; values are lower-cased before
			// mapping.
			barDirection = BarDirection.parse(bdnode.getAttribute(null, "val", true).toString().toLowerCase());
		}
		
		XmlElement gn = node.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "grouping");
		
		if ( gn != null )
		{
			grouping = Grouping.parse(gn.getAttribute(null, "val", true).toLowerCase());
		}
		
		super.parseChart( n , chartroot );
	}

}
