package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.PartContext;
import com.renririx.xml.XmlElement;

/**
 * Pie chart that also keeps the view3D rotation, right-angle and perspective settings. rotationX,
 * rotationY and perspective stay null when their elements are absent.
 */
public class Chart3D extends PieChart {
    protected boolean rightAngleAxes;
    protected Integer perspective;
    protected Integer rotationX, rotationY;
    
    
	public Chart3D(XmlElement plotAreaElem, XmlElement chartElem, PartContext doc) { // <pie3DChart>
        super(plotAreaElem, chartElem, doc);
        // PieChart's constructor calls parseChart, which dispatches to the override below and
        // reads only view3D. This explicit call reads the title and first slice angle and runs the
        // shared chart parsing.
        super.parseChart(plotAreaElem, chartElem);
	}
	
    /**
     * This override does not call super.parseChart, because the constructor supplies that step.
     * Without view3D, none of the four settings is touched.
     */
    @Override
    protected void parseChart(XmlElement plotAreaElem, XmlElement chartElem) {
        // <view3D>
        // 3-D view settings of the chart: rotation, right-angle axes and
        // perspective.
        XmlElement view3DElem = chartElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "view3D");
        if(view3DElem != null) {
			
            // <rotX>
            // This element defines the rotation of the 3-D chart. This element only apples
            // to a 3-D pie chart and is restricted to -90 degrees through 90 degrees.
            // Positive rotation brings the region defined by the -x axis and +y axis into
            // focus. If the chart has had its axes switched, then +x and +y must be flipped
            // for this property (@rotX). The x-axis is defined as proceeding horizontally
            // across the bottom of the screen with the y-axis, therefore, being vertical.
            // The positive z-axis is defined as going into the screen. The following is a
            // list of some key points on the rotations:
            // • 0 degrees (default) -- brings the x-z plane to be parallel with the screen
            // • 90 degrees – brings the x–y plane to be parallel with the screen. Tick
            //   marks are visible on the top.
            // • 270 degrees – brings the x–y plane to be parallel with the screen. Tick
            //   marks are visible on the bottom.
            // • 180 degrees – brings the x-z plane to be parallel with the screen and tick
            //   marks are visible on the right.
            // For this element, any integer in the range from the @min to the @max attribute
            // is allowed. The value of this property is an integer. The possible values for
            // this attribute are defined by the ST_RotX simple type.
            XmlElement rotXElem = view3DElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "rotX");
            // The val is parsed with Integer.parseInt, so non-integer text throws
            // NumberFormatException. The documented range is not checked here.
            if(rotXElem != null)
                rotationX = new Integer(Integer.parseInt(rotXElem.getAttribute((String) null, "val", true).toString()));
			
            // <rotY>
            // This element defines the rotation around the y-axis of the 3-D chart.
            // The rotY element only applies to 3-D bar, area, line, surface, scatter,
            // and radar charts and therefore is not applicable to 3-D pie charts. This
            // element is only allowed if the 3-D chart contained in the chartSpace is
            // one of the aforementioned "non-pie chart" chart types.
            // For this element, any integer in the range from 0 to 360 degrees is
            // allowed. The possible values for this attribute are defined by the
            // ST_RotY simple type.
            XmlElement rotYElem = view3DElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "rotY");
            // Read the same way as rotX, with no check on the 0 to 360 range and no check on the
            // chart type.
            if(rotYElem != null)
                rotationY = new Integer(Integer.parseInt(rotYElem.getAttribute((String) null, "val", true).toString()));
			
            // <rAngAx>
            // This element determines if the chart's axes are at right angles. The
            // rAngAx element only applies to 3-D charts (excluding 3-D bar charts and
            // 3-D pie charts). When true, this element brings the y-axis in line with
            // the x-axis. Therefore, when the y-axis is brought into line with the
            // x-axis, the elements that check rAngAx will do an orthographic projection.
            // On the other hand, if this element is false, a perspective projection 
            //will be done.
            XmlElement rAngAxElem = view3DElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "rAngAx");
            // This must be read before perspective, because the perspective step depends on it.
            // When the element is absent, the field keeps its earlier value.
            if(rAngAxElem != null)
                rightAngleAxes = rAngAxElem.getBooleanAttribute((String) null, "val", false);
			
            // <perspective>
            // This element specifies the perspective that the chart is to be displayed in.
            // Once a rotation is performed around the x or y axis, the perspective element
            // determines how much, if any, perspective is added to the scene. All values
            // are allowed from 0 to 240 and are treated as percentages with the exception
            // that they do not represent the degrees of the perspective. For larger
            // values, increased perspective is shown; however for a value of 0, a
            // parallel projection with orthography is shown.
            //
            // There are two different perspectives: one is a parallel projection which
            // means that the object is projected along parallel lines, and the second is
            // a perspective projection which means the object is projected along lines
            // that intersect at a given point. In this context, 0 represents a parallel
            // projection and a non-zero value represents a perspective projection.
            //
            // The perspective is only read when the axes are not at right angles.
            if(rightAngleAxes == false) {
                // A value of 0 is stored as 0. A null perspective means the element was absent or
                // rAngAx was true.
                XmlElement perspectiveElem = view3DElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "perspective");
                if(perspectiveElem != null)
                    perspective = new Integer(Integer.parseInt(perspectiveElem.getAttribute((String) null, "val", true).toString()));
            }
        }
	}
}
