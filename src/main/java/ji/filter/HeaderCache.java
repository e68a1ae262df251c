package ji.filter;

import app.image.PageImage;
import html.filter.FilterContext;
import ji.logging.jiLogger;

/**
 * The page header a decode request brings with it, for a decoder to fill again rather than read
 * the document anew.
 */
public class HeaderCache
{
    /** The request's header when it asks to use the cached one; else null, and a new one is made. */
    public static PageImage lookup(FilterContext request, String context, jiLogger logger)
    {
        return request.useCachedHeader ? request.image : null;
    }
}
