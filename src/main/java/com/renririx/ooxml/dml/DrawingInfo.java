/*
 * Collects the layout of a Word drawing (distance from text, position, size, effect margins, wrap
 * mode) and the picture or chart it shows. The constructor parses the anchor or inline element
 * itself, then passes each of its children in the wordprocessingDrawing namespace back into parse,
 * which dispatches on the local name. Lengths arrive in EMUs and are divided by 12700 to give
 * points. A field that is never touched keeps -1 or "none" to mark an absent value.
 */
package com.renririx.ooxml.dml;

import com.renririx.ooxml.common.ImageSource;
import com.renririx.ooxml.dml.chart.ChartReader;
import com.renririx.ooxml.dml.chart.Chart;
import com.renririx.ooxml.wml.DocumentContext;
import com.renririx.xml.XmlElement;

public class DrawingInfo{
	
	/**
	 * Distances from surrounding text in points, read from distT, distB, distL and distR on the
	 * anchor or inline element; -1 when the attribute is absent.
	 */
	private float distTop = -1;
	private float distBottom = -1;
	private float distLeft = -1;
	private float distRight = -1;
	
	/**
	 * Raw integer read from the simplePos attribute of the root element; the coordinates come
	 * separately from the simplePos child element.
	 */
	private int simplePosMode = -1;
	private float simplePosX = -1;
	private float simplePosY = -1;
	
	private int behindDoc = -1;
	
	/**
	 * Each axis keeps the relativeFrom string and either an offset in points or an align string
	 * from positionH or positionV; all three stay at their defaults unless relativeFrom is
	 * present.
	 */
	private String horizontalRelativeFrom = "none";
	private float horizontalOffset = -1;
	private String horizontalAlign = "none";
	
	private String verticalRelativeFrom = "none";
	private float verticalOffset = -1;
	private String verticalAlign = "none";
	
	/**
	 * Size from the extent element's cx and cy in points, e.g. cx 914400 gives 72.0.
	 */
	private float extentWidth = -1;
	private float extentHeight = -1;
	
	/**
	 * Extra margins in points from effectExtent's l, t, r and b attributes.
	 */
	private float effectLeft = -1;
	private float effectTop  = -1;
	private float effectRight = -1;
	private float effectBottom  = -1;
	
	/**
	 * 1 none (default), 2 square, 3 top and bottom, 4 through, 5 tight, each set by the matching
	 * wrap child element.
	 */
	private int wrapType = 1;
	
	/**
	 * Order matters: root attributes and graphic content are read first, then each namespaced
	 * child overwrites only its own fields; a child whose name matches nothing changes nothing.
	 */
	public DrawingInfo(XmlElement inputEl, DocumentContext ctx) {
		
		parse(inputEl,ctx);
		
		XmlElement nokhods = inputEl.getChild("http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing",null);
		while(nokhods != null){
			parse(nokhods, ctx);
			nokhods = nokhods.getNextSibling("http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing",null);
		}
		
	}
	
	
	
	/**
	 * Leaves every field at its default, for callers that fill it through setters.
	 */
	public DrawingInfo() {
		
		
	}



	/**
	 * Works in two modes: a child element sets only the fields belonging to its name and returns,
	 * while an anchor or inline element sets the spacing and mode attributes and reads the
	 * graphic.
	 */
	public void parse(XmlElement inputEl, DocumentContext ctx) {
		//inputEl = anchor or inline element, or one of their children
		
		if ((!inputEl.getLocalName().equals("anchor"))
				&&(!inputEl.getLocalName().equals("inline"))) {
			
			if (inputEl.getLocalName().equals("simplePos")) {
				if (inputEl.hasAttribute(null, "x")) {
					// Only attributes that are present are read, so a missing x or y keeps its
					// earlier value.
					simplePosX = inputEl.getFloatAttribute(null, "x", -1.0F) / 12700.0F;
				}
				if (inputEl.hasAttribute(null, "y")) {
					simplePosY = inputEl.getFloatAttribute(null, "y", -1.0F) / 12700.0F;
				}
				
				return;
			}
			
			if (inputEl.getLocalName().equals("positionH")) {
				if (inputEl.hasAttribute(null, "relativeFrom")) {
					
					horizontalRelativeFrom = inputEl.getAttribute(null, "relativeFrom", false);
					
					if(inputEl.getChild(null, "posOffset") != null) {
						// The posOffset text goes through Float.parseFloat, so empty or
						// non-numeric text throws NumberFormatException; 127000 gives 10.0 points.
						horizontalOffset = Float.parseFloat(inputEl.getChild(null, "posOffset").getText(false)) / 12700;
					}
					
					if(inputEl.getChild(null, "align") != null) {
						// The align text is kept as written, and an offset read above is kept
						// alongside it.
						horizontalAlign = inputEl.getChild(null, "align").getText(false);
					}
				}
				
				return;
			}

			if (inputEl.getLocalName().equals("positionV")) {
				if (inputEl.hasAttribute(null, "relativeFrom")) {
					
					verticalRelativeFrom = inputEl.getAttribute(null, "relativeFrom", false);
					
					if(inputEl.getChild(null, "posOffset") != null) {
						// Same conversion as the horizontal offset.
						verticalOffset = Float.parseFloat(inputEl.getChild(null, "posOffset").getText(false)) / 12700;
					}
					
					if(inputEl.getChild(null, "align") != null) {
						verticalAlign = inputEl.getChild(null, "align").getText(false);
					}
				}
				
				return;
			}
			
			if (inputEl.getLocalName().equals("extent")) {
				if (inputEl.hasAttribute(null, "cx")) {
					extentWidth = inputEl.getFloatAttribute(null, "cx", -1.0F) / 12700.0F;
				}
				if (inputEl.hasAttribute(null, "cy")) {
					extentHeight = inputEl.getFloatAttribute(null, "cy", -1.0F) / 12700.0F;
				}
				
				return;
			}

			if (inputEl.getLocalName().equals("effectExtent")) {
				if (inputEl.hasAttribute(null, "l")) {
					effectLeft = inputEl.getFloatAttribute(null, "l", -1.0F) / 12700.0F;
				}
				if (inputEl.hasAttribute(null, "t")) {
					effectTop = inputEl.getFloatAttribute(null, "t", -1.0F) / 12700.0F;
				}
				if (inputEl.hasAttribute(null, "r")) {
					effectRight = inputEl.getFloatAttribute(null, "r", -1.0F) / 12700.0F;
				}
				if (inputEl.hasAttribute(null, "b")) {
					effectBottom = inputEl.getFloatAttribute(null, "b", -1.0F) / 12700.0F;
				}
				
				return;
			}

			// Each wrap element sets wrapType and returns; if several appear, the last one read
			// wins.
			if (inputEl.getLocalName().equals("wrapNone")) {
				wrapType = 1;
				
				return;
			}
			
			if (inputEl.getLocalName().equals("wrapSquare")) {
				wrapType = 2;

				return;
			}

			if (inputEl.getLocalName().equals("wrapThrough")) {
				wrapType = 4;
				
				return;
			}

			if (inputEl.getLocalName().equals("wrapTight")) {
				wrapType = 5;
				
				return;
			}

			if (inputEl.getLocalName().equals("wrapTopAndBottom")) {
				wrapType = 3;
				
				return;
			}

			// Any other child name leaves every field unchanged.
			return;
		}		
		
		// Reached only for an anchor or inline element.
		if (inputEl.hasAttribute(null, "distT")) {
			distTop = inputEl.getFloatAttribute(null, "distT", -1.0F) / 12700.0F;
		}
		if (inputEl.hasAttribute(null, "distB")) {
			distBottom = inputEl.getFloatAttribute(null, "distB", -1.0F) / 12700.0F;
		}
		if (inputEl.hasAttribute(null, "distL")) {
			distLeft = inputEl.getFloatAttribute(null, "distL", -1.0F) / 12700.0F;
		}
		if (inputEl.hasAttribute(null, "distR")) {
			distRight = inputEl.getFloatAttribute(null, "distR", -1.0F) / 12700.0F;
		}
		if (inputEl.hasAttribute(null, "simplePos")) {
			simplePosMode = inputEl.getIntAttribute(null, "simplePos", -1);
		}

		if (inputEl.hasAttribute(null, "behindDoc")) {
			behindDoc = inputEl.getIntAttribute(null, "behindDoc", -1);
		}
		
		// The picture and chart lookups run independently; when both are present, contentKind ends
		// at 2 and both blipFill and chart are set.
		XmlElement graphic = inputEl.getChild("http://schemas.openxmlformats.org/drawingml/2006/main","graphic");
		if(graphic != null)
		{
			XmlElement graphicData = graphic.getChild(null, "graphicData");
			if(graphicData != null)
			{
				
				XmlElement pic = graphicData.getChild("http://schemas.openxmlformats.org/drawingml/2006/picture", "pic");
				if(pic != null)
				{
					contentKind = 1;
					XmlElement blipFillEl = pic.getChild(null, "blipFill");
					if (blipFillEl != null) {
						blipFill = new BlipFill(blipFillEl, ctx.getRelationships(), ctx.getPackage());
					}
				}

				XmlElement chartEl = graphicData.getChild(null, "chart");
				if(chartEl != null)
				{
					contentKind = 2;
					// The chart's r:id is resolved through the document relationships to a part
					// name, which ChartReader reads into a Chart.
					String rId = chartEl.getAttribute(null, "r:id", true);
					String fileName = ctx.getRelationships().getRelationship(rId).getTarget();
					chart = new ChartReader().readChart(fileName, ctx);
				}

            }

		}
		
	}

    
	/**
	 * Field initializers run before the constructor body wherever they are declared, so this null
	 * does not overwrite what parse sets.
	 */
	private BlipFill blipFill = null;

	/**
	 * Set only when a chart element is found; otherwise null.
	 */
	Chart chart;
	// 1 = picture, 2 = chart
	private int contentKind;

	public float getDistTop() {
		return distTop;
	}



	public float getDistBottom() {
		return distBottom;
	}



	public float getDistLeft() {
		return distLeft;
	}



	public float getDistRight() {
		return distRight;
	}

	/**
	 * @param contentKind the contentKind to set
	 */
	public void setContentKind(int contentKind) {
		this.contentKind = contentKind;
	}

	/**
	 * @return the simplePosMode
	 */
	public int getSimplePosMode() {
		return simplePosMode;
	}



	/**
	 * @param relativePosMode the simplePosMode to set
	 */
	public void setSimplePosMode(int relativePosMode) {
		this.simplePosMode = relativePosMode;
	}



	/**
	 * @return the simplePosX
	 */
	public float getSimplePosX() {
		return simplePosX;
	}



	/**
	 * @param relativeX the simplePosX to set
	 */
	public void setSimplePosX(float relativeX) {
		this.simplePosX = relativeX;
	}



	/**
	 * @return the simplePosY
	 */
	public float getSimplePosY() {
		return simplePosY;
	}



	/**
	 * @param relativeY the simplePosY to set
	 */
	public void setSimplePosY(float relativeY) {
		this.simplePosY = relativeY;
	}



	/**
	 * @return the horizontalRelativeFrom
	 */
	public String getHorizontalRelativeFrom() {
		return horizontalRelativeFrom;
	}



	/**
	 * @param horizontalRelativeFrom the horizontalRelativeFrom to set
	 */
	public void setHorizontalRelativeFrom(String horizontalRelativeFrom) {
		this.horizontalRelativeFrom = horizontalRelativeFrom;
	}



	/**
	 * @return the verticalRelativeFrom
	 */
	public String getVerticalRelativeFrom() {
		return verticalRelativeFrom;
	}



	/**
	 * @param verticalRelativeFrom the verticalRelativeFrom to set
	 */
	public void setVerticalRelativeFrom(String verticalRelativeFrom) {
		this.verticalRelativeFrom = verticalRelativeFrom;
	}



	/**
	 * @return the extentWidth
	 */
	public float getExtentWidth() {
		return extentWidth;
	}



	/**
	 * @param extentWidth the extentWidth to set
	 */
	public void setExtentWidth(float extentWidth) {
		this.extentWidth = extentWidth;
	}



	/**
	 * @return the extentHeight
	 */
	public float getExtentHeight() {
		return extentHeight;
	}



	/**
	 * @param extentHeight the extentHeight to set
	 */
	public void setExtentHeight(float extentHeight) {
		this.extentHeight = extentHeight;
	}



	/**
	 * @return the horizontalOffset
	 */
	public float getHorizontalOffset() {
		return horizontalOffset;
	}



	/**
	 * @param horizontalOffset the horizontalOffset to set
	 */
	public void setHorizontalOffset(float horizontalOffset) {
		this.horizontalOffset = horizontalOffset;
	}



	/**
	 * @return the verticalOffset
	 */
	public float getVerticalOffset() {
		return verticalOffset;
	}



	/**
	 * @param verticalOffset the verticalOffset to set
	 */
	public void setVerticalOffset(float verticalOffset) {
		this.verticalOffset = verticalOffset;
	}



	/**
	 * @return the horizontalAlign
	 */
	public String getHorizontalAlign() {
		return horizontalAlign;
	}



	/**
	 * @param horizontalAlign the horizontalAlign to set
	 */
	public void setHorizontalAlign(String horizontalAlign) {
		this.horizontalAlign = horizontalAlign;
	}



	/**
	 * @return the verticalAlign
	 */
	public String getVerticalAlign() {
		return verticalAlign;
	}



	/**
	 * @param verticalAlign the verticalAlign to set
	 */
	public void setVerticalAlign(String verticalAlign) {
		this.verticalAlign = verticalAlign;
	}



	/**
	 * @return the behindDoc
	 */
	public int getBehindDoc() {
		return behindDoc;
	}



	/**
	 * @param behindDoc the behindDoc to set
	 */
	public void setBehindDoc(int behindDoc) {
		this.behindDoc = behindDoc;
	}



	/**
	 * @return the wrapType
	 */
	public int getWrapType() {
		return wrapType;
	}



	/**
	 * @param wrapType the wrapType to set
	 */
	public void setWrapType(int wrapType) {
		this.wrapType = wrapType;
	}

	public ImageSource getPictureData()
    {
        // Null when no picture was parsed, as with a chart or an empty graphic.
        if (blipFill == null) {
            return null;
        }
        return blipFill.getImage();
    }



	public BlipFill getBlipFill() {
		return blipFill;
	}



	public void setBlipFill(BlipFill blipFill) {
		this.blipFill = blipFill;
	}

	
	/**
	 * @return the contentKind
	 */
	public int getContentKind() {
		// 0 when parse found neither a picture nor a chart, since the field has no initializer.
		return contentKind;
	}

	/**
	 * @return the chart
	 */
	public Chart getChart() {
		return chart;
	}

}
