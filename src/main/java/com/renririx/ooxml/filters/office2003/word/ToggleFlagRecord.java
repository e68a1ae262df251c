/*
 * A sprm container whose enabled flag becomes true once onMarkerSprm is called.
 */
package com.renririx.ooxml.filters.office2003.word;

public class ToggleFlagRecord extends SprmContainer {
	public boolean enabled;

	public ToggleFlagRecord() {
	}

	@Override
	protected void onMarkerSprm() {
		enabled = true;
	}

	public ToggleFlagRecord(byte[] data) {
		super(data);
	}
}
