/*
 * Holds a static table of four chart color palettes, keyed 1 to 4, each a list of six PaletteColor
 * entries. palettes stays null until initPalettes builds it, so callers check isUninitialized and
 * call initPalettes before using getPalette.
 */
package com.renririx.ooxml.dml.chart;

import com.renririx.util.datatypes.ObjectMap;

import java.awt.Color;
import java.util.ArrayList;

public class ThemeColorPalette {
	private static ObjectMap palettes = null;
    
	public static void initPalettes() {
        // Each call replaces the whole map with a fresh one, so lists obtained earlier are no
        // longer the ones held.
        palettes = new ObjectMap();
		
        ArrayList colors;
        
        colors = new ArrayList();
		colors.add(new PaletteColor(88.5, 1, "dk1", Color.BLACK));
		colors.add(new PaletteColor(55, 1, "dk1", Color.BLACK));
		colors.add(new PaletteColor(78, 1, "dk1", Color.BLACK));
		colors.add(new PaletteColor(92.5, 1, "dk1", Color.BLACK));
		colors.add(new PaletteColor(70, 1, "dk1", Color.BLACK));
		colors.add(new PaletteColor(30, 1, "dk1", Color.BLACK));
		palettes.put(new Integer(1), colors);
		
		// Palettes 2 and 3 name the same six accent colors with identical RGB values and differ
		// only in their two numeric arguments.
		colors = new ArrayList();
		colors.add(new PaletteColor(0, 0, "accent1", new Color(79, 129, 189)));
		colors.add(new PaletteColor(0, 0, "accent2", new Color(192, 80, 77)));
		colors.add(new PaletteColor(0, 0, "accent3", new Color(155, 187, 89)));
		colors.add(new PaletteColor(0, 0, "accent4", new Color(128, 100, 162)));
		colors.add(new PaletteColor(0, 0, "accent5", new Color(75, 172, 198)));
		colors.add(new PaletteColor(0, 0, "accent6", new Color(247, 150, 70)));
		palettes.put(new Integer(2), colors);

		colors = new ArrayList();
		colors.add(new PaletteColor(50, 2, "accent1", new Color(79, 129, 189)));
		colors.add(new PaletteColor(50, 2, "accent2", new Color(192, 80, 77)));
		colors.add(new PaletteColor(50, 2, "accent3", new Color(155, 187, 89)));
		colors.add(new PaletteColor(50, 2, "accent4", new Color(128, 100, 162)));
		colors.add(new PaletteColor(50, 2, "accent5", new Color(75, 172, 198)));
		colors.add(new PaletteColor(50, 2, "accent6", new Color(247, 150, 70)));
		palettes.put(new Integer(3), colors);

		// Palette 4 repeats palette 1's dk1 black entries in the same order, with different first
		// and fourth numbers.
		colors = new ArrayList();
		colors.add(new PaletteColor(5, 1, "dk1", Color.BLACK));
		colors.add(new PaletteColor(55, 1, "dk1", Color.BLACK));
		colors.add(new PaletteColor(78, 1, "dk1", Color.BLACK));
		colors.add(new PaletteColor(15, 1, "dk1", Color.BLACK));
		colors.add(new PaletteColor(70, 1, "dk1", Color.BLACK));
		colors.add(new PaletteColor(30, 1, "dk1", Color.BLACK));
		palettes.put(new Integer(4), colors);
    }
    
    public static ArrayList getPalette(Integer key) {
        // Returns the stored list itself, cast to ArrayList, so a caller's changes to it show in
        // later lookups.
        return (ArrayList) palettes.get(key);
	}
    
    public static boolean isUninitialized() {
        boolean uninitialized = false;
        
        if(palettes == null) {
            uninitialized = true;
        }
        
        return uninitialized;
    }
}
