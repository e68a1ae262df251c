/*
 * Exception signalling cancellation; toString puts a fixed label before any message.
 */
package app.io;

public class CancelException extends Exception {
    public CancelException(String msg) { super(msg); }
    public String toString() { return (getMessage() != null)?("Cancel Exception: " + getMessage()):"Cancel Exception"; }
}
