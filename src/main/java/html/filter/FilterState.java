package html.filter;

/** Filters that report format details in the document information. */
public interface FilterState {
}
