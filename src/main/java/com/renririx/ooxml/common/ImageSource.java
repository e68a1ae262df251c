/*
 * Base for image inputs that can be opened as a stream, closed and measured, and that carry a
 * source index and a drawing scale. assignId hands out numeric ids from one counter shared by all
 * subclasses, so the same key with the same suffix always gets the same id.
 */
package com.renririx.ooxml.common;

import java.io.InputStream;
import java.util.HashMap;

public abstract class ImageSource {
    
    public int resourceId = -1; 

    //Ids shared by all image sources, keyed by source key
    private static int idCounter = 0;
    private static HashMap idByKey = new HashMap();
    
    protected int sourceIndex = -1;
    
    public abstract String getKey();
    
    public final synchronized int assignId(int suffix) {
 
        // A null key yields -1 and registers nothing; a suffix other than -1 is appended, so key
        // "a" with suffix 2 is stored as "a:2" and gets its own id.
        String key = getKey();
        
        if ( key == null) {
            return -1;
        }

        
        if ( suffix != -1  ) {
            key += ":" + suffix;
        }
        
        // The class lock guards the static map and counter across all instances; the first new key
        // gets 1, the next gets 2.
        synchronized (ImageSource.class) {
        if ( idByKey.containsKey(key)) {
            return  ( ((Integer)idByKey.get(key)).intValue());
        }
        
        idCounter += 1;
        
        idByKey.put( key , new Integer(idCounter));

        return idCounter;
        }
                
    }

    public abstract  InputStream openStream();
    

    public abstract  void close();
    

    public int getSourceIndex() {
        return sourceIndex;
    }

    
    public void setSourceIndex( int index) {
        sourceIndex = index;
    }

    
    public abstract int getLength();

    /** The size the picture is drawn at, in percent of its extent. */
    protected int scale = 100;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
    
}
