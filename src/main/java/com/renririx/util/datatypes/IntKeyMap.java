package com.renririx.util.datatypes;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * A map with int keys, kept in ascending key order; getKeys and getValues list them in that order.
 */
public class IntKeyMap {
	private final TreeMap map = new TreeMap();

	public void put(int key, Object value) {
		map.put(new Integer(key), value);
	}

	/** Replaces the value of a key that is already there; does nothing otherwise. */
	public void replace(int key, Object value) {
		if (map.containsKey(new Integer(key)))
			map.put(new Integer(key), value);
	}

	public Object get(int key) {
		return map.get(new Integer(key));
	}

	public boolean containsKey(int key) {
		return map.containsKey(new Integer(key));
	}

	public int size() {
		return map.size();
	}

	public ArrayList getKeys() {
		return new ArrayList(map.keySet());
	}

	public ArrayList getValues() {
		return new ArrayList(map.values());
	}
}
