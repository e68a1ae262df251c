/*
 * Holds a VML shape's path and formulas and turns path text into PathCommand objects. The
 * constructor copies the formulas' eqn values and the adj, equationxml, gfxdata, path and type
 * attributes. The static parsePath splits a path string into commands, each with the numbers that
 * follow it, using isPathCommand and parseCoordinates. getTypeAttributes and getTypePath hand the
 * same formulas and path on for ShapeType.apply.
 */
package com.renririx.ooxml.vml;

import com.renririx.xml.XmlElement;
import com.renririx.ooxml.wml.DocumentContext;

import java.util.ArrayList;

public class PathShape extends VmlShape2 {
    private ArrayList segments=new ArrayList();
    private String equationXml=null;
    private String type=null;
    private String gfxData=null;
    private String adj=null;
    private String path;

    /**
     * Stays null when there is no formulas child or it has no f children; an f without eqn leaves
     * a null slot.
     */
    private String formulas[]=null;
    public PathShape(XmlElement shape,DocumentContext context) {
        super(shape,context);
        visible=true;
        if (shape!=null) {
            ArrayList<String> formulaList = null;
            String[] modifiers = null;
            XmlElement formulaCollection=shape.getChild(null,"formulas");
            if (formulaCollection!=null) {
                XmlElement[] formulaCollections=formulaCollection.getChildren(null,"f");
                if (formulaCollections.length>0) {
                    formulas=new String[formulaCollections.length];
                    for(int i=0;i<formulaCollections.length;i++) {
                        if (formulaCollections[i].hasAttribute(null,"eqn"))
                            formulas[i]=formulaCollections[i].getAttribute(null,"eqn",false);
                    }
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
            if (shape.hasAttribute(null,"type"))
                type=shape.getAttribute(null,"type",false);

        }
    }

    public PathShape() {
        visible=true;
    }

    /**
     * Returns the segments attribute.
     * @return The segments attribute.
     */
    public ArrayList getSegments() {
        return segments;
    }

    /**
     * Sets the segments attribute.
     * @param segments The new segments value.
     */
    public void setSegments(ArrayList segments) {
        this.segments = segments;
    }

    /**
     * Gets the adj attribute.
     * @return The adj value.
     */
    public String getAdj() {
        return adj;
    }

    /**
     * Get the path formulas.
     * @return The path formulas.
     */
    public String[] getFormulas() {
        return formulas;
    }

    /**
     * Returns the path value.
     * @return The path value.
     */
    public String getPath() {
        return path;
    }

    /** @return the formulas to carry over to the shape's type */
    public String[] getTypeAttributes() {
        // Returns the same array as getFormulas; ShapeType.apply keeps its own formulas when this
        // is null.
        return formulas;
    }

    /** @return the path to carry over to the shape's type */
    public String getTypePath() {
        return path;
    }

    public void setPath(String path) {
        this.path=path;
    }

    /**
     * Returns the type value.
     * @return The type value.
     */
    public String getType() {
        return type;
    }

    /**
     * Example: "m0,0l10,10xe" becomes "&m&0,0&l&10,10&x&&e&", whose non-empty pieces give m [0,0],
     * l [10,10], x and e, the last two with empty argument lists.
     */
    public static ArrayList parsePath(String path) {
        ArrayList commands=new ArrayList();
        String[] pathCommands={"nf","ns","ae","al","at","ar","wa","wr","qx","qy","qb","m","l","c","x","e","t","r","v"};

        //remove obsoletes
        String errorFiltered=path.replaceAll("ha","");
        // Removing "ha" through "hi" before qualifying keeps their letters from being read as
        // commands.
        errorFiltered=errorFiltered.replaceAll("hb","");
        errorFiltered=errorFiltered.replaceAll("hc","");
        errorFiltered=errorFiltered.replaceAll("hd","");
        errorFiltered=errorFiltered.replaceAll("he","");
        errorFiltered=errorFiltered.replaceAll("hf","");
        errorFiltered=errorFiltered.replaceAll("hg","");
        errorFiltered=errorFiltered.replaceAll("hh","");
        errorFiltered=errorFiltered.replaceAll("hi","");

        //1.qualify commands

        for(int i=0;i<pathCommands.length;i++) {
            // Two-letter names come first in the array; a later one-letter pass splits some of
            // them again, such as "&ae&" into "&a&e&&".
            errorFiltered=errorFiltered.replaceAll(pathCommands[i],"&"+pathCommands[i]+"&");
        }
        //2.handle overlap of commands
        errorFiltered=errorFiltered.replaceAll("a&e&","ae&");
        errorFiltered=errorFiltered.replaceAll("a&l&","al&");
        errorFiltered=errorFiltered.replaceAll("a&t&","at&");
        errorFiltered=errorFiltered.replaceAll("a&r&","ar&");
        errorFiltered=errorFiltered.replaceAll("w&r&","wr&");
        errorFiltered=errorFiltered.replaceAll("q&x&","qx&");
        String currentPathCommand=null;
        String currentPathToken=null;
        String pathCommand=null;

        // Each piece is a command name, argument text or empty.
        String[] segs=errorFiltered.split("&");

        for(int i=0;i<segs.length;i++) {
            String path1=segs[i];
            path1=path1.trim();
            if (!path1.equals("")) {
                if (isPathCommand(path1)) {
                    // A command still pending when the next command arrives had no arguments, so
                    // it is stored with an empty list.
                    if (currentPathCommand!=null) {
                        commands.add(new PathCommand(currentPathCommand,null));
                    }

                    currentPathCommand=path1;

                } else {
                    // Argument text binds to the pending command; with none pending, the command
                    // name is null.
                    ArrayList values = parseCoordinates(path1); //List of coordinates
                    PathCommand command = new PathCommand(currentPathCommand, values);
                    commands.add(command);
                    currentPathCommand=null;
                }
            }
        }
        // Stores a trailing command that had no arguments, such as the final e.
        if (currentPathCommand!=null) commands.add(new PathCommand(currentPathCommand,null));

        return commands;
    }

    /**
     * Matches ignoring case, against the same names parsePath qualifies.
     */
    private static boolean isPathCommand(String str) {
        String[] pathCommands={"nf","ns","ae","al","at","ar","wa","wr","qx","qy","qb","m","l","c","x","e","t","r","v"};
        boolean result=false;
        for(int i=0;i<pathCommands.length;i++) {
            if (str.equalsIgnoreCase(pathCommands[i])) {
                result=true;break;
            }
        }
        return result;
    }


    /**
     * Splits on commas or runs of spaces, reading an empty field as 0: "10,,20" gives [10, 0, 20].
     * The caller passes only non-empty trimmed text, so charAt(len-1) below has a character to
     * read.
     */
    private static ArrayList parseCoordinates(String coords) {
        coords=coords.trim();
        int len=coords.length(),off=0;
        ArrayList coordinates=new ArrayList();
        for(;off<len;off++) {
            char ch;
            // Skips spaces before a field, so "10, 20" still gives two values.
            for(;off!=len&&((ch=coords.charAt(off))==' ');off++) {
            }
            int start=off;
            for(;off!=len&&((ch=coords.charAt(off))!=','&&ch!=' ');off++) {

            }
            String float1=coords.substring(start,off).trim();
            // An empty field comes from a comma that directly follows the previous separator, as
            // in "10,,20" or "10 ,20".
            if (float1.equals("")) {
                coordinates.add(new Float(0));
            } else {
                coordinates.add(new Float(Float.parseFloat(float1)));
            }
        }
        // The loop ends at a trailing comma without reading a field after it, so "10," gets its 0
        // here: [10, 0].
        if (coords.charAt(len-1)==',') {
            coordinates.add(new Float(0));
        }
        return coordinates;
    }

    public void setAdj(String adj) {
        this.adj=adj;
    }

    public void setType(String type) {
        this.type = type;
    }
}
