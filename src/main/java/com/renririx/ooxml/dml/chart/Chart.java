/*
 * Holds the properties shared by every chart type and derives color palettes from them. parseChart
 * takes the chart-type group element and the chart element and walks the plot area once. It fills
 * the axes, the category labels from the first series, the series list sorted by idx, the legend
 * and the plotVisOnly flag. The palettes depend on two values set after construction: the style
 * number, which defaults to 2, and the theme. getSeriesColors and getDefaultColors both
 * dereference the theme, so setTheme must be called with a non-null scheme before either one is
 * used.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.color.ColorUtil;
import com.renririx.ooxml.common.PartContext;
import com.renririx.ooxml.dml.ThemeFontScheme;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The <code>Chart</code> class contains generic chart properties.<br>
 * <code>Chart</code> class is extended for the different chart types.
 * 
 */
public class Chart {

    protected PartContext part;

    /**
     * Category labels keyed by Integer point index. For example, a cached pt with idx 0 and v Jan
     * maps 0 to Jan. A chart without cat data gets numbered labels instead, so 0 maps to "1", 1 to
     * "2", and so on.
     */
    protected Map categories = new HashMap();

    /**
     * Stays -1 until a reader calls setChartType; ChartReader assigns 1 to 6 for the six group
     * kinds it recognises.
     */
    private int chartType = -1;

    /**
     * Same default as ChartReader uses when the part has no style element. In the color methods, 2
     * modulo 8 selects the multicolor accent palette.
     */
    private int style = 2;

    /**
     * Defines the "Data Series" collection of this chart.
     */
    protected ArrayList series = new ArrayList();

    /**
     * Defines the "Legend" instance of this chart. If <code>null</code> not
     * exists.
     */
    protected Legend legend;

    /**
     * Flag to draw data in visible cells only.
     */
    protected boolean plotVisOnly;

    /**
     * Title of this chart, if exists. null if none.
     */
    protected String title;

    /** theme used for the chart colors */
    protected ThemeFontScheme theme;

    /** Category Axis */
    protected AxisPart catAxis;

    /** Value Axis */
    protected ValueAxis valAxis;

    /** Date Axis */
    protected DateAxis dateAxis;
    
    public Chart(PartContext part){
    	this.part = part;
    }
    
    public void setChartType(int type){
    	this.chartType = type;
    }
    
    public void setStyle(int style){
    	this.style = style;
    }
    
    public int getChartType(){
    	return this.chartType;
    }
    
    public int getStyle(){
    	return this.style;
    }
    
    public Map getCategories(){
    	return this.categories;
    }
    
    public ArrayList getSeries(){
    	return this.series;
    }

	public boolean isPlotVisOnly() {
		return plotVisOnly;
	}
	
	public String getTitle(){
		return title;
	}

	public ValueAxis getValAxis(){
		return this.valAxis;
	}
	
	/**
	 * Each axis element is optional, and its field stays null when the element is absent. Labels
	 * come only from the first ser element; then every ser element is parsed and the list is
	 * sorted. Earlier contents are not cleared, so a second call adds to categories and series.
	 */
	protected void parseChart(XmlElement groupElement, XmlElement chartElement) {
		XmlElement plotArea = chartElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart",
		"plotArea");
		//category axis
		XmlElement catAx = plotArea.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "catAx");
		if (catAx != null)
			catAxis = new AxisPart(catAx);

		//Date Axis 
		XmlElement dateAx = plotArea.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "dateAx");
		if (dateAx != null)
			dateAxis = new DateAxis(dateAx);

		//Value Axis 
		XmlElement valAx = plotArea.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart","valAx");
		if (valAx != null)
			valAxis = new ValueAxis(valAx);

		//chart series
		XmlElement[] chartSeries = null;
		if (groupElement != null)
			chartSeries = groupElement.getChildren("http://schemas.openxmlformats.org/drawingml/2006/chart",
					"ser");
		
		XmlElement anElement = null;

		// Only the first series is inspected for category labels; the cat data of the other series
		// is not read.
		if (chartSeries.length > 0) {
			anElement = chartSeries[0];

			XmlElement catsElement = null;
			if (anElement != null) 
				catsElement = anElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart",
				"cat");
			XmlElement ptElement = null;

			if (catsElement != null) {
				XmlElement aCache = null;
				// A string reference is preferred, and numRef is used only when strRef is missing.
				// Inside the chosen reference, strCache is tried before numCache.
				XmlElement rElement = catsElement.getChild(
						"http://schemas.openxmlformats.org/drawingml/2006/chart", "strRef");
				if (rElement == null)
					rElement = catsElement.getChild(
							"http://schemas.openxmlformats.org/drawingml/2006/chart", "numRef");
				if (rElement != null)
					aCache = rElement.getChild(
							"http://schemas.openxmlformats.org/drawingml/2006/chart", "strCache");
				if (aCache == null && rElement != null)
					aCache = rElement.getChild(
							"http://schemas.openxmlformats.org/drawingml/2006/chart", "numCache");
				if (aCache != null) {
					XmlElement[] pts = aCache.getChildren(
							"http://schemas.openxmlformats.org/drawingml/2006/chart", "pt");
					if (pts.length > 0) {
						XmlElement aPt = null;
						Integer ptValue = null;
						String value = null;
						for (int i = 0; i < pts.length; i++) {
							aPt = pts[i];
							// The idx attribute, not the loop position, becomes the key, so a
							// sparse cache with idx 0, 2 and 5 leaves gaps in the map.
							ptValue = new Integer(
									aPt.getAttribute(null,
											"idx", true)
											.toString());
							ptElement = aPt.getChild(
									"http://schemas.openxmlformats.org/drawingml/2006/chart", "v");
							value = ptElement.getText(true);
							categories.put(ptValue, value);
						}
					}
				}
			} else {
				//we have no category information, so the categories are numbered in sequence
				XmlElement valElement = anElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart",
						"val");
				XmlElement categPt = valElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart",
						"numRef").getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "numCache")
						.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "ptCount");
				// The ptCount of the first series is capped by the longest series. For example,
				// ptCount 5 with series of 3 and 2 cached points gives nr 3, so labels "1", "2"
				// and "3" go under keys 0, 1 and 2.
				int nr = Math.min(categPt.getIntAttribute(null, "val", 0), longestSeriesLength(chartSeries));
				for (int s = 0; s < nr; s++)
					categories.put(new Integer(s), new Integer(s + 1)
							.toString());
			}
		}
		// read series
		ChartSeries serie = null;
		if (chartSeries.length > 0) {
			for (int i = 0; i < chartSeries.length; i++) {
				// Each ser element becomes one ChartSeries, added in document order before the
				// sort below.
				serie = new ChartSeries(chartSeries[i]);
				series.add(serie);
			}
		}
		// Sorting uses ChartSeries.compareTo, so the list ends up ordered by each series' idx
		// rather than by document order. getSeriesColors and getDefaultColors index into this
		// sorted list.
		Collections.sort(series);
		
		XmlElement legend = chartElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "legend");
		if (legend != null)
			this.legend = new Legend(legend);

		// val is a boolean: 1 or true sets the flag, anything else clears it.
		XmlElement plotVisOnlyElement = chartElement.getChild(
				"http://schemas.openxmlformats.org/drawingml/2006/chart", "plotVisOnly");
		// A missing plotVisOnly element yields null here, which also clears the flag.
		String plotVisOnly = plotVisOnlyElement == null ? null : plotVisOnlyElement.getAttribute(null, "val", true);
		if ("1".equals(plotVisOnly) || "true".equals(plotVisOnly))
			this.plotVisOnly = true;
		else
			this.plotVisOnly = false;

	}

	/**
	 * Returns the largest count of pt children found under val/numRef/numCache across the given
	 * series. A series lacking any of those levels is skipped. The result is 0 when no series has
	 * such a cache, and the caller then creates no numbered categories.
	 */
	private static int longestSeriesLength(XmlElement[] seriesElements) {
		String ns = "http://schemas.openxmlformats.org/drawingml/2006/chart";
		int longest = 0;
		for (int i = 0; i < seriesElements.length; i++) {
			XmlElement val = seriesElements[i].getChild(ns, "val");
			XmlElement numRef = val == null ? null : val.getChild(ns, "numRef");
			XmlElement numCache = numRef == null ? null : numRef.getChild(ns, "numCache");
			if (numCache == null)
				continue;
			XmlElement[] pts = numCache.getChildren(ns, "pt");
			if (pts != null && pts.length > longest)
				longest = pts.length;
		}
		return longest;
	}

	/**
	 * Sets the theme used for the chart colors.
	 * @param theme
	 */
	public void setTheme(ThemeFontScheme theme) {
		this.theme = theme;
	}

	/**
	 * Builds one color per cached data point of the series at seriesIndex in the sorted list.
	 * style modulo 8 picks the palette: style 10 gives 2, which cycles accent1 to accent6, while
	 * style 8 gives 0. Case 0 passes accent6 shaded by 0.333, accent6 tinted by 0.666 and the
	 * point count to ColorUtil.gradient. Explicit dPt colors of the series then replace their
	 * entries.
	 */
	public ArrayList getSeriesColors(int seriesIndex) {
		ArrayList result = new ArrayList();
		int mappedstyle = this.style % 8;
		Color dk1color = ColorUtil.parseColor(theme.getFontForScript("dk1"));
		Color accent1color = ColorUtil.parseColor(theme.getFontForScript("accent1"));
		Color accent2color = ColorUtil.parseColor(theme.getFontForScript("accent2"));
		Color accent3color = ColorUtil.parseColor(theme.getFontForScript("accent3"));
		Color accent4color = ColorUtil.parseColor(theme.getFontForScript("accent4"));
		Color accent5color = ColorUtil.parseColor(theme.getFontForScript("accent5"));
		Color accent6color = ColorUtil.parseColor(theme.getFontForScript("accent6"));
		ChartSeries serie = (ChartSeries) this.getSeries().get(seriesIndex);
		// The palette size follows the number of cached values of this series, not the number of
		// categories.
		int points = serie.getPoints().size();
		Color[] colors = new Color[6];
		float shade1 = (float) 0.333;
		float tint1 = (float) 0.666;
		switch (mappedstyle) {
		case 0: // single color accent6
			result = ColorUtil.gradient(ColorUtil.shade(accent6color,
					shade1), ColorUtil.tint(accent6color, tint1), points);
			break;
		case 1: // tints of dk1
			colors[0] = ColorUtil.tint(dk1color, (float) 0.333);
			colors[1] = ColorUtil.tint(dk1color, (float) 0.62);
			colors[2] = ColorUtil.tint(dk1color, (float) 0.447);
			colors[3] = ColorUtil.tint(dk1color, (float) 0.274);
			colors[4] = ColorUtil.tint(dk1color, (float) 0.51);
			colors[5] = ColorUtil.tint(dk1color, (float) 0.76);
			// The six fixed tints repeat, so with 8 points entries 6 and 7 reuse the first two
			// tints.
			for (int i = 0; i < points; i++)
				result.add(colors[i % 6]);
			break;
		case 2: // multicolor
			colors[0] = accent1color;
			colors[1] = accent2color;
			colors[2] = accent3color;
			colors[3] = accent4color;
			colors[4] = accent5color;
			colors[5] = accent6color;
			for (int i = 0; i < points; i++)
				result.add(colors[i % 6]);
			break;
		case 3: // single color accent1
			result = ColorUtil.gradient(ColorUtil.shade(accent1color,
					shade1), ColorUtil.tint(accent1color, tint1), points);
			break;
		case 4: // single color accent2
			result = ColorUtil.gradient(ColorUtil.shade(accent2color,
					shade1), ColorUtil.tint(accent2color, tint1), points);
			break;
		case 5: // single color accent3
			result = ColorUtil.gradient(ColorUtil.shade(accent3color,
					shade1), ColorUtil.tint(accent3color, tint1), points);
			break;
		case 6: // single color accent4
			result = ColorUtil.gradient(ColorUtil.shade(accent4color,
					shade1), ColorUtil.tint(accent4color, tint1), points);
			break;
		case 7: // single color accent5
			result = ColorUtil.gradient(ColorUtil.shade(accent5color,
					shade1), ColorUtil.tint(accent5color, tint1), points);
			break;
		}

		// overwrite colors if set by the user
		HashMap pointColors = serie.getPointColors();
		// An override is applied only when its color is non-null and its index lies from 0 to
		// points-1. A dPt idx beyond the cached values is ignored. set replaces an existing entry,
		// so the list length does not change.
		if (0 < pointColors.size()) {
			Object[] indexarray = pointColors.keySet().toArray();
			Color ucolor;
			int index;
			for (int j = 0; j < indexarray.length; j++) {
				index = ((Integer) indexarray[j]).intValue();
				ucolor = (Color) pointColors.get(new Integer(index));
				if (ucolor != null && 0 <= index && index < points)
					result.set(index, ucolor);
			}
		}

		return result;
	}

	/**
	 * Uses the same style-to-palette choice as getSeriesColors, but gives one color per series
	 * instead of one per point. No dPt overrides are applied, because no single series is
	 * involved.
	 */
	public ArrayList getDefaultColors() {
		ArrayList result = new ArrayList();
		int mappedstyle = this.style % 8;
		Color dk1color = ColorUtil.parseColor(theme.getFontForScript("dk1"));
		Color accent1color = ColorUtil.parseColor(theme.getFontForScript("accent1"));
		Color accent2color = ColorUtil.parseColor(theme.getFontForScript("accent2"));
		Color accent3color = ColorUtil.parseColor(theme.getFontForScript("accent3"));
		Color accent4color = ColorUtil.parseColor(theme.getFontForScript("accent4"));
		Color accent5color = ColorUtil.parseColor(theme.getFontForScript("accent5"));
		Color accent6color = ColorUtil.parseColor(theme.getFontForScript("accent6"));
		int points = this.getSeries().size();
		Color[] colors = new Color[6];
		float shade1 = (float) 0.333;
		float tint1 = (float) 0.666;
		switch (mappedstyle) {
		case 0: // single color accent6
			result = ColorUtil.gradient(ColorUtil.shade(accent6color,
					shade1), ColorUtil.tint(accent6color, tint1), points);
			break;
		case 1: // tints of dk1
			colors[0] = ColorUtil.tint(dk1color, (float) 0.333);
			colors[1] = ColorUtil.tint(dk1color, (float) 0.62);
			colors[2] = ColorUtil.tint(dk1color, (float) 0.447);
			colors[3] = ColorUtil.tint(dk1color, (float) 0.274);
			colors[4] = ColorUtil.tint(dk1color, (float) 0.51);
			colors[5] = ColorUtil.tint(dk1color, (float) 0.76);
			for (int i = 0; i < points; i++)
				result.add(colors[i % 6]);
			break;
		case 2: // multicolor
			colors[0] = accent1color;
			colors[1] = accent2color;
			colors[2] = accent3color;
			colors[3] = accent4color;
			colors[4] = accent5color;
			colors[5] = accent6color;
			for (int i = 0; i < points; i++)
				result.add(colors[i % 6]);
			break;
		case 3: // single color accent1
			result = ColorUtil.gradient(ColorUtil.shade(accent1color,
					shade1), ColorUtil.tint(accent1color, tint1), points);
			break;
		case 4: // single color accent2
			result = ColorUtil.gradient(ColorUtil.shade(accent2color,
					shade1), ColorUtil.tint(accent2color, tint1), points);
			break;
		case 5: // single color accent3
			result = ColorUtil.gradient(ColorUtil.shade(accent3color,
					shade1), ColorUtil.tint(accent3color, tint1), points);
			break;
		case 6: // single color accent4
			result = ColorUtil.gradient(ColorUtil.shade(accent4color,
					shade1), ColorUtil.tint(accent4color, tint1), points);
			break;
		case 7: // single color accent5
			result = ColorUtil.gradient(ColorUtil.shade(accent5color,
					shade1), ColorUtil.tint(accent5color, tint1), points);
			break;
		}
		return result;
	}
}
