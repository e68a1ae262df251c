/*
 * Keeps objects under case-insensitive string keys in a linked list locked on itself, each entry
 * with a use count. Lookups scan from the head, and get, set and release move a found entry to the
 * tail, so the head holds the entries touched least recently. set raises an existing key's count
 * or adds the key at count one, and release lowers it and drops the entry once it is no longer
 * positive. firstUnused returns the key nearest the head whose count is zero.
 */
package app.io;

import java.util.Iterator;
import java.util.LinkedList;

public class KeyedStore {

   /**
    * Equality looks only at the lowercased key, so remove can find a stored entry with a probe
    * entry holding any value.
    */
   private class Entry {
      private final KeyedStore owner=KeyedStore.this;
      private final Object value;
      private final String key;
      private int useCount=0;
      public  Entry(String name,Object value) throws java.lang.Exception {
	 this.value = value;
	 key = name.toLowerCase();
      }
      public final boolean equals(Object obj) {
	 boolean equals = false;
	 if (obj!=null && obj instanceof Entry) equals=key.equals(((Entry)obj).key);
	 return equals;
      }
      /**
       * Both counters return the count from before the change.
       */
      static final int incrementUseCount(Entry e) { return e.useCount++; }
      static final String getKey(Entry e) { return e.key; }
      static final Object getValue(Entry e) { return e.value; }
      static final int getUseCount(Entry e) { return e.useCount; }
      static final int decrementUseCount(Entry e) { return e.useCount--; }
   }

   private LinkedList entries = new LinkedList();
   protected String owner=null;

   public KeyedStore(String _owner) { owner=_owner;  }

   /**
    * A null key or object is rejected with an exception. Keys are not checked for duplicates: a
    * second put adds another entry, and lookups return the one nearer the head.
    */
   public final void put(String key, Object obj, boolean alreadyUsed) throws java.lang.Exception {
      if (obj==null) throw new java.lang.Exception(ji.res.MessageResources.getMessage(353,owner));
      if (key==null) throw new java.lang.Exception(ji.res.MessageResources.getMessage(354,owner));
      Entry entry = new Entry(key,obj);
      if (alreadyUsed) Entry.incrementUseCount(entry);
      synchronized (entries) { entries.add(entry); }
   }
   public final void remove(String key) throws java.lang.Exception {
      if (key==null) throw new java.lang.Exception(ji.res.MessageResources.getMessage(354,owner));
      key=key.toLowerCase();
      // The probe's value plays no part in equals; LinkedList.remove drops only the first entry
      // with this key, and a missing key changes nothing.
      Entry entry = new Entry(key,this);
      synchronized (entries) {
	 entries.remove(entry);
      }
   }

   public final Object get(String key) throws java.lang.Exception {
      if (key==null) throw new java.lang.Exception(ji.res.MessageResources.getMessage(354,owner));
      key=key.toLowerCase();
      Entry entry;
      synchronized (entries) {
	 Iterator iterator = entries.iterator();
	 while (iterator.hasNext()) {
	    if ((entry=(Entry)(iterator.next())) != null) {
	       if (Entry.getKey(entry).equals(key)) {
		  // Moving the hit to the tail keeps recently read entries behind the unused ones that
		  // firstUnused looks for.
		  iterator.remove();
		  entries.add(entry);
		  return Entry.getValue(entry);
	       }
	    }
	 }
	 return null;
      }
   }

   public final String firstUnused() {
      Entry entry;
      synchronized (entries) {
	 Iterator iterator = entries.iterator();
	 while (iterator.hasNext()) {
	    if ((entry=((Entry)iterator.next())) != null) {
	       if (Entry.getUseCount(entry) == 0) return Entry.getKey(entry);
	    }
	 }
	 return null;
      }
   }

   public final int getUseCount(String key) throws java.lang.Exception {
      if (key==null) throw new java.lang.Exception(ji.res.MessageResources.getMessage(354,owner));
      key=key.toLowerCase();
      synchronized (entries) {
	 Iterator iterator = entries.iterator();
	 while (iterator.hasNext()) {
	    Entry entry;
	    if ((entry=((Entry)iterator.next())) != null) {
	       if (Entry.getKey(entry).equals(key)) {
		  return Entry.getUseCount(entry);
	       }
	    }
	 }
	 return 0;
      }
   }

   public final void set(String key, Object obj) throws java.lang.Exception {
      if (key==null) throw new java.lang.Exception(ji.res.MessageResources.getMessage(354,owner));
      key=key.toLowerCase();
      synchronized (entries) {
	 Iterator iterator = entries.iterator();
	 Entry entry;
	 while (iterator.hasNext()) {
	    if ((entry=((Entry)iterator.next())) != null) {
	       if (Entry.getKey(entry).equals(key)) {
		  // A found key keeps its stored value; obj is used only when the key is new.
		  Entry.incrementUseCount(entry);
		  iterator.remove();
		  entries.add(entry); 
		  return;
	       }
	    }
	 }
	 put(key,obj,true);
      }
   }

   public final void release(String key, boolean inUse) throws java.lang.Exception {
      if (key==null) throw new java.lang.Exception(ji.res.MessageResources.getMessage(354,owner));
      key=key.toLowerCase();
      synchronized (entries) {
	 Iterator iterator = entries.iterator();
	 Entry entry;
	 while (iterator.hasNext()) {
	    if ((entry=((Entry)iterator.next())) != null) {
	       if (Entry.getKey(entry).equals(key)) {
		  Entry.decrementUseCount(entry);
		  iterator.remove();
		  // Example: set on a new key gives count 1; one release brings it to 0, so the entry is
		  // removed rather than re-added.
		  if (Entry.getUseCount(entry) > 0) entries.add(entry);
		  break;
	       }
	    }
	 }
      }
   }

   public final void clear() {
      try { synchronized (entries) { entries.clear(); }
      } catch (Exception exc) { }
   }

   public final void finalize() { clear(); }
}
