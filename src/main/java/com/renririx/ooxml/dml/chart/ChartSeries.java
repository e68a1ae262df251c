/*
 * Reads one ser element into a series: its idx and order, the cached numeric values as DataPoint
 * objects, a display name, and per-point explosion and fill settings. Everything is parsed once by
 * the constructor, and the getters return the live collections. compareTo orders series by idx
 * alone, which Chart relies on when it sorts its series and indexes colors.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.ooxml.color.ColorUtil;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The class <code>ChartSeries</code> defines a RowSeries of a chart.
 * 
 */
public class ChartSeries implements Comparable {
	/**
	 * Explosion as percent of the default for the plot. Only for pie / doughnut
	 * charts
	 */
	private Integer explosion;

	/**
	 * Points explosion as percent of the default for the plot. Only for pie / doughnut
	 * charts
	 */
	private Map pointExplosions = new HashMap();
	
	/** Color of this row series, if exists. */
	private Color color;
	
	/** 
	 * Index of the series; series are sorted by it. */
	private int index;
	
	/**
	 * Order of the series, as read from the order element.
	 */
	private int order; 
	/** Name, if exists. Null if none. */
	private String name;
	
	/**
	 * DataPoint objects built from the numRef/numCache pt children of val, in document order.
	 */
	private ArrayList points = new ArrayList();
	
	/**
	 * dPt idx mapped to the Color parsed from that point's solid sRGB fill.
	 */
	private HashMap pointColors = new HashMap();
	
	public Integer getExplosion(){
		return this.explosion;
	}
	
	public Map getPointExplosions(){
		return this.pointExplosions;
	}
	
	public Color getColor(){
		return this.color;
	}
	
	public int getIndex(){
		return this.index;
	}
	
	public String getName(){
		return this.name;
	}
	
	public ArrayList getPoints(){
		return this.points;
	}
	
	public ChartSeries(XmlElement serElement){
		this.parseSeries(serElement);
	}
	
	/**
	 * Parse the data series of the chart.
	 * @param curSeries
	 */
	private void parseSeries(XmlElement curSeries){
		XmlElement anidxElement = curSeries.getChild(
				"http://schemas.openxmlformats.org/drawingml/2006/chart", "idx");
		if (anidxElement != null)
			index = new Integer(anidxElement.getAttribute(null,"val",true));

		XmlElement anOrderElement = curSeries.getChild(
				"http://schemas.openxmlformats.org/drawingml/2006/chart", "order");
		if (anOrderElement != null)
			order = new Integer(anOrderElement.getAttribute(null,"val",true));

		XmlElement valCache = null;
		XmlElement valElement = curSeries.getChild(
				"http://schemas.openxmlformats.org/drawingml/2006/chart", "val");
		XmlElement valrefElement;
		if (valElement != null) {
			valrefElement = valElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart",
					"numRef");
			valCache = null;
			if (valrefElement != null)
				valCache = valrefElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart",
						"numCache");
			if (valCache != null) {
				// A missing numRef or numCache leaves points empty, and getSeriesColors then
				// produces no colors for this series.
				XmlElement[] points = valCache.getChildren("http://schemas.openxmlformats.org/drawingml/2006/chart",
						"pt");
				if (points.length > 0) {
					for (int cp = 0; cp < points.length; cp++) {
						this.points.add(new DataPoint(points[cp]));
					}
				}
			}
		}
		//row series name
		XmlElement tx = curSeries.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "tx");
		// A strRef takes the v text of the first cached pt. A tx with no strRef takes its own v
		// child. A strRef without strCache leaves the name null.
		if (tx!= null){
			XmlElement rElement = tx.getChild(
					"http://schemas.openxmlformats.org/drawingml/2006/chart", "strRef");
			XmlElement anStrCacheElement = null;
			if (rElement != null)
				anStrCacheElement = rElement.getChild(
						"http://schemas.openxmlformats.org/drawingml/2006/chart", "strCache");
			if (anStrCacheElement != null) {
				XmlElement aPointElement = anStrCacheElement.getChild(
						"http://schemas.openxmlformats.org/drawingml/2006/chart", "pt");
				if (aPointElement != null)
					name = aPointElement.getChild(
							"http://schemas.openxmlformats.org/drawingml/2006/chart", "v").getText(true);
			}else if (rElement == null){
				name = tx.getChild(
						"http://schemas.openxmlformats.org/drawingml/2006/chart", "v").getText(true);
				
			}
			
			
		}else{
			// Only a series without tx gets this generated name; idx 0 gives Series1, since index
			// was read earlier in this method.
			name = "Series"+(index+1);
		}
		//explosion  for pie charts
		XmlElement explosionEl = curSeries.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "explosion");
		if(explosionEl != null){
			this.explosion = new Integer(explosionEl.getAttribute(null,"val",true));
		}
		
		//explosions with data points  for pie charts
		XmlElement dptElement;
		XmlElement[] dptElements = curSeries.getChildren("http://schemas.openxmlformats.org/drawingml/2006/chart", "dPt");
		if (dptElements != null) {
			Integer ptIndex = null;
			Integer ptExplosion = null;
			for (int i = 0; i < dptElements.length; i++) {
				// The defaults of 0 are reset for every dPt. A dPt without idx is therefore stored
				// under key 0, and a later dPt with the same idx overwrites the earlier entries in
				// both maps.
				ptIndex = new Integer(0);
				ptExplosion = new Integer(0);
				dptElement = dptElements[i];
				XmlElement idx = dptElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart",
						"idx");
				if (idx != null)
					ptIndex = new Integer(idx.getAttribute(null, "val",
							true));
				XmlElement explosion = dptElement.getChild(
						"http://schemas.openxmlformats.org/drawingml/2006/chart", "explosion");
				if (explosion != null)
					ptExplosion = new Integer(explosion.getAttribute(
							null, "val", true));
				this.pointExplosions.put(ptIndex, ptExplosion);
				XmlElement spPr = dptElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "spPr");
				// Only a solid sRGB fill becomes a point color. Other fills leave no entry, so
				// Chart.getSeriesColors keeps its palette color for that point.
				if (spPr != null) {
					XmlElement solidFill = spPr.getChild(
							"http://schemas.openxmlformats.org/drawingml/2006/main", "solidFill");
					if (solidFill != null) {
						XmlElement srgbClr = solidFill
								.getChild(
										"http://schemas.openxmlformats.org/drawingml/2006/main",
										"srgbClr");
						if (srgbClr != null) {
							String sColor = srgbClr.getAttribute(null,"val", true);
							this.pointColors.put(ptIndex, ColorUtil.parseColor(sColor));
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Equal idx values compare as 0, so series sharing an idx keep their document order under
	 * Collections.sort, which is stable.
	 */
	public int compareTo(Object o) {
		ChartSeries other = (ChartSeries)o;
		int result=0;
		
		if (this.getIndex() > other.getIndex())
				result = 1;
		else if (this.getIndex() < other.getIndex()) 
				result = -1; 
		return result;	
	}
	
	public HashMap getPointColors(){
		return this.pointColors;
	}

}
