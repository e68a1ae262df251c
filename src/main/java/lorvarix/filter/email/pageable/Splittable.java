package lorvarix.filter.email.pageable;

/**
 * Views that tell whether they may be split or broken across a page end.
 */
public interface Splittable {

    boolean allowsSplit();

    boolean allowsBreak();
}
