/*
 * Holds a name, a RunProperties and a value, each set once by the constructor and only read
 * afterwards.
 */
package com.renririx.ooxml.wml;

public class StyleEntry
{
	private String					name;
	private RunProperties			type;
	private String					value;

	
	public StyleEntry( String n , RunProperties t , String v ) {
		name = n;
		type = t;
		value = v;
	}

	public String getName() {
		return name;
	}
	public RunProperties getType() {
		return type;
	}
	public String getValue() {
		return value;
	}
	

}
