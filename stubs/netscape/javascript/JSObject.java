package netscape.javascript;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the browser's page-script object (LiveConnect), for running the applets outside
 * a browser. It runs no script: it records every call, eval and member access the applet makes
 * (getCalls), keeps members in a table, and answers a call or an eval through a Function the
 * host has set as a member (the eval function under the name "eval"); otherwise the answer is
 * null. The host calls the applet back through the applet object itself.
 */
public class JSObject {
    /** A page function the host provides. */
    public interface Function {
        Object apply(Object[] args);
    }

    private static final Map<Applet, JSObject> windows = Collections.synchronizedMap(new HashMap<Applet, JSObject>());

    private final Map<String, Object> members = Collections.synchronizedMap(new HashMap<String, Object>());
    private final Map<Integer, Object> slots = Collections.synchronizedMap(new HashMap<Integer, Object>());
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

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
        calls.add("call " + methodName + (args == null ? "()" : Arrays.asList(args).toString()));
        Object member = members.get(methodName);
        if (member instanceof Function) {
            return ((Function) member).apply(args == null ? new Object[0] : args);
        }
        return null;
    }

    public Object eval(String script) throws JSException {
        calls.add("eval " + script);
        Object evaluator = members.get("eval");
        if (evaluator instanceof Function) {
            return ((Function) evaluator).apply(new Object[] { script });
        }
        return null;
    }

    public Object getMember(String name) throws JSException {
        calls.add("getMember " + name);
        return members.get(name);
    }

    public void setMember(String name, Object value) throws JSException {
        calls.add("setMember " + name);
        members.put(name, value);
    }

    public void removeMember(String name) throws JSException {
        calls.add("removeMember " + name);
        members.remove(name);
    }

    public Object getSlot(int index) throws JSException {
        calls.add("getSlot " + index);
        return slots.get(index);
    }

    public void setSlot(int index, Object value) throws JSException {
        calls.add("setSlot " + index);
        slots.put(index, value);
    }

    /** What the applet asked of this object so far, in order. */
    public List<String> getCalls() {
        synchronized (calls) {
            return new ArrayList<String>(calls);
        }
    }
}
