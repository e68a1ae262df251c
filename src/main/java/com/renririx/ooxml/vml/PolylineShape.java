/*
 * Reads a VML polyline's points attribute into a flat array of x,y values, each through the
 * inherited parseLength. coordinates stays null when there is no element or no points attribute,
 * since the default text is never parsed.
 */
package com.renririx.ooxml.vml;

import com.renririx.xml.XmlElement;
import com.renririx.ooxml.wml.DocumentContext;

public class PolylineShape extends VmlShape2 {
    private String points="0,0,10,10";
    private float[] coordinates=null;
    int count=0;

    public float[] getCoordinates() {
        return coordinates;
    }

    public PolylineShape(XmlElement element,DocumentContext context) {
        super(element,context);
        if (element!=null) {
            if (element.hasAttribute(null,"points")) {
                points=element.getAttribute(null,"points",false);
                parsePoints(points);
            }
        }
    }

    private void parsePoints(String pointsStr) {
        // Spaces become separators too: "0,0 10,10" turns into "0,0, 10,10" and splits into four
        // values.
        pointsStr=pointsStr.replaceAll(" ",", ");
        String[] segs=pointsStr.split(",");
        coordinates=new float[segs.length];
        for(int i=0;i<segs.length;i++) {
            coordinates[i]=parseLength(segs[i]);
        }
    }
}
