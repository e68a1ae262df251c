package ji.filter.tiff;

import app.awt.ItemList;
import ji.res.MessageResources;

/**
 * The data structure for IFD entries.
 */
public class IfdEntry {
    /* Tag Id */
    public int tag = 0;

    /* Data type for the value(s) for this Field */
    public int type = 0;

    /* # of values in this Field */
    public int count = 0;

    /* The offset location of the value(s), or the value itself when it fits. */
    public int offset = 0;

    /* The single value of this entry. */
    public int value = 0;
   
    /* The size in bytes of the data value(s) of this entry */
    public int sizeBytes = 0;

    /* The length in bytes of the data value(s) of this entry. */
    public int rawLength = 0;

    /* The raw offset value as read. */
    public int rawOffset = 0;
    
    /* The value(s) of this entry when there is more than one. */
    public Object values = null; // Object as int[] / Integer[]

    /* When reading, the starting point in the input stream of the data. */
    public int dataStart = 0;

    /* When reading, the ending point in the input stream of the data. */
    public int dataEnd = 0;

    /* A table of IFD tag names, used for displaying the details. */
    static ItemList tagNameTable = null; 
    /**
     * Filled once, with the language of the first lookup that reaches the table; later calls reuse
     * these names whatever language they pass.
     */
    static String[] tagNames = null; // cache tagnames...

    /* Name of this tag. This is used for display purposes only. */
    String name = null;

    /* Index within the IFD block. */
    public int index = 0;

    public boolean resolved = false;
    
    public String toString() {
        // Shows only the single value, e.g. tag 256, type 3, value 1024 gives "256-3/1024";
        // multi-value entries show value as 0.
        return ""+tag+"-"+type+"/"+value;
    }

    public IfdEntry() {}

    /**
     * Returns the name of this entry.
     */
    public final String getName(String lang) {
        // Cached per entry, so only the language of the first call counts.
        if(name == null) 
            name = lookupName(tag, lang);
        return name;
    }
    
    /**
     * Look up the name table for the Id of this tag.
     */
    public final static String lookupName(int tag, String lang) {
        String name = null;
        try {
          // These four tags take fixed resource ids and skip the shared table; all other tags go
          // through it.
          switch(tag) {
            case 332:     // special handling
                name = MessageResources.getMessage(1520, lang);
                break;
            case 512:
                name = MessageResources.getMessage(1169, lang);
                break;
            case 515:
                name = MessageResources.getMessage(1170, lang);
                break;
            case 530:
                name = MessageResources.getMessage(1171, lang);
                break;
            default:
                if(tagNameTable == null) {                  
                    ItemList table = new ItemList("jiFilterTIFFTagNames");
                    if(tagNames == null) {
                        String[] names = new String[TiffTagIds.TAG_IDS.length];
                        for(int i=0; i<names.length; i++) {
                            // Resource ids follow the order of TAG_IDS, e.g. TAG_IDS[2] takes
                            // resource 876.
                            names[i] = MessageResources.getMessage(874+i,lang); // tag name resources start at 874
                        }
                        tagNames = names;
                    }
                    for(int j=0; j<TiffTagIds.TAG_IDS.length; j++) {
                        try {
                            // Keys are the decimal form of the tag id, matching the lookup below.
                            table.put(""+TiffTagIds.TAG_IDS[j], 
                                  tagNames[j]);
                        }
                        catch(Exception e) {}
                    }
                    tagNameTable = table;
                }
                name = (String)tagNameTable.get(""+tag);
            }
        }
        catch(Exception e) {}
        // Null for an unknown tag or when any lookup step throws.
        return name;
    }

    public IfdEntry(int tag) {
        this.tag = tag;
    }

    public IfdEntry(int tag, int type, int intvalue) {
        this.tag = tag;
        this.type = type;
        this.value = intvalue;
    }

    public IfdEntry(int tag, int type, Integer[] value) {
        this.tag = tag;
        this.type = type;
        this.values = value;
        
        // Count follows the array length; a null array throws here.
        this.count = value.length;
    }

    public IfdEntry(int tag, int type, int v0, int v1, int v2) {
        this.tag = tag;
        this.type = type;
        
        this.values = new Integer[]{
            new Integer(v0), new Integer(v1), new Integer(v2)
        };

        // Three-value entries leave value at 0.
        this.count = 3;
    }
}
