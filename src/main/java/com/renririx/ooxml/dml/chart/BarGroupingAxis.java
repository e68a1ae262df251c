/*
 * Reads only the grouping of a chart element before delegating to the shared chart parser.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.PartContext;
import com.renririx.xml.XmlElement;

public class BarGroupingAxis extends Chart
{
	public String getGrouping() {
		return grouping;
	}
	
	private String grouping;
	
	public BarGroupingAxis(XmlElement node, XmlElement chartroot,  PartContext part)
	{
		super(part);
		this.parseChart( node, chartroot );
	}

	@Override
	protected void parseChart(XmlElement n, XmlElement chartroot) {
		XmlElement node = n;
		XmlElement gn = node.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "grouping");
		if(gn != null) {
			// Stays null when no grouping child exists; the lower-cased value is mapped by
			// Grouping.parse.
			this.grouping = Grouping.parse(gn.getAttribute(null, "val", true).toLowerCase());
		}

		super.parseChart(n, chartroot);
	}
}
