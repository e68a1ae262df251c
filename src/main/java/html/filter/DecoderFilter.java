package html.filter;

import java.util.Hashtable;

/**
 * Filters that render through a document decoder which may stop before the last page (truncated)
 * and may update pages it has already given out.
 */
public interface DecoderFilter {

    boolean isDecoderOpen();

    /** True when the decoder stopped before the end of the document. */
    boolean hasDecoder();

    /** True when the page was laid out again after it was shown. */
    boolean isFlagSet(int page);

    /** Forgets that the page was updated. */
    void setLevel(int page);

    Hashtable getTextProperties();

    Hashtable getImageProperties();

    Hashtable getFormProperties();

    /** The same as hasDecoder. */
    default boolean isRemoved() { return hasDecoder(); }

    /** The same as isFlagSet. */
    default boolean supports(int page) { return isFlagSet(page); }
}
