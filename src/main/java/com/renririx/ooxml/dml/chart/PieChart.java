/*
 * Reads pie chart settings, taking the title text from the chart element and the first slice angle
 * from the plot area, and then hands both elements to the base chart parser.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.PartContext;
import com.renririx.xml.XmlElement;

public class PieChart extends Chart {
    private Integer firstSliceAngle;
    
    
	public PieChart(XmlElement plotAreaElem, XmlElement chartElem, PartContext doc) { // <pieChart>
        super(doc);
        // parseChart is virtual, so for a subclass such as Chart3D this call runs the subclass's
        // override instead.
        parseChart(plotAreaElem, chartElem);        
	}
	
    @Override
    protected void parseChart(XmlElement plotAreaElem, XmlElement chartElem) {
       // Only the first run of the first paragraph becomes the title; each step stops quietly when
       // an element is absent, leaving title unchanged.
       XmlElement title = chartElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "title");
       XmlElement tx = null;
       if(title != null)
          tx = title.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "tx");
       XmlElement rich = null;
       if(tx != null)
          rich = tx.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "rich");
       XmlElement p = null;
       if(rich != null)
          p = rich.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "p");
       XmlElement r = null;
       if(p != null)
          r = p.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "r");
       XmlElement t = null;
       if(r != null)
          t = r.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "t");
       if(t != null)
          this.title = t.getText(true);
       
		XmlElement firstSliceAngElem = plotAreaElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "firstSliceAng");
		if(firstSliceAngElem != null)
           firstSliceAngle =  new Integer(firstSliceAngElem.getAttribute((String) null, "val", true));

		super.parseChart(plotAreaElem, chartElem);
	}
}
