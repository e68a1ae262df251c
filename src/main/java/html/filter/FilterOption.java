package html.filter;

/** Filters with a sheet view (spreadsheets). */
public interface FilterOption {
    boolean isSheetView();

    /** True when the document is shown as pages because it has several sheets. */
    boolean hasMultipleSheets();
}
