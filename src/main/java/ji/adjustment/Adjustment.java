/*
 * Declares an empty public class with no fields or methods.
 */
package ji.adjustment;

public class Adjustment {
}
