package html.filter;

/** Receives the events of a filter (ExternalFilter.setEventListener). */
public interface FilterEventListener {
}
