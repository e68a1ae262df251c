package com.renririx.ooxml.dml.chart;

import com.renririx.xml.XmlElement;

/**
 * Value axis that also carries the date axis time units. Each unit stays null when its element is
 * absent.
 */
public class DateAxis extends ValueAxis {
    private String baseTimeUnit;
    private String majorTimeUnit;
    private String minorTimeUnit;
    
    public static String YEARS = "years";
    public static String MONTHS = "months";
    public static String DAYS = "days";
  
    // A date axis is a category axis where the categories are times and
    // dates. On top of the value axis settings it reads the base, major and
    // minor time units.
    public DateAxis(XmlElement axisElem) {
		// The value axis settings are read first, so the axis element must contain scaling, as
		// ValueAxis requires.
		super(axisElem);
		
		readTimeUnits(axisElem);
	}
    
    /**
     * The three units are read independently, so any subset may be present. The val text is stored
     * as given and is not checked against YEARS, MONTHS or DAYS.
     */
    private void readTimeUnits(XmlElement valueAxisElem) {
		XmlElement baseUnitElem;
		XmlElement majorUnitElem;
		XmlElement minorUnitElem;
		
		baseUnitElem = valueAxisElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "baseTimeUnit");
		if(baseUnitElem != null) {
			// <baseTimeUnit>
            // This element specifies the BASE time units for the date
            // category axis. Once this is set, the axis is automatically set
            // into time category mode as opposed to a just a standard category
            // axis.
			baseTimeUnit = baseUnitElem.getAttribute((String) null, "val", true);
		}
		
        majorUnitElem = valueAxisElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "majorTimeUnit");
		if(majorUnitElem != null) {
			// <majorTimeUnit>
			// This element specifies the MAJOR time units for the date category axis.
			// This is the time unit that is displayed with the labels below the tics.
			majorTimeUnit = majorUnitElem.getAttribute((String) null, "val", true);
		}

		minorUnitElem = valueAxisElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "minorTimeUnit");
		if(minorUnitElem != null) {
			// <minorTimeUnit>
			// This element specifies the MINOR time units for the date category axis.
			minorTimeUnit = minorUnitElem.getAttribute((String) null, "val", true);
		}
	}
    
    
}
