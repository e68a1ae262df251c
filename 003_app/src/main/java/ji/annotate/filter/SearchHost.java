package ji.annotate.filter;

/** The filter of annotation types a document allows. */
public class SearchHost {
}
