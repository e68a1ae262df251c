package html.filter;

/** A copy of a filter made by createTemplateFilter; it shares the decoder of the filter it copies. */
public interface TemplateFilter extends CopyTarget {
}
