/*
 * Draws a chart model onto a Java2D surface by turning it into a JFreeChart chart. render picks
 * one private drawer by the chart's type code. Each drawer fills a JFreeChart dataset from the
 * series' data points, using each point's index to look up its category label. It then builds the
 * chart through ChartFactory, applies colors, gridlines and value-axis limits from the model, and
 * draws the result into the given rectangle. The two pie drawers read only the first series, and
 * the bar drawer depends on a change render makes to ChartFactory's shared theme beforehand.
 */
package com.renririx.ooxml.dmlrenderer.chart;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.dml.chart.BarChartPart;
import com.renririx.ooxml.dml.chart.Chart;
import com.renririx.ooxml.dml.chart.ChartSeries;
import com.renririx.ooxml.dml.chart.ChartStyles;
import com.renririx.ooxml.dml.chart.DataPoint;
import com.renririx.ooxml.dml.chart.BarGroupingAxis;
import com.renririx.ooxml.dml.chart.GroupingChart;
import com.renririx.ooxml.dml.chart.PaletteColor;
import com.renririx.ooxml.dml.chart.ThemeColorPalette;
import com.renririx.ooxml.dml.chart.View3DChartPart;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

public class ChartRenderer {

	/**
	 * Draws the chart into rect on g2d and always returns 0; ctx is not read. A null chart draws
	 * nothing, and each drawer also returns without drawing when the chart has no categories.
	 */
	public static int render(Graphics2D g2d, ConversionContext ctx, Chart chart, Rectangle2D rect)
	{
		
		if(chart != null)
		{

			// chart types: 1 bar, 2 line, 4 3D pie, 5 3D bar, 6 area, anything else pie
			if(chart.getChartType() == 1)
			{
				((StandardChartTheme)ChartFactory.getChartTheme()).setBarPainter(new StandardBarPainter());
				// The painter is set on the shared ChartFactory theme just before this call
				// because ChartFactory styles each chart with its current theme when it creates
				// it. The cast requires that theme to be a StandardChartTheme, and the change
				// stays on the theme for every chart built after it.
				drawBarChart(g2d, chart, rect);
			}
			else if(chart.getChartType() == 2)
			{
				drawLineChart(g2d, chart, rect);
			}

			else if(chart.getChartType() == 4)
			{
				drawPieChart3D(g2d, chart, rect);
			}	
			else if(chart.getChartType() == 5)
			{
				drawBar3DChart(g2d, chart, rect);
			}						
			else if(chart.getChartType() == 6)
			{
				drawAreaChart(g2d, chart, rect);
			}
			else
			{
				drawPieChart(g2d, chart, rect);
			}
		}
		return 0;

	}

	/**
	 * Builds an area chart with one row per series and one column per category label. The chart
	 * must be a BarGroupingAxis, whose grouping and value axis choose the factory method, the
	 * gridlines and the axis limits.
	 */
	private static void drawAreaChart(Graphics2D g2d, Chart chart, Rectangle2D rect)
	{
		// With null or empty categories no point could be labelled, so nothing is drawn.
		if ((chart.getCategories() == null) || (chart.getCategories().size() == 0)) return;

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		
		String title = "";
		
		JFreeChart chart2d = null;
		CategoryPlot plot = null;
		// An explicit title wins; otherwise a single named series lends its name, and with two or
		// more series the title stays empty.
		if (chart.getTitle() != null) {
			title = chart.getTitle();
		}
		else if (chart.getSeries().size() ==1){
			if (((ChartSeries)chart.getSeries().get(0)).getName() != null ) {
				title = ((ChartSeries)chart.getSeries().get(0)).getName().toString();
			}
		}
		for (int i=0; i< chart.getSeries().size(); i++) {
			ChartSeries serie = (ChartSeries)chart.getSeries().get(i);
			ArrayList points = serie.getPoints();
			for (int j=0;j<points.size();j++) {
				Integer catIndex = new Integer(((DataPoint)points.get(j)).getIndex());								
				Double value = new Double(((DataPoint)points.get(j)).getValue());
				// The point's index selects its category label, so index 2 takes the third
				// category's text; an index with no category fails here.
				String catName = chart.getCategories().get(catIndex).toString();								
				
				// The series name is the row key and the category label is the column key. A
				// second point for the same pair overwrites the first value rather than adding to
				// it.
				dataset.addValue(value, serie.getName(), catName);
				
			}	
		}
		
		// Area charts must come in as BarGroupingAxis or this cast throws ClassCastException.
		BarGroupingAxis chart3D = (BarGroupingAxis)chart;			
		// Both "stacked" and "percentstacked" produce a stacked chart; every other grouping value
		// draws the series overlapping.
		if (chart3D.getGrouping().equals("stacked") || chart3D.getGrouping().equals("percentstacked")) {
			chart2d = ChartFactory.createStackedAreaChart(title, "", "", dataset, PlotOrientation.VERTICAL, true,false, false);			
		}
		else {
			chart2d = ChartFactory.createAreaChart(title, "", "", dataset, PlotOrientation.VERTICAL, true,false, false);
		}
			plot = (CategoryPlot) chart2d.getPlot();
				plot.setRangeGridlinesVisible(chart3D.getValAxis().isMajorGridlines());
				
	
			CategoryItemRenderer renderer = plot.getRenderer();
			// A style that maps to a positive palette number recolors the series; otherwise the
			// theme's default series colors stay.
			if (ChartStyles.getStyleMapping(new Integer(chart.getStyle())).intValue() > 0 ) {
			//	Set a custom color for each series from the style's palette
				ArrayList colorPalette = ThemeColorPalette.getPalette(ChartStyles.getStyleMapping(new Integer(chart.getStyle())));			
				for (int i=0;i<chart.getSeries().size();i++) {
					// Only six palette entries are used, so the series at index 6 reuses the first
					// color and index 7 the second.
					Color color = ((PaletteColor)colorPalette.get(i % 6)).getColor();
					// Both ends of the gradient use the same color, so each series is filled with
					// that one color.
					renderer.setSeriesPaint(i, new GradientPaint(0.0f, 0.0f, color,
							0.0f, 0.0f, color));
				}
			}
			
			plot.setRangeGridlinePaint(Color.black);			
			plot.setRangeMinorGridlinesVisible(chart3D.getValAxis().isMinorGridlines());
			plot.setRangeMinorGridlinePaint(Color.gray);				
			plot.setBackgroundPaint(Color.white);

			chart2d.setBorderVisible(false);


			// Min and Max values		
		    NumberAxis axis = (NumberAxis) plot.getRangeAxis();
		    // Explicit limits apply only when the model's max is above 0, so a max of 0 or less
		    // leaves JFreeChart's auto range, and the model's min is used together with that max.
		    if (chart3D.getValAxis().getMax() > 0.0) {
		    	axis.setRange(chart3D.getValAxis().getMin(),chart3D.getValAxis().getMax());
		    }
		    // Both units must be positive. The minor tick count is the truncated ratio of the two:
		    // major 10 and minor 2 give 5, and major 10 and minor 3 give 3.
		    if (chart3D.getValAxis().getMajorUnit() > 0  && chart3D.getValAxis().getMinorUnit() > 0.0) {
			    axis.setTickUnit(new NumberTickUnit(chart3D.getValAxis().getMajorUnit()));
			    axis.setMinorTickCount((int) (chart3D.getValAxis().getMajorUnit()/chart3D.getValAxis().getMinorUnit() ));
		    }

		chart2d.draw(g2d, rect);
	}
	
	/**
	 * Builds a 3D bar chart from a View3DChartPart, which supplies bar direction, grouping and
	 * value-axis settings. Dataset, title, palette and axis steps follow drawAreaChart.
	 */
	private static void drawBar3DChart(Graphics2D g2d, Chart chart, Rectangle2D rect)
	{
		if ((chart.getCategories() == null) || (chart.getCategories().size() == 0)) return;

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		
		String title = "";
		
		JFreeChart chart2d = null;
		CategoryPlot plot = null;
		if (chart.getTitle() != null) {
			title = chart.getTitle();
		}
		else if (chart.getSeries().size() ==1){
			if (((ChartSeries)chart.getSeries().get(0)).getName() != null ) {
				title = ((ChartSeries)chart.getSeries().get(0)).getName().toString();
			}
		}
		for (int i=0; i< chart.getSeries().size(); i++) {
			ChartSeries serie = (ChartSeries)chart.getSeries().get(i);
			ArrayList points = serie.getPoints();
			for (int j=0;j<points.size();j++) {
				Integer catIndex = new Integer(((DataPoint)points.get(j)).getIndex());
								
				Double value = new Double(((DataPoint)points.get(j)).getValue());
				
				String catName = chart.getCategories().get(catIndex).toString();
								
				// unnamed series get a generated key
				String serName = (serie.getName() == null ? "ex" + i  : serie.getName());
				// Each unnamed series gets a row key from its position, such as "ex2" for the
				// third series, so unnamed series do not share a row.
				dataset.addValue(value, serName, catName);
				
			}	
		}
		
		View3DChartPart chart3D = (View3DChartPart)chart;			
		// Only "col" gives vertical columns; any other direction value lays the bars out
		// horizontally.
		PlotOrientation orientation = chart3D.getBarDirection().equals("col") ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL;

		if (chart3D.getGrouping().equals("stacked") || chart3D.getGrouping().equals("percentstacked")) {
			chart2d = ChartFactory.createStackedBarChart3D(title, "", "", dataset, orientation, true,false, false);
		}
		else {
			chart2d = ChartFactory.createBarChart3D(title, "", "", dataset, orientation, true,false, false);
			
		
		}
			plot = (CategoryPlot) chart2d.getPlot();
				plot.setRangeGridlinesVisible(chart3D.getValAxis().isMajorGridlines());
				
	
			CategoryItemRenderer renderer = plot.getRenderer();
			if (ChartStyles.getStyleMapping(new Integer(chart.getStyle())).intValue() > 0 ) {
			//	Set a custom color for each series from the style's palette
				ArrayList colorPalette = ThemeColorPalette.getPalette(ChartStyles.getStyleMapping(new Integer(chart.getStyle())));			
				for (int i=0;i<chart.getSeries().size();i++) {
					Color color = ((PaletteColor)colorPalette.get(i % 6)).getColor();
					renderer.setSeriesPaint(i, new GradientPaint(0.0f, 0.0f, color,
							0.0f, 0.0f, color));
				}
			}
			
			plot.setRangeGridlinePaint(Color.black);			
			plot.setRangeMinorGridlinesVisible(chart3D.getValAxis().isMinorGridlines());
			plot.setRangeMinorGridlinePaint(Color.gray);				
			plot.setBackgroundPaint(Color.white);

			chart2d.setBorderVisible(false);

			// Min and Max values		
		    NumberAxis3D axis = (NumberAxis3D) plot.getRangeAxis();
		    // The factory's 3D bar chart uses a NumberAxis3D for values, which the cast above
		    // relies on.
		    if (chart3D.getValAxis().getMax() > 0.0) {
		    	axis.setRange(chart3D.getValAxis().getMin(),chart3D.getValAxis().getMax());
		    }
		    if (chart3D.getValAxis().getMajorUnit() > 0  && chart3D.getValAxis().getMinorUnit() > 0.0) {
			    axis.setTickUnit(new NumberTickUnit(chart3D.getValAxis().getMajorUnit()));
			    axis.setMinorTickCount((int) (chart3D.getValAxis().getMajorUnit()/chart3D.getValAxis().getMinorUnit() ));
		    }

		chart2d.draw(g2d, rect);
 
		
	}

	/**
	 * Builds a 3D pie from the first series only, with one section per data point keyed by its
	 * category label. Explosion, section colors, background and handling of null or zero values
	 * come from that series and the chart.
	 */
	private static void drawPieChart3D(Graphics2D g2d, Chart chart, Rectangle2D rect)
	{	
		if ((chart.getCategories() == null) || (chart.getCategories().size() == 0)) return;
		
		DefaultPieDataset dataset = new DefaultPieDataset();
				
		PiePlot3D plot=null;
		
		JFreeChart chart2d = null;
				
			// only the first series is drawn
			ChartSeries serie = (ChartSeries)chart.getSeries().get(0);			
			// With no chart title the first series' name becomes the title, even when it is null.
			String title = (chart.getTitle() != null ? chart.getTitle() : serie.getName());
			ArrayList points = serie.getPoints();
			for (int j=0;j<points.size();j++) {
				Integer catIndex = new Integer(((DataPoint)points.get(j)).getIndex());
				
				// The category label is the pie key, so two points with the same label leave one
				// section holding the later value.
				dataset.setValue(chart.getCategories().get(catIndex).toString(), ((DataPoint)points.get(j)).getValue());				
				
			}
			
			chart2d = ChartFactory.createPieChart3D(title, dataset, true, false, false);		
			plot = (PiePlot3D) chart2d.getPlot();
			// Explosions are applied only if the series has per-point entries or a positive
			// series-wide explosion.
			if ((serie.getPointExplosions() != null && serie.getPointExplosions().size()>0) || (serie.getExplosion() != null && serie.getExplosion().intValue()> 0)) {
			//	 Explode each section by its point explosion or the series explosion, in percent
				for(int i =0; i<chart.getCategories().size(); i++) {
					
					// A per-point entry overrides the series value for that section, and a section
					// with neither stays at 0.
					Integer curExplosion= new Integer(0) ;
					if (serie.getPointExplosions() != null && serie.getPointExplosions().containsKey(new Integer(i)))
							curExplosion = new Integer(serie.getPointExplosions().get(new Integer(i)).toString());
					else if (serie.getExplosion() != null) {
						curExplosion = serie.getExplosion();
					}
				    // Explosion values are whole percentages, so 25 becomes an explode fraction of
				    // 0.25 for section i.
				    plot.setExplodePercent( i, (double)curExplosion.intValue()/100);
				}
			}
			// Section colors cycle through six palette entries by category position, matching the
			// series cycling in the bar and area drawers.
			if (ChartStyles.getStyleMapping(new Integer(chart.getStyle())).intValue() > 0 ) {
			//	Set a custom color for each section from the style's palette
				ArrayList colorPalette = ThemeColorPalette.getPalette(ChartStyles.getStyleMapping(new Integer(chart.getStyle())));			
				for (int i=0;i<chart.getCategories().size();i++) {
					Color color = ((PaletteColor)colorPalette.get(i % 6)).getColor();
					plot.setSectionPaint(i, new GradientPaint(0.0f, 0.0f, color,
							0.0f, 0.0f, color));
				}
				
			}
			
			// The plot background takes the series color when one is set, else white.
			Color chartBg = Color.white;
			if (serie.getColor() !=null)
				chartBg = serie.getColor();
			
            plot.setBackgroundPaint(chartBg);
		    // The chart's plot-visible-only flag decides whether null and zero values are left out
		    // of the pie.
		    plot.setIgnoreNullValues(chart.isPlotVisOnly());
		    plot.setIgnoreZeroValues(chart.isPlotVisOnly());
		    
			chart2d.setBorderVisible(false);
			chart2d.draw(g2d, rect);
 
	}
	
	/**
	 * Draw a simple Line Chart, one line per series over the categories.
	 * 
	 * @param g2d  The graphics2d object
	 * @param chart The chart to be drawn
	 * @param rect The rectangle representing the draw region
	 */
	private static void drawLineChart(Graphics2D g2d, Chart chart, Rectangle2D rect)
	{
		// Like the other drawers, a chart without categories draws nothing. The chart must be a
		// GroupingChart for the cast below.
		if ((chart.getCategories() == null) || (chart.getCategories().size() == 0)) return;

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		
		String title = "";
		
		JFreeChart chart2d = null;
		CategoryPlot plot = null;
		if (chart.getTitle() != null) {
			title = chart.getTitle();
		}
		else if (chart.getSeries().size() ==1){
			if (((ChartSeries)chart.getSeries().get(0)).getName() != null)
				title = ((ChartSeries)chart.getSeries().get(0)).getName().toString();
		}
		
		for (int i=0; i< chart.getSeries().size(); i++) {
			ChartSeries serie = (ChartSeries)chart.getSeries().get(i);
			ArrayList points = serie.getPoints();
			for (int j=0;j<points.size();j++) {
				Integer catIndex = new Integer(((DataPoint)points.get(j)).getIndex());								
				Double value = new Double(((DataPoint)points.get(j)).getValue());
				String catName = chart.getCategories().get(catIndex).toString();												
				
				dataset.addValue(value, serie.getName(), catName);
				
			}	
		}
		
		GroupingChart chart3D = (GroupingChart)chart;			
		// A value axis positioned "b" (bottom) means values run horizontally, so the plot is
		// horizontal; any other position gives a vertical plot.
		PlotOrientation orientation = chart3D.getValAxis().getAxisPosition().equals("b") ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL;
		if (chart3D.getGrouping().equals("stacked") || chart3D.getGrouping().equals("percentstacked")) {
			chart2d = ChartFactory.createStackedAreaChart(title, "", "", dataset, orientation, true,false, false);			
		}
		else {
			chart2d = ChartFactory.createLineChart(title, "", "", dataset, orientation, true,false, false);
		}
			plot = (CategoryPlot) chart2d.getPlot();
				plot.setRangeGridlinesVisible(chart3D.getValAxis().isMajorGridlines());
				plot.setRangeGridlinePaint(Color.black);
				plot.setRangeMinorGridlinesVisible(chart3D.getValAxis().isMinorGridlines());
				
	
			CategoryItemRenderer renderer = plot.getRenderer();
			if (ChartStyles.getStyleMapping(new Integer(chart.getStyle())).intValue() > 0 ) {
			//	Set a custom color for each series from the style's palette
				ArrayList colorPalette = ThemeColorPalette.getPalette(ChartStyles.getStyleMapping(new Integer(chart.getStyle())));			
				for (int i=0;i<chart.getSeries().size();i++) {
					Color color = ((PaletteColor)colorPalette.get(i % 6)).getColor();
					renderer.setSeriesPaint(i, new GradientPaint(0.0f, 0.0f, color,
							0.0f, 0.0f, color));
				}
			}
			
			plot.setRangeMinorGridlinePaint(Color.gray);				
			plot.setBackgroundPaint(Color.white);
			
			chart2d.setBorderVisible(false);


			// Min and Max values		
		    NumberAxis axis = (NumberAxis) plot.getRangeAxis();

		    // The value-axis limits follow the same rules as drawAreaChart: max above 0 for a
		    // range, and both units positive for ticks.
		    if (chart3D.getValAxis().getMax() > 0.0) {
		    	axis.setRange(chart3D.getValAxis().getMin(),chart3D.getValAxis().getMax());
		    }
		    if (chart3D.getValAxis().getMajorUnit() > 0  && chart3D.getValAxis().getMinorUnit() > 0.0) {
			    axis.setTickUnit(new NumberTickUnit(chart3D.getValAxis().getMajorUnit()));
			    axis.setMinorTickCount((int) (chart3D.getValAxis().getMajorUnit()/chart3D.getValAxis().getMinorUnit() ));
		    }						

		chart2d.draw(g2d, rect);
	}

	/**
	 * Draw a PIE Chart from the first series, one section per category.
	 * 
	 * @param g2d  The graphics2d object
	 * @param chart The chart to be drawn
	 * @param rect The rectangle representing the draw region
	 */
	
	private static void drawPieChart(Graphics2D g2d, Chart chart, Rectangle2D rect)
	{	
		// A chart without categories draws nothing.
		if ((chart.getCategories() == null) || (chart.getCategories().size() == 0)) return;
		
		DefaultPieDataset dataset = new DefaultPieDataset();
		// Only the first series is read; at least one series must exist or get(0) throws.
		ChartSeries serie = (ChartSeries)chart.getSeries().get(0);
		
		PiePlot plot=null;
		
		JFreeChart chart2d = null;
		
			ArrayList points = serie.getPoints();
			// Labels are collected in point order so that each section can later take the series
			// color at the same position.
			ArrayList categories = new ArrayList();
			for (int j=0;j<points.size();j++) {
				DataPoint dp = (DataPoint)points.get(j);
				int catIndex = dp.getIndex();
				String category = chart.getCategories().get(new Integer(catIndex)).toString();
				dataset.setValue(category, dp.getValue());
				categories.add(category);
				
			}
						
			// No title, legend, tooltips or URLs are created, and the chart and plot backgrounds
			// are cleared so the pie shows only its sections and labels.
			chart2d = ChartFactory.createPieChart(null, dataset, false, false, false);		
			
			chart2d.setTitle((String)null);
			chart2d.setBackgroundPaint(null);			
		    chart2d.setBorderVisible(false);

			plot = (PiePlot) chart2d.getPlot();	
			plot.setCircular(true);
			plot.setBackgroundPaint(null);
			plot.setShadowPaint(null);
			plot.setOutlinePaint(null);			
		    // An alpha of 1 out of 255 makes the label background nearly transparent while still
		    // being a non-null paint.
		    plot.setLabelBackgroundPaint(new Color(255,255,255,1)); 
		    plot.setLabelShadowPaint(null);			
		    plot.setLabelOutlinePaint(null);
		    plot.setSectionOutlinesVisible(false);
		    // Simple labels sit on the sections themselves instead of being linked by lines
		    // outside the pie.
		    plot.setSimpleLabels(true);
			// labels show the percentage only
			plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{2}",NumberFormat.getNumberInstance(),NumberFormat.getPercentInstance()));

			
			// The first series' color list must hold at least as many colors as there are points,
			// since the color at position i paints the label collected at position i.
			ArrayList colors = chart.getSeriesColors(0);
			for(int i=0; i<categories.size(); i++){
				String key = (String)categories.get(i);
			    // Paints are keyed by label, so when two points share a label the later point's
			    // color is the one that remains.
			    plot.setSectionPaint(key, (Color)colors.get(i));
			    plot.setSectionOutlinePaint(key, null );
			    plot.setSectionOutlineStroke(key, null );
			}

			chart2d.draw(g2d, rect);
	}		
	
	
	/**
	 * Draw a Bar Chart, one bar per series and category.
	 * 
	 * @param g2d  The graphics2d object
	 * @param chart The chart to be drawn
	 * @param rect The rectangle representing the draw region
	 */
	private static void drawBarChart(Graphics2D g2d, Chart chart, Rectangle2D rect)
	{
		// Builds a flat bar chart from a BarChartPart. Bars use the flat painter render installed,
		// default colors by series position, and no gap between bars in a category.
		if ((chart.getCategories() == null) || (chart.getCategories().size() == 0)) return;

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		
		String title = "";
		
		JFreeChart chart2d = null;
		CategoryPlot plot = null;
		if (chart.getTitle() != null) {
			title = chart.getTitle();
		}
		else if (chart.getSeries().size() ==1){
			if (((ChartSeries)chart.getSeries().get(0)).getName() != null ) {
				title = ((ChartSeries)chart.getSeries().get(0)).getName().toString();
			}
		}
		
		for (int i=0; i< chart.getSeries().size(); i++) {
			ChartSeries serie = (ChartSeries)chart.getSeries().get(i);
			ArrayList points = serie.getPoints();
			for (int j=0;j<points.size();j++) {
				Integer catIndex = new Integer(((DataPoint)points.get(j)).getIndex());								
				Double value = new Double(((DataPoint)points.get(j)).getValue());
				String catName = chart.getCategories().get(catIndex).toString();								
				
				dataset.addValue(value, serie.getName(), catName);
				
			}	
		}
		
		// Bar charts must come in as BarChartPart or this cast throws ClassCastException.
		BarChartPart chart3D = (BarChartPart)chart;			
		PlotOrientation orientation = chart3D.getBarDirection().equals("col") ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL;

		if (chart3D.getGrouping().equals("stacked") || chart3D.getGrouping().equals("percentstacked")) {
			chart2d = ChartFactory.createStackedBarChart(title, "", "", dataset, orientation, true,false, false);
		}
		else {
			chart2d = ChartFactory.createBarChart(title, "", "", dataset, orientation, true,false, false);
		}
			plot = (CategoryPlot) chart2d.getPlot();
				plot.setRangeGridlinesVisible(chart3D.getValAxis().isMajorGridlines());
				
	
			// Both the plain and stacked factory charts use a BarRenderer or a subclass of it,
			// which this cast needs.
			BarRenderer renderer = (BarRenderer) plot.getRenderer();
				 // set this to 0.0 to remove the space between bars
				renderer.setItemMargin(0d);

				// turn off the rendering of shadows
				renderer.setShadowVisible(false);

			// Series colors come from the chart's default list by position, not from the style
			// palette used by the other drawers.
			ArrayList colors = chart.getDefaultColors();			
			for (int i=0;i<colors.size();i++) {
				renderer.setSeriesPaint(i,(Color)colors.get(i));
			}

				 // A new NumberAxis replaces the factory's range axis, so the gridline and limit
				 // settings below apply to this new axis.
				 NumberAxis axis = new NumberAxis();
				 plot.setRangeAxis(axis);
				 NumberAxis rangeAxis = axis;
				 Object range = rangeAxis.getRange();
				 Object tickBand = (Object)rangeAxis.getTickUnit();

			plot.setRangeGridlinePaint(Color.black);			
			
			
			 plot.setRangeMinorGridlinesVisible(chart3D.getValAxis().isMinorGridlines());
			 plot.setRangeMinorGridlinePaint(Color.gray);				

			plot.setBackgroundPaint(Color.white);
			
			chart2d.setBorderVisible(false);


			// Min and Max values		
		    NumberAxis rangeAxis2 = (NumberAxis) plot.getRangeAxis();
		    // Explicit limits and tick units follow the same rules as the other drawers, here
		    // applied to the replacement axis.
		    if (chart3D.getValAxis().getMax() > 0.0) {
		    	rangeAxis2.setRange(chart3D.getValAxis().getMin(),chart3D.getValAxis().getMax());
		    }
		    if (chart3D.getValAxis().getMajorUnit() > 0  && chart3D.getValAxis().getMinorUnit() > 0.0) {
			    rangeAxis2.setTickUnit(new NumberTickUnit(chart3D.getValAxis().getMajorUnit()));
			    rangeAxis2.setMinorTickCount((int) (chart3D.getValAxis().getMajorUnit()/chart3D.getValAxis().getMinorUnit() ));
		    }
			
		// Drawing last makes every renderer, axis and plot setting above take effect in this one
		// paint.
		chart2d.draw(g2d, rect);

	}
}
