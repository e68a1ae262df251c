/*
 * Holds items keyed by numeric strings and, unless defaultSort is set, lists its keys in a custom
 * order computed by the inner RangeSorter. keys feeds every key from the parent list into a new
 * sorter one insertion at a time and drains it into an iterator, so the order is rebuilt on each
 * call. When keyedSort is on, the sorter looks up each key's Annotation through findItemIn to rank
 * keys below -1.
 */
package app.annotate;

import app.annotate.Annotation;
import app.awt.ElementIterator;
import app.awt.ItemList;
import app.util.StringQueue;

public class KeyedTable
  extends ItemList
{
  /**
   * A limit of -1 means there is no upper bound on the keys that the sorter ranks in descending
   * order.
   */
  private int limit = -1;
  private boolean defaultSort = false;
  private boolean keyedSort = false;

  public KeyedTable( String uid )
  {
    super(uid, true);
  }

  public KeyedTable( String uid, int limit, boolean defaultSort, boolean keyedSort)
  {
    this(uid);
    this.limit = limit;
    this.defaultSort = defaultSort;
    this.keyedSort = keyedSort;
  }

  public StringQueue createSorter()
  {
    if (!defaultSort)
    {
      return new RangeSorter(size(), limit, keyedSort);
    }
    else
    {
      return super.createSorter();
    }
  }

  /**
   * The keys in the order of the sorter.
   */
  public synchronized ElementIterator keys()
  {
    StringQueue sorter = createSorter();
    for (ElementIterator all = super.keys(); all.hasNext();)
    {
      sorter.add(all.next());
    }
    String[] sorted = new String[sorter.size()];
    for (int i = 0; i < sorted.length; i++)
    {
      sorted[i] = sorter.poll();
    }
    return new ElementIterator(sorted);
  }

  /**
   * Scans the keys in order with equals and returns the item of the first match, or null when the
   * key is absent.
   */
  private Object findItem(Object key)
  {
    int at = -1;
    for (int i=0,size=size(); i < size; i++)
    {
      if (getKeyAt(i).equals(key))
      {
        at = i;
        break;
      }
    }

    Object cell = null;
    if (at != -1) cell = getItemAt(at);

    return cell;
  }

  static Object findItemIn(KeyedTable table, Object key)
  {

    return table.findItem(key);
  }

  private class RangeSorter
    extends StringQueue
  {
    private int limit;
    private boolean negatives;

    public RangeSorter(int size, int limit, boolean negatives)
    {
      super(size);
      this.limit = limit;
      this.negatives = negatives;
    }

    /**
     * One insertion-sort step: it walks the queue until a rule puts v before the current key and
     * inserts v there; every key must parse as a long or this throws NumberFormatException.
     */
    public void add(String v)
    {
      int at=0;
      long vnum = Long.parseLong(v);
      for (int c=0; c < super.queue.size(); c++, at++)
      {
        String o = super.queue.elementAt(c).toString();

        long onum = Long.parseLong(o);
        boolean gate = false;
        // keys below -1 are ordered by the value of their annotation
        if ((vnum < -1) && (negatives))
        {
          // Such keys stay ahead of every key from -1 up and sort by ascending annotation value,
          // with a missing annotation counting as -1; when the other key's value is -1, the plain
          // numeric check below decides.
          if (onum >= -1) break;

          Annotation v1 = (Annotation) findItemIn(KeyedTable.this, v);
          Annotation v2 = (Annotation) findItemIn(KeyedTable.this, o);

          int vval = (v1 != null ? v1.getIntOr(-1) : -1);
          int oval = (v2 != null ? v2.getIntOr(-1) : -1);
          if (oval != -1)
          {
            if (vval < oval) break;
            else gate = true;
          }
        }
        else if ((negatives) && (onum < -1))
        {
          // keys below -1 stay ahead of every other key
          gate = true;
        }
        else if ((onum != -1) &&
                 ((limit == -1) || (onum < limit))
                 )
        {
          // Two in-range keys other than -1 sort in descending order: with a limit of 10, adding 5
          // and then 7 gives 7, 5, and an equal key goes after the one already there.
          if ((vnum != -1) &&
              ((limit == -1) || (vnum < limit)))
          {
            if (vnum > onum) break;
            gate = true;
          }
        }

        // Other keys sort ascending: with a limit of 10 and a queue of 5, 3, adding 12 passes both
        // keys and lands at the end, while adding -1 goes before 5.
        if ((!gate) && (vnum < onum))
        {
          break;
        }
      }
      super.queue.insertElementAt(v, at);
    }

    public String poll()
    {
      // Removes and returns the head of the queue, or null when the queue is empty; keys polls
      // only as many times as the queue's size, so it never sees null.
      String str = null;
      if (super.queue.size() > 0)
      {
        str = super.queue.elementAt(0).toString();
        super.queue.removeElementAt(0);
      }
      return str;
    }
  }
}
