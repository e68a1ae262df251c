package html.filter;

/** Filters that read their own source file rather than page byte ranges. */
public interface SourceFilter {
}
