/*
 * Static conversions between numeric Word codes and names or colors: alignment and underline
 * names, indexed colors as hex strings or Color objects, and Color to and from six-digit hex. The
 * name and hex lookups return null for codes they do not know.
 */
package com.renririx.ooxml.filters.office2003.word;

import java.awt.Color;

public class WordValueConverter {

	/**
	 * Returns the name of the jc specified
	 */
	public static String alignmentName(int numJc){
		// Codes 0 to 9 each have a name; any other value falls through to null.
		switch(numJc){
			case 0: 
				return "left";
			
			case 1:
				return "center";
				
			case 2:
				return "right";
				
			case 3:
				return "both";
				
			case 4:
				return "distribute";
				
			case 5:
				return "mediumKashida";
				
			case 6:
				return "numTab";
				
			case 7:
				return "highKashida";
				
			case 8:
				return "lowKashida";
				
			case 9:
				return "thaiDistribute";
		}
		return null;
	}
	
	public static String colorToHex(Color color){
		if(color == null) return null;
		// The output is lowercase because Integer.toHexString is, so Color(255, 0, 16) gives
		// ff0010, while indexedColorHex uses uppercase.
		StringBuffer ret = new StringBuffer();
		ret.append(toPaddedHex(color.getRed(), 2));
		ret.append(toPaddedHex(color.getGreen(), 2));
		ret.append(toPaddedHex(color.getBlue(), 2));
		
		return ret.toString();
	}

	public static String toPaddedHex(int value, int length){
		// Pads with leading zeros up to length, so toPaddedHex(10, 2) gives 0a. A negative value
		// yields eight hex digits, so it throws for any length below eight.
		String srcHex = Integer.toHexString(value);
		
		if(srcHex.length() > length)
			throw new IllegalArgumentException("Number too big for padded hex string");
		
		StringBuffer ret = new StringBuffer();
		
		for(int i=0;i<length - srcHex.length();i++){
			ret.append('0');
		}
		ret.append(srcHex);
		return ret.toString();
	}
	
	public static Color hexToColor(String srcHex){
		// Reads the first six characters as red, green and blue pairs, in either case. Fewer than
		// six characters, or any non-hex ones, throw.
		return new Color(Integer.valueOf(srcHex.substring(0, 2), 16).intValue(),
			Integer.valueOf(srcHex.substring(2, 4), 16).intValue(),
				Integer.valueOf(srcHex.substring(4, 6), 16).intValue());
	}
	
	public static Color indexedColor(int index){

		// Index 0 is handled here because its hex entry is auto, which hexToColor cannot parse. An
		// index outside 1 to 16 gives a null hex string, and hexToColor then fails on it.
		switch(index){
			case 0:
				return Color.BLACK;
			default:
				return hexToColor(indexedColorHex(index));
		}
	}
	
	public static String indexedColorHex(int index){
		
		switch(index){
			case 0:
				return "auto";

			case 1:
				return "000000";
			
			case 2:
				return "0000FF";
				
			case 3:
				return "00FFFF";

			case 4:
				return "00FF00";
				
			case 5:
				return "FF00FF";
				
			case 6:
				return "FF0000";
				
			case 7:
				return "FFFF00";
				
			case 8:
				return "FFFFFF";
				
			case 9:
				return "00007F";
				
			case 10:
				return "007F7F";

			case 11:
				return "007F00";
				
			case 12:
				return "7F007F";
				
			case 13:
				return "7F0000";

			case 14:
				return "7F7F00";

			case 15:
				return "808080";
				
			case 16:
				return "C0C0C0";
				
		}

		return null;
	}

	public static String underlineName(int toggle){
		switch(toggle){
			case 0:
				return "none";
			
			case 1:
				return "dot";
				
			case 2:
				return "hyphen";

			case 3:
				return "underscore";
				
			case 4:
				return "heavy";

			case 5:
				return "middleDot";
		}
		return null;
	}
	
	public static String colorName(byte index){
		// Indices 0 to 16 name the same colors that indexedColorHex returns as hex; for example, 2
		// is blue and 0000FF. The array is rebuilt on every call.
		String[] values = new String[]{
			"auto",
			"black",
			"blue",
			"cyan",
			"green",
			"magenta",
			"red",
			"yellow",
			"white",
			"darkBlue",
			"darkCyan",
			"darkGreen",
			"darkMagenta",
			"darkRed",
			"darkYellow",
			"gray",
			"silver"
		};
		if(index > -1 && index < 17)
			return values[index];
			
		return null;
	}
}
