package html.filter;

import app.annotate.AnnotationList;
import app.image.PageImage;

/** Filters that tell whether annotations show on the pages they render (for printing and burning). */
public interface AnnotatedFilter {

    boolean hasVisibleAnnotations(AnnotationList annotations, PageImage[] images, boolean isSinglePage, int requestedPage);
}
