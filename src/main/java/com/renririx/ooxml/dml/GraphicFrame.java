/*
 * Parses a slide graphic frame: its xfrm becomes a FrameTransform, then the graphicData uri picks
 * which content object to build from a table, an OLE object, a chart part or a diagram.
 * contentType records the choice as 1 table, 2 chart, 3 diagram, 4 OLE, or -1 when none applies.
 * The slide part supplies the presentation context and relationships that the content readers use.
 */
package com.renririx.ooxml.dml;

import com.renririx.opc.OpcPackage2;
import com.renririx.ooxml.dml.chart.ChartReader;
import com.renririx.ooxml.dml.diagram.DiagramResolver;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.ooxml.pml.SlidePart;
import com.renririx.xml.XmlElement;

public class GraphicFrame {
	
	private FrameTransform transform;
	private int contentType = -1;
	private Object content = null;

	protected PresentationContext template = null;
    protected OpcPackage2 relations = null;
	
	public GraphicFrame() {
		
	}

    /**
     * A null slide part throws before parsing, so template and relations are set whenever
     * parseFrame runs from here.
     */
    public GraphicFrame(XmlElement frameElement, SlidePart slidePart) {
        if(slidePart != null)
        {
            template = slidePart.getPresentation();
            relations = slidePart.getRelations();
        } else {
            throw new NullPointerException("GraphicFrame is null");
        }
        parseFrame(frameElement, slidePart);
    }
	
	private boolean parseFrame(XmlElement frameElement, SlidePart slidePart)
    {
        // Logging at level 1 happens only when a template is set.
        if(slidePart == null)
        {
            if(template != null)
                template.getStream().log(1, "GraphicFrame.java parse(XmlElement ,SlideTemplate) : slideTemplate Is null");
            return false;
        }
        if(frameElement == null)
        {
            if(template != null)
                template.getStream().log(1, "GraphicFrame.java parse(XmlElement ,SlideTemplate) : XmlElement Is null");
            return false;
        }
        Object inputValue = null;
        // The transform is built before the graphic checks, so it exists even when parsing stops
        // early with contentType -1 and content null.
        transform = new FrameTransform();
        transform.parse(frameElement.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "xfrm"));
		
		
		XmlElement g = frameElement.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "graphic");
		if (g == null)
			return false;
		
		XmlElement gData = g.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "graphicData");
		if (gData == null)
			return false;
		
		if (!gData.hasAttribute(null, "uri"))
			return false;
		
		// The uri must match exactly; an unknown uri falls through with content null and
		// contentType -1 but still returns true.
		String uri = gData.getAttribute(null, "uri", false);
		if (uri.equals("http://schemas.openxmlformats.org/drawingml/2006/table")) {
			this.contentType = 1;
			XmlElement el = gData.getChild("http://schemas.openxmlformats.org/drawingml/2006/main", "tbl");
			content = new Table(el, this.template, slidePart.getColorMap());
		}
		else if (uri.equals("http://schemas.openxmlformats.org/presentationml/2006/ole")) {
			this.contentType = 4;
			XmlElement el = gData.getChild("http://schemas.openxmlformats.org/presentationml/2006/main", "oleObj");
			content = new OleObject(el, this.template, this.relations);
		}
		else if (uri.equals("http://schemas.openxmlformats.org/drawingml/2006/chart")) {
			this.contentType = 												2;
			XmlElement el = gData.getChild("http://schemas.openxmlformats.org/drawingml/2006/chart", "chart");
			// The r:id is resolved through the slide's relationships to a part name, which
			// ChartReader reads with the presentation context.
			String rId = el.getAttribute(null, "r:id", true);
			String fileName = relations.getRelationship(rId).getTarget();
			content = new ChartReader().readChart(fileName, this.template);
		}
		else if (uri.equals("http://schemas.openxmlformats.org/drawingml/2006/diagram")) {
			this.contentType = 												3;
			XmlElement el = gData.getChild("http://schemas.openxmlformats.org/drawingml/2006/diagram", "relIds");
			// The diagram is reached through the r:dm relationship, and DiagramResolver also
			// receives the relationships and the slide part.
			String rId = el.getAttribute(null, "r:dm", true);
			String fileName = relations.getRelationship(rId).getTarget();
			content = new DiagramResolver().resolveDiagram(fileName, this.template,this.relations,slidePart);
		}

        return true;
    }

	public FrameTransform getTransform() {
		return transform;
	}

	public int getContentType() {
		return contentType;
	}

	public Object getContent() {
		return content;
	}
}
