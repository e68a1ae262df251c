package html.filter;

/** Filters with a sheet view (spreadsheets). */
public interface FilterOption {
    boolean isSheetView();
}
