/*
 * Maps ids to ShapeType objects for lookup by reference text.
 */
package com.renririx.ooxml.vml;

import java.util.Hashtable;

public class ShapeTypeTable {
    public ShapeTypeTable() {
    }
    Hashtable types=new Hashtable();

    public void register(ShapeType type) {
        // The first type registered under an id wins; later ones with that id are ignored.
        if (!types.containsKey(type.getId())) {
            types.put(type.getId(),type);
        }
    }

    public ShapeType findType(String id) {
        if (id==null||id.equals("")) return null;
        // Removes every "#", so "#abc" and "abc" find the same entry.
        id=id.replaceAll("#","");
        if (types.containsKey(id))
            return ((ShapeType)types.get(id));
        else
            return null;
    }
}
