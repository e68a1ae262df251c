package com.aspose.cells;

/**
 * Stand-in (see Workbook): library facts for the log.
 */
public class CellsHelper {
	public static String getVersion() {
		return "stand-in on Apache POI " + org.apache.poi.Version.getVersion();
	}
}
