/*
 * Holds the state shared during one conversion: debug and strict flags, style, numbering and theme
 * objects, an image cache, a status broadcaster, an image decoder, a flow context and several
 * key-value maps. Most maps are created lazily on the first put or get, and every put method
 * ignores a null key or value without error. release empties and drops the lazily created maps and
 * nulls the cache, options, decoder and flow context, so those getters return null afterwards. It
 * also clears the temp directory, which is shared by every instance.
 */
package com.renririx.ooxml.common;

import com.renririx.ooxml.StatusBroadcaster;
import com.renririx.ooxml.flowmodel.ElementStyle2;
import com.renririx.ooxml.wml.Endnotes;
import com.renririx.ooxml.wml.FootnoteProperties;
import com.renririx.ooxml.wml.Footnotes;
import com.renririx.util.ImageCache;
import com.renririx.util.api.MultiFormatImageDecoder;

import java.util.HashMap;

public class ConversionContext {
    boolean debugMode = false;  
    public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	
    boolean strictMode=false;  
    private Footnotes styles = null;
    private Endnotes numbering = null;
    private FootnoteProperties theme = null;
    
    private ImageCache cache = new ImageCache();
    private StatusBroadcaster options = new StatusBroadcaster(); 
    private MultiFormatImageDecoder imageDecoder = null;

    /**
     * String-to-string map, null until the first putStringProperty call, so getStringProperties
     * can return null before then.
     */
    private HashMap stringProperties = null;
    /**
     * Created on the first getSharedStore call, so callers of that getter never see null.
     */
    private HashMap sharedStore = null;
    private ElementStyle2 flowContext = null;
    
    
    /**
     * Null until the first accepted putExtraAttribute call, so getExtraAttributes can return null.
     */
    private HashMap extraAttributes = null;
    
    /**
     * Filled only by putObjectProperty; no getter exposes it, and release empties and discards it.
     */
    private HashMap objectProperties = null;


    private boolean readOnly=false;

    //================================
    //Instance counting fields
    //================================
    private static int instanceCount = 0;

    
    
    /**
     * Static, so every context sees one value; release on any instance resets it to null for all
     * of them.
     */
    private static String tempDirectory=null;

    /**
     * Created eagerly, unlike the other maps, and release leaves it in place.
     */
    private HashMap syncProperties = new HashMap();
    
    public ConversionContext() {
        countInstance();
    }

    
    public ImageCache getCache() {
        return cache;
    }

    public StatusBroadcaster getOptions() {
        return options;
    }

    
    public MultiFormatImageDecoder getImageDecoder() {
        return imageDecoder;
    }

    public void setImageDecoder(MultiFormatImageDecoder imageDecoder) {
        this.imageDecoder = imageDecoder;
    }

    /**
     * The map is created before the null checks, so after any call getStringProperties returns a
     * map, possibly empty; putting an existing key replaces its earlier value.
     */
    public void putStringProperty( String key, String value) {
        if ( stringProperties == null ) {
            stringProperties = new HashMap();
        }

        if ( key == null ) {
            return;
        }
        
        if ( value == null ) {
            return;
        }
        
       stringProperties.put(key,value);
    }

    public HashMap getStringProperties() {
        return stringProperties;
    }

    public HashMap getSharedStore() {
		if ( sharedStore==null)  {
			sharedStore = new HashMap();
		}
		return sharedStore;
	}


	public void putObjectProperty( Object key, Object value) {
        if ( key == null ) {
            return;
        }
        
        if ( value == null ) {
            return;
        }

        if (objectProperties==null) {
            objectProperties = new HashMap();
        }
        
        objectProperties.put(key,value);
    }



    public void putExtraAttribute(Object key, Object value) {
        if ( key == null ) {
            return;
        }
        
        if ( value == null ) {
            return;
        }
        
        if ( extraAttributes == null ) {
            extraAttributes = new HashMap();
        }
        
        extraAttributes.put(key, value);
        
    }
    
    
    public  ElementStyle2 getFlowContext() {
        return flowContext;
    }

    public void setFlowContext(ElementStyle2 properties) {
        this.flowContext = properties;
    }

    public HashMap getExtraAttributes() {
        return extraAttributes;
    }

    
    
    public Footnotes getStyles() {
        return styles;
    }

    public void setStyles(Footnotes styles) {
        this.styles = styles;
    }

    
    public Endnotes getNumbering() {
        return numbering;
    }

    public void setNumbering(Endnotes numbering) {
        this.numbering = numbering;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    //=============================================
    //Instance Counting
    //=============================================
    
    private void countInstance() {
        // Locks on the class object because the counter is static and shared by contexts built on
        // different threads.
        synchronized (ConversionContext.class) {
            instanceCount += 1;
        }
    }

    /**
     * Total number of contexts constructed so far; nothing decrements it, release included.
     */
    public static int getInstanceCount() {
        return instanceCount;
    }

    


    //========================
    //Shared properties, lazily created
    public synchronized HashMap getSyncProperties() {

        // Both sync accessors lock this context, so their puts do not interleave; code that works
        // on the returned map directly gets no such lock.
        if (syncProperties==null) {
            syncProperties = new HashMap();
        }
        
        
        return syncProperties;
    }


    /**
     * Null keys or values are dropped silently, as in the other put methods.
     */
    public synchronized void putSyncProperty( Object key, Object value) {
        if ( key == null ) {
            return;
        }
        
        if ( value == null ) {
            return;
        }

        if (syncProperties==null) {
            syncProperties = new HashMap();
        }
        
        syncProperties.put(key,value);
    }

    
    public void setTheme(FootnoteProperties theme) {
        this.theme = theme;
    }

    
    public FootnoteProperties getTheme() {
        return theme;
    }

    
    public boolean isDebugMode() {
		return debugMode;
	}

    public boolean isStrictMode() {
		return strictMode;
	}

    public void setStrictMode(boolean strictMode) {
		this.strictMode = strictMode;
	}

    public static void setTempDirectory(String tempDirectory) {
		ConversionContext.tempDirectory = tempDirectory;
	}

    public static String getTempDirectory() {
		return tempDirectory;
	}

    /**
     * Each map is cleared before it is dropped, so any other holder of a returned map sees it
     * empty. The sync map, styles, numbering, theme and flags are kept.
     */
    public void release() {
        if ( stringProperties != null) {
            stringProperties.clear();
            stringProperties = null;
        }
        
        if ( sharedStore != null) {
            sharedStore.clear();
            sharedStore = null;
        }

        if ( objectProperties != null) {
            objectProperties.clear();
            objectProperties = null;
        }

        if ( extraAttributes != null) {
            extraAttributes.clear();
            extraAttributes = null;
        }
        
      
        cache = null;
        options = null;
        imageDecoder = null;
        flowContext = null;

        // Resets the static directory for every context, not only this one.
        ConversionContext.tempDirectory=null;
        
    }
    
}
