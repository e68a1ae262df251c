/*
 * Loads a diagram drawing part and turns the shapes in its spTree into shape objects for a slide.
 * parseDrawing works out the part's relationships path, reads the part, and builds one object for
 * each recognised child. It appends each object, tagged with a numeric kind, to the list that
 * getShapes returns.
 */
package com.renririx.ooxml.dml.diagram;

import com.renririx.ooxml.common.OoxmlException;
import com.renririx.ooxml.common.PartContext;
import com.renririx.ooxml.dml.ConnectionShape;
import com.renririx.ooxml.dml.GraphicFrame;
import com.renririx.ooxml.dml.GroupShape;
import com.renririx.ooxml.dml.PicturePart;
import com.renririx.ooxml.dml.Shape2;
import com.renririx.ooxml.dml.TaggedValue;
import com.renririx.ooxml.pml.SlidePart;
import com.renririx.opc.OpcPackage2;
import com.renririx.xml.XmlElement;

import java.util.ArrayList;

public class DiagramDrawing {
							
    /**
     * This list grows across calls, because parseDrawing never clears it, so parsing twice on one
     * instance appends the shapes again.
     */
    protected ArrayList shapes = new ArrayList();
	
    public DiagramDrawing() {}
    
	public void parseDrawing(String partName, PartContext doc, SlidePart slide) {
        XmlElement dataElem;
		String drawingFilePart = "ppt/diagrams/";
		String drawingFile = "";
		String relationsFilePart = "ppt/diagrams/_rels/";
		String relationsFile = "";
		
		int pos;
        
        // For ppt/diagrams/drawing1.xml, the split gives the relationships folder
        // ppt/diagrams/_rels/, the file drawing1.xml.rels and the drawing name drawing1.xml.
        pos = partName.lastIndexOf("/");
        
        if(pos > -1) {
            relationsFilePart = partName.substring(0, pos+1) + "_rels/";
            relationsFile = partName.substring(pos+1) + ".rels";
            drawingFile = partName.substring(pos + 1);
        }
        else {
            // a bare file name is resolved against the slides folder
            drawingFilePart = "ppt/slides/";
            // A bare name such as drawing1.xml is read from ppt/slides/drawing1.xml, while its
            // relationships are still looked up at ppt/diagrams/_rels/drawing1.xml.rels.
            relationsFilePart = "ppt/diagrams/_rels/";
            relationsFile = partName + ".rels";
            drawingFile=partName;
            partName = drawingFilePart + partName;
        }
        
		
        doc.getStream().log(1, "Parseing Drawing   :" + drawingFile + "    Started");            
		
		// The relationships of this drawing part are handed to the shape, picture and picture-part
		// constructors below.
		OpcPackage2 partRelations = new OpcPackage2(doc.getOpcPackage(), relationsFilePart + relationsFile);
        
        if((dataElem = XmlElement.parse(doc.getOpcPackage().getPartStream(partName))) != null) {
        
			XmlElement spTree = dataElem.getChild(null, "spTree");
			Object shape = null;
            
            if(spTree != null) {
                int shapeType = 0;
                XmlElement children[] = spTree.getChildren(null, null);
				
                for (int i = 0; i < children.length; i++) {
                    // The interrupt flag is checked for each child, so a caller can stop a long
                    // parse; the stop surfaces as OoxmlException.
                    if(Thread.currentThread().isInterrupted()) throw new OoxmlException();
                    
                    shape = null;
                    
					String name = children[i].getLocalName();
                    
					// The tag kinds are 1 for a shape, 2 for a group, 3 for a picture, 5 for a
					// graphic frame and 6 for a connector; any other element leaves shape null and
					// is skipped.
					if(name.equals("sp")) { // AutoShape
                        shapeType = 1;
						shape = new Shape2(children[i], slide, partRelations, false);
					}
					else if(name.equals("pic")) { // Picture
                        shapeType = 3;
						shape = new PicturePart(children[i], slide, partRelations, false);
					}
					else if(name.equals("grpSp")) { // Group
						shapeType = 2;
						shape = new GroupShape(children[i], slide);
					}
					else if(name.equals("cxnSp")) { // Connection
						shapeType = 6;
						shape = new ConnectionShape(children[i], slide, false);
					}
					else if(name.equals("graphicFrame")) { // Graphic frame
						shapeType = 5;
						shape = new GraphicFrame(children[i], slide);
					}
                    
                    if(shape != null) {
                        shapes.add(new TaggedValue(shapeType, shape));
                    }
                }
            }
        }
    }
    
    public ArrayList getShapes() { return shapes; }
}
