package com.renririx.ooxml.pml;

/**
 * Flags that control the parsing process.
 */
public class Options {
	/**
	 * Both flags start false. dirty can be set but is never read here.
	 */
	private boolean dirty=false;
	private boolean enabled=false;
	
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	/**
	 * Returns the enabled flag
	 * @return boolean
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Sets the enabled flag
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
