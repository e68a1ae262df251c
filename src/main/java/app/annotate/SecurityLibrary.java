package app.annotate;

import java.lang.reflect.Method;

/**
 * A security plug-in: a class named by a setting, made once and called by reflection. It shows
 * its own dialog for an annotation and answers the security description chosen (or null), and may
 * grant a permission for a new annotation.
 */
public class SecurityLibrary {
    private final Object plugin;
    private final String documentKey;

    public SecurityLibrary(Class pluginClass, String documentKey) throws Exception {
        this.plugin = pluginClass.getDeclaredConstructor().newInstance();
        this.documentKey = documentKey;
    }

    private Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = plugin.getClass().getMethod(name, types);
        return m.invoke(plugin, args);
    }

    /** Shows the plug-in's dialog for a new annotation; answers the security chosen, or null. */
    public String showDialog(String documentId, String annotationId, String requestUrl, boolean show) throws Exception {
        return (String) call("showDialog", new Class[] { String.class, String.class, String.class, boolean.class },
                new Object[] { documentId, annotationId, requestUrl, Boolean.valueOf(show) });
    }

    /** Shows the plug-in's dialog for an annotation with a security already; answers the new one, or null. */
    public String showDialog(String documentId, String annotationId, String requestUrl, String security) throws Exception {
        return (String) call("showDialog", new Class[] { String.class, String.class, String.class, String.class },
                new Object[] { documentId, annotationId, requestUrl, security });
    }

    /** The permission the plug-in grants a new annotation, or null. */
    public String requestPermission(String documentId, long annotationId, String requestUrl, boolean show) throws Exception {
        return (String) call("requestPermission", new Class[] { String.class, long.class, String.class, boolean.class },
                new Object[] { documentId, Long.valueOf(annotationId), requestUrl, Boolean.valueOf(show) });
    }

    /** Lets the plug-in free what it holds. */
    public void release() throws Exception {
        call("release", new Class[0], new Object[0]);
    }
}
