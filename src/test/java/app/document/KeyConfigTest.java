/*
 * Checks how the key table parses key names: the S- and C- prefixes add Shift and Ctrl, and
 * EQUALS, DASH and SUB map to their KeyEvent codes. Entries are grouped by action, and fillKeys
 * writes each entry into parallel key and modifier arrays.
 */
package app.document;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** Key names of the viewer's key tables, as ZoomShortcuts names the magnifier's zoom keys. */
class KeyConfigTest {

    @Test
    void zoomKeyNamesGiveTheirKeysAndModifiers() {
        KeyConfig.ActionKeyMap akm = new KeyConfig.ActionKeyMap();
        Hashtable map = new Hashtable();
        map.put("S-EQUALS", "zoominmag");
        map.put("C-S-DASH", "zoomoutmag");
        map.put("SUB", "zoomoutmag");
        // Two key names map to zoomoutmag, so that action gets two entries.
        Hashtable store = akm.loadKeys(map);
        assertEquals(1, akm.getEntries(store, "zoominmag").size());
        int[] keys = new int[1], mods = new int[1];
        akm.fillKeys(akm.getEntries(store, "zoominmag"), keys, mods);
        assertEquals(KeyEvent.VK_EQUALS, keys[0]);
        assertEquals(InputEvent.SHIFT_MASK, mods[0]);
        // The arrays are sized to the number of entries.
        keys = new int[2];
        mods = new int[2];
        akm.fillKeys(akm.getEntries(store, "zoomoutmag"), keys, mods);
        // Hashtable order is not fixed, so each slot is checked by which key it holds.
        for (int i = 0; i < 2; i++) {
            if (keys[i] == KeyEvent.VK_MINUS) assertEquals(InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK, mods[i]);
            else assertEquals(KeyEvent.VK_SUBTRACT, keys[i]);
        }
    }
}
