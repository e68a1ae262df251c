/*
 * Once RecordContainer has built the children, sorts each SlideListWithTextContainer child by its
 * instance into one of three lists, copying that container's RecordInfo children into the matching
 * list. It also keeps the instance-0 container, looks up an ArrayList child and builds a TextIndex
 * over all the slide-list containers.
 */
package com.renririx.ooxml.filters.office2003.ppt;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.RecordContainer;
import com.renririx.structuredstorage.reader.LittleEndianReader;

import java.util.ArrayList;

public class PPDrawingContainer extends RecordContainer {
	public ArrayList type1Items;
	public ArrayList type2Items;
	public ArrayList type0Items;
	public ArrayList foundArrayList;
	public SlideListWithTextContainer type0Container;
	/** the texts of the slide lists */
	public TextIndex textIndex;

	public PPDrawingContainer(LittleEndianReader reader, Long length, Long type, Long version, Long instance) {
		super(reader, length, type, version, instance);

		SlideListWithTextContainer temporaryContainer;
		type1Items = new ArrayList();
		type2Items = new ArrayList();
		type0Items = new ArrayList();
		for (int i = 0; i < findChildrenOfClass(SlideListWithTextContainer.class).size(); i++) {
			temporaryContainer = (SlideListWithTextContainer) findChildrenOfClass(SlideListWithTextContainer.class).get(i);
			ArrayList list = null;

			// Only instances 0, 1 and 2 are handled; any other instance leaves list null, so that
			// container's RecordInfo children are not copied.
			switch (temporaryContainer.instance) {
			case 1: {
				list = type1Items;

				break;
			}
			case 2: {
				list = type2Items;
				break;
			}
			case 0: {
				// If there is more than one instance-0 container, the last one in child order is
				// kept.
				type0Container = temporaryContainer;
				list = type0Items;
				break;
			}
			}

			if (list != null) {
				for (int j = 0; j < temporaryContainer.findChildrenOfClass(RecordInfo.class).size(); j++) {
					list.add((RecordInfo) temporaryContainer.findChildrenOfClass(RecordInfo.class).get(j));
				}
			}
		}

		foundArrayList = (ArrayList) this.findChildOfClass(ArrayList.class);
		// TextIndex receives every SlideListWithTextContainer child, including those whose
		// instance the switch skips.
		textIndex = new TextIndex(findChildrenOfClass(SlideListWithTextContainer.class));
	}
}
