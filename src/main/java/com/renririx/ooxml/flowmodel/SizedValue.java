package com.renririx.ooxml.flowmodel;

/**
 * SizedValue
 * 
 * A size stored with a key and a value
 */
public class SizedValue {


	/**
	 * Neither constructor sets kind, so it stays -1 here. The no-argument constructor also leaves
	 * size 0 and key null.
	 */
	protected int kind = -1;
	
	// holds the size value
	protected float size;
	
	protected String key;
	
	protected String value;
	
	
	/**
	 * Constructor
	 */
	public SizedValue( float size, String val, String key) {
		
		this.size = size;
		this.key = val;
		this.value = key;
	}
	
	
	/**
	 * Constructor 
	 */
	public SizedValue() {
		
	}

	/**
	 * getSize
	 * @return
	 */
	public float getSize() {
		return size;
	}
	
	/**
	 * getKey
	 * @return key
	 */
	public String getKey() {
		return this.key;
	}
	
}
