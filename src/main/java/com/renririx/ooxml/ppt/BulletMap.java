package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.BulletContainer;
import com.renririx.ooxml.filters.office2003.ppt.BulletListRecord;
import com.renririx.ooxml.filters.office2003.ppt.BulletRecord;
import com.renririx.ooxml.filters.office2003.ppt.ExtendedStringRecord;
import com.renririx.ooxml.filters.office2003.ppt.PptDocument;
import com.renririx.ooxml.filters.office2003.ppt.RunProperties;
import com.renririx.ooxml.filters.office2003.ppt.SlideKeyRecord;
import com.renririx.ooxml.filters.office2003.ppt.TagDataContainer;
import com.renririx.ooxml.filters.office2003.ppt.TagListContainer;

import java.util.ArrayList;
import java.util.HashMap;

public class BulletMap {

	protected HashMap bulletsByKey;
	
	/**
	 * Constructor. Scans the ppt data structure to collect the bullet info
	 * for each master and slide id combination.
	 */	
	public BulletMap(PptDocument doc) {
		this.bulletsByKey = new HashMap();
		
		scanDocument(doc);
	}
	
	/**
	 * Returns true if any bullet stored for the given ids is enabled.
	 * 
	 * @param masterId an identifier for the master slide
	 * @param slideId an identifier for a slide
	 */
	public boolean hasEnabledBullet(int masterId, int slideId) {
		ArrayList bullets = getBullets(masterId, slideId);
		if(bullets == null) {
			return false;
		}
		
		for(int i = 0; i < bullets.size(); i++) {
			if(((BulletInfo) bullets.get(i)).getEnabled() == true) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get bullets
	 */
	public ArrayList getBullets(int masterId, int slideId) {
		String bulletKey = makeKey(masterId, slideId);
		return (ArrayList) this.bulletsByKey.get(bulletKey);
	}
	
	/**
	 * Reads the bullets of a bullet list record; returns null if it has none.
	 */
	public ArrayList readBullets(BulletListRecord record) {
		ArrayList against = record.bullets;
		if(against == null) {
			return null;
		}
		
		ArrayList result = new ArrayList();
		BulletRecord bulletData;
		
		for(int i = 0; i < against.size(); i++) {
			bulletData = (BulletRecord) against.get(i);
			result.add(new BulletInfo(bulletData));
		}
		
		return result;
	}
	
	/**
	 * Stores the bullets of a bullet container under its master and slide ids.
	 */
	private void collectBullets(BulletContainer against) {
		BulletListRecord td = (BulletListRecord) against.findChildOfClass(BulletListRecord.class);
		if(td == null) {
			return;
		}
		
		ArrayList result = readBullets(td);
		if(result == null) {
			return;
		}
		
		SlideKeyRecord entry = (SlideKeyRecord) against.findChildOfClass(SlideKeyRecord.class);
		if(entry == null) {
			return;
		}

		String indexKey = makeKey(entry.masterId, entry.slideId);		
		this.bulletsByKey.put(indexKey, result);
	}
	
	private String makeKey(int masterId, int slideId) {
		return (new Integer(masterId)).toString() + ":"  + (new Integer(slideId)).toString();
	}
	
	/**
	 * Walks the document tree and collects the bullet containers it finds.
	 */
	private void scanDocument(com.renririx.ooxml.filters.office2003.ppt.PptDocument doc) {
		
		ArrayList styleNodes = doc.documentContainer.findChildrenOfClass(RunProperties.class);
		for(int i = 0; i < styleNodes.size(); i++) {
			RunProperties style = (RunProperties) styleNodes.get(i);
			ArrayList slideEntries = style.findChildrenOfClass(TagListContainer.class);
			for(int j = 0; j < slideEntries.size(); j++) {
				TagListContainer slideEntry = (TagListContainer) slideEntries.get(j);
				ArrayList slideEntryChildren = slideEntry.findChildrenOfClass(ExtendedStringRecord.class);
				for(int k = 0; k < slideEntryChildren.size(); k++) {
					ExtendedStringRecord slideEntryChild = (ExtendedStringRecord) slideEntryChildren.get(k);
					ArrayList slideEntryGrandChildren = slideEntryChild.findChildrenOfClass(TagDataContainer.class);
					for(int m = 0; m < slideEntryGrandChildren.size(); m++) {
						TagDataContainer slideEntryGrandChild = (TagDataContainer) slideEntryGrandChildren.get(m);
						ArrayList slideEntryGreatGrandChildren = slideEntryGrandChild.findChildrenOfClass(BulletContainer.class);
						for(int n = 0; n < slideEntryGreatGrandChildren.size(); n++) {
							BulletContainer entry = (BulletContainer) slideEntryGreatGrandChildren.get(n);
							collectBullets(entry);
						}
					}
				}
	
			}
		}
	}
	
	
}
