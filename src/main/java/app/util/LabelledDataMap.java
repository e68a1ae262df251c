/*
 * A multi-value map whose helpers read only the first value stored under each key, and use it only
 * when it is a LabelledData. Absent keys and other value types give null, false or -1.
 */
package app.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LabelledDataMap extends MultiValueMap {

	public LabelledDataMap() {
		super();
	}
	
	/**
	 * Follows key-set order and skips keys whose first value is not a LabelledData.
	 */
	public List getAll() {
		List result = new ArrayList();
		LabelledData ld = null;
		Set keys = keySet();
		for ( Iterator iter = keys.iterator(); iter.hasNext(); ) {
			ld = getData( (String)iter.next() );
			if ( ld != null ) {
				result.add(ld);
			}
		}
		return result;
	}
	
	public LabelledData removeData(String name) {
		LabelledData result = getData(name);
		// Drops every value of the name, not only the returned first one.
		remove(name);
		return result;
	}
	
	public boolean isTrue( String name ) {
		boolean result = false;
		LabelledData ld = getData( name );
		if ( ld != null ) {
			result = ld.isTrue();
		}
		return result;
	}

	/**
	 * Gives -1 both for a missing entry and for a non-numeric item.
	 */
	public int getInt( String name ) {
		int result = -1;
		LabelledData ld = getData( name );
		if ( ld != null ) {
			result = ld.getIntValue();
		}
		return result;
	}

	public LabelledData getData(String name) {
		LabelledData ld = null;
		if ( containsKey(name)) {
			Object obj = get(name);
			if ( obj instanceof LabelledData) {
				ld = (LabelledData)obj;
			}
		}
		return ld;
	}

	public String describe(String intro) {
		StringBuffer result = new StringBuffer(intro);
		LabelledData data = null;
		for ( Iterator iter = keySet().iterator(); iter.hasNext(); ) {
			data = getData( (String)iter.next() );
			if ( data != null ) {
				result.append("\n\t").append(data.toShortString());
			}
		}
		return result.toString();
	}

}
