package html.filter;

/** Filters that can make copies of themselves (one per view of the same document). */
public interface FilterSet {
    ImageFilter duplicate();
}
