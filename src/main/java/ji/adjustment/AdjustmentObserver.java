/*
 * Declares an empty public interface with no methods to implement.
 */
package ji.adjustment;

public interface AdjustmentObserver {
}
