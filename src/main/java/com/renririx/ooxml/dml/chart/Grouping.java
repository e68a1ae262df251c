/*
 * Maps a grouping name to itself when it is exactly stacked, percentstacked, clustered or
 * standard, and to null otherwise; the match is case-sensitive.
 */
package com.renririx.ooxml.dml.chart;

public class Grouping {
    
    public static String parse(String value) {
        String grouping = null;
    
        if(value.equals("stacked"))
            grouping = "stacked";
        else if(value.equals("percentstacked"))
            grouping = "percentstacked";
        else if(value.equals("clustered"))
            grouping = "clustered";
        else if(value.equals("standard"))
            grouping = "standard";
        
        return grouping;
    }
}
