package ji.filter.tiff;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import valritor.logging.jiLogManager;

/**
 * The data structure for a single Image File Directory (IFD).
 *
 */
public class IfdDirectory {

    /**
     * The # of the entries in this IFD block.
     */
    public int entryCount = 0;

    /**
     * The offset to the next IFD block in the file.
     */
    public int nextIfdOffset = 0;

    /**
     * Endian of the data for this IFD block. true if little endian, false if big endian.
     */
    public boolean isLittleEndian = false;

    /**
     * If this IFD block has thumbnail in it.
     */
    public boolean hasThumbnail = false;

    /**
     * If this IFD block has strip data.
     */
    public boolean isStripped = false;

    /**
     * If this IFD block has tile data.
     */
    public boolean isTiled = false;

    /**
     * If the IFD entries of this IFD has been modified (adding/deleting/changing).
     */
    public boolean isModified = false;

    // IFD entries keyed by tag
    private Hashtable entries = null;

    /**
     * Only the tags of these entries are used, to know what to strip from another directory.
     */
    private Hashtable subEntries = null;
    private Hashtable gpsEntries = null;

    public SubIfd[] subIfds = null;
    public Vector extraEntries = null;

    /**
     * Image width based on the entries of this IFD entry.
     */
    public int imageWidth = 0;

    public boolean hasNext = true;

    public int stripCount = 0;
    public int compression = 0;
    public byte[] data = null;

    public long stripOffsetsPos = 0;
    public long stripByteCountsPos = 0;

    public long exifOffset = 0;
    public long gpsOffset = 0;
    public long interopOffset = 0;

    // some helper and temp storage vars 
    public byte[][] stripOffsets = null;
    public byte[][] stripByteCounts = null;
    public byte[][] tileOffsets = null;

    /**
     * Add an IFD entry to the directory, replacing any entry with the same tag.
     */
    public final void addEntry(IfdEntry entry) {
        if(entries == null) 
            entries = new Hashtable(); 

        // Keys are the decimal string of the tag, so an entry with the same tag always replaces
        // the older one.
        if(getEntry(entry.tag) != null) {
            // the entry with that key has changed
            entries.remove(""+entry.tag);
        }
        entries.put(""+entry.tag,entry);
    }

    /**
     * Returns the entry for key 'id'. null if there is no entry.
     */
    public final IfdEntry getEntry(int id) {
        // Null both for an unknown tag and before any entry was added.
        if(entries != null)
            return (IfdEntry)entries.get(""+id);
        return null;
    }

    /**
     * Remove the IFD entry that corresponds to key 'id'.
     */
    public final void removeEntry(int id) {
        if(entries != null)
            entries.remove(""+id);
    }

    public final int size() {
        if(entries == null) return 0;
        return entries.size();
    }

    /**
     * Return an array of IFD entries sorted by the string form of their tags.
     */
    public final IfdEntry[] getEntries() {
        // Returns null if no entry was ever added, after clearEntries, or on failure. A table
        // emptied by removeEntry gives an empty array instead.
        try {
            if(entries == null) return null;
            IfdEntry[] sorted = new IfdEntry[entries.size()];
            Enumeration keys = entries.keys();
            String[] bareKeyMap = new String[entries.size()];
            int ofs = 0;
            while(keys.hasMoreElements()) 
                bareKeyMap[ofs++] = (String) keys.nextElement();
             
            // Order is by string, not number: tags 50, 256 and 1000 come out as "1000", "256",
            // "50".
            sortKeys(bareKeyMap);
            for(int i=0; i<bareKeyMap.length; i++) {
                sorted[i] = (IfdEntry)entries.get(bareKeyMap[i]);
            }
            return sorted;
        } catch(Exception e) {
            if(jiLogManager.isTrace(jiLogManager.TRACE_FILTER))
                e.printStackTrace();
        }
        return null;
    }

    public static void sortKeys(String[] key) 
        throws CloneNotSupportedException {

        // The clone is scratch space; the sorted result ends up in key itself.
        mergeSort(key.clone(), key, 0, key.length, 0);
    }

    private static void mergeSort(String[] src, String[] dest,
                                        int low, int high, int off) {
        // Sorts dest[low, high); src holds the same items shifted by off. Ranges under 7 use
        // insertion sort.
        int length = high - low;
        
        // Insertion sort on smallest arrays
        if (length < 7) {
            for (int i=low; i<high; i++)
        for (int j=i; j>low && (dest[j-1].compareTo(dest[j])) > 0; j--)
            IfdDirectory.swap(dest, j, j-1);
            return;
        }
        
        // Recursively sort halves of dest into src
        int destLow  = low;
        int destHigh = high;
        // Shift into src coordinates. Each recursive call swaps the two arrays and negates the
        // offset, so each half ends up sorted in src.
        low  += off;
        high += off;
        int mid = (low + high) >> 1;
        mergeSort(dest, src, low, mid, -off);
        mergeSort(dest, src, mid, high, -off);
        
        // If list is already sorted, just copy from src to dest.
        if ((src[mid-1].compareTo(src[mid])) <= 0) {
            System.arraycopy(src, low, dest, destLow, length);
            return;
        }
        
        // Merge sorted halves (now in src) into dest
        for(int i = destLow, p = low, q = mid; i<destHigh; i++) {
            // Taking the left item on ties keeps equal keys in their original order.
            if (q>=high || (p<mid && (src[p].compareTo(src[q])) <= 0))
                dest[i] = src[p++];
            else
                dest[i] = src[q++];
        }
    }
    
    private static void swap(Object[] x, int a, int b) {
        Object t = x[a];
        x[a] = x[b];
        x[b] = t;
    }
    
    /**
     * Remove all the entries from this IFD object.
     */
    public final void clearEntries() {
        try {
            if(entries != null) {
                // Setting the table to null makes size return 0 and getEntries return null.
                entries.clear(); entries = null;
            }
        } catch(Exception e) {} // don't care
    }

    public final void addSubEntry(IfdEntry entry) {
        if(subEntries == null) 
            subEntries = new Hashtable(); 
        if(subEntries.get(""+entry.tag) != null) {
            subEntries.remove(""+entry.tag);
        }
        subEntries.put(""+entry.tag, entry);
    }

    /**
     * Remove from 'dst' every entry whose tag is in the 'subEntries' table,
     * then clear that table.
     */
    public final void moveSubEntriesTo(IfdDirectory dst) {
        // Entries are only removed from dst, never added. The table is cleared afterwards, so a
        // second call does nothing.
        if(subEntries == null) return; // none
        Enumeration eles = subEntries.elements();
        while(eles.hasMoreElements()) {
            IfdEntry entry = (IfdEntry)eles.nextElement();
            dst.removeEntry(entry.tag);
        }
        clearSubEntries();
    }

    public final void clearSubEntries() {
        try {
            if(subEntries != null) {
                subEntries.clear(); subEntries = null;
            }
        } catch(Exception e) {} // don't care
    }

    public final void addGpsEntry(IfdEntry entry) {
        if(gpsEntries == null) 
            gpsEntries = new Hashtable(); 

        if(getGpsEntry(entry.tag) != null) {
            // the entry with that key has changed
            gpsEntries.remove(""+entry.tag);
        } 
        gpsEntries.put(""+entry.tag, entry);
    }

    /**
     * Copies every GPS entry into the main table, replacing entries with the same tag, then drops
     * the GPS table.
     */
    public final void moveGpsEntries() {
        if(gpsEntries != null) {
            Enumeration e = gpsEntries.keys();
            while(e.hasMoreElements()) {
                Object key = e.nextElement();
                addEntry((IfdEntry)gpsEntries.get(key));
            }
            clearGpsEntries();
        }
    }

    private final IfdEntry getGpsEntry(int id) {
        if(gpsEntries != null) 
            return (IfdEntry)gpsEntries.get(""+id);
        return null;
    }

    private final void clearGpsEntries() {
        try {
            if(gpsEntries != null) {
                gpsEntries.clear(); gpsEntries = null;
            }
        } catch(Exception e) {} // don't care
    }
}
