package com.renririx.ooxml.vml;

import com.renririx.xml.XmlElement;
import com.renririx.ooxml.wml.DocumentContext;

import java.util.ArrayList;

/**
 * A reusable shape definition that registers itself with the document's type table when built from
 * an element.
 */
public class ShapeType extends VmlShape2 {
    private String equationXml=null;
    private String gfxData=null;
    protected String path=null;
    private String adj=null;
    private String connectLocations=null;
    protected String[] formulas=null;
    private ArrayList paths=new ArrayList();

    public ShapeType() {
        visible=true;
    }

    /**
     * Set formulas.
     * @param formulas The formulas to set.
     */
    public void setFormulas(String[] formulas) {
        this.formulas = formulas;
    }

    /**
     * Set adj.
     * @param adj The adj to set.
     */
    public void setAdj(String adj) {
        this.adj = adj;
    }

    /**
     * Sets the path attribute.
     * @param path The new value of path attribute.
     */
    public void setConnectLocations(String connectLocations) {
        this.connectLocations = connectLocations;
    }

    /** Takes the formulas of a shape, when it has any. */
    public void apply(String[] formulas) {
        if (formulas != null)
            this.formulas = formulas;
    }

    /** Takes the path of a shape, when it has one. */
    public void apply(String path) {
        if (path != null)
            this.path = path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Returns the formulas.
     * @return The formulas.
     */
    public String[] getFormulas() {
        return formulas;
    }

    /**
     * Gets the adj attribute.
     * @return The adj value.
     */
    public String getAdj() {
        return adj;
    }

    /**
     * Returns the path value.
     * @return The path value.
     */
    public String getPath() {
        return path;
    }

    /**
     * A non-null element requires a non-null context, which owns the type table.
     */
    public ShapeType(XmlElement shape,DocumentContext context) {
        super(shape,context);
        visible=true;
        if (shape!=null) {
            ArrayList<String> formulaList = null;
            String[] modifiers = null;
            XmlElement formulaCollection=shape.getChild(null,"formulas");
            if (formulaCollection!=null) {
                XmlElement[] formulaCollections=formulaCollection.getChildren(null,"f");
                // The array is created even with no f children, giving length 0 rather than null.
                // A child without eqn leaves its slot null.
                formulas=new String[formulaCollections.length];
                for(int i=0;i<formulaCollections.length;i++) {
                    if (formulaCollections[i].hasAttribute(null,"eqn"))
                        formulas[i]=formulaCollections[i].getAttribute(null,"eqn",false);
                }
            }

            //Modifiers
            String adjStr=null;
            if (shape.hasAttribute(null,"adj")) adjStr=shape.getAttribute(null,"adj",false);
            adj=adjStr;

            //Equation
            if (shape.hasAttribute(null, "equationxml"))
                equationXml=shape.getAttribute(null,"equationxml",false);
            if (shape.hasAttribute(null,"gfxdata"))
                gfxData=shape.getAttribute(null,"gfxdata",false);
            if (shape.hasAttribute(null,"path"))
                path=shape.getAttribute(null,"path",false);
            // Registration comes after parsing, so the stored object already holds its formulas,
            // adj and path. The first type registered for an id wins.
            context.getVmlShapes().register(this);
        }

    }
}
