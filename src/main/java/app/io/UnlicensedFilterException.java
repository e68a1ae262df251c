/*
 * Exception for an unlicensed filter; toString puts a fixed label before any message.
 */
package app.io;

public class UnlicensedFilterException extends Exception {
    public UnlicensedFilterException(String msg) { super(msg); }
    public String toString() { return (getMessage() != null)?("Filter Unlicensed Exception: " + getMessage()):"Filter Unlicensed Exception"; }
}
