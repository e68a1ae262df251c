package valritor.util;

import java.awt.Color;
import java.util.StringTokenizer;

import valritor.logging.jiLogManager;

/**
 * String, parameter and wait helpers shared by the installer and the viewer.
 */
public class StartupUtil {

    public static final boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True for "true" in any case, with surrounding blanks ignored.
     */
    public static final boolean isTrue(String s) {
        return s != null && s.trim().equalsIgnoreCase("true");
    }

    /**
     * "true" or "false" in any case; anything else, null included, gives the default.
     */
    public static final boolean toBoolean(String s, boolean defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        s = s.trim();
        if (s.equalsIgnoreCase("true")) {
            return true;
        }
        if (s.equalsIgnoreCase("false")) {
            return false;
        }
        return defaultValue;
    }

    public static final int toInt(String s, int defaultValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A number, or the text of a number; anything else gives the default and is logged under the
     * log name while tracing.
     */
    public static final int toInt(Object value, int defaultValue, String logName) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (Exception e) {
            if (value != null && jiLogManager.isTrace()) {
                jiLogManager.logText(logName, "Not a number: \"" + value + "\", using " + defaultValue);
            }
            return defaultValue;
        }
    }

    /**
     * The form names and option values are compared in: trimmed and lower case.
     */
    public static final String normalize(String s) {
        if (s == null) {
            return null;
        }
        return s.trim().toLowerCase();
    }

    /**
     * A colour given as "#rrggbb", "rrggbb", "0xrrggbb", "r,g,b" or a java.awt.Color constant
     * name such as "white"; otherwise the default.
     */
    public static final Color parseColor(String s, Color defaultColor) {
        if (isEmpty(s)) {
            return defaultColor;
        }
        String t = s.trim();
        try {
            if (t.indexOf(',') > 0) {
                StringTokenizer st = new StringTokenizer(t, ",");
                return new Color(Integer.parseInt(st.nextToken().trim()),
                                 Integer.parseInt(st.nextToken().trim()),
                                 Integer.parseInt(st.nextToken().trim()));
            }
            if (t.startsWith("#")) {
                t = t.substring(1);
            } else if (t.toLowerCase().startsWith("0x")) {
                t = t.substring(2);
            }
            if (t.length() == 6) {
                return new Color(Integer.parseInt(t, 16));
            }
        } catch (Exception e) {
        }
        try {
            return (Color) Color.class.getField(t.toLowerCase()).get(null);
        } catch (Exception e) {
            return defaultColor;
        }
    }

    /**
     * Replaces every occurrence of find in s.
     */
    public static String replaceAll(String s, String find, String with) {
        if (s == null || isEmpty(find) || with == null) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int pos;
        while ((pos = s.indexOf(find, from)) >= 0) {
            sb.append(s.substring(from, pos)).append(with);
            from = pos + find.length();
        }
        sb.append(s.substring(from));
        return sb.toString();
    }

    /** ASCII letters only, as URL encoding needs. */
    public static final boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /** ASCII digits only. */
    public static final boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Sleeps for the given time inside a wait loop. The loop id and log name are written to the
     * log while jiLogManager.monitorWaitLoops is on.
     */
    public static final void pause(long millis, int loopId, String logName) {
        if (jiLogManager.monitorWaitLoops) {
            jiLogManager.logText(logName, "Wait loop " + loopId + ": " + millis + " ms");
        }
        try {
            Thread.sleep(Math.max(0L, millis));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
