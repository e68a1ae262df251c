package app.document;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Key tables of the viewer: key names ("S-ADD": an optional S- for Shift and C- for Ctrl, then
 * the name of a key of java.awt.event.KeyEvent without its VK_, or DASH and SUB for the minus
 * keys) mapped to actions.
 */
public class KeyConfig {

    /** The keys of named actions (ZoomShortcuts). */
    public static class ActionKeyMap {

        /** The key names of each action of a table that maps key names to actions. */
        public Hashtable loadKeys(Hashtable keyMap) {
            Hashtable store = new Hashtable();
            for (Enumeration e = keyMap.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                String action = (String) keyMap.get(key);
                Vector keys = (Vector) store.get(action);
                if (keys == null) store.put(action, keys = new Vector());
                keys.addElement(key);
            }
            return store;
        }

        /** The key names of the action; null when it has none. */
        public Vector getEntries(Hashtable store, String action) {
            return (Vector) store.get(action);
        }

        /** Fills the key codes and their Shift/Ctrl modifiers of the key names (-1 for a name that is no key). */
        public void fillKeys(Vector entries, int[] keyCodes, int[] modifiers) {
            for (int i = 0; i < entries.size() && i < keyCodes.length; i++) {
                String name = ((String) entries.elementAt(i)).toUpperCase();
                int mods = 0;
                while (name.length() > 2 && name.charAt(1) == '-' && (name.charAt(0) == 'S' || name.charAt(0) == 'C')) {
                    mods |= name.charAt(0) == 'S' ? InputEvent.SHIFT_MASK : InputEvent.CTRL_MASK;
                    name = name.substring(2);
                }
                keyCodes[i] = keyCode(name);
                modifiers[i] = mods;
            }
        }

        static int keyCode(String name) {
            if (name.equals("DASH")) return KeyEvent.VK_MINUS;
            if (name.equals("SUB")) return KeyEvent.VK_SUBTRACT;
            try {
                return KeyEvent.class.getField("VK_" + name).getInt(null);
            } catch (Exception e) {
                return -1;
            }
        }
    }
}
