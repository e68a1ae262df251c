package com.renririx.ooxml.flowmodel;

import java.util.ArrayList;

/**
 * Holds a group of frames under its root container.
 *
 */
public class FlowGroup {

    
    /**The root container of the group*/
    protected CellStyle root;
    
    /**The frame components that belong to this group*/
    protected ArrayList children = new ArrayList();
    
    /**The level of this group*/
    protected int level;
   
    public CellStyle getRoot() {
        return root;
    }

   
    /**
     * Returns the held list itself, so adding to it changes this group.
     */
    public ArrayList getChildren() {
        return children;
    }

    public void setLevel(int level) {
        this.level = level;
    }
   
    public void setRoot(CellStyle root) {
        this.root = root;
    }
   
    /**
     * Keeps the caller's list as given, including null; later changes the caller makes to it show
     * up here.
     */
    public void setChildren(ArrayList children) {
        this.children = children;
    }
   

    
    
}
