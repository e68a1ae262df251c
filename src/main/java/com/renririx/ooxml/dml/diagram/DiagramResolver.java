/*
 * Decides how a diagram data part is shown: as the shapes of its drawing part or, failing that, as
 * text paragraphs. resolveDiagram follows the dataModelExt relationship id to the drawing part and
 * parses it with DiagramDrawing. When that yields no shapes, or when there is no extension list,
 * it parses the data part with DiagramTextParser instead.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.PartContext;
import com.renririx.ooxml.pml.SlidePart;
import com.renririx.opc.OpcPackage2;
import com.renririx.xml.XmlElement;

public class DiagramResolver {
    protected OpcPackage2 partRelations = null;
    
    protected PartContext context = null;
    
    public DiagramResolver() {}
    
    public Object resolveDiagram(String partName, PartContext doc, OpcPackage2 partRelations, SlidePart slide) {
        XmlElement dataElem;
		Object diagramObj = null;
		String drawingFile = "";
		int pos;
        
        // These fields are overwritten on every call, so they hold only the most recent diagram's
        // context.
        this.context = doc;
        this.partRelations = partRelations;
        
        
        // If the data part does not parse, or extLst has no ext child, the result stays null;
        // otherwise it is a DiagramDrawing or a DiagramTextParser, so callers must check its type.
        if((dataElem = XmlElement.parse(doc.getOpcPackage().getPartStream(partName))) != null) {
        
			pos = partName.lastIndexOf("/");
			drawingFile = partName.substring(pos + 1);
            
            doc.getStream().log(1, "Parseing Diagram Data to get the drawing.xml path :" + drawingFile + "    Started");
			
            XmlElement extLst = dataElem.getChild("http://schemas.openxmlformats.org/drawingml/2006/diagram", "extLst");
			
            if(extLst != null) {
                XmlElement ex = extLst.getChild(null, "ext");
                
                if(ex != null) {
                    XmlElement dataModelExt = ex.getChild(null, "dataModelExt");
                    
                    String relId = dataModelExt.getAttribute(null, "relId", true);
                    // The relationship id is resolved through the partRelations passed in, and its
                    // target becomes the part name given to parseDrawing.
                    String target = partRelations.getRelationship(relId).getTarget();
                    
                    DiagramDrawing diagramDraw = new DiagramDrawing();            
                    diagramDraw.parseDrawing(target, doc, slide);
                    
                    // fall back to the diagram text when the drawing has no shapes
                    if(diagramDraw.getShapes().size() > 0)
                        diagramObj = diagramDraw;
                    else {
                        DiagramTextParser diagramText = new DiagramTextParser(doc, slide);
                        diagramText.parseDiagramData(partName);
                        
                        diagramObj = diagramText;
                    }
                }
            }
            else {
                doc.getStream().log(3, "drawing file  :" + drawingFile + "    not found");
                
                DiagramTextParser diagramText = new DiagramTextParser(doc, slide);
                diagramText.parseDiagramData(partName);
                
                diagramObj = diagramText;
            }
        }
        
		return diagramObj;
    }

 

}
