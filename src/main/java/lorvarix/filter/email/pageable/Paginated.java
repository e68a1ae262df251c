/*
 * Lets a parent give a child view its absolute page offset and request a new layout.
 */
package lorvarix.filter.email.pageable;

public interface Paginated {
    void setPageOffset(final int offset);
    
    void layoutChanged(final int axis);
}
