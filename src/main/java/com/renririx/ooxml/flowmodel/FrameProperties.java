/*
 * Holds position, size, wrapping and anchoring settings of a floating frame. Most fields start at
 * -1, the unset marker that ElementStyle.mergeFrom tests for; the two relations start at 2 and
 * wrapType at 1, so those never look unset. matches compares the size, wrap and alignment fields,
 * and clone gives a field-for-field copy.
 */
package com.renririx.ooxml.flowmodel;

public class FrameProperties implements Cloneable {
	protected float width= -1;
	protected float height= -1;
	protected int horizontalRelation = 2;
	protected int verticalRelation = 2;
	protected float x = -1;
	protected float y = -1;
	protected int wrapType = 1;
	protected int horizontalAlign = -1;
	protected int verticalAlign = -1;
	protected float wrapLeft = -1;
	protected float wrapTop = -1;
	/**
	 * anchorY has a getter but no setter in this class.
	 */
	protected int anchorX = -1;
	protected int anchorY = -1;
   
	public int getHorizontalRelation(){
           return horizontalRelation;
	}
	public void setHorizontalRelation(int value){
	   horizontalRelation=value;
	}
	public int getVerticalRelation(){
        return verticalRelation;
	}
	public void setVerticalRelation(int value){
	   verticalRelation=value;
	}
	public float getX(){
		return x;
	}
	public void setX(float value){
		x=value;
	}
	public float getY(){
		return y;
	}
	public void setY(float value){
		y=value;
	}
	public int getWrapType(){
		return wrapType;
	}
	public void setWrapType(int value){
	   wrapType=value;
	}
	public int getHorizontalAlign(){
		return horizontalAlign;
	}
	public void setHorizontalAlign(int value){
	   horizontalAlign=value;
	}
	public int getVerticalAlign(){
		return verticalAlign;
	}
	public void setVerticalAlign(int value){
	   verticalAlign=value;
	}
	public float getWrapLeft(){
		return wrapLeft;
	}
	public void setWrapLeft(float value){
		wrapLeft=value;
	}
	public float getWrapTop(){
		return wrapTop;
	}
	public void setWrapTop(float value){
		wrapTop=value;
	}
	public int getAnchorX(){
		return anchorX;
	}
	public void setAnchorX(int value){
	  anchorX=value;
	}
	public int getAnchorY(){
		return anchorY;
	}
	
	public float getWidth(){
		return width;
	}
	public void setWidth(float value){
	   width=value;
	}
	public float getHeight(){
		return height;
	}
	public void setHeight(float value){
	   height=value;
	}
	/**
	 * Uses exact float comparison; x, y, the two relations and both anchors are not compared, so
	 * frames differing only in x match. A null argument throws NullPointerException.
	 */
	public boolean matches(FrameProperties frame){
	    if(width!=frame.getWidth()){
	        return false;
	    }
	    if(height!=frame.getHeight()){
	        return false;
	    }
	    if(wrapType!=frame.getWrapType()){
	        return false;
	    }
	    if(horizontalAlign!=frame.getHorizontalAlign()){
	        return false;
	    }
	    if(verticalAlign!=frame.getVerticalAlign()){
	        return false;
	    }
	    if(wrapLeft!=frame.getWrapLeft()){
	        return false;
	    }
	    if(wrapTop!=frame.getWrapTop()){
	        return false;
	    }
	    
	    return true;
	}
	@Override
	public Object clone(){
		// Every field is a primitive, so the default clone is a full copy, and since the class is
		// Cloneable the catch does not run.
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			return null;
		}
	}
}
