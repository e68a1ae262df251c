package ji.server.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Named string values (request parameters, form values) in the order they were put.
 */
public class ParameterMap {
	private final LinkedHashMap values = new LinkedHashMap();

	public void put(String name, String value) {
		values.put(name, value);
	}

	public String get(String name) {
		return (String) values.get(name);
	}

	/** The names, in the order they were first put. */
	public Iterator keys() {
		return values.keySet().iterator();
	}

	public String toString() {
		return values.toString();
	}
}
