package com.renririx.ooxml.filters.office2003.ppt;

/**
 * The names of the shape types that the presentation reader tells apart.
 */
public class PptShapeTypes {

	/**
	 * @return the name of the shape type, or "" for the others
	 */
	public static String nameOf(int shapeType) {
		switch (shapeType) {
		case 1:
			return "rect";
		case 2:
			return "roundRect";
		case 3:
			return "ellipse";
		case 20:
			return "line";
		case 32:
			return "straightConnector1";
		case 33:
			return "bentConnector2";
		case 34:
			return "bentConnector3";
		case 35:
			return "bentConnector4";
		case 36:
			return "bentConnector5";
		case 37:
			return "curvedConnector2";
		case 38:
			return "curvedConnector3";
		case 39:
			return "curvedConnector4";
		case 40:
			return "curvedConnector5";
		case 61:
			return "wedgeRectCallout";
		case 202:
			return "textBox";
		}
		return "";
	}
}
