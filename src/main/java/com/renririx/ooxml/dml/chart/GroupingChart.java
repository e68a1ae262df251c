package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.PartContext;
import com.renririx.xml.XmlElement;

public class GroupingChart extends Chart {
    // <grouping>
    // This element specifies the type of grouping and whether data will be
    // plotted in 2D or in 3D. The type of grouping can be either stacked,
    // percent stacked, or clustered and defines how the data will be
    // displayed. The possible values for this attribute are defined by the
    // ST_Grouping simple type.
    private String grouping;
    
    public String getGrouping() { return grouping; }
    
    /**
     * Parsing happens in the constructor, so getGrouping is ready once construction returns.
     */
    public GroupingChart(XmlElement context, XmlElement plotAreaElem, PartContext doc) {
        super(doc);
        parseChart(context, plotAreaElem);
    }
    
    @Override
    protected void parseChart(XmlElement context, XmlElement plotAreaElem) {
        // Grouping is read before the shared chart parsing. An absent element leaves grouping
        // null. The val is lowercased first, so "percentStacked" matches "percentstacked".
        XmlElement groupingElement = context.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "grouping");
        if(groupingElement != null) 
            grouping = Grouping.parse(groupingElement.getAttribute((String) null, "val", true).toLowerCase());
        
        super.parseChart(context, plotAreaElem);
    }
}
