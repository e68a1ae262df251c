/*
 * Keeps strings in ascending compareTo order in an ItemList and hands them out smallest first.
 */
package app.util;

import app.awt.ItemList;

public class StringQueue {
    protected ItemList queue = null;

    public StringQueue(int autoSort) {
        this.queue = new ItemList("jiSort1", autoSort);
    }

    public void add(String item) {
        int target = 0;

        // Linear scan: the item goes before the first greater element, so equal strings follow
        // existing ones.
        for (target = 0; target < queue.size(); target++) {
            if (queue.elementAt(target).toString().compareTo(item) > 0) {
                break;
            }
        }

        queue.insertElementAt(item, target);
    }

    public int size() {
        return queue.size();
    }

    /**
     * Returns null when empty.
     */
    public String poll() {
        String retval = null;

        if (queue.size() > 0) {
            retval = queue.elementAt(0).toString();
            queue.remove(0);
        }

        return retval;
    }

    public final void clear() {
        queue.removeAllElements();
    }

}
