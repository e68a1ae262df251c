/*
 * An axis read entirely from its element at construction through parseAxis.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.xml.XmlElement;

public class AxisPart extends AxisBase 
{	
	public AxisPart( XmlElement node )
	{
		super.parseAxis( node );
	}
}
