package com.renririx.ooxml.ppt;

import com.renririx.ooxml.common.ConversionContext;
import com.renririx.ooxml.filters.office2003.ppt.TextStyleRecord;
import com.renririx.ooxml.filters.office2003.ppt.DocumentAtomContainer;
import com.renririx.ooxml.filters.office2003.ppt.PptDocument;
import com.renririx.ooxml.filters.office2003.ppt.SlideContainer;
import com.renririx.ooxml.filters.office2003.ppt.SlideShowSlideInfoAtom;
import com.renririx.ooxml.filters.office2003.ppt.SlidePersistContainer;
import com.renririx.ooxml.fixedmodel.ElementList;
import com.renririx.ooxml.fixedmodel.PageContent;
import com.renririx.ooxml.flowmodel.BoundsPair;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * High level driver of a Powerpoint document renderer. The constructor reads
 * the slide and notes sizes, the fonts, the default styles and the auto
 * numbering; parseSlides renders every visible slide into a page.
 */
public class PresentationParser {
  PresentationContext context;
  protected float pageWidth, pageHeight;
  protected float notesWidth, notesHeight;

  /**
   * If there is no document, the context field and all sizes stay unset.
   */
  public PresentationParser(PresentationContext context) {
    context.logMessage("Start Parse Presentation");

    PptDocument doc = context.getPresentation();
    if (doc == null) {
      return;
    }

    this.context = context;

    DocumentAtomContainer documentAtom = (DocumentAtomContainer) doc.documentContainer.
        findChildOfClass(DocumentAtomContainer.class);

    context.logMessage("Get presentation dimentions");
    // Sizes are scaled by 72/576 into points, so 5760 becomes 720.
    pageWidth = documentAtom.slideSizeInfo.width * 72 / 576;
    pageHeight = documentAtom.slideSizeInfo.height * 72 / 576;

    notesWidth = documentAtom.notesSizeInfo.width * 72 / 576;
    notesHeight = documentAtom.notesSizeInfo.height * 72 / 576;

    // The horizontal and vertical scale are set to the page size in points.
    context.setScaleX(pageWidth);
    context.setScaleY(pageHeight);

    context.logMessage("parse fonts");

    // The first SlidePersistContainer supplies both the font table and the default styles.
    SlidePersistContainer master = (SlidePersistContainer) doc.documentContainer.
        findChildOfClass(SlidePersistContainer.class);
    context.setFontTable(new FontTable(master));

    context.logMessage("parse default styles");

    TextStyleRecord defaultStyles = (TextStyleRecord) master.findChildOfClass(
        TextStyleRecord.class);
    context.setOutlineLevels(new OutlineLevels(defaultStyles,
                                               null, context));

    context.logMessage("parse Auto numbering");
    context.setBulletMap(new BulletMap(doc));
  }

  public boolean parseSlides(ElementList document,
                             ConversionContext context) {
    if (document == null ||
        context == null) {
      return false;
    }

    PptDocument pptDocument = this.context == null ? null : this.context.getPresentation();
    if (pptDocument == null) {
      return false;
    }

    ArrayList slides = pptDocument.shapeRecords;
    this.context.logMessage("found " + slides.size() + " slide");

    int numPages = 0;
    // numPages counts only visible slides and starts at 1, so page numbers skip hidden slides.
    for (int slideId = 0; slideId < slides.size(); slideId++) {
      // hidden slides are skipped
      if (!this.isHiddenSlide( (SlideContainer) slides.get(slideId))) {
        numPages++;

        this.context.logMessage("parse slide : " + numPages);

        this.context.setPageNumber(numPages);
        context.getOptions().firePaginationStart(numPages);

        SlideContainer slide = (SlideContainer) slides.get(slideId);
        PptContainer source = new PptContainer(slide, this.context);

        // The same rectangle object is used for both parts of the BoundsPair.
        Rectangle2D.Float bounds = new Rectangle2D.Float(0, 0, pageWidth,
            pageHeight);
        BoundsPair bounds2 = new BoundsPair(bounds, bounds);

        PageContent page = new PageContent(numPages, document, bounds2);

        PptRenderer.renderContainer(source, page, context);

        document.add(page);

        context.getOptions().firePaginationEnd(numPages);
      }
    }

    return true;
  }

  /*
   * determine if the given slide is hidden
   */
  private boolean isHiddenSlide(SlideContainer slideContainer) {
    // A slide is hidden only if it has a SlideShowSlideInfoAtom child with hidden set.
    if (slideContainer.findChildOfClass(SlideShowSlideInfoAtom.class) != null &&
        ( (SlideShowSlideInfoAtom) slideContainer.
         findChildOfClass(SlideShowSlideInfoAtom.class)).hidden) {
      return true;
    }
    else {
      return false;
    }
  }

  /* Get the width for slides of the presentation in points unit. */
  public int getPageWidth() {
    // The size is truncated toward zero, so 720.9 becomes 720.
    return (int) pageWidth;
  }

  /* Get the Height for slides of the presentation in points unit. */
  public int getPageHeight() {
    return (int) pageHeight;
  }

  /* Get the width of notes for slides of the presentation in points unit. */
  public int getNotesWidth() {
    return (int) notesWidth;
  }

  /* Get the Height of notes for slides of the presentation in points unit. */
  public int getNotesHeight() {
    return (int) notesHeight;
  }
}
