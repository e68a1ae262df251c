package app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides an implementation of Map interface, wrapping an underlying
 * HashMap, but with support to define multiple values for a key. 
 */
public class MultiValueMap implements Map {

	/**
	 * Every key added through put maps to an ArrayList of its values.
	 */
	private HashMap map;

	public MultiValueMap() {
		super();
		this.map = new HashMap();
	}
	
	public int size() {
		return this.map.size();
	}

	public boolean isEmpty() {
		return this.map.isEmpty();
	}

	public boolean containsKey(Object key) {
		return this.map.containsKey(key);
	}

	public boolean containsValue(Object value) {
		for (Iterator iter = this.map.values().iterator(); iter.hasNext(); ) {
			Object obj = iter.next();
			if (obj instanceof List && ((List)obj).contains(value)) {
				return true;
			}
		}
		return this.map.containsValue(value);
	}

	/**
	 * Returns the first value. A key whose list is empty gives null.
	 */
	public Object get(Object key) {
		Object result = null;
		Object obj = this.map.get(key);
		if ( obj instanceof List) {
			List list = (List)obj;
			if ( ! list.isEmpty() ) {
				result = list.get(0);
			}
		} else {
			result = obj;
		}
		return result;
	}

	/**
	 * A stored ArrayList is returned as-is, so changes to it change the map. Otherwise a new list
	 * is built.
	 */
	public List getList(Object key) {
		Object obj = this.map.get(key);
		List result = null;
		if ( obj instanceof ArrayList) {
			result = (ArrayList)obj;
		} else {
			result = new ArrayList(1);
			if ( obj != null ) {
				result.add(obj);
			}
		}
		return result;
	}
	
	/**
	 * If this is a new key, adds the value in a new ArrayList and 
	 * inserts this as the element for the corresponding key. If the key
	 * already exists, adds the new value to its list.
	 * @param key
	 * @param value
	 * @return null, always (undefined return for mulitvalue)
	 */
	public Object put(Object key, Object value) {
		// Always appends and never replaces. The previous value is not returned.
		if ( this.map.containsKey(key) ) {
			ArrayList list =  (ArrayList)this.map.get(key);
			list.add( value );
		} else {
			ArrayList list = new ArrayList();
			list.add( value );
			this.map.put(key, list);
		}
		return null;
	}

	/**
	 * Adds each element of the supplied list as a value for the key.
	 * @param key
	 * @param list
	 */
	public void addAll(Object key, List list) {
		for ( Iterator iter = list.iterator(); iter.hasNext(); ) {
			put(key, iter.next());
			
		}
	}
	
	/**
	 * Returns the whole value list for the key, not a single value.
	 */
	public Object remove(Object key) {
		return this.map.remove( key );
	}

	/**
	 * List values are flattened into separate values, so a list cannot be stored as one value.
	 */
	public void putAll(Map t) {
		Object value;
		Object key;
		for ( Iterator iter = t.keySet().iterator(); iter.hasNext(); ) {
			key = iter.next();
			value = t.get(key);
			if ( value instanceof List ) {
				for ( Iterator iterator = ((List)value).iterator(); iterator.hasNext(); ) {
					put(key, iterator.next());
				}
			} else {
				put(key,value);
			}
		}
	}

	public void clear() {
		this.map.clear(); 
	}

	public Set keySet() {
		return this.map.keySet();
	}

	/**
	 * Like entrySet, this exposes the value lists rather than single values.
	 */
	public Collection values() {
		return this.map.values(); 
	}

	public Set entrySet() {
		return this.map.entrySet();
	}

	public String toString() {
		return this.map.toString();
	}

	/** Set by configure: the String methods below match names without regard to case. */
	private boolean ignoreCase = false;

	/** ignoreCase as above; the second flag is not read here. */
	public void configure(boolean ignoreCase, boolean unused) {
		this.ignoreCase = ignoreCase;
	}

	/** The key a name is stored under: the name itself, or one equal to it but for case. */
	private Object keyOf(String name) {
		if (ignoreCase && !this.map.containsKey(name)) {
			for (Iterator iter = this.map.keySet().iterator(); iter.hasNext(); ) {
				Object key = iter.next();
				if (key instanceof String && ((String)key).equalsIgnoreCase(name)) {
					return key;
				}
			}
		}
		return name;
	}

	public void addValue(String name, String value) {
		put(keyOf(name), value);
	}

	/** Adds the value, or (add false) replaces the values of the name with it. */
	public void setValue(String name, String value, boolean add) {
		Object key = keyOf(name);
		if (!add) {
			remove(key);
		}
		put(key, value);
	}

	public String getValue(String name) {
		Object value = get(keyOf(name));
		return value == null ? null : value.toString();
	}

	/** The values of the name joined by the separator; null when it has none. */
	public String getJoined(String name, String separator) {
		List list = getList(keyOf(name));
		if (list.isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		for (Iterator iter = list.iterator(); iter.hasNext(); ) {
			result.append(iter.next());
			if (iter.hasNext()) {
				result.append(separator);
			}
		}
		return result.toString();
	}

	public java.util.Enumeration getValues(String name) {
		return java.util.Collections.enumeration(getList(keyOf(name)));
	}

	/** -1 when the name has no value or its value is no number. */
	public int getInt(String name) {
		long value = getLong(name);
		return (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) ? -1 : (int)value;
	}

	/** -1 when the name has no value or its value is no number. */
	public long getLong(String name) {
		try {
			String value = getValue(name);
			return value == null ? -1 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The i-th name, in the order keySet gives them. */
	public String getKeyAt(int i) {
		Iterator iter = this.map.keySet().iterator();
		for (int n = 0; n < i && iter.hasNext(); n++) {
			iter.next();
		}
		return iter.hasNext() ? (String)iter.next() : null;
	}

	/** The first value of the i-th name. */
	public String getValueAt(int i) {
		String key = getKeyAt(i);
		return key == null ? null : getValue(key);
	}

}
