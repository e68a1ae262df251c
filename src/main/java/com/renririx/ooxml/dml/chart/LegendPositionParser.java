package com.renririx.ooxml.dml.chart;

public class LegendPositionParser {
    
    /**
     * Exact, case-sensitive match against l, r, b and t, so callers lowercase first. Any other
     * value gives null, and a null argument throws NullPointerException.
     */
    public static String parse(String positionStr) {
        // <legendPos>
        // This element specifies the position of the legend within the chart. In
        // the case of overlay being true, the actual location calculated must be
        // adjusted to display the chart in the specified location. The possible
        // values for this attribute are defined by the ST_LegendPos simple type.
        String position = null;
        
        if(positionStr.equals("l"))
            position = "l"; // left
        else if(positionStr.equals("r"))
            position = "r";
        else if(positionStr.equals("b"))
            position = "b";
        else if(positionStr.equals("t"))
            position = "t";
        
        return position;
    }
    
}
