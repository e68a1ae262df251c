/*
 * Builds fixed names from the base name "ver" and reads three int values from the public static
 * fields v1, v2 and v3 of a given class by reflection. Any reflection failure is wrapped in a
 * VersionException.
 */
package valritor.util;

import java.lang.reflect.Field;

public class VersionInfo {
    public static class VersionException extends Exception {
        public VersionException(String msg) {
            super(msg);
        }
    }
    public static final String getVersionString() {
        return getBaseName()+"."+"v1";
    }
    protected static final String getVersionFileName() {
        return getBaseName()+".txt";
    }
    public static final String getBaseName() {
        return "ver";
    }
    public static final int[] readVersions(Class c) throws VersionException {
        int[] versions = new int[3];
        versions[0] = readVersion(c,0);
        versions[1] = readVersion(c,1);
        versions[2] = readVersion(c,2);
        return versions;
    }
    /**
     * An index outside 0-2 selects no field and yields 0. A missing field, an instance field or a
     * type that getInt cannot widen raises an exception; its message, or its class name when it
     * has none, goes into the VersionException.
     */
    protected static final int readVersion(Class c, int index) throws VersionException {
        int r = 0;
        try {
            Field f = null;
            switch (index) {
                case 0: f = c.getField("v1"); break;
                case 1: f = c.getField("v2"); break;
                case 2: f = c.getField("v3"); break;
            }
            if (f != null) {
                r = f.getInt(null);
            }
        } catch (Exception x) {
            String message = "Problem checking version: ";
            if (x.getMessage() != null) {
                message += x.getMessage();
            } else {
                message += x.getClass().getName();
            }
            throw new VersionException(message);
        }
        return r;
    }
}
