package html.filter;

/** A copy of a filter that shares the decoder of the filter it was made from; releasing it leaves the decoder open. */
public interface CopyTarget {
}
