/*
 * Opens a chart part from the package, finds the chart-type group inside its plot area and builds
 * the matching Chart subclass with style and theme applied. readChart checks its arguments, parses
 * the part, and looks for a themeOverride relationship in the part's .rels file. It then reads the
 * style number, fills the shared static palette and style tables when they are still empty, and
 * picks the chart class. The fileName and theme fields are overwritten on every call, so an
 * instance reflects the last chart read.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.common.PartContext;
import com.renririx.ooxml.dml.ThemeFontScheme;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.ooxml.pml.Theme;
import com.renririx.ooxml.wml.DocumentContext;
import com.renririx.opc.OpcPackage2;
import com.renririx.opc.Relationship;
import com.renririx.xml.XmlElement;

/**
 * The <code>ChartReader</code> class factory for sub classes of the Chart.
 * 
 */
public class ChartReader {



    public String fileName = "";

    public PartContext document = null;

    protected ThemeFontScheme theme;
    
    /**
     * Returns null for a blank part name, a null context or a part that does not parse. It also
     * returns null, after logging the end, when the plot area holds none of the six recognised
     * group kinds.
     */
    public Chart readChart(String partName,PartContext part) {
		Chart chart = null;
		
		// check parameters
		if (partName == null || partName.trim().equals("")) {
			if (part != null)
				part.getStream()
						.log(
								1,
								"ChartProperties  contstructor(String,Context) : string path is null or empty");
			return null;
		} else if (part == null) {
			return null;
		}
		
		XmlElement chartpartxml;
		if ((chartpartxml = XmlElement.parse(part.getOpcPackage()
				.getPartStream(partName))) == null)
			return null;
		
		// open the chart
		int slashindex = partName.lastIndexOf("/");
		this.fileName = partName.substring(slashindex + 1);
		String rels = null;
		// For word/charts/chart1.xml this gives fileName chart1.xml and rels
		// word/charts/_rels/chart1.xml.rels.
		rels = partName.substring(0, slashindex + 1)
				+ "_rels/" + partName.substring(slashindex + 1) + ".rels";

		// get relationships and themes part
		OpcPackage2 opcPackage2 = new OpcPackage2(part.getOpcPackage(), rels);
		Relationship[] theRelationships = opcPackage2.getRelationships();
		// Reset so that an override found for an earlier chart is not reused when this part has
		// none.
		this.theme = null;
		for (int i = 0; i < theRelationships.length; i++) {
			if (!theRelationships[i]
					.getType()
					.equals(
							"http://schemas.openxmlformats.org/officeDocument/2006/relationships/themeOverride"))
				continue;
			String themename = theRelationships[i].getTarget();
			String themerelativename = themename.substring(themename
					.lastIndexOf("/") + 1);
			// Only the text before the first slash of partName is kept. A target ending in
			// themeOverride1.xml for word/charts/chart1.xml resolves to
			// word/theme/themeOverride1.xml. The break below means only the first themeOverride
			// relationship counts.
			int themeslashindex = partName.indexOf("/");
			String themepart = partName.substring(0, themeslashindex)
					+ "/theme/" + themerelativename;
			this.theme = new Theme(part.getOpcPackage(), themepart);
			break;
		}
		
		// read the chart
		part.getStream().log(1, "Parseing chart :" + this.fileName + "    Started");
		XmlElement chartRoot;
		chartRoot = chartpartxml.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "chart");
		XmlElement style = chartpartxml
				.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "style");
		int s = 2;
		if (style != null)
			s = new Integer(style.getAttribute(null, "val", true)).intValue();

		if (chartRoot != null) {
			// init theme palettes
			if (ThemeColorPalette.isUninitialized())
				ThemeColorPalette.initPalettes();
			if (ChartStyles.needsInit(1))
				ChartStyles.fillAccentMap();
			if (ChartStyles.needsInit(0))
				ChartStyles.fillStyleMap();

			XmlElement plot = chartRoot.getChild(
					"http://schemas.openxmlformats.org/drawingml/2006/chart", "plotArea");
			XmlElement group = plot.getChild(null,
					"barChart");
			// bar2d chart
			if (group != null) {
				chart = new BarChartPart(group, chartRoot, part);
				chart.setChartType(1);
			}
			
			// line chart
			group = plot.getChild(null, "lineChart");
			if (group != null) {
				chart = new GroupingChart(group, chartRoot, part);
				chart.setChartType(2);
			}
			
			// Pie Chart
			group = plot.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart","pieChart");
			if (group != null) {
				chart = new PieChart(group, chartRoot, part);
				chart.setChartType(3);
			}
			
			// 3D Pie Chart
			group = plot.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart","pie3DChart");
			if (group != null) {
				chart = new Chart3D(group, chartRoot, part);
				chart.setChartType(4);
			}
			
			// bar3d chart
			group = plot.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart","bar3DChart");
			if (group != null) {
				chart = new View3DChartPart(group, chartRoot, part);
				chart.setChartType(5);
			}
			
			//area chart
			group = plot.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart","areaChart");
			if(group != null){
				chart = new BarGroupingAxis(group,chartRoot,part);
				chart.setChartType(6);
			}
			
			// unsupported chart types leave chart null
			if (chart != null) {
				chart.setStyle(s);
				if (theme != null) {
					chart.setTheme(theme);
				} else {
					// Without an override, the theme comes from the presentation or from the
					// document styles; any other kind of context passes null.
					ThemeFontScheme theme_ = null;
					if (part instanceof  PresentationContext)
						theme_ = ((PresentationContext) part)
								.getPresentation();
					if (part instanceof DocumentContext)
						theme_ = ((DocumentContext) part).getStyles();
					chart.setTheme(theme_);
				}
			}
		}
		
		part.getStream().log(1,"Parseing chart :" + this.fileName + "    Ended");
		
		// return the chart instance
		return chart;
	}
}
