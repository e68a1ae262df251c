package netscape.javascript;

import java.applet.Applet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the browser's page-script object (LiveConnect), for running the applets outside
 * a browser. It runs no script: it keeps members in a table, and answers a call or an eval
 * through a Function the host has set as a member (the eval function under the name "eval");
 * otherwise the answer is null. The host calls the applet back through the applet object itself.
 */
public class JSObject {
    /** A page function the host provides. */
    public interface Function {
        Object apply(Object[] args);
    }

    private static final Map<Applet, JSObject> windows = Collections.synchronizedMap(new HashMap<Applet, JSObject>());

    private final Map<String, Object> members = Collections.synchronizedMap(new HashMap<String, Object>());

    /** The window object of the page the applet is in; one per applet. */
    public static JSObject getWindow(Applet applet) throws JSException {
        if (applet == null) {
            throw new JSException("No applet");
        }
        synchronized (windows) {
            JSObject window = windows.get(applet);
            if (window == null) {
                window = new JSObject();
                windows.put(applet, window);
            }
            return window;
        }
    }

    public Object call(String methodName, Object... args) throws JSException {
        Object member = members.get(methodName);
        if (member instanceof Function) {
            return ((Function) member).apply(args == null ? new Object[0] : args);
        }
        return null;
    }

    public Object eval(String script) throws JSException {
        Object evaluator = members.get("eval");
        if (evaluator instanceof Function) {
            return ((Function) evaluator).apply(new Object[] { script });
        }
        return null;
    }

    public Object getMember(String name) throws JSException {
        return members.get(name);
    }

    public void setMember(String name, Object value) throws JSException {
        members.put(name, value);
    }
}
