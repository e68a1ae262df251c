/*
 * Keeps two static lookup tables for chart style numbers 1 to 48, filled on demand rather than
 * when the class loads. A caller tests needsInit and then calls the matching fill method, as
 * ChartReader does. getStyleMapping can be used only after that.
 */
package com.renririx.ooxml.dml.chart;

import java.util.HashMap;

/**
 * The class <code>ChartStyles</code> holds the style number mappings
 * for charts. 
 * 
 */
public class ChartStyles {

	/**
	 * Mapped style numbers. 
	 */
	private static HashMap styleMap = null;

	/**
	 * HashMap of the accented styles. 
	 */
	private static HashMap accentMap = null;

	/**
	 * Fill the style map with the mapped styles for some of the
	 * styles.
	 */
	public static void fillStyleMap(){
		// In each block of eight styles, the first two map to base styles 1 and 2, so 9 gives 1
		// and 10 gives 2. The exception is 41, which maps to 4. Numbers not listed here get -1
		// from getStyleMapping.
		styleMap = new HashMap();
		styleMap.put(new Integer(1),new Integer(1));
		styleMap.put(new Integer(2),new Integer(2));
		styleMap.put(new Integer(9),new Integer(1));
		styleMap.put(new Integer(10),new Integer(2));		
		styleMap.put(new Integer(17),new Integer(1));
		styleMap.put(new Integer(18),new Integer(2));
		styleMap.put(new Integer(25),new Integer(1));
		styleMap.put(new Integer(26),new Integer(2));
		styleMap.put(new Integer(33),new Integer(1));
		styleMap.put(new Integer(34),new Integer(2));
		styleMap.put(new Integer(41),new Integer(4));
		styleMap.put(new Integer(42),new Integer(2));
	}
	
	/**
	 * Fill accent colored style maps with the colornames.
	 */
	public static void fillAccentMap(){
		// Positions three to eight of each block of eight name accent1 to accent6 in order. So 3,
		// 11 and 43 all give accent1, and 48 gives accent6.
		accentMap = new HashMap();
		accentMap.put(new Integer(3),"accent1");
		accentMap.put(new Integer(4),"accent2");
		accentMap.put(new Integer(5),"accent3");
		accentMap.put(new Integer(6),"accent4");
		accentMap.put(new Integer(7),"accent5");
		accentMap.put(new Integer(8),"accent6");
		accentMap.put(new Integer(11),"accent1");
		accentMap.put(new Integer(12),"accent2");
		accentMap.put(new Integer(13),"accent3");
		accentMap.put(new Integer(14),"accent4");
		accentMap.put(new Integer(15),"accent5");
		accentMap.put(new Integer(16),"accent6");
		accentMap.put(new Integer(19),"accent1");
		accentMap.put(new Integer(20),"accent2");
		accentMap.put(new Integer(21),"accent3");
		accentMap.put(new Integer(22),"accent4");
		accentMap.put(new Integer(23),"accent5");
		accentMap.put(new Integer(24),"accent6");
		accentMap.put(new Integer(27),"accent1");
		accentMap.put(new Integer(28),"accent2");
		accentMap.put(new Integer(29),"accent3");
		accentMap.put(new Integer(30),"accent4");
		accentMap.put(new Integer(31),"accent5");
		accentMap.put(new Integer(32),"accent6");
		accentMap.put(new Integer(35),"accent1");
		accentMap.put(new Integer(36),"accent2");
		accentMap.put(new Integer(37),"accent3");
		accentMap.put(new Integer(38),"accent4");
		accentMap.put(new Integer(39),"accent5");
		accentMap.put(new Integer(40),"accent6");
		accentMap.put(new Integer(43),"accent1");
		accentMap.put(new Integer(44),"accent2");
		accentMap.put(new Integer(45),"accent3");
		accentMap.put(new Integer(46),"accent4");
		accentMap.put(new Integer(47),"accent5");
		accentMap.put(new Integer(48),"accent6");
	}

	/**
	 * Map the style index.
	 * @param index
	 * @return integer - index of the mapping style, -1 if not mapped
	 */
	public static Integer getStyleMapping(Integer index){
		// Requires fillStyleMap to have run, because styleMap starts null. An unmapped index such
		// as 3 returns a new Integer -1.
		if( styleMap.containsKey(index))
			return (Integer)styleMap.get(index);
		else
			return new Integer(-1);
	}
	
	/**
	 * Mode 1 asks about the accent map; any other value asks about the style map.
	 */
	public static boolean needsInit(int mode){
		if(mode == 1)//accentmap
			return accentMap == null;
		return styleMap == null;
		
	}
}
