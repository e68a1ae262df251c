/*
 * Collects the text of a diagram's data points as paragraphs for use when no drawing is available.
 * parseDiagramData walks every pt in the data part's ptLst, parses each one's t element into
 * paragraphs, and appends them to a list. getItems then wraps that list as block content.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.PartContext;
import com.renririx.ooxml.dml.TextBody;
import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.pml.PresentationContext;
import com.renririx.ooxml.pml.SlidePart;
import com.renririx.xml.XmlElement;

import java.awt.Color;
import java.util.ArrayList;

public class DiagramTextParser {
    
    /**
     * Holds the paragraphs gathered by parseDiagramData in document order; a second call appends
     * more.
     */
    ArrayList characters = new ArrayList();
	
    protected PartContext context = null;
    protected SlidePart slide = null;
    
	public DiagramTextParser(PartContext doc, SlidePart part) {
        super();		
        this.context = doc;
        this.slide = part;
	}
    
    public void parseDiagramData(String partName) {
        XmlElement dataElem;
		String dataFile = "";
		int pos;
        
                
        if((dataElem = XmlElement.parse(context.getOpcPackage().getPartStream(partName))) != null) {
        
			pos = partName.lastIndexOf("/");
			dataFile = partName.substring(pos + 1);
            
            context.getStream().log(1, "Parseing Diagram Data to get data  :" + dataFile + "    Started");
			
			if(dataElem != null) {
                XmlElement ptLst = dataElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/diagram", "ptLst");
				
				if (ptLst != null) {
                    XmlElement pt = ptLst.getChild(null, "pt");
                    
					while (pt != null) {
						XmlElement t = pt.getChild(null, "t");
                        
						if (t != null) {
							// Text gets the slide's color map and a default black Arial face;
							// context must be a PresentationContext, or the cast throws
							// ClassCastException.
							TextBody textBody = new TextBody(null, null, slide.getColorMap());
							textBody.setFace("Arial.ttf", Color.black);
                            textBody.parse(t, (PresentationContext)context);
							
							for (int i = 0; i < textBody.getParagraphs().size(); i++) {
								Paragraph para  = (Paragraph)textBody.getParagraphs().get(i);
								// Only paragraphs whose text with tabs is exactly one space are
								// dropped.
								if(para.getTextWithTabs().equals(" ") == false)
									characters.add(para);
							}
						}
                        
						pt = pt.getNextSibling(null, "pt");
					}
                    
                    
				}		
        
			}
        }
    }

    
	/**
	 * Builds a new list on each call, wrapping every stored paragraph in a BlockContent created
	 * with the value 1.
	 */
	public ArrayList getItems() {        
        ArrayList blocks = new ArrayList();
        
		for (int i=0; i < characters.size(); i++) {			
			blocks.add(new BlockContent(1, (Paragraph)characters.get(i)));
        }
        
        return blocks;
	}
}
