package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.BulletRecord;

/**
 * Holds information about bullets used by lists. The original data comes
 * from a BulletRecord in a ppt file.
 */
public class BulletInfo {

	protected boolean enabled;
	protected int styleIndex;
	protected int charCode;
	
	/** Constructor */
	public BulletInfo(BulletRecord inputRecord) {
		this.enabled = false;
		this.styleIndex = -1;
		this.charCode = -1;
		
		if(inputRecord.flags == 1) {
			this.enabled = true;
		}
		
		this.charCode = inputRecord.charData & 0X000000FF;
		this.styleIndex = (inputRecord.charData &~ 0X000000FF) >> 16;
	}
	
	public boolean getEnabled() {
		return this.enabled;
	}
	
	public int getStyleIndex() {
		return this.styleIndex;
	}
	
	public int getCharCode() {
		return this.charCode;
	}
}
