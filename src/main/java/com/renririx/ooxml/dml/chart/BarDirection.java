package com.renririx.ooxml.dml.chart;

public class BarDirection {
    
    
    /**
     * Returns "col" or "bar" unchanged and gives null for any other value, including null.
     * Matching is case sensitive.
     */
    public static String parse(String type) {
        // <barDir>
        // This element specifies the direction of the bars for a bar chart. It
        // is only used for bar charts. The possible values for this
        // attribute are defined by the ST_BarDir simple type.
        if("col".equals(type)) // BarChart
            return "col"; // Vertical Bar Chart
        else if("bar".equals(type))
            return "bar"; // Horizontal Bar Chart
        
        return null;
    }
    
}
