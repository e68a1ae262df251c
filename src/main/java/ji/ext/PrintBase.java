/*
 * Declares a public class with no fields or methods of its own.
 */
package ji.ext;

public class PrintBase {
}
