/*
 * Holds one laid-out line: an ElementStyle2 format, an ordered list of items appended by addItem,
 * and a flag marking the line that closes a paragraph.
 */
package com.renririx.ooxml.flowmodel;

import java.util.ArrayList;

public class Line {
    protected ElementStyle2 format = null;
    protected ArrayList items = new ArrayList();
    protected boolean endOfParagraph = false;
    public ElementStyle2 getFormat(){
    	return format;
    }
    public ArrayList getItems(){
    	return items;
    }
    public void setFormat(ElementStyle2 value){
    	format = value;
    }
    /**
     * setItems replaces the list that addItem later appends to.
     */
    public void setItems(ArrayList value){
    	items = value;
    }
    public void addItem(ContentItem item){
    	items.add(item);
    }
	public boolean isEndOfParagraph() {
		return endOfParagraph;
	}
	public void setEndOfParagraph(boolean endOfParagraph) {
		this.endOfParagraph = endOfParagraph;
	}
    
}
