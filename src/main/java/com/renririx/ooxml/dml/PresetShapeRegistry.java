/*
 * Loads the preset shape definitions into a static map once, when the class initializes, keyed by
 * each top-level child's local name. Lookups are then served from that map.
 */
package com.renririx.ooxml.dml;

import com.renririx.xml.XmlElement;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class PresetShapeRegistry {

	private static HashMap presetShapes = new HashMap();
	
	static {
		try{
			// Any failure while loading is swallowed, leaving the map empty or partly filled, so
			// lookups just return null.
			PresetShapeRegistry.loadPresets();
		}catch(Exception e){
			
		}
	}
	
	private static void loadPresets(){
		InputStream stream = PresetShapeRegistry.class.getResourceAsStream("presetShapeDefinitions.xml");
		if(stream == null) return;
		XmlElement root;
		try{
			root = XmlElement.parse(stream);
		}finally{
			try{
				stream.close();
			}catch(IOException e){
				
			}
		}
		if(root == null) return;
		
		XmlElement[] items = root.getChildren(null, null);
		for(int i=0; i<items.length; i++){
			// When local names repeat, the first definition in the file wins.
			if(items[i]!=null && !PresetShapeRegistry.presetShapes.containsKey(items[i].getLocalName())){
				PresetShapeRegistry.presetShapes.put(items[i].getLocalName(), items[i]);
			}
		}
	}
	
	/**
	 * Returns null for any name not in the map.
	 */
	public static XmlElement getPreset(String name){
		try{
			if(!PresetShapeRegistry.presetShapes.containsKey(name)){
				return null;
			}
			return (XmlElement)PresetShapeRegistry.presetShapes.get(name);
		}catch(Exception e){
			return null;
		}
	}
}
