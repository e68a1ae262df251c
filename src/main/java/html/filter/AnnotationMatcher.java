package html.filter;

import app.annotate.Annotation;
import app.awt.LongRectangle;
import app.image.PageImage;

/** Tells whether an annotation shows on a rendered page image. */
public class AnnotationMatcher {

    /**
     * True when the annotation's bounds, moved up by offset (the rows of the page above the image),
     * overlap the page image. With no page image every annotation counts.
     */
    public static boolean matches(Annotation annotation, PageImage page, Object data, int offset) {
        if (page == null) return true;
        LongRectangle r = annotation.getBounds();
        long y = r.y - offset;
        return r.x < page.getWidth() && y < page.getHeight() && r.x + r.width > 0 && y + r.height > 0;
    }
}
