package html.filter;

/** Filters whose decoders can search text and highlight the results. */
public interface FilterCapabilities {
}
