package html.filter;

/** Filters whose documents are rendered by the spreadsheet library; every fatal status truncates the document. */
public interface AsposeFilter {
}
