/*
 * Adds 3D view settings read from the chart root to a bar chart: rotation, perspective and
 * right-angle axes. Its parseChart override runs from the bar constructor. The constructor then
 * calls the bar version explicitly, so 3D settings are read first and bar settings after.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.PartContext;
import com.renririx.xml.XmlElement;

public class View3DChartPart extends BarChartPart
{	
	protected boolean rightAngleAxes;
	protected Integer perspective;
	protected Integer rotationX;
	protected Integer rotationY;
	
	public View3DChartPart( XmlElement node, XmlElement chartroot, PartContext part )
	{
		super(node, chartroot, part);
		// Needed because the override below replaces the bar parsing during super construction,
		// and it does not call the bar version itself.
		super.parseChart( node, chartroot );
	}
	
	@Override
	protected void parseChart(XmlElement n, XmlElement chartroot) {
		XmlElement node = chartroot; 
		
		XmlElement v3dfs = node.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "view3D");
		
		if ( v3dfs != null )
		{
			XmlElement e = v3dfs.getChild( "http://schemas.openxmlformats.org/drawingml/2006/chart", "rotX" );
			
			// A non-numeric val makes parseInt throw NumberFormatException.
			if ( e != null )
				rotationX = new Integer( Integer.parseInt( e.getAttribute( null, "val", true).toString() ));
			
			e = v3dfs.getChild( "http://schemas.openxmlformats.org/drawingml/2006/chart", "rotY" );
			
			if ( e != null )
				rotationY = new Integer( Integer.parseInt( e.getAttribute( null, "val", true).toString() ));
			
			e = v3dfs.getChild( "http://schemas.openxmlformats.org/drawingml/2006/chart", "rAngAx" );
			
			if ( e != null )
				rightAngleAxes = e.getBooleanAttribute( null, "val", false );
			
			// perspective is read only when rAngAx is missing or false.
			if ( ! rightAngleAxes )
			{
				e = v3dfs.getChild( "http://schemas.openxmlformats.org/drawingml/2006/chart", "perspective" );
				
				if ( e != null )
					perspective = new Integer( Integer.parseInt( e.getAttribute( null, "val", true).toString() ));
			}
		}
	}

}
