package app.document;

import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Vector;

import app.util.AnnotationMarker;

/**
 * Maps key presses to the actions "zoominmag" and "zoomoutmag".
 */
public class ZoomShortcuts implements AnnotationMarker
{	
	/**
	 * List of zoom entries
	 */
	Vector zoomEntries = new Vector();
	

	/**
	 * constructor
	 */
	public ZoomShortcuts(final KeyConfig.ActionKeyMap akm,final DocumentFlags docFlags)
    {    				
		// Without a key map no entries are registered and findZoomAction always returns null.
		// docFlags is read only in this branch.
		if(akm!=null)
		{
			final Hashtable localStore = akm.loadKeys(buildKeyMap(docFlags));

			/**
			 * register zoom entries
			 */		
			registerZoomEntry(localStore, "zoominmag",akm);  //$NON-NLS-1$
			registerZoomEntry(localStore, "zoomoutmag",akm); //$NON-NLS-1$
		}
    }
    
	/**
	 * Register the named zoom entry
	 * @param localStore key table to retrieve entry values from
	 * @param name the name of the item to retrieve
	 * @param akm key map used to read the entries
	 */	
	protected void registerZoomEntry(final Hashtable localStore, final String name,KeyConfig.ActionKeyMap akm)
	{
		final Vector entries = akm.getEntries(localStore, name);
			
		// A name with no entries in the store is not registered.
		if(entries!=null) /** valid zoom entry ? **/				
		{
			final ZoomEntry ze = new ZoomEntry(name, entries.size());		
			
			akm.fillKeys(entries, ze.pages, ze.flags);
			
		    /*
			 * store entry
			 */
			zoomEntries.add(ze);
		}
	}
	
	/**
	 * Build the table of zoom key names and their actions
	 * @param docFlags flags deciding whether shift is required for add/sub
	 */	
	private final Hashtable buildKeyMap(final DocumentFlags docFlags)
	{
		final Hashtable keyMap = new Hashtable();
				
		// The flag moves only ADD and SUB. Shifted EQUALS and DASH are mapped either way, so each
		// action has two keys.
		if(docFlags.getBoolOption(DocumentFlags.shiftZoomKeys))
		{
			keyMap.put("S-ADD","zoominmag");
			keyMap.put("S-SUB","zoomoutmag");
		}
		else
		{
			keyMap.put("ADD","zoominmag");
			keyMap.put("SUB","zoomoutmag");	
		}
			
		keyMap.put("S-EQUALS","zoominmag");
		keyMap.put("S-DASH","zoomoutmag");
		
		return keyMap;
		
	}
	
	/**
	 * clear resource
	 */	
	public void clear() 
	{
		zoomEntries.clear();
	}
	
	/**
	 * Return the named action if keypress is in list of zoom entries;else
	 * return null
	 * @param dpi Document Panel implementation to check
	 * @param key pressed
	 * @param keyCtrl key modifiers
	 */	
	public final String findZoomAction(DocumentPanel dpi,int key,int keyCtrl)
	{		
		String action = null;
		
		if(dpi.isKeyboardShortcuts()==false)
			return null;
		
		/**
		 *  zoom keys are only handled when both are enabled
		 */
		if(dpi.isMagnifier() && dpi.isMagnifyEnabled())
		{
			//test zoom entry match for key
			try{
				ZoomEntry entry;
				
				if(zoomEntries!=null) {
					// The first match in registration order wins, and zoom-in is registered before
					// zoom-out.
					for(int i=0;i<zoomEntries.size();i++)
					{
						entry = (ZoomEntry)zoomEntries.get(i);
						
						if((entry!=null) && (entry.enabled==true) && (entry.pages!=null))
						{
							for(int j=0;j<entry.pages.length;j++)
							{
								//test match
								if(entry.pages[j]==key)
								{
									if(keyCtrl!=0)
									{
										// Only the shift and ctrl bits are compared. Shift plus
										// alt (1|8) masks to 1 and matches a shift entry, while
										// alt alone masks to 0 and matches an unmodified entry.
										if((keyCtrl & (KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK))==entry.flags[j])
											return entry.name;
									}
									else if(entry.flags[j]==0)
										return entry.name;
								}
							}
						}
					}
				}
			}
			catch(Exception e){}
		}
		
		return action;	
	}
	
	
	/**
	 * ZoomEntry class - defines name, keypress and keyCtrl
	 */
	public class ZoomEntry
	{
		/**
		 * zoom action name
		 */
		private String name;

		/*
		 * keypress array
		 */
		int[] pages;
		
		/*
		 * key modifier array
		 */
		int[] flags;
		
		/**
		 * checks if zoom entry is enabled
		 */        
		public boolean enabled;
				
		/**
		 * create new zoom entry
		 * @param name action name
		 * @param entries number of keypress/flags combinations in list
		 */        
		public ZoomEntry(final String name,final int entries)
		{
			this.name = name;

			enabled = true;	        
			pages = new int[entries];            
			flags = new int[entries];        	
		}
    
	}

}
