package com.renririx.ooxml.ppt;

import com.renririx.ooxml.filters.office2003.ppt.SlideContainer;
import com.renririx.ooxml.filters.office2003.ppt.SlideAtomContainer;

/**
 * This class is responsible to retrieve style and base style ids for related records.
 *
 */
public class StyleReference {
    /**
     * Style id of the records.
     */
    protected long styleId = -1;
    /**
     * Base style id of the records.
     */
    protected long baseStyleId = -1;

    /**
     * Constructor to retrieve style and base style id for a given record.
     *
     * @param r the PPT record that we should get style and base style id.
     * @param pc the presentation context instance.
     */
    StyleReference(SlideContainer r, PresentationContext pc) {

        // Any missing link in the chain below leaves both ids at -1.
        if (r == null)
            return;

        SlideAtomContainer rec = ((SlideAtomContainer) r.findChildOfClass(SlideAtomContainer.class));

        if (rec == null)
            return;

        long recReference = rec.reference;

        // A reference of 0 means the record points to no style.
        if (recReference == 0x00)
            return;

        SlideContainer btxr = pc.getPresentation().getRecordById(recReference);
        if (btxr == null) {
            return;
        }

        SlideAtomContainer attxr = (SlideAtomContainer) btxr.findChildOfClass(SlideAtomContainer.class);
        if (attxr == null)
            return;

        long attxrReference = attxr.reference;

        // This follows at most two links. If the referenced record points nowhere, it is the
        // style. Otherwise it becomes the base and its target is the style. For example, a slide
        // pointing to 5, which points to 2, gives style 2 and base 5.
        if (attxrReference == 0x00) {
            styleId = recReference;
            baseStyleId = -1;
        } else {
            styleId = attxrReference;
            baseStyleId = recReference;
        }
    }

    /**
     * Returns the final style id.
     *
     * @return the styleId attribute value.
     */
    public long getStyleId() {
        return styleId;
    }

    /**
     * Returns the base style id.
     *
     * @return the baseStyleId attribute value.
     */
    public long getBaseStyleId() {
        return baseStyleId;
    }
}
